/*
 * Exposes the monotonic time since boot, deep sleep included, as a LongSupplier.
 */
package app.intercom;

import android.os.SystemClock;

import java.util.function.LongSupplier;

/** 返回开机以来的毫秒数。 */
public final class ElapsedRealtimeSupplier implements LongSupplier {
    @Override
    public final long getAsLong() {
        return SystemClock.elapsedRealtime();
    }
}
