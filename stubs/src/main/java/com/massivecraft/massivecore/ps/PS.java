package com.massivecraft.massivecore.ps;

import org.bukkit.Location;

/** Stand-in for MassiveCore's PS: here only a world and a chunk (16 by 16 columns). */
public record PS(String world, int chunkX, int chunkZ) {
	public static PS valueOf(Location location) {
		return new PS(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
	}
}
