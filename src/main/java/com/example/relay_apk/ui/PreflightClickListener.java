/*
 * Handles the preflight screen's buttons. Code 0 opens a dialog with the warmup guide's title and
 * text and a close button that has no listener. Code 1 and any other code finish the activity.
 */
package com.example.relay_apk.ui;

import android.view.View;

import com.example.relay_apk.R;
import app.ui.dialog.DialogBuilder;

/** Listener dei pulsanti di SportPreflightActivity. */
public final class PreflightClickListener implements View.OnClickListener {
    public final int action;
    public final SportPreflightActivity activity;

    public PreflightClickListener(SportPreflightActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                DialogBuilder builder = new DialogBuilder(activity);
                // The title is the guide_training_plan_title string with the warmup activity label
                // filled in.
                String title = activity.getString(R.string.guide_training_plan_title, GuideDialogs.getActivityLabel(activity, "warmup", false));
                androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.params;
                params.d = title;
                params.f = GuideDialogs.getGuideText(activity, "warmup", false);
                builder.setPositiveButton(activity.getString(R.string.close), null);
                builder.show();
                break;
            case 1:
                activity.finish();
                break;
            default:
                activity.finish();
                break;
        }
    }
}
