// Stand-in for the Minecraft server's Bukkit API: the scheduler, in ticks of 50 ms.
package org.bukkit.scheduler

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin

class BukkitTask(val task: Runnable, var due: Long, val period: Long) {
    var cancelled = false
}

class BukkitScheduler {
    private val tasks = CopyOnWriteArrayList<BukkitTask>()
    private val async = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    private var currentTick = 0L

    fun runTask(plugin: Plugin, task: Runnable) = runTaskTimer(plugin, task, 0, 0)
    fun runTaskLater(plugin: Plugin, task: Runnable, delay: Long) = runTaskTimer(plugin, task, delay, 0)
    fun runTaskTimer(plugin: Plugin, task: Runnable, delay: Long, period: Long) =
        BukkitTask(task, currentTick + maxOf(delay, 1), period).also { tasks += it }
    fun runTaskAsynchronously(plugin: Plugin, task: Runnable) = async.execute(task)

    /** Waits for the async tasks started so far, then runs the due tasks. */
    fun tick() {
        async.submit {}.get()
        currentTick++
        for (task in tasks.filter { it.due <= currentTick }) {
            // As on a server, a failing task is reported and the tick goes on.
            if (!task.cancelled) runCatching { task.task.run() }.onFailure { System.err.println("Task failed: $it") }
            if (task.period > 0 && !task.cancelled) task.due += task.period else tasks -= task
        }
        Thread.sleep(50)
    }
}

abstract class BukkitRunnable : Runnable {
    private lateinit var task: BukkitTask
    fun cancel() {
        task.cancelled = true
    }
    fun runTaskTimer(plugin: Plugin, delay: Long, period: Long) {
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period)
    }
    fun runTaskLater(plugin: Plugin, delay: Long) = runTaskTimer(plugin, delay, 0)
}
