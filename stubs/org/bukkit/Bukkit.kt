// Stand-in for the Minecraft server's Bukkit API: what the plugin and the console use.
package org.bukkit

import java.io.File
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.entity.Entity
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.yaml.snakeyaml.Yaml

object Bukkit {
    lateinit var server: Server
    fun getScheduler() = server.scheduler
}

enum class Sound { ENTITY_PLAYER_ATTACK_CRIT, BLOCK_NOTE_BLOCK_PLING }

enum class Particle { CRIT, FLAME }

object ChatColor {
    /**
     * Bukkit lowercases the code letter after the § it puts in, but this stub keeps its case, so
     * &A stays §A.
     */
    fun translateAlternateColorCodes(altColorChar: Char, text: String) =
        Regex(Regex.escape("$altColorChar") + "(?=[0-9a-fk-orA-FK-OR])").replace(text, "§")
}

class Location(val world: World, var x: Double, var y: Double, var z: Double) {
    fun clone() = Location(world, x, y, z)
    fun add(x: Double, y: Double, z: Double) = apply { this.x += x; this.y += y; this.z += z }
    /**
     * Bukkit's Location.toString prints the world and the fields by name, while this stub prints
     * only x y z to two places in the default locale.
     */
    override fun toString() = "%.2f %.2f %.2f".format(x, y, z)
}

class World(val name: String, val server: Server) {
    val entities = mutableListOf<Entity>()
    fun <T : Entity> spawn(location: Location, type: Class<T>): T = type.getConstructor(Location::class.java).newInstance(location)
    fun playSound(location: Location, sound: Sound, volume: Float, pitch: Float) =
        server.print("sound $sound volume $volume pitch $pitch at $name $location")
    fun spawnParticle(particle: Particle, location: Location, count: Int, offsetX: Double, offsetY: Double, offsetZ: Double) =
        server.print("particle $particle count $count offset $offsetX $offsetY $offsetZ at $name $location")
}

class Server(folder: File, val print: (String) -> Unit = ::println) {
    val scheduler = BukkitScheduler()
    val pluginManager = PluginManager()
    val worlds = mutableMapOf<String, World>()
    val console = object : CommandSender {
        override val name = "CONSOLE"
        override val isOp = true
        override fun sendMessage(message: String) = print("$name: $message")
    }
    private val description: Map<String, Any> = javaClass.classLoader.getResourceAsStream("plugin.yml")!!.use { Yaml().load(it) }
    val plugin: JavaPlugin

    init {
        Bukkit.server = this
        plugin = Class.forName(description["main"] as String).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.server = this
        plugin.dataFolder = File(folder, "plugins/" + description["name"])
        plugin.onEnable()
    }

    fun world(name: String) = worlds.getOrPut(name) { World(name, this) }

    fun dispatchCommand(sender: CommandSender, line: String) {
        val words = line.split(Regex("\\s+"))
        val label = words[0]
        val command = (description["commands"] as? Map<*, *>)?.get(label) as? Map<*, *>
            ?: return sender.sendMessage("Unknown command.")
        if (!plugin.onCommand(sender, Command(label), label, words.drop(1).toTypedArray())) {
            sender.sendMessage(command["usage"].toString().replace("<command>", label))
        }
    }
}
