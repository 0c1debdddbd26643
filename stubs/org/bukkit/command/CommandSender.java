// Stand-in for Bukkit's CommandSender (Bukkit API): who types a command. Every message it is sent is
// printed as "[<name>] <message>" and kept, for the tests, in received.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandSender {

	private final String name;
	public final List<String> received = new CopyOnWriteArrayList<>();

	public CommandSender(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void sendMessage(String message) {
		received.add(message);
		System.out.println("[" + name + "] " + message);
	}
}
