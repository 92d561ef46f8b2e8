/*
 * Handles a tap on a body-measurement field. When the activity's session is still valid, it closes
 * the open dialog and builds a BodyMeasureSheet from the field's current text and the stored
 * title, limit, min and factor. The sheet is stored as the activity's dialog and is shown only if
 * a BodyProfileValidityCheck passes; that check is built for the same unit, draft and field. The
 * sheet also gets a SettingsConsumer bound to the same EditText.
 */
package com.example.relay_apk.ui;

import android.view.View;
import android.widget.EditText;

import app.onboarding.BodyDraft;

public final class BodyProfileClickListener implements View.OnClickListener {
    public final BodyProfileWizardActivity activity;

    public final String title;

    public final EditText input;

    public final int limit;

    public final int min;

    public final double factor;

    public final int unit;

    public final BodyDraft metric;

    public BodyProfileClickListener(BodyProfileWizardActivity activity, String string, String title, EditText input, int limit, int min, double factor, int unit, BodyDraft metric) {
        this.activity = activity;
        this.title = title;
        this.input = input;
        this.limit = limit;
        this.min = min;
        this.factor = factor;
        this.unit = unit;
        this.metric = metric;
    }

    @Override
    public final void onClick(View view) {
        String[] stepTitles = BodyProfileWizardActivity.stepTitles;
        BodyProfileWizardActivity activity = this.activity;
        // Taps that arrive after the session is no longer valid do nothing, so no sheet is built
        // and no dialog is closed.
        if (!activity.isSessionValid()) {
            return;
        }
        // The previous dialog is closed before the new sheet takes its place in activity.dialog.
        activity.dismissDialog();
        String text = input.getText().toString();
        BodyProfileValidityCheck validityCheck = new BodyProfileValidityCheck(activity, unit, metric, input);
        BodyMeasureSheet measureSheet = new BodyMeasureSheet(
                activity,
                title,
                text,
                limit,
                min,
                factor,
                validityCheck,
                new SettingsConsumer(input, 0));
        // The sheet becomes the current dialog before the check runs, so it is recorded even when
        // the check fails and it is never shown.
        activity.dialog = measureSheet;
        if (validityCheck.getAsBoolean()) {
            measureSheet.dialog.show();
        }
    }
}
