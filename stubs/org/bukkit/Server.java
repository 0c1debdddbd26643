// Stand-in for Bukkit's Server (Bukkit API), and the console server that does the host's part: it
// loads the plug-in that plugin.yml names, with a Vault economy and permissions, and runs the lines
// typed on standard input (see the README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

	private final List<Player> onlinePlayers = new CopyOnWriteArrayList<>();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final ServicesManager servicesManager = new ServicesManager();
	private final Economy economy = new Economy();
	private final Permission permission = new Permission();
	private Map<String, Map<String, Object>> commands;
	private JavaPlugin plugin;

	public Player[] getOnlinePlayers() {
		return onlinePlayers.toArray(new Player[0]);
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}

	/**
	 * Creates the plug-in that plugin.yml names, hands it this server and its data folder
	 * plugins/<name> under the server folder, registers the economy and permissions, and enables it.
	 * The start ends when the tasks that the plug-in made due at once have run, before anyone joins.
	 */
	@SuppressWarnings("unchecked")
	public JavaPlugin load(File serverFolder) throws Exception {
		Map<String, Object> description;
		try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) {
			description = new Yaml().load(in);
		}
		commands = (Map<String, Map<String, Object>>) description.get("commands");
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(serverFolder, "plugins/" + description.get("name")));
		servicesManager.register(Economy.class, economy);
		servicesManager.register(Permission.class, permission);
		plugin.onEnable();
		scheduler.awaitDueTasks();
		return plugin;
	}

	/** The player comes online */
	public Player join(String name) {
		Player player = new Player(name);
		onlinePlayers.add(player);
		return player;
	}

	/** The sender types the command line; where the plug-in returns false, the usage is shown. */
	public void dispatch(CommandSender sender, String line) {
		String[] words = line.trim().split("\\s+");
		String label = words[0];
		if (!commands.containsKey(label)) {
			sender.sendMessage("Unknown command");
		} else if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage(String.valueOf(commands.get(label).get("usage")).replace("<command>", label));
		}
	}

	public void stop() {
		plugin.onDisable();
		scheduler.shutdown();
	}

	private Player online(String name) {
		return onlinePlayers.stream().filter(player -> player.getName().equals(name)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
	}

	/** Starts the server in the folder given, or target/server, and runs typed lines until stop. */
	public static void main(String[] args) throws Exception {
		Server server = new Server();
		server.load(new File(args.length > 0 ? args[0] : "target/server"));
		CommandSender console = new CommandSender("CONSOLE");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
			String[] words = line.trim().split("\\s+", 3);
			try {
				switch (words[0]) {
				case "":
					break;
				case "join":
					server.join(words[1]);
					break;
				case "group":
					server.permission.putInGroup(words[1], words[2]);
					break;
				case "grant":
					server.permission.grant(words[1], words[2]);
					break;
				case "balance":
					System.out.println(words[1] + " has " + server.economy.getBalance(words[1]));
					break;
				case "as":
					server.dispatch(server.online(words[1]), words[2]);
					break;
				default:
					server.dispatch(console, line);
				}
			} catch (RuntimeException e) {
				System.out.println(e);
			}
		}
		server.stop();
	}
}
