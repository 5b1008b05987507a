package com.solneren.util;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The one place that hands work to the server's scheduler. On Paper every entity and chunk belongs
 * to the main thread, so entity and chunk tasks go there; their entity, world and chunk arguments
 * name where the work belongs, and the bodies re-check that state themselves.
 *
 * <p>All methods may be called from any thread (database tasks, the chat thread). Tasks are always
 * queued, never run inline, even when the caller is already on the main thread: callers close or
 * reopen inventories from inside click events and rely on that happening after the event. Delays
 * are in ticks.
 */
public final class SchedulerUtil {

    private SchedulerUtil() {}

    /**
     * Off the main thread; used for all storage I/O.
     */
    public static void runAsync(Plugin plugin, Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    /**
     * On the main thread, at the next tick.
     */
    public static void runSync(Plugin plugin, Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    /**
     * Runs the task for this entity on the main thread at the next tick. Unlike a per-entity
     * scheduler, this does not drop the task when the player has left in the meantime: some tasks
     * must still run then (a purchase restores the stock it took when the buyer is gone), so each
     * task checks {@code isOnline()} itself.
     */
    public static void runOnEntity(Plugin plugin, Entity entity, Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    /**
     * Same as {@link #runOnEntity}, after {@code delayTicks}.
     */
    public static void runOnEntityLater(Plugin plugin, Entity entity, Runnable task, long delayTicks) {
        Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
    }

    /**
     * Repeats the task off the main thread, first after {@code delayTicks}, then every
     * {@code periodTicks}.
     */
    public static TaskHandle runAsyncTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        BukkitTask scheduled = Bukkit.getScheduler()
                .runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks);
        return scheduled::cancel;
    }

    /**
     * Runs the task for a chunk (chunk coordinates, not block coordinates) on the main thread after
     * {@code delayTicks}. The chunk may have unloaded by then, which the task has to check.
     */
    public static void runAtChunkLater(Plugin plugin, World world, int chunkX, int chunkZ,
                                       Runnable task, long delayTicks) {
        Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
    }
}
