// Stand-in for the Minecraft server's Bukkit API: a plugin's base class.
package org.bukkit.plugin.java

import java.io.File
import org.bukkit.Server
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.plugin.Plugin
import org.yaml.snakeyaml.Yaml

abstract class JavaPlugin : Plugin {
    lateinit var server: Server
    lateinit var dataFolder: File
    private var loaded: ConfigurationSection? = null
    val config get() = loaded ?: reloadConfig().let { loaded!! }

    open fun onEnable() {}

    open fun onDisable() {}

    open fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>) = false

    fun saveDefaultConfig() {
        val file = File(dataFolder, "config.yml")
        if (file.exists()) return
        dataFolder.mkdirs()
        javaClass.classLoader.getResourceAsStream("config.yml")!!.use { file.writeBytes(it.readBytes()) }
    }

    fun reloadConfig() {
        // Unlike Bukkit, this stub does not attach the bundled config.yml as defaults, so missing
        // keys give each getter's default.
        loaded = ConfigurationSection(File(dataFolder, "config.yml").takeIf { it.exists() }?.reader()?.use { Yaml().load(it) } ?: emptyMap<String, Any>())
    }
}
