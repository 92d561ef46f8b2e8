package app.ui;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

/** Google Play services availability check; the served GoogleApiAvailability does the work. */
public final class PhotoTask {
    public static final PhotoTask instance = new PhotoTask();

    /** 0 when Google Play services of at least minimumVersion are installed and enabled, else its error code. */
    public int checkAvailability(Context context, int minimumVersion) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context, minimumVersion);
    }
}
