/** Stand-in server: the scheduler; sync tasks run on the main thread by tick, async ones on a pool. */
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandinScheduler implements BukkitScheduler {

    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;
        volatile boolean running;

        Task(int id, Plugin owner, Runnable runnable, boolean sync, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            cancelTask(id);
        }

        void execute() {
            running = true;
            try {
                runnable.run();
            } catch (Throwable ex) {
                server.getLogger().log(Level.WARNING, String.format("Task #%s for %s generated an exception", id,
                        owner.getDescription().getFullName()), ex);
            } finally {
                running = false;
            }
        }
    }

    private final StandinServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final Object lock = new Object();
    /** Scheduled tasks by id (a one-shot task leaves once it has run). Guarded by lock. */
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    /** Async runs handed to the pool and not yet finished. Guarded by lock. */
    private int asyncActive;
    private final ExecutorService pool;
    private volatile long currentTick;

    StandinScheduler(StandinServer server) {
        this.server = server;
        AtomicInteger threads = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread thread = new Thread(r, "Craft Scheduler Thread - " + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        // The pool has a fixed four threads, so at most four async runs overlap here and any more
        // wait for a free thread; the real scheduler's pool grows as needed and starts every async
        // run at its turn.
        this.pool = Executors.newFixedThreadPool(4, factory);
    }

    long currentTick() {
        return currentTick;
    }

    private Task schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (runnable == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        if (period == 0) {
            period = 1;
        } else if (period < 0) {
            period = -1;
        }
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, sync, period);
        synchronized (lock) {
            if (!sync && delay <= 0) {
                // Async work starts at once rather than at the next tick; the harness waits for it.
                launchAsync(task);
                if (period > 0) {
                    task.nextRun = currentTick + period;
                    tasks.put(task.id, task);
                }
            } else {
                task.nextRun = currentTick + Math.max(1, delay);
                tasks.put(task.id, task);
            }
        }
        return task;
    }

    /** Caller holds lock. */
    private void launchAsync(Task task) {
        asyncActive++;
        pool.execute(() -> {
            try {
                if (!task.cancelled) {
                    task.execute();
                }
            } finally {
                synchronized (lock) {
                    asyncActive--;
                    lock.notifyAll();
                }
            }
        });
    }

    /** On the main thread: runs the sync tasks due at this tick and starts the async ones. */
    void heartbeat(long tick) {
        currentTick = tick;
        List<Task> due = new ArrayList<>();
        synchronized (lock) {
            for (Task task : tasks.values()) {
                if (task.nextRun <= tick) {
                    due.add(task);
                }
            }
        }
        due.sort(Comparator.comparingLong((Task t) -> t.nextRun).thenComparingInt(t -> t.id));
        for (Task task : due) {
            if (!task.cancelled) {
                if (task.sync) {
                    task.execute();
                } else {
                    synchronized (lock) {
                        launchAsync(task);
                    }
                }
            }
            synchronized (lock) {
                if (task.period > 0 && !task.cancelled) {
                    task.nextRun = tick + task.period;
                } else {
                    tasks.remove(task.id);
                }
            }
        }
    }

    /** True when a one-shot task is due within the window (repeating tasks never settle). */
    boolean hasOneShotDueWithin(long window) {
        synchronized (lock) {
            for (Task task : tasks.values()) {
                if (task.period <= 0 && !task.cancelled && task.nextRun <= currentTick + window) {
                    return true;
                }
            }
            return false;
        }
    }

    boolean asyncIdle() {
        synchronized (lock) {
            return asyncActive == 0;
        }
    }

    /** Waits until no async run is in progress; false on timeout. */
    boolean awaitAsyncIdle(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (lock) {
            while (asyncActive > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    void shutdown() {
        synchronized (lock) {
            for (Task task : tasks.values()) {
                task.cancelled = true;
            }
            tasks.clear();
        }
        pool.shutdown();
        try {
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                pool.shutdownNow();
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period);
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        schedule(plugin, future, true, 0, -1);
        return future;
    }

    @Override
    public void cancelTask(int taskId) {
        synchronized (lock) {
            Task task = tasks.remove(taskId);
            if (task != null) {
                task.cancelled = true;
            }
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (lock) {
            tasks.values().removeIf(task -> {
                if (task.owner.equals(plugin)) {
                    task.cancelled = true;
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public boolean isCurrentlyRunning(int taskId) {
        synchronized (lock) {
            Task task = tasks.get(taskId);
            return task != null && task.running;
        }
    }

    @Override
    public boolean isQueued(int taskId) {
        synchronized (lock) {
            Task task = tasks.get(taskId);
            return task != null && !task.cancelled;
        }
    }

    @Override
    public List<BukkitTask> getPendingTasks() {
        synchronized (lock) {
            return new ArrayList<>(tasks.values());
        }
    }
}
