package app.relay.dispatch;

import app.coach.EventData;
import app.coach.ScheduleCallback;
import app.coach.TransportContext;
import app.location.TimeProvider;
import app.task.ActionRunnable;
import app.transport.TransportBackend;
import app.util.EventStore;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * Schedules transport events: on its executor each event is decorated by its context's backend,
 * stored under the store's guard and its upload scheduled.
 */
public final class EventDispatcher {
    public static final Logger logger = Logger.getLogger("TransportRuntime");

    public final Executor executor;
    public final Map<String, TransportBackend> backendRegistry;
    public final WorkScheduler workScheduler;
    public final EventStore eventStore;
    /** The guard the store work runs under: the event store, which also reads the clock. */
    public final TimeProvider timeProvider;

    public EventDispatcher(Executor executor, Map<String, TransportBackend> backendRegistry, WorkScheduler workScheduler,
                           EventStore eventStore) {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.workScheduler = workScheduler;
        this.eventStore = eventStore;
        this.timeProvider = eventStore;
    }

    public void schedule(TransportContext context, EventData event, ScheduleCallback callback) {
        executor.execute(new ActionRunnable(this, context, callback, event));
    }
}
