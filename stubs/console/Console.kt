// Stand-in for a Minecraft server's console: loads the plugin through the Bukkit stand-in and fires what the game would.
package console

import java.io.File
import org.bukkit.Location
import org.bukkit.Server
import org.bukkit.entity.ArmorStand
import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.entity.EntityDeathEvent

/**
 * Reads lines from standard input and acts on each: a slash runs a console command, other keywords
 * spawn named entities, fire damage or death events, or run scheduler ticks and print armor
 * stands; end of input disables the plugin.
 */
fun main(args: Array<String>) {
    val server = Server(File(args.firstOrNull() ?: "."))
    val named = mutableMapOf<String, Entity>()
    fun spot(world: String) = Location(server.world(world), 10.0 * named.size, 64.0, 0.0)
    fun entity(name: String) = named[name] ?: error("No entity named $name")
    server.world("world")
    generateSequence(::readLine).map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
        val words = line.split(Regex("\\s+"))
        try {
            when (if (line.startsWith("/")) "/" else words[0]) {
                "/" -> server.dispatchCommand(server.console, line.drop(1))
                "as" -> server.dispatchCommand(entity(words[1]) as? Player ?: error("${words[1]} is no player"), line.substringAfter("/"))
                "mob" -> named[words[1]] = LivingEntity(spot(words.getOrElse(2) { "world" }), 1.95)
                "player" -> named[words[1]] = Player(words[1], spot("world"))
                "hit" -> server.pluginManager.callEvent(words[2].toDouble().let {
                    if (words.size > 3) EntityDamageByEntityEvent(entity(words[3]), entity(words[1]), it) else EntityDamageEvent(entity(words[1]), it)
                })
                "kill" -> server.pluginManager.callEvent(EntityDeathEvent(entity(words[1])))
                "wait" -> {
                    repeat(words[1].toInt()) { server.scheduler.tick() }
                    server.worlds.values.flatMap { it.entities }.filterIsInstance<ArmorStand>().forEach {
                        println("stand '${it.customName}' ${it.world.name} ${it.location} visible=${it.isVisible} marker=${it.isMarker} gravity=${it.hasGravity()} nameShown=${it.isCustomNameVisible}")
                    }
                }
                else -> println("Unknown line: $line")
            }
        } catch (e: RuntimeException) {
            println("Not run: $line (${e.message})")
        }
    }
    server.plugin.onDisable()
}
