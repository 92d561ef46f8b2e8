package services;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/** Starts a service that shows its own notification: as a foreground service where the system asks for one. */
public final class ServiceLauncher {
    private ServiceLauncher() {
    }

    public static void start(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, intent);
    }
}
