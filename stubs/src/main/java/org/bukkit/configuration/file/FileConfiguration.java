/*
 * Unlike Bukkit's, this stub builds on bspf's configuration and makes a new Options on each
 * options() call, offering only copyDefaults.
 */
package org.bukkit.configuration.file;

import org.bspfsystems.yamlconfiguration.configuration.ConfigurationSection;
import org.bspfsystems.yamlconfiguration.configuration.InvalidConfigurationException;

/** Stand-in for Bukkit's FileConfiguration: bspf's configuration, read and written as YAML through a bspf YamlConfiguration. */
public abstract class FileConfiguration extends org.bspfsystems.yamlconfiguration.file.FileConfiguration {
	public String saveToString() {
		org.bspfsystems.yamlconfiguration.file.YamlConfiguration yaml = new org.bspfsystems.yamlconfiguration.file.YamlConfiguration();
		copy(this, yaml);
		return yaml.saveToString();
	}

	public void loadFromString(String contents) throws InvalidConfigurationException {
		org.bspfsystems.yamlconfiguration.file.YamlConfiguration yaml = new org.bspfsystems.yamlconfiguration.file.YamlConfiguration();
		yaml.loadFromString(contents);
		copy(yaml, this);
	}

	private static void copy(ConfigurationSection from, ConfigurationSection to) {
		for (String key : from.getKeys(true)) {
			if (from.isConfigurationSection(key)) {
				to.createSection(key);
			} else {
				to.set(key, from.get(key));
			}
		}
	}

	public Options options() {
		return new Options();
	}

	public class Options {
		public Options copyDefaults(boolean value) {
			getOptions().setCopyDefaults(value);
			return this;
		}
	}
}
