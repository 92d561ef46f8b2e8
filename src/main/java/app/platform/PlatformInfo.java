package app.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.ui.PhotoTask;
import app.ui.BluetoothAction;

/**
 * The platform this installation runs on. The shell records it once per Android version: the SDK
 * level and whether Google Play services (needed for system push) are usable on the device.
 */
public final class PlatformInfo {
    private PlatformInfo() {
    }

    public static void registerDeviceIfNeeded(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("fpsr_platform", Context.MODE_PRIVATE);
        if (prefs.getInt("sdk", 0) == Build.VERSION.SDK_INT) return;
        boolean gms = PhotoTask.instance.checkAvailability(context, BluetoothAction.minimumVersion) == 0;
        prefs.edit().putInt("sdk", Build.VERSION.SDK_INT).putBoolean("google_play_services", gms).apply();
    }
}
