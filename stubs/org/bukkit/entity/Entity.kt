// Stand-in for the Minecraft server's Bukkit API: entities in a world.
package org.bukkit.entity

import java.util.UUID
import org.bukkit.Location
import org.bukkit.command.CommandSender

open class Entity(location: Location, val height: Double) {
    val uniqueId: UUID = UUID.randomUUID()
    val world = location.world
    private var position = location.clone()
    val location get() = position.clone()
    var isDead = false

    init {
        world.entities += this
    }

    /**
     * Unlike Bukkit's teleport, a target in another world changes only the position; world and its
     * entity list stay.
     */
    fun teleport(location: Location) {
        position = location.clone()
    }

    fun remove() {
        isDead = true
        world.entities -= this
    }
}

open class LivingEntity(location: Location, height: Double) : Entity(location, height)

class Player(override val name: String, location: Location, override val isOp: Boolean = false) : LivingEntity(location, 1.8), CommandSender {
    override fun sendMessage(message: String) = world.server.print("$name: $message")
}

class ArmorStand(location: Location) : LivingEntity(location, 1.975) {
    var isVisible = true
    var isMarker = false
    var customName: String? = null
    var isCustomNameVisible = false
    private var gravity = true
    fun setGravity(gravity: Boolean) {
        this.gravity = gravity
    }
    fun hasGravity() = gravity
}
