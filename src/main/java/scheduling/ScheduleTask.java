package scheduling;

import future.FutureResolver;

/** Fired by the scheduler's timer: runs the work on the delegate and completes the resolver with its outcome. */
public final class ScheduleTask implements Runnable {
    public final Scheduler scheduler;
    public final Runnable work;
    public final FutureResolver resolver;
    public final int kind;

    public ScheduleTask(Scheduler scheduler, Runnable work, FutureResolver resolver, int kind) {
        this.scheduler = scheduler;
        this.work = work;
        this.resolver = resolver;
        this.kind = kind;
    }

    @Override
    public void run() {
        scheduler.delegate.execute(() -> {
            try {
                work.run();
                resolver.set(null);
            } catch (Exception e) {
                resolver.setException(e);
            }
        });
    }
}
