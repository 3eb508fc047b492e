/*
 * Runs the plug-in end to end through a scripted server, with a fresh temporary folder for each
 * test. start writes the config (or none), then loads and enables the plug-in from the test class
 * path. After that, console lines join players, run their commands or stop the server, and tick
 * moves the scheduler on at 20 ticks a second. Everything printed goes into one buffer: log lines,
 * player messages, and run: lines for commands the server does not own. output() drains that
 * buffer, so each assertion sees only what happened since the last drain. start must come first in
 * every test, because server stays null until then.
 */
package com.privono.keyall;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privono.keyall.utils.TimeUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Drives the plug-in through the stand-in server: loaded from its plugin.yml, players joined and commands run by
 * console lines, time moved on by ticks (20 a second).
 */
class KeyAllTest {
    /**
     * Shared config. vip fires every 3 s (60 ticks) for holders of keys.vip. everyone fires every
     * 5 s with an empty permission that any player passes. long's 90091 s is 86400 + 3600 + 60 +
     * 31, one of each unit, for the timer placeholders. broken has no interval and is expected to
     * be skipped with a warning. Milestones two and vips both need 2 online; two has a 3600 s
     * cooldown and vips has none. off is disabled and never listed.
     */
    private static final String CONFIG = """
            keyalls:
              vip:
                interval-seconds: 3
                key-name: VIP Key
                broadcast-message: "&a%inkeyall_player_name% got %key_name%, %inkeyall_server_online% online %inkeyall_nope%"
                key-command: give %player_name% %key_name%
                permission: keys.vip
              everyone:
                interval-seconds: 5
                key-name: Common Key
                broadcast-message: "&bYou got %key_name%"
                key-command: give %player_name% common
                permission: ""
              long:
                interval-seconds: 90091
                key-name: Long Key
                broadcast-message: long
                key-command: give %player_name% long
              broken:
                key-name: Broken
            milestones:
              two:
                player-count: 2
                cooldown-seconds: 3600
                key-name: Goal Key
                broadcast-message: "&d%player_count% online: %key_name%"
                key-command: give %player_name% goal
              vips:
                player-count: 2
                cooldown-seconds: 0
                key-name: Vip Goal
                broadcast-message: "%key_name%"
                key-command: give %player_name% vipgoal
                permission: keys.vip
              off:
                enabled: false
                player-count: 1
                key-command: give %player_name% off
            milestone-settings:
              enabled: true
              disabled-message: "&cGoals are off"
              goal-line-format: "%milestone_id%: %online%/%required%"
              goals-message: ["&6Goals (%online% online)", "dropped %goals_list%", "end"]
            timer-format:
              short: "{h}:{m}:{s}"
              full: "{d} {d_label} {h} {h_label} {m} {m_label} {s} {s_label}"
              optimized-short: "&e{d}{d_short} &e{h}{h_short} &e{m}{m_short}"
              optimized-full: "{d} {d_label} {h} {h_label} {m} {m_label}"
            time-units:
              day: {singular: Tag, plural: Tage, short: T}
              hour: {singular: hr, plural: hrs}
            settings:
              reset-milestones-on-reload: false
            """;

    @TempDir
    Path root;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;

    /**
     * The server names the data folder after plugin.yml's name, so this path assumes InKeyAll; the
     * first test confirms it by finding the saved default here.
     */
    private Path config() {
        return root.resolve("plugins/InKeyAll/config.yml");
    }

    /** Starts the server with this config in the data folder, or with none when it is null. */
    private void start(String config, boolean placeholderApi) throws Exception {
        // Without a file, the plug-in is expected to save its bundled default; a file written here
        // already exists, so that save leaves it alone.
        if (config != null) {
            Files.createDirectories(config().getParent());
            Files.writeString(config(), config);
        }
        server = new StandInServer(root.toFile(), placeholderApi, new PrintStream(out, true, UTF_8));
        server.load(getClass().getClassLoader());
    }

    /** What the server printed since the last call. */
    private String output() {
        String printed = out.toString(UTF_8);
        // Resetting after reading lets a test call output() just to throw away join messages and
        // earlier log lines.
        out.reset();
        return printed;
    }

    private void reloadWith(String config) throws Exception {
        Files.writeString(config(), config);
        server.console("inkeyall reload");
    }

    @Test
    void enableSavesTheDefaultConfigAndRoutesTheCommands() throws Exception {
        start(null, true);

        assertTrue(Files.exists(config()));
        String log = output();
        assertTrue(log.contains("INFO: Scheduled keyall 'common' every 3600 seconds."));
        assertTrue(log.contains("PlaceholderAPI detected, placeholders registered."));
        server.console("goals");
        assertTrue(output().startsWith("[console] §6Community goals §7(0 online)\n"));
        server.console("inkeyall");
        assertEquals("[console] §eUsage: /inkeyall <reload|keyName> [all]\n", output());
    }

