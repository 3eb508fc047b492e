package com.privono.keyall.utils;

import org.bukkit.ChatColor;

public class ColorUtil {

    /**
     * Turns & colour codes, such as "&aGreen", into the server's colour codes.
     */
    public static String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

}
