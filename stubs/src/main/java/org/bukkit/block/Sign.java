package org.bukkit.block;

/** Stand-in for Bukkit's Sign: the stand-in only writes the first line. */
public class Sign extends BlockState {
	private final String firstLine;

	public Sign(String firstLine) {
		this.firstLine = firstLine;
	}

	public String getLine(int index) {
		// Other indexes give an empty line; Bukkit throws past index 3.
		return index == 0 ? firstLine : "";
	}
}
