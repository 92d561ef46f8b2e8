package app.core;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** One training report sync or upload at a time across the app. */
public final class SyncLock {
    private static final Semaphore PERMIT = new Semaphore(1);

    private SyncLock() {
    }

    public static boolean tryAcquire() {
        return PERMIT.tryAcquire();
    }

    /** Waits up to 10 s for a sync in progress to end. */
    public static boolean acquire() {
        try {
            return PERMIT.tryAcquire(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static void release() {
        PERMIT.release();
    }
}
