// Stand-in for the Minecraft server's Bukkit API: commands.
package org.bukkit.command

class Command(val name: String)

interface CommandSender {
    val name: String
    val isOp: Boolean
    fun sendMessage(message: String)
}
