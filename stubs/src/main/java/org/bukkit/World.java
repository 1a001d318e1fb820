package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;

/** Stand-in for a Minecraft world: rolling ground, water up to sea level where the ground is lower, and placed signs. */
public class World {
	public static final int SEA_LEVEL = 62;
	private final String name;
	private final Map<List<Integer>, String> signs = new HashMap<>();

	public World(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getGroundHeight(int x, int z) {
		return SEA_LEVEL + (int) Math.round(5 * (Math.sin(x / 16.0) + Math.cos(z / 16.0)));
	}

	public Block getBlockAt(int x, int y, int z) {
		return new Block(this, x, y, z);
	}

	public Block getHighestBlockAt(int x, int z) {
		int y = 255;
		while (y > 0 && getBlockAt(x, y, z).getType() == Material.AIR) {
			y--;
		}
		return getBlockAt(x, y, z);
	}

	/** The first line of the sign at that block, or null where there is none. */
	public String getSignText(int x, int y, int z) {
		return signs.get(List.of(x, y, z));
	}

	public void setSign(int x, int y, int z, String text) {
		signs.put(List.of(x, y, z), text);
	}
}
