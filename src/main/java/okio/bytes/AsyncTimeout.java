package okio.bytes;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A timeout that the watchdog thread enforces: pending timeouts wait after head, earliest deadline
 * first, and timedOut() runs on the watchdog when one is due.
 */
public abstract class AsyncTimeout {
    public static final ReentrantLock lock = new ReentrantLock();
    public static final Condition condition = lock.newCondition();
    /** The list head, a node that never times out; null while nothing is pending. */
    public static AsyncTimeout head;

    public AsyncTimeout next;
    /** System.nanoTime() at which this timeout is due. */
    public long deadlineNanos;

    public abstract void timedOut();
}
