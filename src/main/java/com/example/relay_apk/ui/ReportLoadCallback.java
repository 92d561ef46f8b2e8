package com.example.relay_apk.ui;

import android.app.Activity;

/** A report load of a screen (activity) whose time-outs run as UiActionRunnable tasks. */
public final class ReportLoadCallback {
    public final Activity activity;

    public ReportLoadCallback(Activity activity) {
        this.activity = activity;
    }
}
