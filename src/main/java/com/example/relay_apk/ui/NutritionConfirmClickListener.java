/*
 * Button handler for the meal confirmation screen: mode 0 confirms and saves the edited nutrition
 * values, and any other mode closes the screen unless a save has begun. Saving builds a meal
 * record from the form once, locks the form and buttons, and sends it by POST to
 * /nutrition/confirm with a NutritionSaveCallback; the activity's saved flag stops either button
 * from acting again.
 */
package com.example.relay_apk.ui;

import android.view.View;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.map.RecordSupport;

import java.time.Instant;

public final class NutritionConfirmClickListener implements View.OnClickListener {
    public final int mode;
    public final NutritionConfirmActivity activity;

    public NutritionConfirmClickListener(NutritionConfirmActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                NutritionConfirmActivity activity = this.activity;

                // Once saved is set, taps do nothing; an inactive session simply closes the
                // screen.
                if (!activity.saved) {
                    if (!activity.isSessionActive()) {
                        activity.finish();
                    } else {
                        // The record is built only when none exists yet; a record kept from an
                        // earlier attempt is sent as it was built.
                        if (activity.frozenPreview == null) {
                            try {
                                activity.frozenPreview = RecordSupport.buildMealRecord(activity.eventId,
                                        Instant.parse(activity.eatenAt),
                                        activity.source,
                                        activity.descriptionInput.getText().toString(),
                                        NutritionConfirmActivity.MEAL_TYPES[activity.mealTypeSpinner.getSelectedItemPosition()],
                                        activity.kcalInput.getText().toString(),
                                        activity.proteinInput.getText().toString(),
                                        activity.carbInput.getText().toString(),
                                        activity.fatInput.getText().toString());
                            } catch (Exception e) {
                                // Any build failure shows its message, or a generic
                                // check-your-input hint when it has none, and leaves the form
                                // editable for correction.
                                String message = e.getMessage();
                                activity.hintView.setText(message == null ? LanguageStrings.localize(LanguageText.app,
                                        "请核对输入数值") : message);
                                return;
                            }
                        }
                        activity.disableEditing();
                        // saved is set before sending so the other mode no longer closes the
                        // screen while the request is in progress.
                        activity.saved = true;
                        activity.retryButton.setEnabled(false);
                        activity.backButton.setEnabled(false);
                        activity.hintView.setText(LanguageStrings.localize(LanguageText.app,
                                "正在保存已确认的数值…"));
                        activity.repository.send("POST",
                                "/nutrition/confirm",
                                activity.frozenPreview,
                                activity.loginState,
                                activity.eventId,
                                0L,
                                new NutritionSaveCallback(0, activity));
                    }
                }
                return;
            default:
                NutritionConfirmActivity activity2 = this.activity;

                // Closing is blocked once a save has started.
                if (!activity2.saved) {
                    activity2.finish();
                }
        }
    }
}
