package app.tasks;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A poll that waits until the insights of run routeId appear: execute() sends the next poll (its
 * reply comes back through CallbackWrapper, which polls again on timer's handler), and onComplete
 * runs once when they do.
 */
public final class PendingTask {
    /** The handler the next poll is posted on. */
    public static final class Timer {
        public final Object handler;

        public Timer(Handler handler) {
            this.handler = handler;
        }
    }

    public final long routeId;
    public final AtomicBoolean completed = new AtomicBoolean();
    public final Runnable onComplete;
    public final Timer timer;
    private final Runnable poll;

    public PendingTask(long routeId, Handler handler, Runnable poll, Runnable onComplete) {
        this.routeId = routeId;
        this.timer = new Timer(handler);
        this.poll = poll;
        this.onComplete = onComplete;
    }

    /** Still waiting: the insights have not arrived yet. */
    public boolean isActive() {
        return !completed.get();
    }

    /** Sends the next poll while still waiting. */
    public void execute() {
        if (isActive()) poll.run();
    }
}
