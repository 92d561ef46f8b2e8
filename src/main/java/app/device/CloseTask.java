/*
 * Wraps a SessionTracker with a type code in a Runnable, so closing the tracker can be queued and
 * run later as a task.
 */
package app.device;

public final class CloseTask implements Runnable {
    public final int type;
    public final SessionTracker t;

    public CloseTask(SessionTracker t, int type) {
        this.type = type;
        this.t = t;
    }

    @Override
    public final void run() {
        // Every task type closes the tracker.
        switch (type) {
            case 0 -> t.close();
            default -> t.close();
        }
    }
}
