/*
 * Thread factory that names each thread with the next number of a shared atomic counter, starting
 * at 1, so concurrent calls still get distinct names.
 */
package app.threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes the numbered background threads of MainThreadState's pool. */
public final class PhotoTask implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "main-thread-state-" + count.incrementAndGet());
    }
}
