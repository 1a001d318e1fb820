package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** Stand-in for Bukkit's Block: one block of a stand-in world, its type worked out from the terrain. */
public class Block {
	private final World world;
	private final int x, y, z;

	public Block(World world, int x, int y, int z) {
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Material getType() {
		if (world.getSignText(x, y, z) != null) {
			return Material.SIGN_POST;
		}
		if (y <= world.getGroundHeight(x, z)) {
			return Material.GRASS;
		}
		return y <= World.SEA_LEVEL ? Material.STATIONARY_WATER : Material.AIR;
	}

	public Location getLocation() {
		return new Location(world, x, y, z);
	}

	public BlockState getState() {
		String text = world.getSignText(x, y, z);
		return text == null ? new BlockState() : new Sign(text);
	}
}
