// Stand-in for the Minecraft server's Bukkit API: events and their listeners.
package org.bukkit.event

abstract class Event

interface Listener

annotation class EventHandler
