// Stand-in for Bukkit's ChatColor (Bukkit API): the colours WiiPay uses, as chat colour codes.
package org.bukkit;

public enum ChatColor {
	GOLD('6'), DARK_GREEN('2'), GREEN('a'), YELLOW('e'), GRAY('7'), RED('c');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
