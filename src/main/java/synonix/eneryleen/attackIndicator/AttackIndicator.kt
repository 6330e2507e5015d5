/*
 * Shows floating damage numbers above non-player living entities when they take damage.
 * onEntityDamage reads the event and config on an asynchronous task and builds the label text,
 * adding an optional hit-combo suffix tracked per entity in comboMap. It then schedules a
 * main-thread task that spawns an invisible marker armor stand with that label, plays optional
 * sound and particles, and removes the stand after the configured number of ticks. Each stand is
 * recorded in activeIndicators under the victim's UUID, so onEntityDeath and onDisable can remove
 * stands that remain. The reload subcommand rereads the config, and later damage events use the
 * new values.
 */
package synonix.eneryleen.attackIndicator

import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.Bukkit
import org.bukkit.ChatColor
import org.bukkit.Particle
import org.bukkit.Sound
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.entity.ArmorStand
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.entity.EntityDeathEvent
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitRunnable

class AttackIndicator : JavaPlugin(), Listener {

    /**
     * Combo state per damaged entity UUID, written from the asynchronous damage task and read
     * again by a delayed cleanup task.
     */
    private val comboMap = ConcurrentHashMap<UUID, ComboData>()
    /**
     * Indicator stands per victim UUID; additions and removals happen inside scheduled main-thread
     * tasks.
     */
    private val activeIndicators = mutableMapOf<UUID, MutableList<ArmorStand>>()

    override fun onEnable() {
        // Writes the bundled config only when no config file exists yet.
        saveDefaultConfig()
        server.pluginManager.registerEvents(this, this)
    }

    override fun onDisable() {
        // Removes every stand still tracked so none stay behind in the world after shutdown.
        activeIndicators.values.flatten().forEach { it.remove() }
    }

