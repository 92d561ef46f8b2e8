/*
 * Watchdog thread for AsyncTimeout. Under AsyncTimeout.lock, it waits in Util.awaitTimeout for the
 * next expired timeout. It calls timedOut only after releasing the lock, so callbacks never run
 * while the lock is held.
 */
package okio.bytes;

import java.util.concurrent.locks.ReentrantLock;

public final class CleanupThread extends Thread {
    public CleanupThread(String name) {
        super(name);
    }

    @Override
    public final void run() {
        while (true) {
            try {
                AsyncTimeout timedOut;
                ReentrantLock lock = AsyncTimeout.lock;
                lock.lock();
                try {
                    timedOut = Util.awaitTimeout();
                    // Nothing left to watch: clear the queue and let this thread exit.
                    if (timedOut == AsyncTimeout.head) {
                        AsyncTimeout.head = null;
                        return;
                    }
                } finally {
                    lock.unlock();
                }
                // A null result just starts another wait, and interruptions are swallowed so the
                // loop keeps running.
                if (timedOut != null) {
                    timedOut.timedOut();
                }
            } catch (InterruptedException ignored) {
            }
        }
    }
}
