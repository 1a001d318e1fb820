/*
 * A failed file read gives silence here; Bukkit logs failures other than a missing file.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;

import org.bspfsystems.yamlconfiguration.configuration.InvalidConfigurationException;

/** Stand-in for Bukkit's YamlConfiguration: a missing or unreadable file gives an empty configuration. */
public class YamlConfiguration extends FileConfiguration {
	public static YamlConfiguration loadConfiguration(File file) {
		try {
			return loadConfiguration(Files.newBufferedReader(file.toPath()));
		} catch (IOException e) {
			return new YamlConfiguration();
		}
	}

	public static YamlConfiguration loadConfiguration(Reader reader) {
		YamlConfiguration config = new YamlConfiguration();
		try {
			config.load(reader);
		} catch (IOException | InvalidConfigurationException e) {
			e.printStackTrace();
		}
		return config;
	}
}
