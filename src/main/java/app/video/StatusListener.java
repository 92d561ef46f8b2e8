package app.video;

/**
 * Receives the count of successes and whether the run was cancelled.
 */
public interface StatusListener {
    void onFinished(int succeeded, boolean cancelled);
}
