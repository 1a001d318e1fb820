package com.massivecraft.factions.entity;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for a Factions faction: one instance per id; "none" is the wilderness, "safezone" and "warzone" the zones. */
public class Faction {
	private static final Map<String, Faction> factions = new HashMap<>();

	public static Faction get(String id) {
		return factions.computeIfAbsent(id, key -> new Faction());
	}
}
