package com.massivecraft.factions.entity;

import java.util.HashMap;
import java.util.Map;

import com.massivecraft.massivecore.ps.PS;

/** Stand-in for the Factions board: which faction claimed each chunk; unclaimed chunks are the wilderness. */
public class BoardColl {
	private static final BoardColl board = new BoardColl();
	private final Map<PS, Faction> claims = new HashMap<>();

	public static BoardColl get() {
		return board;
	}

	public Faction getFactionAt(PS ps) {
		return claims.getOrDefault(ps, Faction.get("none"));
	}

	public void claim(PS ps, Faction faction) {
		claims.put(ps, faction);
	}
}
