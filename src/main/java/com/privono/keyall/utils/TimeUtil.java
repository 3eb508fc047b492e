/*
 * Builds countdown text from a total number of seconds by filling tokens in a configured format,
 * with unit labels taken from the time-units config section. applyFormat fills every unit, while
 * applyOptimizedFormat blanks units that are zero and then tidies leftover color codes and spaces.
 * init must run first, because each label lookup reads the config through the stored plugin.
 */
package com.privono.keyall.utils;

import com.privono.keyall.KeyAll;

import org.bukkit.configuration.file.FileConfiguration;

public class TimeUtil {
    private static KeyAll plugin;

    public static void init(KeyAll main) {
        plugin = main;
    }

    private static String getLabel(String unit, long value) {
        FileConfiguration cfg = plugin.getConfig();
        // A value of 1 picks the singular label, and any other value, 0 included, picks the
        // plural; without config the labels are the unit name and the name plus s, such as hour
        // and hours.
        String singular = cfg.getString("time-units." + unit + ".singular", unit);
        String plural = cfg.getString("time-units." + unit + ".plural", unit + "s");
        return value == 1 ? singular : plural;
    }

    private static String getShortLabel(String unit) {
        FileConfiguration cfg = plugin.getConfig();
        // Without a configured short form this uses the unit's first letter, such as d for day.
        return cfg.getString("time-units." + unit + ".short", unit.substring(0, 1));
    }

    public static String applyFormat(String format, long totalSeconds) {
        if (format == null)
            return "";

        // 90061 seconds splits into 1 day, 1 hour, 1 minute and 1 second, so {d}{d_short}
        // {h}{h_short} renders as 1d 1h with default labels.
        long d = totalSeconds / 86400;
        long h = (totalSeconds % 86400) / 3600;
        long m = (totalSeconds % 3600) / 60;
        long s = totalSeconds % 60;

        String result = format
                .replace("{d}", String.valueOf(d))
                .replace("{h}", String.valueOf(h))
                .replace("{m}", String.valueOf(m))
                .replace("{s}", String.valueOf(s))

                .replace("{d_label}", getLabel("day", d))
                .replace("{h_label}", getLabel("hour", h))
                .replace("{m_label}", getLabel("minute", m))
                .replace("{s_label}", getLabel("second", s))

                .replace("{d_short}", getShortLabel("day"))
                .replace("{h_short}", getShortLabel("hour"))
                .replace("{m_short}", getShortLabel("minute"))
                .replace("{s_short}", getShortLabel("second"));

        return ColorUtil.colorize(result.trim());
    }

    public static String applyOptimizedFormat(String format, long totalSeconds) {
        if (format == null)
            return "";

        long d = totalSeconds / 86400;
        long h = (totalSeconds % 86400) / 3600;
        long m = (totalSeconds % 3600) / 60;
        long s = totalSeconds % 60;

        // A zero unit loses its number and both labels, so &e{h} {h_label} &e{m} {m_label} at 3600
        // seconds becomes &e1 hour &e plus a trailing space, which the cleanup below reduces to
        // &e1 hour.
        String result = format
                .replace("{d}", d == 0 ? "" : String.valueOf(d))
                .replace("{h}", h == 0 ? "" : String.valueOf(h))
                .replace("{m}", m == 0 ? "" : String.valueOf(m))
                .replace("{s}", s == 0 ? "" : String.valueOf(s))

                .replace("{d_label}", d == 0 ? "" : getLabel("day", d))
                .replace("{h_label}", h == 0 ? "" : getLabel("hour", h))
                .replace("{m_label}", m == 0 ? "" : getLabel("minute", m))
                .replace("{s_label}", s == 0 ? "" : getLabel("second", s))

                .replace("{d_short}", d == 0 ? "" : getShortLabel("day"))
                .replace("{h_short}", h == 0 ? "" : getShortLabel("hour"))
                .replace("{m_short}", m == 0 ? "" : getShortLabel("minute"))
                .replace("{s_short}", s == 0 ? "" : getShortLabel("second"));

        // Drop color codes left dangling before whitespace or the end, then collapse spacing
        result = result.replaceAll("(&[0-9a-fk-orK-OR])(?=\\s|$)", "");
        result = result.replaceAll("\\s+", " ").trim();

        return ColorUtil.colorize(result);
    }

}
