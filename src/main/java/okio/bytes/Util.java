package okio.bytes;

import java.util.concurrent.TimeUnit;

/** Helpers of the watchdog thread. */
public final class Util {
    /** How long the watchdog waits idle before it ends. */
    static final long IDLE_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(60);

    private Util() { }

    /**
     * Called with AsyncTimeout.lock held. Gives the first pending timeout once it is due, removing
     * it from the list; null when it waited and something may have changed; head when nothing was
     * pending for the whole idle time (then the watchdog ends).
     */
    public static AsyncTimeout awaitTimeout() throws InterruptedException {
        AsyncTimeout head = AsyncTimeout.head;
        if (head == null) return null;
        AsyncTimeout node = head.next;
        if (node == null) {
            long start = System.nanoTime();
            AsyncTimeout.condition.awaitNanos(IDLE_TIMEOUT_NANOS);
            return head.next == null && System.nanoTime() - start >= IDLE_TIMEOUT_NANOS ? head : null;
        }
        long wait = node.deadlineNanos - System.nanoTime();
        if (wait > 0) {
            AsyncTimeout.condition.awaitNanos(wait);
            return null;
        }
        head.next = node.next;
        node.next = null;
        return node;
    }

    /** True for the AssertionError that some Android versions throw from Socket.close. */
    public static boolean isAndroidGetsocknameError(AssertionError e) {
        return e.getCause() == null && e.getMessage() != null && e.getMessage().contains("getsockname failed");
    }
}
