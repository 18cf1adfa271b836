/*
 * Puts Minestom schedulers behind one interface for one-shot delayed tasks and repeating tasks.
 * Static factories bind a fresh SchedulerImpl wrapper to a player's, an instance's or an entity's
 * own scheduler, to the server-wide manager, or to a newly built scheduler. Every call on the
 * returned object is forwarded to the scheduler it wraps, so the owner of that scheduler decides
 * when tasks actually run.
 */
package ru.ixsavio.msb3.api.scheduler;

import java.time.Duration;

import net.minestom.server.MinecraftServer;
import net.minestom.server.entity.Entity;
import net.minestom.server.entity.Player;
import net.minestom.server.instance.Instance;
import net.minestom.server.timer.Task;
import net.minestom.server.timer.TaskSchedule;

import ru.ixsavio.msb3.api.util.UncheckedRunnable;

public interface Scheduler {

    static Scheduler ofPlayer(Player player) {
        return new SchedulerImpl(player.scheduler());
    }

    static Scheduler ofInstance(Instance instance) {
        return new SchedulerImpl(instance.scheduler());
    }

    static Scheduler ofEntity(Entity entity) {
        return new SchedulerImpl(entity.scheduler());
    }

    static Scheduler global() {
        return new SchedulerImpl(MinecraftServer.getSchedulerManager());
    }

    /**
     * A new Minestom scheduler only runs its tasks when processTick is called, so it is hooked to
     * the global manager to tick immediately and then once every tick.
     */
    static Scheduler create() {
        var scheduler = net.minestom.server.timer.Scheduler.newScheduler();
        MinecraftServer.getSchedulerManager().scheduleTask(scheduler::processTick, TaskSchedule.immediate(), TaskSchedule.nextTick());
        return new SchedulerImpl(scheduler);
    }

    Task delayedTask(UncheckedRunnable task, Duration delay);

    Task repeatingTask(UncheckedRunnable task, Duration period, Duration delay);

    /**
     * Uses a zero delay, so the first run happens right away and later runs follow every period.
     */
    default Task repeatingTask(UncheckedRunnable task, Duration period) {
        return repeatingTask(task, period, Duration.ZERO);
    }
}