    @Test
    void scheduledKeyallsGiveKeysEveryIntervalToThePlayersHoldingTheirPermission() throws Exception {
        start(CONFIG, true);
        String log = output();
        assertTrue(log.contains("Scheduled keyall 'vip' every 3 seconds."));
        assertTrue(log.contains("WARNING: Invalid keyall config for ID: broken"));
        assertFalse(log.contains("Scheduled keyall 'broken'"));

        server.console("join Alex keys.vip");
        server.console("join Bea");
        // vip's 3 s are 60 ticks, so nothing fires at tick 59 and the first firing comes at tick
        // 60. Both players are online then, giving a count of 2. The unknown %inkeyall_nope% stays
        // as written.
        server.tick(59);
        assertFalse(output().contains("VIP Key"));
        server.tick(1);
        String fired = output();
        assertTrue(fired.contains("run: give Alex VIP Key\n[Alex] §aAlex got VIP Key, 2 online %inkeyall_nope%\n"));
        assertFalse(fired.contains("Bea VIP Key"));
        server.tick(40);
        fired = output();
        assertTrue(fired.contains("run: give Alex common\n[Alex] §bYou got Common Key\n"));
        assertTrue(fired.contains("run: give Bea common\n[Bea] §bYou got Common Key\n"));
    }

    @Test
    void inkeyallRunsAKeyallNow() throws Exception {
        start(CONFIG, true);
        server.console("join Alex inkeyall.use");
        server.console("join Bea keys.vip");
        output();

        // The server strips the leading /, and VIP finds vip. Without all, only holders of
        // keys.vip get the key, so Bea does and Alex does not; with all, just below, Alex gets one
        // too.
        server.console("Alex: /inkeyall VIP");
        String run = output();
        assertTrue(run.contains("run: give Bea VIP Key"));
        assertFalse(run.contains("run: give Alex VIP Key"));
        assertTrue(run.endsWith("[Alex] §aExecuted keyall for §eVIP Key\n"));

        server.console("Alex: inkeyall vip all");
        assertTrue(output().contains("run: give Alex VIP Key"));
        // broken, though the scheduler skipped it, still runs on demand, using a diamond and a
        // "You got" message as fallbacks.
        server.console("Alex: inkeyall broken");
        assertTrue(output().contains("run: give Alex minecraft:diamond 1\n[Alex] §aYou got Broken!\n"));
        server.console("Alex: inkeyall nope");
        assertEquals("[Alex] §cUnknown keyall ID.\n", output());
        // Bea lacks inkeyall.use, and reload needs more than that permission, so Alex is refused
        // too.
        server.console("Bea: inkeyall vip");
        server.console("Alex: inkeyall reload");
        assertEquals("[Bea] §cYou do not have permission.\n[Alex] §cYou do not have permission.\n", output());
    }

    @Test
    void reloadRestartsTheKeyallsFromTheConfigOnDisk() throws Exception {
        start(CONFIG, true);
        server.console("join Alex keys.vip");
        server.console("join Bea");
        server.tick(1);
        assertTrue(output().contains("run: give Alex goal"));

        // Interval 2 means 40 ticks, so 1200 ticks give exactly 30 firings of New Key. split
        // yields one piece more than there are matches, hence the minus one. No VIP Key shows that
        // the old 3 s task stopped.
        reloadWith(CONFIG.replace("interval-seconds: 3", "interval-seconds: 2").replace("VIP Key", "New Key"));
        assertTrue(output().contains("[console] §aConfig reloaded!"));
        server.tick(1200);
        String after = output();
        assertEquals(30, after.split("run: give Alex New Key").length - 1);
        assertFalse(after.contains("VIP Key"));
        // With reset-milestones-on-reload false, two's 3600 s cooldown survives the reload.
        assertFalse(after.contains("give Alex goal"));

        // The same reload with reset true clears that cooldown, so goal comes again within the
        // minute.
        reloadWith(CONFIG.replace("reset-milestones-on-reload: false", "reset-milestones-on-reload: true"));
        server.tick(1200);
        assertTrue(output().contains("run: give Alex goal"));
    }

    @Test
    void goalsListsTheEnabledMilestones() throws Exception {
        start(CONFIG, true);
        server.console("join Alex");
        output();
        server.console("Alex: goals");
        // off, being disabled, is left out. The line holding %goals_list% is replaced whole by the
        // goal lines joined with newlines, so its word "dropped" never prints.
        assertEquals("[Alex] §6Goals (1 online)\n[Alex] two: 1/2\nvips: 1/2\n[Alex] end\n", output());

        reloadWith("milestone-settings:\n  enabled: false\n  disabled-message: \"&cGoals are off\"\n");
        output();
        server.console("Alex: goals");
        assertEquals("[Alex] §cGoals are off\n", output());
        reloadWith("milestone-settings:\n  enabled: true\nmilestones: {}\n");
        output();
        server.console("Alex: goals");
        assertEquals("[Alex] §cNo community goals are currently active.\n", output());
    }

