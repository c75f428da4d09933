// Stand-in for the Paper server: the scheduler; sync tasks run when the server ticks, async ones on a background thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/**
 * A task asked for with a delay of d ticks (at least 1) during or after tick t runs in tick t + d;
 * tasks due in one tick run by due tick, then in the order they were asked for.
 */
public class BukkitScheduler {
    private final PriorityQueue<BukkitTask> queue = new PriorityQueue<>(
            Comparator.comparingLong((BukkitTask task) -> task.nextRun).thenComparingInt(BukkitTask::getTaskId));
    private final ExecutorService background = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in async tasks");
        thread.setDaemon(true);
        return thread;
    });
    private int nextId = 1;

    private synchronized BukkitTask add(JavaPlugin plugin, Runnable body, long delay, long period) {
        BukkitTask task = new BukkitTask(nextId++, plugin, body,
                Bukkit.getServer().getCurrentTick() + Math.max(1, delay), period);
        queue.add(task);
        return task;
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return add(plugin, task, 1, 0);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here; Bukkit runs such a task only once.
        return add(plugin, task, delay, Math.max(1, period));
    }

    public synchronized BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable body) {
        BukkitTask task = new BukkitTask(nextId++, plugin, body, 0, 0);
        background.execute(() -> {
            if (!task.isCancelled()) run(task);
        });
        return task;
    }

    private static void run(BukkitTask task) {
        try {
            task.body.run();
        } catch (Throwable failure) {
            StandInServer.report("Task #" + task.getTaskId() + " for " + task.getOwner().getName()
                    + " generated an exception", failure);
        }
    }

    /** Runs the sync tasks due by this tick. */
    public void tick(int now) {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            while (!queue.isEmpty() && queue.peek().nextRun <= now) due.add(queue.poll());
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) continue;
            run(task);
            if (task.period > 0 && !task.isCancelled()) {
                task.nextRun = now + task.period;
                synchronized (this) {
                    queue.add(task);
                }
            }
        }
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        // The plugin's async tasks still run here; Bukkit cancels them too.
        queue.removeIf(task -> task.getOwner() == plugin);
    }

    public void shutdown() {
        background.shutdownNow();
    }
}
