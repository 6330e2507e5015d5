// Stand-in for the Minecraft server's Bukkit API: plugins and their event listeners.
package org.bukkit.plugin

import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener

interface Plugin

class PluginManager {
    private val listeners = mutableListOf<Listener>()

    fun registerEvents(listener: Listener, plugin: Plugin) {
        listeners += listener
    }

    /**
     * Finds only public handlers, while Bukkit also calls non-public ones.
     */
    fun callEvent(event: Event) = listeners.forEach { listener ->
        listener.javaClass.methods
            .filter { it.isAnnotationPresent(EventHandler::class.java) && it.parameterTypes.singleOrNull()?.isInstance(event) == true }
            .forEach { it.invoke(listener, event) }
    }
}
