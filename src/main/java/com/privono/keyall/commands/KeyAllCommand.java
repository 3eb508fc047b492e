/*
 * Runs /inkeyall. The "reload" argument rebuilds all keyall schedules from a freshly reloaded
 * config. Any other first argument is taken as a keyall id and delivered right away through
 * giveKeyToAll. A second argument "all" skips that keyall's permission filter. Reload needs
 * inkeyall.reload and delivery needs inkeyall.use. Missing fields of the chosen keyall fall back
 * to built-in defaults.
 */
package com.privono.keyall.commands;

import com.privono.keyall.KeyAll;
import com.privono.keyall.utils.ColorUtil;
import com.privono.keyall.utils.TimeUtil;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class KeyAllCommand implements CommandExecutor {

    private final KeyAll plugin;

    public KeyAllCommand(KeyAll plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(ColorUtil.colorize("&eUsage: /inkeyall <reload|keyName> [all]"));
            return true;
        }

        // The argument is lower-cased before the lookup, so "/inkeyall Vote" looks up keyalls.vote
        // and only matches lower-case config keys.
        String firstArg = args[0].toLowerCase();

        if (firstArg.equals("reload")) {
            if (!sender.hasPermission("inkeyall.reload")) {
                sender.sendMessage(ColorUtil.colorize("&cYou do not have permission."));
                return true;
            }

            // Tasks built from the old config are stopped before the reload, and
            // startAllKeyAllSchedules runs after it so the new values are read.
            plugin.stopAllKeyAllSchedules();
            plugin.reloadConfig();
            TimeUtil.init(plugin);

            if (plugin.getConfig().getBoolean("settings.reset-milestones-on-reload", false)) {
                if (plugin.getMilestoneListener() != null) {
                    // Clearing the cooldowns lets every milestone fire again at its next check.
                    plugin.getMilestoneListener().clearCooldowns();
                }
            }

            plugin.startAllKeyAllSchedules();
            sender.sendMessage(ColorUtil.colorize("&aConfig reloaded!"));
            return true;
        }

        if (!sender.hasPermission("inkeyall.use")) {
            sender.sendMessage(ColorUtil.colorize("&cYou do not have permission."));
            return true;
        }

        String keyId = firstArg;
        boolean ignorePerms = args.length > 1 && args[1].equalsIgnoreCase("all");

        ConfigurationSection keyallSection = plugin.getConfig().getConfigurationSection("keyalls." + keyId);
        if (keyallSection == null) {
            sender.sendMessage(ColorUtil.colorize("&cUnknown keyall ID."));
            return true;
        }

        // These defaults let a keyall run by hand even when startAllKeyAllSchedules rejected it,
        // for example because it has no interval-seconds.
        String friendlyName = keyallSection.getString("key-name", keyId);
        String msg = keyallSection.getString("broadcast-message", "&aYou got %key_name%!");
        String cmdTemplate = keyallSection.getString("key-command", "give %player_name% minecraft:diamond 1");

        plugin.giveKeyToAll(keyId, friendlyName, msg, cmdTemplate, ignorePerms);

        String responseMessage = "&aExecuted keyall for &e" + friendlyName;
        // Placeholders are filled only when a player sends the command. Console senders get the
        // plain text.
        if (sender instanceof Player && plugin.isPapiEnabled()) {
            responseMessage = PlaceholderAPI.setPlaceholders((Player) sender, responseMessage);
        }

        sender.sendMessage(ColorUtil.colorize(responseMessage));
        return true;
    }
}
