// Stand-in for Bukkit's BukkitScheduler (Bukkit API): runs tasks on a background thread, at 20 ticks
// a second.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

	public static final long MILLIS_PER_TICK = 50;

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "scheduler");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<JavaPlugin, List<Future<?>>> tasks = new HashMap<>();

	public synchronized void scheduleAsyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		tasks.computeIfAbsent(plugin, p -> new ArrayList<>()).add(executor.scheduleAtFixedRate(task,
				delay * MILLIS_PER_TICK, period * MILLIS_PER_TICK, TimeUnit.MILLISECONDS));
	}

	public synchronized void cancelTasks(JavaPlugin plugin) {
		List<Future<?>> owned = tasks.remove(plugin);
		if (owned != null) owned.forEach(task -> task.cancel(false));
	}

	/** How many tasks the plug-in has scheduled and not cancelled */
	public synchronized int countTasks(JavaPlugin plugin) {
		return tasks.getOrDefault(plugin, List.of()).size();
	}

	/** Waits until the tasks due now have run */
	public void awaitDueTasks() throws Exception {
		executor.submit(() -> {}).get();
	}

	public void shutdown() {
		executor.shutdownNow();
	}
}
