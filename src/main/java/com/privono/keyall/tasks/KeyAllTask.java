/*
 * Runs one configured key giveaway on a repeating Bukkit timer and records when the next run is
 * due, which the placeholder countdown reads. The recorded time is 0 until start is called, and
 * stop cancels the timer.
 */
package com.privono.keyall.tasks;

import com.privono.keyall.KeyAll;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

public class KeyAllTask {
    private final KeyAll plugin;
    private final String id;
    private final long intervalSeconds;
    private final String keyName;
    private final String message;
    private final String command;
    private BukkitTask task;
    private long nextRunTimeMillis;

    public KeyAllTask(KeyAll plugin, String id, long intervalSeconds, String keyName, String message, String command) {
        this.plugin = plugin;
        this.id = id;
        this.intervalSeconds = intervalSeconds;
        this.keyName = keyName;
        this.message = message;
        this.command = command;
    }

    public void start() {
        // Bukkit runs 20 ticks per second, so 300 seconds becomes a 6000-tick delay and period,
        // and the first giveaway comes one interval after start rather than at once.
        long intervalTicks = intervalSeconds * 20L;
        nextRunTimeMillis = System.currentTimeMillis() + (intervalSeconds * 1000);
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            plugin.giveKeyToAll(id, keyName, message, command, false);
            nextRunTimeMillis = System.currentTimeMillis() + (intervalSeconds * 1000);
        }, intervalTicks, intervalTicks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
        }
    }

    public long getNextRunTimeMillis() {
        return nextRunTimeMillis;
    }

}
