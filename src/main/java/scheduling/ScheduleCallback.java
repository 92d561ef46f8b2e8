package scheduling;

import future.FutureResolver;

import java.util.concurrent.ScheduledFuture;

/** Schedules work that completes resolver, giving the scheduled future. */
public interface ScheduleCallback {
    ScheduledFuture<?> schedule(FutureResolver resolver);
}
