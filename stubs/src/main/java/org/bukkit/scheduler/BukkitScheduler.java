/*
 * Stand-in for Bukkit's BukkitScheduler: tasks run on the main thread when the server ticks, a
 * runTask on the next tick, a timer after its delay and then every period.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private static final class Task {
        final Plugin plugin;
        final Runnable body;
        final long period;
        long nextTick;

        Task(Plugin plugin, Runnable body, long nextTick, long period) {
            this.plugin = plugin;
            this.body = body;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTask(Plugin plugin, Runnable task) {
        tasks.add(new Task(plugin, task, currentTick + 1, 0));
    }

    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(plugin, task, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    public void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> t.plugin == plugin);
    }

    /** Stand-in: one server tick, running every task that is due; tasks added meanwhile wait. */
    public void tick() {
        currentTick++;
        for (Task t : List.copyOf(tasks)) {
            if (t.nextTick > currentTick || !tasks.contains(t)) {
                continue;
            }
            if (t.period > 0) {
                t.nextTick += t.period;
            } else {
                tasks.remove(t);
            }
            try {
                t.body.run();
            } catch (RuntimeException ex) {
                Logger.getLogger(t.plugin.getName()).log(Level.SEVERE, "A task of " + t.plugin.getName() + " failed", ex);
            }
        }
    }
}
