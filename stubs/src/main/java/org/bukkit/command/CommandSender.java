package org.bukkit.command;

import org.bukkit.ChatColor;

/** Stand-in for Bukkit's CommandSender; as it is, the server console. What it is sent is printed on the console. */
public class CommandSender {
	public void sendMessage(String message) {
		// Strips the colour codes; Bukkit shows a player's messages in colour.
		System.out.println(ChatColor.stripColor(message));
	}
}
