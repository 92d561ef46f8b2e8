/*
 * Process-wide record of which engine holds the intercom audio and of the listeners told when that
 * changes; owner is set and cleared under this class's lock.
 */
package app.intercom;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AudioStateRegistry {
    public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public static Object owner;
    public static long counter;

    /**
     * A new listener is told at once if audio is already busy, so it does not wait for the next
     * change.
     */
    public static void addListener(AudioListener audioListener) {
        listeners.addIfAbsent(audioListener);
        if (isActive()) {
            audioListener.onBusyChanged(true);
        }
    }

    public static synchronized long getCounter() {
        return counter;
    }

    public static synchronized boolean isActive() {
        boolean z;
        synchronized (AudioStateRegistry.class) {
            z = owner != null;
        }
        return z;
    }
}
