package org.bukkit;

/** Stand-in for Bukkit's block types: the ones the stand-in world is made of. */
public enum Material {
	AIR, GRASS, STATIONARY_WATER, SIGN_POST
}
