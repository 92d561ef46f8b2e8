package com.example.relay_apk.ui;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import sheet.SheetDialog;

/**
 * One observer serves two targets picked by mode. Mode 0 expects a SheetDialog and any other
 * value expects a RunActivity; a mismatch throws ClassCastException.
 */
public final class LifecycleCallbacks implements LifecycleEventObserver {
    public final int mode;
    public final Object target;

    public LifecycleCallbacks(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (mode) {
            case 0 -> {
                // Dismissing on stop as well as destroy keeps the sheet from staying up after its
                // owner leaves the screen.
                if (event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) ((SheetDialog) target).dismiss();
            }
            default -> {
                RunActivity activity = (RunActivity) target;
                if (event == Lifecycle.Event.ON_RESUME) {
                    activity.refreshOnResume();
                    // The setup runs after the refresh, on every resume until resumeSetupDone is
                    // true.
                    if (!activity.resumeSetupDone) activity.runResumeSetup();
                }
            }
        }
    }
}
