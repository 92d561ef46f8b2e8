package app.session;

/** Told whether a relayed request completed. */
public interface CompletionListener {
    void onComplete(PendingRequest request, boolean success);
}
