package app.upload;

import app.plan.BooleanCallback;

/** Told at the end of an upload sync whether payloads are still pending; that is its boolean result. */
public interface ErrorSink extends BooleanCallback {
    default void onComplete(boolean hasPendingPayloads) {
        onResult(hasPendingPayloads);
    }
}
