/*
 * Bukkit plugin entry point that on enable writes the default config, starts one repeating
 * KeyAllTask per valid entry under "keyalls", registers a PlaceholderAPI expansion when that
 * plugin is present, and wires up the milestone listener and the inkeyall and goals commands.
 * Running tasks are kept by config id, so stopAllKeyAllSchedules and startAllKeyAllSchedules can
 * be paired on reload. giveKeyToAll is the shared delivery routine: for each online player it runs
 * a console command and sends a message.
 */
package com.privono.keyall;

import com.privono.keyall.commands.GoalsCommand;
import com.privono.keyall.commands.KeyAllCommand;
import com.privono.keyall.listeners.MilestoneListener;
import com.privono.keyall.placeholders.KeyAllPlaceholder;
import com.privono.keyall.tasks.KeyAllTask;
import com.privono.keyall.utils.ColorUtil;
import com.privono.keyall.utils.TimeUtil;

import java.util.HashMap;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

public class KeyAll extends JavaPlugin {
    /**
     * Running tasks keyed by their id under "keyalls". startAllKeyAllSchedules fills this map and
     * stopAllKeyAllSchedules empties it, and getKeyallTasks hands out this live map itself.
     */
    private final Map<String, KeyAllTask> keyallTasks = new HashMap<>();
    private MilestoneListener milestoneListener;
    /**
     * Set only in onEnable. This class, KeyAllCommand and MilestoneListener read it to decide
     * whether to call PlaceholderAPI.setPlaceholders, so PlaceholderAPI classes are only used when
     * that plugin is enabled.
     */
    private boolean papiEnabled = false;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists yet, so the "keyalls" lookup below
        // finds the default entries on first run.
        saveDefaultConfig();
        // TimeUtil.init runs before the schedules start, and KeyAllCommand repeats it after every
        // reload.
        TimeUtil.init(this);
        startAllKeyAllSchedules();

        final String RESET = "\u001B[0m";
        final String BORDER = "\u001B[36m";
        final String NAME = "\u001B[32m";
        final String INFO = "\u001B[37m";
        final String STATUS = "\u001B[33m";

        final String boxTop = BORDER + "===================================" + RESET;

