package app.sync;

/** A pending request and the listener told whether it completed. */
public final class ResultRelay {
    public final Object listener;
    public final Object request;

    public ResultRelay(Object listener, Object request) {
        this.listener = listener;
        this.request = request;
    }
}
