/* Stand-in for the Bukkit API's PluginDescriptionFile: what a plug-in's plugin.yml says. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class PluginDescriptionFile {
    private final FileConfiguration yaml;

    /**
     * Nothing is checked here; the Bukkit API throws InvalidDescriptionException when plugin.yml
     * lacks name, main or version.
     */
    public PluginDescriptionFile(InputStream stream) {
        yaml = FileConfiguration.load(stream);
    }

    public String getName() {
        return yaml.getString("name");
    }

    public String getMain() {
        return yaml.getString("main");
    }

    public String getVersion() {
        return yaml.getString("version");
    }

    public List<String> getAuthors() {
        List<String> authors = yaml.getStringList("authors");
        if (yaml.getString("author") != null) authors.add(0, yaml.getString("author"));
        return authors;
    }

    public Set<String> getCommands() {
        ConfigurationSection commands = yaml.getConfigurationSection("commands");
        return commands == null ? Set.of() : commands.getKeys(false);
    }
}
