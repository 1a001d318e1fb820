package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/** Stand-in for Bukkit's Player: the one player of the stand-in server, played from its console. */
public class Player extends CommandSender {
	private final Server server;
	private final String name;
	private final Map<String, Boolean> permissions = new HashMap<>();
	private Location location;

	public Player(Server server, String name, Location location) {
		this.server = server;
		this.name = name;
		this.location = location;
	}

	public String getName() {
		return name;
	}

	public Server getServer() {
		return server;
	}

	public Location getLocation() {
		return location;
	}

	public World getWorld() {
		return location.getWorld();
	}

	public boolean teleport(Location location) {
		// No teleport event fires, unlike Bukkit.
		this.location = location;
		return true;
	}

	/** True for nodes granted on the console, else for the plugin.yml nodes whose default is true. */
	public boolean hasPermission(String node) {
		return permissions.getOrDefault(node, server.isDefaultPermission(node));
	}

	public void setPermission(String node, boolean value) {
		permissions.put(node, value);
	}
}
