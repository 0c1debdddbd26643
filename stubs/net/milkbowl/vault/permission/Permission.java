// Stand-in for Vault's Permission (Vault API): groups with their members and each player's
// permission nodes, kept in memory. The stand-in keeps no worlds, so a world is not looked at.
package net.milkbowl.vault.permission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.entity.Player;

public class Permission {

	private final Map<String, Set<String>> members = new LinkedHashMap<>();
	private final Map<String, Set<String>> nodes = new HashMap<>();

	/** Puts the player in the group, which exists from then on */
	public synchronized void putInGroup(String group, String player) {
		members.computeIfAbsent(group, g -> new LinkedHashSet<>()).add(player);
	}

	public synchronized void grant(String player, String node) {
		nodes.computeIfAbsent(player, p -> new HashSet<>()).add(node);
	}

	public synchronized String[] getGroups() {
		return members.keySet().toArray(new String[0]);
	}

	public synchronized String[] getPlayerGroups(String world, String player) {
		return members.keySet().stream().filter(group -> members.get(group).contains(player)).toArray(String[]::new);
	}

	public String[] getPlayerGroups(World world, String player) {
		return getPlayerGroups((String) null, player);
	}

	public synchronized boolean playerHas(Player player, String node) {
		return nodes.getOrDefault(player.getName(), Set.of()).contains(node);
	}
}
