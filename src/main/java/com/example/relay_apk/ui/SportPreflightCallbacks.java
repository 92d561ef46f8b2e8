/*
 * The permission result is judged by hasFineLocation after the dialog, and a denial is kept in a
 * separate preferences file. The insets callback pads the view so its content clears the system
 * insets.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.util.Map;

/** Callbacks for the location permission result and the window insets of the sport preflight screen. */
public final class SportPreflightCallbacks
        implements ActivityResultCallback<Object>,
        OnApplyWindowInsetsListener {

    public final SportPreflightActivity activity;

    public SportPreflightCallbacks(SportPreflightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        Map grants = (Map) result;
        SportPreflightActivity activity = this.activity;
        // Cleared before anything else, whatever the outcome.
        activity.locationRequested = false;
        if (!activity.hasFineLocation()) {
            // The flag is only ever set to true here; nothing in this callback clears it when
            // permission is later granted.
            activity.getSharedPreferences("sport_master_location_permission_v1", Context.MODE_PRIVATE).edit()
                    .putBoolean("location_request_denied", true).apply();
        }
        if (activity.gpsStatusView != null && activity.isSessionValid()) {
            activity.refreshState();
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        SportPreflightActivity activity = this.activity;
        Insets insets = windowInsets.getInsets(7);
        // Horizontal padding is 20 dp plus the side insets and the bottom is 12 dp plus the bottom
        // inset, while the top stays a fixed 10 dp and ignores the top inset.
        view.setPadding(
                RunShareHelper.dpToPx(activity, 20) + insets.left,
                RunShareHelper.dpToPx(activity, 10),
                RunShareHelper.dpToPx(activity, 20) + insets.right,
                RunShareHelper.dpToPx(activity, 12) + insets.bottom);
        // The insets are returned unconsumed, so child views still receive them.
        return windowInsets;
    }
}