    @EventHandler
    fun onEntityDamage(event: EntityDamageEvent) {
        if (event.isCancelled) return
        // Die Berechnungen laufen in einem asynchronen Task.
        // Direkte Bukkit-Operationen in der Welt werden danach im Hauptthread ausgeführt.
        Bukkit.getScheduler().runTaskAsynchronously(this, Runnable {
            // Berücksichtige die damage-source aus der Config ("ALL" oder "PLAYER")
            val damageSource = config.getString("damage-source", "ALL")!!
            // With "PLAYER", only damage dealt directly by a player entity counts; any other
            // value, including the default "ALL", lets every damage cause through.
            if (damageSource.equals("PLAYER", ignoreCase = true)) {
                if (event !is EntityDamageByEntityEvent || event.damager !is Player) return@Runnable
            }

            val entity = event.entity as? LivingEntity ?: return@Runnable
            if (entity is Player) return@Runnable // Nur für nicht-Spieler

            val damage = event.finalDamage
            if (damage <= 0) return@Runnable

            // Einschränkung auf erlaubte Welten
            val enabledWorlds = config.getStringList("enabled-worlds")
            // An empty list means every world is allowed.
            if (enabledWorlds.isNotEmpty() && !enabledWorlds.contains(entity.world.name)) return@Runnable

            // Anchors the label at the entity's vertical midpoint, e.g. height 1.8 puts it 0.9
            // blocks above the feet.
            val location = entity.location.clone().add(0.0, entity.height / 2, 0.0)
            val formatTemplate = config.getString("placeholder-format", "&f{damage}&c❤")!!
            // Damage is rounded to one decimal in the default locale, e.g. 4.0 with the default
            // template gives "&f4.0&c❤".
            var finalText = formatTemplate.replace("{damage}", String.format("%.1f", damage))

            // Combo-Logik
            val useCombo = config.getBoolean("enable-combo", false)
            // The timeout is in ticks and is converted to milliseconds by multiplying by 50 below,
            // so the default 20 ticks gives a 1000 ms window.
            val comboTimeout = config.getInt("combo-timeout", 20)  // in Server-Ticks (1 Tick ~50ms)
            var comboLevel = 1

            if (useCombo) {
                val uuid = entity.uniqueId
                val now = System.currentTimeMillis()
                val data = comboMap[uuid]
                // A hit inside the window continues the combo, e.g. stored count 2, last hit 600
                // ms ago, timeout 20 gives level 3; otherwise the level stays 1.
                if (data != null && now - data.lastHit <= comboTimeout * 50L) {
                    comboLevel = data.count + 1
                }
                // The entry is always overwritten, so a late hit restarts the combo at 1.
                comboMap[entity.uniqueId] = ComboData(comboLevel, now)
                // Falls der Timeout abgelaufen ist, entferne die Combo
                Bukkit.getScheduler().runTaskLater(this, Runnable {
                    val latest = comboMap[entity.uniqueId]
                    if (latest != null && System.currentTimeMillis() - latest.lastHit > comboTimeout * 50L) {
                        comboMap.remove(entity.uniqueId)
                    }
                }, comboTimeout.toLong())
            }

            // Optional: Gestaffelte Combo-Designs
            if (comboLevel > 1) {
                val comboDesignSection = config.getConfigurationSection("combo-designs")
                // Takes the design whose numeric key is the highest not above the level; keys that
                // are not numbers are ignored. With keys 2, 5 and 10 and level 7, key 5 wins; if
                // no key fits, the plain suffix is used.
                val comboDesignText = comboDesignSection?.let { section ->
                    section.getKeys(false)
                        .mapNotNull { key -> key.toIntOrNull()?.let { it to section.getString(key) } }
                        .filter { comboLevel >= it.first && it.first > -1 }
                        .maxByOrNull { it.first }
                        ?.second
                }
                if (comboDesignText != null) {
                    finalText += " " + comboDesignText.replace("{combo}", comboLevel.toString())
                } else {
                    // Fallback suffix, e.g. " x3" for a third hit.
                    finalText += " x$comboLevel"
                }
            }
            // Turns '&' codes into Minecraft color codes.
            val coloredText = ChatColor.translateAlternateColorCodes('&', finalText)

            // Weltmanipulation im Hauptthread ausführen.
            Bukkit.getScheduler().runTask(this, Runnable {
                // Spawning and every entity change below run on the main thread.
                val armorStand = location.world.spawn(location, ArmorStand::class.java)
                armorStand.isVisible = false
                armorStand.setGravity(false)
                // As a marker with no gravity, the stand stays where it is placed and only moves
                // when teleported.
                armorStand.isMarker = true
                armorStand.customName = coloredText
                armorStand.isCustomNameVisible = true
                val uuid = entity.uniqueId
                // Track indicator so we can remove it on death
                activeIndicators.computeIfAbsent(uuid) { mutableListOf() }.add(armorStand)

                // Optional: Sound-Effekt
                if (config.getBoolean("enable-sound", false)) {
                    // Sound settings are reread from the config on every hit, so a reload takes
                    // effect on the next one.
                    val soundName = config.getString("sound-effect", "ENTITY_PLAYER_ATTACK_CRIT")!!
                    val volume = config.getDouble("sound-volume", 1.0)
                    val pitch = config.getDouble("sound-pitch", 1.0)
                    // The name must match a Sound constant after uppercasing, otherwise no sound
                    // plays.
                    runCatching { location.world.playSound(location, Sound.valueOf(soundName.uppercase(Locale.ROOT)), volume.toFloat(), pitch.toFloat()) }
                }

                // Optional: Partikel-Effekt
                if (config.getBoolean("enable-particles", false)) {
                    val particleName = config.getString("particle-effect", "CRIT")!!
                    val count = config.getInt("particle-count", 10)
                    val offsetX = config.getDouble("particle-offset-x", 0.2)
                    val offsetY = config.getDouble("particle-offset-y", 0.2)
                    val offsetZ = config.getDouble("particle-offset-z", 0.2)
                    // An unknown particle name, or any other failure of the spawn call, is
                    // swallowed by runCatching.
                    runCatching { location.world.spawnParticle(Particle.valueOf(particleName.uppercase(Locale.ROOT)), location, count, offsetX, offsetY, offsetZ) }
                }

                val duration = config.getInt("indicator-duration", 20)
                val baseSpeed = config.getDouble("animation-speed", 0.05)
                // Adaption der Animationsgeschwindigkeit basierend auf dem Schaden
                val speed = if (config.getBoolean("adaptive-animation", false)) {
                    // Scales rise speed by damage, e.g. base 0.05 with 20 damage gives 0.1 blocks
                    // per tick, with 5 damage 0.025.
                    baseSpeed * (damage / 10.0)
                } else {
                    baseSpeed
                }
                val animEnabled = config.getBoolean("animation-enabled", true)
                if (animEnabled) {
                    // Starts now and repeats every tick, lifting the stand by speed each time; the
                    // total rise is duration × speed, e.g. 20 × 0.05 = 1 block.
                    object : BukkitRunnable() {
                        var ticks = 0
                        override fun run() {
                            if (ticks >= duration) {
                                armorStand.remove()
                                // Untracks the stand; an emptied list stays in the map until the
                                // entity dies.
                                activeIndicators[uuid]?.remove(armorStand)
                                this.cancel()
                                return
                            }
                            armorStand.teleport(armorStand.location.add(0.0, speed, 0.0))
                            ticks++
                        }
                    }.runTaskTimer(this, 0L, 1L)
                } else {
                    // Without animation, the stand stays still and is removed once after duration
                    // ticks.
                    object : BukkitRunnable() {
                        override fun run() {
                            armorStand.remove()
                            activeIndicators[uuid]?.remove(armorStand)
                        }
                    }.runTaskLater(this, duration.toLong())
                }
            })
        })
    }

    @EventHandler
    fun onEntityDeath(event: EntityDeathEvent) {
        val uuid = event.entity.uniqueId
        // Remove any active indicators for this entity on death
        if (activeIndicators.containsKey(uuid)) {
            // Removal runs as a main-thread task; stands that were already removed are skipped
            // through isDead.
            Bukkit.getScheduler().runTask(this, Runnable {
                activeIndicators[uuid]?.forEach { if (!it.isDead) it.remove() }
                // Drops the whole entry so the UUID no longer holds a list.
                activeIndicators.remove(uuid)
            })
        }
    }

    /**
     * Einfacher Command-Handler (Unterbefehl "reload")
     */
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        // Only "reload" is handled; any other input returns false, so Bukkit shows the command's
        // usage.
        if (args.isNotEmpty() && args[0].equals("reload", ignoreCase = true)) {
            // Operator status is the only check made here.
            if (!sender.isOp) {
                sender.sendMessage("You do not have permission to execute this command.")
                return true
            }
            reloadConfig()
            sender.sendMessage("Config reloaded!")
            return true
        }
        return false
    }
}
