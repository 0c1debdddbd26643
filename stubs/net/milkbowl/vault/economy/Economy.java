// Stand-in for Vault's Economy (Vault API): balances kept in memory, starting at 0. Like an
// economy, it takes no negative amount.
package net.milkbowl.vault.economy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Economy {

	private final Map<String, Double> balances = new ConcurrentHashMap<>();

	public void depositPlayer(String player, double amount) {
		if (amount >= 0) balances.merge(player, amount, Double::sum);
	}

	public void withdrawPlayer(String player, double amount) {
		if (amount >= 0) balances.merge(player, -amount, Double::sum);
	}

	public double getBalance(String player) {
		return balances.getOrDefault(player, 0.0);
	}
}
