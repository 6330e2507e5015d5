// Stand-in for the Minecraft server's Bukkit API: the entity events the plugin handles.
package org.bukkit.event.entity

import org.bukkit.entity.Entity
import org.bukkit.event.Event

open class EntityDamageEvent(val entity: Entity, val finalDamage: Double) : Event() {
    var isCancelled = false
}

class EntityDamageByEntityEvent(val damager: Entity, entity: Entity, damage: Double) : EntityDamageEvent(entity, damage)

class EntityDeathEvent(val entity: Entity) : Event()
