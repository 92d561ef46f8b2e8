/*
 * Handles clicks on the sports platforms screen. Action 0 closes the screen, and any other action
 * opens LoginActivity unless the activity is already destroyed or finishing.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.view.View;

public final class SportsPlatformsClickListener3 implements View.OnClickListener {
    public final int action;
    public final SportsPlatformsActivity activity;

    public SportsPlatformsClickListener3(SportsPlatformsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                activity.finish();
                return;
            default:
                // Both checks must pass, so a click arriving while the screen is closing starts
                // nothing.
                if (!activity.destroyed && !activity.isFinishing()) {
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                }
                return;
        }
    }
}
