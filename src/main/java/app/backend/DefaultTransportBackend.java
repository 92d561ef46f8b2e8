/*
 * Adds device and locale metadata to each event, so every logged event records the device it came
 * from, its language and country, and its time zone offset.
 */
package app.backend;

import android.os.Build;

import app.coach.EventData;
import app.transport.TransportBackend;

import java.util.Locale;
import java.util.TimeZone;

/** The default backend: each event carries the device it was logged on. */
public final class DefaultTransportBackend implements TransportBackend {
    @Override
    public EventData decorate(EventData event) {
        // getOffset returns milliseconds at the current instant, daylight saving included.
        // Dividing by 1000 gives seconds, so UTC+8 is stored as 28800.
        return event.withMetadata("sdk-version", String.valueOf(Build.VERSION.SDK_INT))
                .withMetadata("model", String.valueOf(Build.MODEL))
                .withMetadata("manufacturer", String.valueOf(Build.MANUFACTURER))
                .withMetadata("locale", Locale.getDefault().getLanguage())
                .withMetadata("country", Locale.getDefault().getCountry())
                .withMetadata("tz-offset", String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000));
    }
}
