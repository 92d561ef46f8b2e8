package scheduling;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

/** Delayed work: the timer (executor) fires after the delay, and the work itself runs on delegate. */
public final class Scheduler {
    public final ScheduledExecutorService executor;
    public final Executor delegate;

    public Scheduler(ScheduledExecutorService executor, Executor delegate) {
        this.executor = executor;
        this.delegate = delegate;
    }
}
