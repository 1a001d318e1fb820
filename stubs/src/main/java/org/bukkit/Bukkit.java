package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Bukkit's static access to the running server. */
public class Bukkit {
	static Server server;

	public static Server getServer() {
		return server;
	}

	public static BukkitScheduler getScheduler() {
		return server.getScheduler();
	}
}
