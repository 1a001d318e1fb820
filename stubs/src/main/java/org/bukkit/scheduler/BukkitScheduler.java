package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's scheduler: tasks counted in server ticks, run on the server's thread. */
public class BukkitScheduler {
	private final Map<Integer, Task> tasks = new TreeMap<>();
	private int lastId;
	private long currentTick;

	private static class Task {
		final Runnable runnable;
		final long period;
		long nextTick;

		Task(Runnable runnable, long nextTick, long period) {
			this.runnable = runnable;
			this.nextTick = nextTick;
			this.period = period;
		}
	}

	public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
		return scheduleSyncRepeatingTask(plugin, task, delay, 0);
	}

	/** A period of 0 runs the task once. */
	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		// The plugin argument is ignored here, while Bukkit rejects a null or disabled plugin.
		tasks.put(++lastId, new Task(task, currentTick + Math.max(delay, 1), period));
		return lastId;
	}

	public void cancelTask(int taskId) {
		tasks.remove(taskId);
	}

	/**
	 * Bukkit's scheduler has no such method, so this stub runs nothing until tick is called.
	 */
	public void tick() {
		currentTick++;
		for (Map.Entry<Integer, Task> entry : new ArrayList<>(tasks.entrySet())) {
			Task task = entry.getValue();
			if (task.nextTick <= currentTick && tasks.get(entry.getKey()) == task) {
				if (task.period > 0) {
					task.nextTick += task.period;
				} else {
					tasks.remove(entry.getKey());
				}
				task.runnable.run();
			}
		}
	}
}
