/*
 * Adapts a Minestom scheduler to the Scheduler interface by forwarding each call to the wrapped
 * instance, which the Scheduler factories supply.
 */
package ru.ixsavio.msb3.api.scheduler;

import java.time.Duration;

import net.minestom.server.timer.Task;
import net.minestom.server.timer.TaskSchedule;

import ru.ixsavio.msb3.api.util.UncheckedRunnable;

class SchedulerImpl implements Scheduler {

    private final net.minestom.server.timer.Scheduler scheduler;

    SchedulerImpl(net.minestom.server.timer.Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public Task delayedTask(UncheckedRunnable task, Duration delay) {
        // Built with a delay and no repeat, so the task runs once after the given duration.
        return scheduler.buildTask(task).delay(delay).schedule();
    }

    @Override
    public Task repeatingTask(UncheckedRunnable task, Duration period, Duration delay) {
        // Minestom takes the delay first and the period second, the reverse of this method's
        // parameter order.
        return scheduler.scheduleTask(task, TaskSchedule.duration(delay), TaskSchedule.duration(period));
    }
}
