// Stand-in for Bukkit's Player (Bukkit API): an online player, who has lived since joining.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitScheduler;

public class Player extends CommandSender {

	private final long joined = System.currentTimeMillis();

	public Player(String name) {
		super(name);
	}

	/** 20 ticks a second since the player joined */
	public int getTicksLived() {
		return (int) ((System.currentTimeMillis() - joined) / BukkitScheduler.MILLIS_PER_TICK);
	}
}
