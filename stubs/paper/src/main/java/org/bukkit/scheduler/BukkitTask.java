// Stand-in for the Paper server: a scheduled task, run on server ticks or on the background thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitTask {
    private final int id;
    private final JavaPlugin owner;
    final Runnable body;
    final long period;
    long nextRun;
    private volatile boolean cancelled;

    BukkitTask(int id, JavaPlugin owner, Runnable body, long nextRun, long period) {
        this.id = id;
        this.owner = owner;
        this.body = body;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() { return id; }

    public JavaPlugin getOwner() { return owner; }

    public boolean isCancelled() { return cancelled; }

    public void cancel() { cancelled = true; }
}
