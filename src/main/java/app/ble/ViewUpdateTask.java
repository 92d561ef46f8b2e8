package app.ble;

/**
 * A deferred step of a screen or session, run on its thread after a request, a timeout or a
 * background load. target is the object the step belongs to, token the request generation it
 * was made for (a step whose token is no longer current does nothing), kind which step it is.
 */
public final class ViewUpdateTask implements Runnable {
    public final Object target;
    public final long token;
    public final int kind;

    public ViewUpdateTask(Object target, long token, int kind) {
        this.target = target;
        this.token = token;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            default:
                break;
        }
    }
}
