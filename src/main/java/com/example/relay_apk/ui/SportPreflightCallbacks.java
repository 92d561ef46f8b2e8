package com.example.relay_apk.ui;

import android.content.Context;
import android.view.View;

import java.util.Map;

/** Callbacks for the location permission result and the window insets of the sport preflight screen. */
public final class SportPreflightCallbacks
        implements e.a_2,
        N.o_2 {

    public final SportPreflightActivity activity;

    public SportPreflightCallbacks(SportPreflightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void c(Object result) {
        // The grant map is not read; fine location is checked on the activity itself instead.
        Map grants = (Map) result;
        SportPreflightActivity activity = this.activity;
        activity.locationRequested = false;
        if (!activity.hasFineLocation()) {
            // The denial is remembered only when fine location is still missing after the result.
            activity.getSharedPreferences("sport_master_location_permission_v1", Context.MODE_PRIVATE).edit()
                    .putBoolean("location_request_denied", true).apply();
        }
        // Refreshes only while the GPS view exists and the session is valid.
        if (activity.gpsStatusView != null && activity.isSessionValid()) {
            activity.refreshState();
        }
    }

    @Override
    public N.t0_2 f(View view, N.t0_2 windowInsets) {
        SportPreflightActivity activity = this.activity;
        E.e_2 insets = windowInsets.a.f(7);
        // The inset amounts are added to fixed dp padding on the left, right and bottom. The top
        // keeps a fixed 10 dp.
        view.setPadding(
                ViewUtils.dp(activity, 20) + insets.a,
                ViewUtils.dp(activity, 10),
                ViewUtils.dp(activity, 20) + insets.c,
                ViewUtils.dp(activity, 12) + insets.d);
        return windowInsets;
    }
}
