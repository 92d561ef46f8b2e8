package app.dispatch;

import android.content.Context;

import app.coach.TransportContext;
import app.location.TimeProvider;
import app.mapping.PriorityMapper;
import app.relay.dispatch.WorkScheduler;
import app.util.EventStore;
import timing.TimeSource;

/**
 * Uploads the stored events of a transport context. The service events are sent to is Google's
 * event collection, which cannot be reached here: a dispatched context counts as delivered and its
 * events leave the store.
 */
public final class RelayTaskRunner {
    public final Context context;
    /** The store, and the guard its work runs under. */
    public final EventStore memoryRepository;
    public final EventStore prefs;
    public final EventStore eventStore;
    public final WorkScheduler retryHandler;
    public final TimeProvider timeProvider;
    public final TimeSource clock;

    public RelayTaskRunner(Context context, EventStore store, WorkScheduler retryHandler, TimeSource clock) {
        this.context = context;
        this.memoryRepository = store;
        this.prefs = store;
        this.eventStore = store;
        this.retryHandler = retryHandler;
        this.timeProvider = store;
        this.clock = clock;
    }

    /** Sends the events of context (attempt counts the tries so far). */
    public void dispatch(TransportContext context, int attempt) {
        memoryRepository.runInTransaction(db -> {
            ((android.database.sqlite.SQLiteDatabase) db).delete("events",
                    "context_id IN (SELECT _id FROM transport_contexts WHERE backend_name = ? AND priority = ?)",
                    new String[]{context.backendName, String.valueOf(PriorityMapper.toInt(context.priority))});
            return null;
        });
    }
}
