package app.ui;

import com.google.android.gms.common.GoogleApiAvailability;

/** The Google Play services version the app is built against, the least one it accepts. */
public final class BluetoothAction {
    private BluetoothAction() {
    }

    public static final int minimumVersion = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
}
