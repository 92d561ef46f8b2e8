package app.relay.dispatch;

import app.coach.TransportContext;

/** Schedules the upload of a transport context's events, attempt counting the tries so far. */
public interface WorkScheduler {
    void schedule(TransportContext context, int attempt, boolean force);

    /** A failed upload is scheduled again as the given attempt. */
    default void onFailure(TransportContext context, int attempt, boolean force) {
        schedule(context, attempt, force);
    }
}
