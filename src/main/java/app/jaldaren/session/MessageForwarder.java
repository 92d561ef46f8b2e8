package app.jaldaren.session;

import android.os.SystemClock;

/**
 * Hands session messages to the dispatcher's handler, so they are processed on its thread, outside
 * the manager lock held by the caller.
 */
public final class MessageForwarder {
    public final SessionManager dispatcher;
    public final SessionController callback;

    public MessageForwarder(SessionManager dispatcher, SessionController callback) {
        this.dispatcher = dispatcher;
        this.callback = callback;
    }

    /**
     * Posts an app message, stamped with its arrival time, to the dispatcher's handler together
     * with the source app and the device key it came from.
     */
    public void forward(String data, String sourceAppId, String resolvedDeviceKey) {
        // Stamped on arrival, before queueing, so handler delay does not shift the time.
        long elapsedRealtimeMs = SystemClock.elapsedRealtime();
        // Null data stays null instead of becoming "null".
        String payload = data != null ? data.toString() : null;
        dispatcher.handler.post(new TaskRunnable(dispatcher,
                callback,
                elapsedRealtimeMs,
                payload,
                sourceAppId,
                resolvedDeviceKey));
    }
}
