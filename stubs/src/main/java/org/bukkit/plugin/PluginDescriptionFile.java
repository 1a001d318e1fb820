package org.bukkit.plugin;

import org.bukkit.configuration.file.YamlConfiguration;

/** Stand-in for Bukkit's PluginDescriptionFile: what a plug-in's plugin.yml says. */
public class PluginDescriptionFile {
	private final YamlConfiguration yaml;

	public PluginDescriptionFile(YamlConfiguration yaml) {
		this.yaml = yaml;
	}

	public String getName() {
		return yaml.getString("name");
	}

	public String getVersion() {
		return yaml.getString("version");
	}

	public String getMain() {
		return yaml.getString("main");
	}

	/** The name of the command that label names, by its name or one of its aliases, or null. */
	public String getCommand(String label) {
		for (String name : yaml.getConfigurationSection("commands").getKeys(false)) {
			if (name.equalsIgnoreCase(label) || yaml.getStringList("commands." + name + ".aliases").stream().anyMatch(label::equalsIgnoreCase)) {
				return name;
			}
		}
		return null;
	}

	/** Permission nodes hold dots, so "permissions.NODE.default" is the path of a node's default. */
	public boolean isDefaultPermission(String node) {
		// Only true counts; Bukkit also has op and not op.
		return yaml.getBoolean("permissions." + node + ".default");
	}
}
