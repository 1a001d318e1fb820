package org.bukkit;

import java.util.regex.Pattern;

/** Stand-in for Bukkit's chat colours: codes are the section sign and one of 0-9, a-f, k-o, r. */
public class ChatColor {
	private static final String CODES = "([0-9a-fk-orA-FK-OR])";

	public static String translateAlternateColorCodes(char altColorChar, String text) {
		// Keeps the code's case, where Bukkit lowercases it.
		return text.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + CODES, "\u00A7$1");
	}

	public static String stripColor(String text) {
		return text == null ? null : text.replaceAll("\u00A7" + CODES, "");
	}
}