    @Test
    void milestonesFireOncePerCooldownForThePlayersHoldingTheirPermission() throws Exception {
        start(CONFIG, true);
        server.console("join Alex keys.vip");
        server.tick(1);
        assertFalse(output().contains("run:"));

        server.console("join Bea");
        // Bea's join brings the count to 2. two goes to both players, as it needs no permission,
        // and vips goes only to Alex, who holds keys.vip.
        server.tick(1);
        String fired = output();
        assertTrue(fired.contains("run: give Alex goal\n[Alex] §d2 online: Goal Key\n"));
        assertTrue(fired.contains("run: give Bea goal\n[Bea] §d2 online: Goal Key\n"));
        assertTrue(fired.contains("run: give Alex vipgoal"));
        assertFalse(fired.contains("Bea vipgoal"));

        // A minute later two is still in its 3600 s cooldown, while vips, with cooldown 0, fires
        // again because 2 players are still online.
        server.tick(1200);
        String minute = output();
        assertFalse(minute.contains("give Alex goal"));
        assertTrue(minute.contains("run: give Alex vipgoal"));
    }

    @Test
    void placeholdersAnswerForTheInkeyallIdentifier() throws Exception {
        start(CONFIG, true);
        server.console("join Alex");
        Player alex = Bukkit.getOnlinePlayers().iterator().next();

        // Expected values: the name, 1 online, 2 needed for two, and 0 for an unknown milestone.
        // An unknown placeholder stays as written, and key_name answers empty, which leaves the
        // trailing space.
        assertEquals("Alex 1 2 0 %inkeyall_nope% ", PlaceholderAPI.setPlaceholders(alex,
                "%inkeyall_player_name% %inkeyall_server_online% %inkeyall_milestone_goal_two% "
                        + "%inkeyall_milestone_goal_nope% %inkeyall_nope% %inkeyall_key_name%"));
        assertEquals("", PlaceholderAPI.setPlaceholders(null, "%inkeyall_server_online%"));
        String timers = PlaceholderAPI.setPlaceholders(alex, "%inkeyall_timer_days_long% %inkeyall_timer_hours_long% "
                + "%inkeyall_timer_minutes_long% %inkeyall_timer_seconds_long%|%inkeyall_timer_long%|"
                + "%inkeyall_timer_full_long%|%inkeyall_timer_optimised_long%|%inkeyall_timer_optimised_full_long%");
        // long's 90091 s reads as 1 d 1 h 1 m and 30 or 31 s, and the pattern allows both. Day
        // labels come from time-units. Hour keeps hr but shows h, having no short label. Minute
        // and second keep English labels, and the optimised formats name no seconds.
        assertTrue(timers.matches("1 1 1 3[01]\\|1:1:3[01]\\|1 Tag 1 hr 1 minute 3[01] seconds\\|§e1T §e1h §e1m"
                + "\\|1 Tag 1 hr 1 minute"), timers);
    }

    @Test
    void timeFormatsLabelTheUnitsAndDropTheZeroOnes() throws Exception {
        start(CONFIG, true);

        // 172860 s is 2 days (172800) plus 60 s. applyFormat keeps zero units, uses plural labels
        // for 0 and 2 and singular for 1, and needs start first so CONFIG's labels are loaded.
        assertEquals("2 Tage 0 hrs 1 minute 0 seconds",
                TimeUtil.applyFormat("{d} {d_label} {h} {h_label} {m} {m_label} {s} {s_label}", 172860));
        // 120 s is 0 h 2 m 0 s. The optimised form drops each zero unit together with its colour
        // code and neighbouring space, leaving §e2m.
        assertEquals("§e2m", TimeUtil.applyOptimizedFormat("&e{h}{h_short} &e{m}{m_short} &e{s}{s_short}", 120));
    }

    @Test
    void withoutPlaceholderApiMessagesGoOutUnparsed() throws Exception {
        start(CONFIG, false);
        assertTrue(output().contains("PlaceholderAPI not found, running without Placeholder support."));

        server.console("join Alex inkeyall.use keys.vip");
        server.console("Alex: inkeyall vip");
        assertTrue(output().contains("[Alex] §a%inkeyall_player_name% got VIP Key, %inkeyall_server_online% online"));
    }

    @Test
    void disableStopsEveryTimer() throws Exception {
        start(CONFIG, true);
        server.console("join Alex keys.vip");
        server.console("join Bea");
        server.tick(1);

        // stop only calls onDisable, and the server cancels nothing itself, so 2400 silent ticks
        // (40 vip periods) show that the plug-in stopped its own tasks.
        assertFalse(server.console("stop"));
        assertTrue(output().contains("KeyAll plugin disabled."));
        server.tick(2400);
        assertEquals("", output());
    }
}
