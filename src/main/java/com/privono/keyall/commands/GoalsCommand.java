/*
 * Answers /goals by sending the goals-message lines from milestone-settings. In those lines
 * %online% becomes the current player count, and any line containing %goals_list% is replaced by a
 * list of the enabled milestones, each line showing the online count against its player-count. The
 * config is read on every call, so a reload takes effect without creating the executor again.
 */
package com.privono.keyall.commands;

import com.privono.keyall.KeyAll;
import com.privono.keyall.utils.ColorUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;

public class GoalsCommand implements CommandExecutor {
    private final KeyAll plugin;

    public GoalsCommand(KeyAll plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        ConfigurationSection settings = plugin.getConfig().getConfigurationSection("milestone-settings");
        // When the milestone-settings section is missing, a built-in text is shown. When the
        // section sets enabled to false, its own disabled-message is shown instead.
        if (settings == null || !settings.getBoolean("enabled", true)) {
            String disabledMsg = settings != null ? settings.getString("disabled-message") : "&cGoals disabled.";
            sender.sendMessage(ColorUtil.colorize(disabledMsg));
            return true;
        }

        ConfigurationSection milestones = plugin.getConfig().getConfigurationSection("milestones");
        if (milestones == null || milestones.getKeys(false).isEmpty()) {
            sender.sendMessage(ColorUtil.colorize("&cNo community goals are currently active."));
            return true;
        }

        int online = Bukkit.getOnlinePlayers().size();
        StringBuilder goalsBuilder = new StringBuilder();
        // With the default format, a milestone "ten" with player-count 10 and 4 players online
        // gives "&eten: &f4/10 Players".
        String goalFormat = settings.getString("goal-line-format", "&e%milestone_id%: &f%online%/%required% Players");

        for (String id : milestones.getKeys(false)) {
            ConfigurationSection section = milestones.getConfigurationSection(id);
            if (section != null && section.getBoolean("enabled", true)) {
                // A missing player-count reads as 0.
                int required = section.getInt("player-count");
                String line = goalFormat
                        .replace("%milestone_id%", id)
                        .replace("%online%", String.valueOf(online))
                        .replace("%required%", String.valueOf(required));
                goalsBuilder.append(line).append("\n");
            }
        }

        List<String> messageList = settings.getStringList("goals-message");
        for (String line : messageList) {
            // Any other text on the %goals_list% line is dropped. The list goes out as one message
            // with embedded newlines, and trim removes the trailing newline. An empty
            // goals-message sends nothing.
            if (line.contains("%goals_list%")) {
                String finishedList = goalsBuilder.toString().trim();
                sender.sendMessage(ColorUtil.colorize(finishedList));
            } else {
                String formattedLine = line.replace("%online%", String.valueOf(online));
                sender.sendMessage(ColorUtil.colorize(formattedLine));
            }
        }
        return true;
    }
}
