package me.evravan.common;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Finds the providers that Vault and the economy and permission plug-ins register with the
 * server's services manager.
 */
public class VaultPlumber {

	/**
	 * @param plugin
	 * @return the permission provider, or null where none is registered
	 */
	public static Permission setupPermissions(JavaPlugin plugin) {
		return plugin.getServer().getServicesManager().load(Permission.class);
	}

	/**
	 * @param plugin
	 * @return the economy provider, or null where none is registered
	 */
	public static Economy setupEconomy(JavaPlugin plugin) {
		return plugin.getServer().getServicesManager().load(Economy.class);
	}
}
