package app.route;

/**
 * The message is user-facing text, or empty when there is none.
 */
public interface ResultCallback2 {
        /**
         * Called at most once for each {@link LocationTracker#requestFix(Route,
         * ResultCallback2)} unless the tracker is cancelled first.
         */
        void onResult(FixResult result, String message);
    }
