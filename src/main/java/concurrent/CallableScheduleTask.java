package concurrent;

import future.FutureResolver;
import scheduling.Scheduler;

import java.util.concurrent.Callable;

/** Fired by the scheduler's timer: calls the work on the delegate and completes the resolver with its result. */
public final class CallableScheduleTask implements Runnable {
    public final Scheduler scheduler;
    public final Callable<?> work;
    public final FutureResolver resolver;
    public final int kind;

    public CallableScheduleTask(Scheduler scheduler, Callable<?> work, FutureResolver resolver, int kind) {
        this.scheduler = scheduler;
        this.work = work;
        this.resolver = resolver;
        this.kind = kind;
    }

    @Override
    public void run() {
        scheduler.delegate.execute(() -> {
            try {
                resolver.set(work.call());
            } catch (Exception e) {
                resolver.setException(e);
            }
        });
    }
}
