package futures;

import concurrent.PendingFuture;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/** Completion of a PendingFuture: the value is set once by compare-and-set, then waiters are woken. */
public final class ResolvableFutureBase {
    public static final AtomicHelper atomicHelper = new AtomicHelper();

    private ResolvableFutureBase() { }

    /** Wakes the threads that wait on the future. */
    public static void complete(PendingFuture future) {
        synchronized (future) {
            future.notifyAll();
        }
    }

    public static final class AtomicHelper {
        private static final AtomicReferenceFieldUpdater<PendingFuture, Object> VALUE =
                AtomicReferenceFieldUpdater.newUpdater(PendingFuture.class, Object.class, "value");

        public boolean casValue(PendingFuture future, Object expected, Object updated) {
            return VALUE.compareAndSet(future, expected, updated);
        }
    }
}
