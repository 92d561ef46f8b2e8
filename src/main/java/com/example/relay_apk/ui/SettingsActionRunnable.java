/*
 * Runs one settings-screen action chosen by the action code given at construction. Codes 0 to 4
 * show the consent dialog, open one of three settings screens, or call refreshEverMeStatus. Any
 * other code refreshes the status label and reschedules the activity's refresh task on its
 * handler.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.os.Handler;

import app.map.RecordSupport;
import app.session.Account;
import app.session.SessionManager;

public final class SettingsActionRunnable implements Runnable {
    public final SettingsActivity activity;
    public final int action;

    public SettingsActionRunnable(SettingsActivity settingsActivity, int i) {
        this.action = i;
        this.activity = settingsActivity;
    }

    @Override
    public final void run() {
        SettingsActivity settingsActivity = this.activity;
        switch (action) {
            case 0:
                int i = SettingsActivity.NONE;
                settingsActivity.getClass();
                RecordSupport.showConsentDialog(settingsActivity);
                return;
            case 1:
                int i2 = SettingsActivity.NONE;
                settingsActivity.getClass();
                settingsActivity.startActivity(new Intent(settingsActivity, AiSharingSettingsActivity.class));
                return;
            case 2:
                int i3 = SettingsActivity.NONE;
                settingsActivity.getClass();
                settingsActivity.startActivity(new Intent(settingsActivity, TrainingThresholdActivity.class));
                return;
            case 3:
                int i4 = SettingsActivity.NONE;
                settingsActivity.getClass();
                settingsActivity.startActivity(new Intent(settingsActivity, BackgroundLocationActivity.class));
                return;
            case 4:
                int i5 = SettingsActivity.NONE;
                settingsActivity.refreshEverMeStatus();
                return;
            default:
                // The default action does nothing unless the activity is marked active and is
                // neither finishing nor destroyed.
                if (!settingsActivity.active || settingsActivity.isFinishing() || settingsActivity.isDestroyed()) {
                    return;
                }
                // The generation counter is bumped before the refresh is posted again.
                settingsActivity.generation++;
                boolean z = Account.current(new SessionManager(settingsActivity)) != null;
                // The label is set right away from the trainer status code built with only the
                // signed-in flag, before the scheduled refresh runs.
                settingsActivity.everMeStatus.setText(RunShareHelper.sportTypeLabelRes(RunShareHelper.trainerStatusCode(z, true, null)));
                Handler handler = settingsActivity.handler;
                Runnable runnable = settingsActivity.refreshTask;
                // Removing any pending copies before posting leaves refreshTask queued once from
                // this path, even after repeated calls.
                handler.removeCallbacks(runnable);
                handler.post(runnable);
                return;
        }
    }
}
