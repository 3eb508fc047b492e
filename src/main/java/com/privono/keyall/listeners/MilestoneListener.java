/*
 * Gives milestone rewards once the online player count reaches a configured player-count.
 * checkMilestones runs every minute from the timer and one tick after each join, and processes
 * every enabled milestone whose threshold is met. processMilestone enforces a per-id cooldown kept
 * only in memory, then runs each eligible player's command from the console and messages them.
 * Cooldowns are reset by clearCooldowns or when the listener is created anew.
 */
package com.privono.keyall.listeners;

import com.privono.keyall.KeyAll;
import com.privono.keyall.utils.ColorUtil;

import java.util.HashMap;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

public class MilestoneListener implements Listener {
    private final KeyAll plugin;
    /**
     * Maps a milestone id to the epoch milliseconds of its last trigger. An absent id counts as 0,
     * so the first qualifying check always fires.
     */
    private final Map<String, Long> cooldowns = new HashMap<>();
    /**
     * Null while no timer is running. stopScheduler cancels the timer and resets this to null.
     */
    private BukkitTask checkTask;

    public MilestoneListener(KeyAll plugin) {
        this.plugin = plugin;
    }

    public void startScheduler() {
        // Re-check milestones every 1200 ticks (one minute)
        checkTask = Bukkit.getScheduler().runTaskTimer(plugin, this::checkMilestones, 1200L, 1200L);
    }

    public void stopScheduler() {
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The check waits one tick, so it runs after the join event has been fully handled rather
        // than inside it.
        Bukkit.getScheduler().runTaskLater(plugin, this::checkMilestones, 1L);
    }

    private void checkMilestones() {
        ConfigurationSection milestones = plugin.getConfig().getConfigurationSection("milestones");
        if (milestones == null) return;
        int onlineCount = Bukkit.getOnlinePlayers().size();
        // With nobody online, a milestone whose player-count is 0 would otherwise trigger and
        // start its cooldown with no one to reward.
        if (onlineCount == 0) return;

        for (String id : milestones.getKeys(false)) {
            ConfigurationSection section = milestones.getConfigurationSection(id);
            if (section == null || !section.getBoolean("enabled", true)) continue;
            // A missing player-count reads as 0, so such a milestone qualifies whenever anyone is
            // online.
            int required = section.getInt("player-count");
            if (onlineCount >= required) {
                processMilestone(id, section, onlineCount);
            }
        }
    }

    private void processMilestone(String id, ConfigurationSection section, int count) {
        long cooldownSeconds = section.getLong("cooldown-seconds");
        long lastTriggered = cooldowns.getOrDefault(id, 0L);
        long currentTime = System.currentTimeMillis();
        // With cooldown-seconds 3600, a check 1,800,000 ms after the last trigger gives 1,800,000
        // < 3,600,000 and returns. A missing cooldown reads as 0, so the milestone fires on every
        // check.
        if (currentTime - lastTriggered < (cooldownSeconds * 1000L)) return;

        String keyName = section.getString("key-name", "Key");
        String message = section.getString("broadcast-message", "");
        String command = section.getString("key-command");
        // "none", compared ignoring case, turns off the permission filter.
        String permission = section.getString("permission", "none");

        // This return comes before the cooldown is recorded, so a milestone without a command is
        // checked again every time.
        if (command == null || command.isEmpty()) return;

        Bukkit.getOnlinePlayers().forEach(player -> {
            if (!permission.equalsIgnoreCase("none") && !player.hasPermission(permission)) return;
            String finalCommand = command.replace("%player_name%", player.getName()).replace("%key_name%", keyName);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCommand);
            String formattedMessage = message.replace("%key_name%", keyName).replace("%player_count%", String.valueOf(count));
            String coloredMsg = ColorUtil.colorize(plugin.isPapiEnabled() ? PlaceholderAPI.setPlaceholders(player, formattedMessage) : formattedMessage);
            player.sendMessage(coloredMsg);
        });
        // The cooldown is recorded even if no online player passed the permission check.
        cooldowns.put(id, currentTime);
    }

    public void clearCooldowns() {
        cooldowns.clear();
    }
}
