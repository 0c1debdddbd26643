// Stand-in for Bukkit's ServicesManager (Bukkit API): where plug-ins register providers, such as
// Vault's economy and permissions, and find them.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicesManager {

	private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();

	public <T> void register(Class<T> service, T provider) {
		providers.put(service, provider);
	}

	/** The provider registered for the class, or null */
	public <T> T load(Class<T> service) {
		return service.cast(providers.get(service));
	}
}
