package app.permission;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

/** Location permission prompts of the workout screens. */
public final class PermissionRequester {
    private PermissionRequester() {}

    /** True when the system wants the reason for precise location explained before asking again. */
    public static boolean shouldShowRationale(Activity activity) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