        getLogger().info(boxTop);
        // The %-33s width also counts the invisible ANSI escape characters, so the visible text
        // gets fewer padding spaces than the 33 suggest.
        getLogger().info(String.format("|%-33s|", NAME + " Plugin: InKeyAll " + RESET));
        getLogger().info(String.format("|%-33s|", INFO + " Author: PluginAuthor " + RESET));
        getLogger().info(String.format("|%-33s|", STATUS + " Status: Started successfully " + RESET));
        getLogger().info(boxTop);

        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            papiEnabled = true;
            new KeyAllPlaceholder(this).register();
            getLogger().info("\u001B[32mPlaceholderAPI detected, placeholders registered.\u001B[0m");
        } else {
            getLogger().info("\u001B[33mPlaceholderAPI not found, running without Placeholder support.\u001B[0m");
        }

        // The listener handles join events and also runs its own once-a-minute timer, so it is
        // registered and then started.
        milestoneListener = new MilestoneListener(this);
        getServer().getPluginManager().registerEvents(milestoneListener, this);
        milestoneListener.startScheduler();

        // Both commands must be declared in plugin.yml; otherwise getCommand returns null and this
        // line throws.
        getCommand("inkeyall").setExecutor(new KeyAllCommand(this));
        getCommand("goals").setExecutor(new GoalsCommand(this));

        getLogger().info("\u001B[32mKeyAll plugin enabled!\u001B[0m");
    }

    @Override
    public void onDisable() {
        // onDisable can also run after onEnable failed before the listener was assigned, so the
        // null check avoids an exception during shutdown.
        if (milestoneListener != null) {
            milestoneListener.stopScheduler();
        }

        stopAllKeyAllSchedules();

        final String RESET = "\u001B[0m";
        final String BORDER = "\u001B[36m";
        final String NAME = "\u001B[32m";
        final String INFO = "\u001B[37m";
        final String STATUS = "\u001B[33m";

        final String boxTop = BORDER + "===================================" + RESET;

        getLogger().info(boxTop);
        getLogger().info(String.format("|%-33s|", NAME + " Plugin: InKeyAll " + RESET));
        getLogger().info(String.format("|%-33s|", INFO + " Author: PluginAuthor " + RESET));
        getLogger().info(String.format("|%-33s|", STATUS + " Status: Shutting down... " + RESET));
        getLogger().info(boxTop);

        getLogger().info("\u001B[33mKeyAll plugin disabled.\u001B[0m");
    }

    /**
     * An entry is skipped with a warning if its interval is not positive or if key-name,
     * broadcast-message or key-command is missing. A missing interval-seconds reads as 0 and is
     * skipped too. Callers stop existing tasks first, as the reload path does, so that no task
     * keeps running after its map entry is replaced.
     */
    public void startAllKeyAllSchedules() {
        ConfigurationSection section = getConfig().getConfigurationSection("keyalls");
        if (section == null) {
            getLogger().warning("No 'keyalls' section found in config.yml!");
            return;
        }

        for (String id : section.getKeys(false)) {
            ConfigurationSection cfg = section.getConfigurationSection(id);
            // A child that is a plain value rather than a section gives null here and is ignored.
            if (cfg == null) continue;
            long interval = cfg.getLong("interval-seconds");
            String keyName = cfg.getString("key-name");
            String message = cfg.getString("broadcast-message");
            String command = cfg.getString("key-command");

            if (interval <= 0 || keyName == null || message == null || command == null) {
                getLogger().warning("Invalid keyall config for ID: " + id);
                continue;
            }

            KeyAllTask task = new KeyAllTask(this, id, interval, keyName, message, command);
            task.start();
            keyallTasks.put(id, task);
            getLogger().info("Scheduled keyall '" + id + "' every " + interval + " seconds.");
        }
    }

    public void stopAllKeyAllSchedules() {
        for (KeyAllTask task : keyallTasks.values()) {
            task.stop();
        }
        // Clearing the map after stopping means the next start begins with no entries left from
        // earlier.
        keyallTasks.clear();
    }

    /**
     * Reads the optional permission from keyalls.<id>.permission. If it is null or empty, every
     * online player is rewarded. When ignorePermissions is true, which is the "all" argument of
     * /inkeyall, the permission check is skipped.
     */
    public void giveKeyToAll(String keyAllId, String keyName, String message, String commandTemplate, boolean ignorePermissions) {
        String permission = getConfig().getString("keyalls." + keyAllId + ".permission", null);

        // %key_name% is replaced once, before the loop. Per-player placeholders are filled inside
        // the loop.
        String replacedMessage = message.replace("%key_name%", keyName);

        Bukkit.getOnlinePlayers().forEach(player -> {
            if (!ignorePermissions && permission != null && !permission.isEmpty()) {
                if (!player.hasPermission(permission)) return;
            }

            // For example, with the template "crate give %player_name% %key_name%", the key name
            // "Vote" and a player named Alex, this gives "crate give Alex Vote".
            String finalCommand = commandTemplate
                    .replace("%player_name%", player.getName())
                    .replace("%key_name%", keyName);

            // The command runs as the console, so the reward does not depend on the player's own
            // permissions.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCommand);

            String parsedMessage = papiEnabled
                    ? PlaceholderAPI.setPlaceholders(player, replacedMessage)
                    : replacedMessage;

            player.sendMessage(ColorUtil.colorize(parsedMessage));
        });
    }

    public MilestoneListener getMilestoneListener() {
        return milestoneListener;
    }

    public Map<String, KeyAllTask> getKeyallTasks() {
        return keyallTasks;
    }

    public boolean isPapiEnabled() {
        return papiEnabled;
    }
}
