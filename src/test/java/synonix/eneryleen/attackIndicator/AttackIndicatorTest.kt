package synonix.eneryleen.attackIndicator

import java.io.File
import java.util.Locale
import org.bukkit.Location
import org.bukkit.Server
import org.bukkit.entity.ArmorStand
import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.entity.EntityDeathEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AttackIndicatorTest {
    @TempDir lateinit var dir: File
    private val out = mutableListOf<String>()
    private lateinit var server: Server
    /**
     * Lazy because server is only set in start. A height of 1.95 puts mid-height at 64 + 0.975 =
     * 64.975, which prints as 64.98.
     */
    private val mob by lazy { LivingEntity(Location(server.world("world"), 0.0, 64.0, 0.0), 1.95) }
    private val player by lazy { Player("steve", mob.location) }
    private val configFile get() = File(dir, "plugins/AttackIndicator/config.yml")

    @BeforeEach
    fun start() {
        // Location text uses %.2f in the default locale, so ROOT gives decimal points;
        // soundAndParticlesPlayAtStand switches to Turkish, where it prints commas.
        Locale.setDefault(Locale.ROOT)
        server = Server(dir, out::add)
    }

    private fun configure(yaml: String) {
        // The leading newline keeps new keys off the last line. When SnakeYAML reads the file, a
        // key repeated later replaces the earlier value, and the reload command makes the plugin
        // read the file again.
        configFile.appendText("\n$yaml\n")
        server.dispatchCommand(server.console, "attackindicator reload")
    }

    private fun hit(damage: Double, by: Entity? = null, target: Entity = mob, cancelled: Boolean = false) = server.pluginManager.callEvent(
        (if (by == null) EntityDamageEvent(target, damage) else EntityDamageByEntityEvent(by, target, damage)).apply { isCancelled = cancelled })

    /**
     * Each tick first waits for async tasks, then runs the due tasks and sleeps 50 ms.
     */
    private fun ticks(count: Int) = repeat(count) { server.scheduler.tick() }

    private fun stands() = server.worlds.values.flatMap { it.entities }.filterIsInstance<ArmorStand>()

    private fun names() = stands().map { it.customName }

    @Test
    fun enableSavesDefaultConfig() {
        assertEquals(javaClass.classLoader.getResource("config.yml")!!.readText(), configFile.readText())
    }

    @Test
    fun damageShowsMarkerWithFormattedNameAtMidHeight() {
        hit(4.0)
        // The scheduler starts nothing before the next tick, so one tick lets anything the handler
        // scheduled run before the stand is read.
        ticks(1)
        val stand = stands().single()
        assertEquals(listOf("§f4.0§c❤", false, true, false, true, "0.00 64.98 0.00"),
            listOf(stand.customName, stand.isVisible, stand.isMarker, stand.hasGravity(), stand.isCustomNameVisible, "${stand.location}"))
    }

    @Test
    fun comboRaisesLevelWithinTimeoutAndPicksHighestDesign() {
        // Design keys 3 and 4 apply from those levels on, and level 2 falls back to the plain x2
        // suffix; the key x never shows.
        configure("enable-combo: true\ncombo-timeout: 4\nplaceholder-format: '{damage}'\ncombo-designs: {3: 'A{combo}', 4: 'B{combo}', x: 'X'}")
        repeat(4) { hit(1.0) }
        // Six ticks pass before the fifth hit, which shows plain 1.0, so the combo has ended by
        // then.
        ticks(6)
        hit(1.0)
        ticks(1)
        assertEquals(listOf("1.0", "1.0 x2", "1.0 A3", "1.0 B4", "1.0"), names())
    }

    @Test
    fun soundAndParticlesPlayAtStand() {
        // In Turkish, i uppercases to a dotted capital, so the expected BLOCK_NOTE_BLOCK_PLING
        // checks that the sound name is upper-cased apart from the default locale.
        Locale.setDefault(Locale("tr"))
        configure("indicator-duration: 1\nenable-sound: true\nsound-effect: block_note_block_pling\nsound-volume: 0.5\nsound-pitch: 2\nenable-particles: true\nparticle-effect: flame\nparticle-count: 3\nparticle-offset-y: 1")
        hit(4.0)
        ticks(1)
        // The x and z offsets of 0.2 are not set by this test.
        assertEquals(listOf("CONSOLE: Config reloaded!", "sound BLOCK_NOTE_BLOCK_PLING volume 0.5 pitch 2.0 at world 0,00 64,98 0,00",
            "particle FLAME count 3 offset 0.2 1.0 0.2 at world 0,00 64,98 0,00"), out)
        // An unknown sound name must not leave a stand behind: with indicator-duration 1, no stand
        // remains three ticks later.
        configure("sound-effect: nope")
        hit(4.0)
        ticks(3)
        assertEquals(listOf<String>(), names())
    }

    @Test
    fun standRisesByAdaptiveSpeedThenGoesOrStaysPut() {
        configure("indicator-duration: 4\nadaptive-animation: true\nanimation-speed: 0.5")
        hit(4.0)
        ticks(5)
        // Four moves of 0.2 each, not the configured 0.5, give 64.975 + 0.8 = 65.775 after five
        // ticks; the sixth tick removes the stand.
        assertEquals(64.975 + 4 * 0.2, stands().single().location.y, 1e-9)
        ticks(1)
        assertEquals(listOf<String>(), names())
        configure("animation-enabled: false")
        hit(4.0)
        ticks(4)
        assertEquals(64.975, stands().single().location.y, 1e-9)
        ticks(1)
        assertEquals(listOf<String>(), names())
    }

    @Test
    fun deathOrDisableRemovesStands() {
        hit(4.0)
        ticks(1)
        server.pluginManager.callEvent(EntityDeathEvent(mob))
        ticks(1)
        assertEquals(listOf<String>(), names())
        hit(4.0)
        ticks(1)
        // onDisable is called directly and no tick follows, so the stand must be gone when it
        // returns.
        server.plugin.onDisable()
        assertEquals(listOf<String>(), names())
    }

    @Test
    fun reloadAppliesChangedConfig() {
        hit(2.5)
        ticks(1)
        configure("placeholder-format: '&a{damage}!'")
        hit(2.5)
        ticks(1)
        // The stand made before the reload keeps its old name, and &a becomes §a in the new one.
        assertEquals(listOf("CONSOLE: Config reloaded!", "§f2.5§c❤", "§a2.5!"), out + names())
    }

    @Test
    fun noStandForPlayerNoDamageOtherWorldNonPlayerSourceOrCancelled() {
        configure("enabled-worlds: [world]\ndamage-source: player")
        // Each hit before the 3.0 one fails one rule: cancelled, a player target, zero damage, an
        // unlisted world, no damager, or a non-player damager.
        hit(5.0, player, cancelled = true)
        hit(4.0, player, player)
        hit(0.0, player)
        hit(4.0, player, LivingEntity(Location(server.world("nether"), 0.0, 64.0, 0.0), 1.95))
        hit(1.0)
        hit(2.0, LivingEntity(mob.location, 1.0))
        hit(3.0, player)
        ticks(1)
        assertEquals(listOf("§f3.0§c❤"), names())
    }

    @Test
    fun commandRefusesNonOpAndShowsUsage() {
        server.dispatchCommand(server.console, "attackindicator")
        server.dispatchCommand(player, "attackindicator reload")
        server.dispatchCommand(server.console, "attackindicator help")
        // Both no arguments and the argument help get the usage line with <command> replaced,
        // while the non-op player is refused.
        assertEquals(listOf("CONSOLE: /attackindicator reload", "steve: You do not have permission to execute this command.",
            "CONSOLE: /attackindicator reload"), out)
    }
}
