/*
 * Watches shared preferences and dismisses a sheet dialog once any change makes the captured route
 * draft snapshot fail the view model's eligibility test.
 */
package com.example.relay_apk.ui;

import android.content.SharedPreferences;

public final class PreferenceDismissListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final SessionViewModel viewModel;
    public final RouteDraftSnapshot snapshot;
    public final sheet.SheetDialog dialog;

    public PreferenceDismissListener(SessionViewModel viewModel, RouteDraftSnapshot snapshot, sheet.SheetDialog dialog) {
        this.viewModel = viewModel;
        this.snapshot = snapshot;
        this.dialog = dialog;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences p, String k) {
        // The key and preferences are ignored, so every change, even an unrelated one, re-checks
        // eligibility.
        if (!viewModel.isEligible(snapshot)) dialog.dismiss();
    }
}
