/*
 * Answers PlaceholderAPI requests under the inkeyall identifier for a given player. Fixed
 * parameters give the player name, an empty key name or the online count. milestone_goal_
 * parameters read a player-count from the config. Timer parameters are checked against each id in
 * the plugin's keyall task map, turning that task's next run time into remaining seconds that
 * TimeUtil or plain arithmetic formats.
 */
package com.privono.keyall.placeholders;

import com.privono.keyall.KeyAll;
import com.privono.keyall.utils.TimeUtil;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class KeyAllPlaceholder extends PlaceholderExpansion {

    private final KeyAll plugin;

    public KeyAllPlaceholder(KeyAll plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "inkeyall";
    }

    @Override
    public @NotNull String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        // Requests with no player get an empty string, even for parameters that do not need one.
        if (player == null)
            return "";

        if (params.equalsIgnoreCase("player_name"))
            return player.getName();

        if (params.equalsIgnoreCase("key_name"))
            return "";

        if (params.equalsIgnoreCase("server_online"))
            return String.valueOf(plugin.getServer().getOnlinePlayers().size());

        if (params.startsWith("milestone_goal_")) {
            // The rest of the parameter names the milestone section, so milestone_goal_vip reads
            // milestones.vip.player-count, and an absent section yields 0.
            String id = params.replace("milestone_goal_", "");
            ConfigurationSection ms = plugin.getConfig()
                    .getConfigurationSection("milestones." + id);
            return ms != null ? String.valueOf(ms.getInt("player-count")) : "0";
        }

        // Task ids are tried in turn, and the first id with a matching timer form returns.
        for (String id : plugin.getKeyallTasks().keySet()) {
            long now = System.currentTimeMillis();
            long next = plugin.getKeyallTasks().get(id).getNextRunTimeMillis();
            // Whole seconds until the next run, clamped at zero so an overdue or unstarted task
            // shows 0; 90061000 ms left gives 90061, which splits below into 1 day, 1 hour, 1
            // minute and 1 second.
            long secondsLeft = Math.max(0, (next - now) / 1000);

            if (params.equalsIgnoreCase("timer_days_" + id))
                return String.valueOf(secondsLeft / 86400);

            if (params.equalsIgnoreCase("timer_hours_" + id))
                return String.valueOf((secondsLeft % 86400) / 3600);

            if (params.equalsIgnoreCase("timer_minutes_" + id))
                return String.valueOf((secondsLeft % 3600) / 60);

            if (params.equalsIgnoreCase("timer_seconds_" + id))
                return String.valueOf(secondsLeft % 60);

            if (params.equalsIgnoreCase("timer_" + id))
                return TimeUtil.applyFormat(plugin.getConfig().getString("timer-format.short"), secondsLeft);

            if (params.equalsIgnoreCase("timer_full_" + id))
                return TimeUtil.applyFormat(plugin.getConfig().getString("timer-format.full"), secondsLeft);

            if (params.equalsIgnoreCase("timer_optimised_" + id))
                return TimeUtil.applyOptimizedFormat(plugin.getConfig().getString("timer-format.optimized-short"),
                        secondsLeft);

            if (params.equalsIgnoreCase("timer_optimised_full_" + id))
                return TimeUtil.applyOptimizedFormat(plugin.getConfig().getString("timer-format.optimized-full"),
                        secondsLeft);
        }

        // Null is returned when no parameter form matched.
        return null;
    }

}
