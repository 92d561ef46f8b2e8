package app.recap;

/**
 * Receives the photo gestures a share poster canvas claims (the poster's zoom controller).
 */
public interface GestureCallback {
    /** Applies a gesture result that is still pending. */
    void consumePending();
}
