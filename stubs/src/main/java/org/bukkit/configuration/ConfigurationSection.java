/* Stand-in for the Bukkit API's ConfigurationSection: absent keys give 0, false, null or the given default. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    ConfigurationSection getConfigurationSection(String path);

    Set<String> getKeys(boolean deep);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    long getLong(String path);

    boolean getBoolean(String path, boolean def);

    List<String> getStringList(String path);
}
