/*
 * Handles clicks in the body-measure input dialog. Kind 0 just dismisses it. Any other kind
 * confirms, checking the entered value against the sheet's range before passing it on.
 */
package com.example.relay_apk.ui;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.F_2;

import app.i18n.LanguageText;
import app.journey.TextJoiner;

import app.relay.Utils;

public final class InputDialogClickListener
implements View.OnClickListener {
    public final int kind;
    public final BodyMeasureSheet owner;

    public InputDialogClickListener(BodyMeasureSheet bodyMeasureSheet, int kind) {
        this.kind = kind;
        owner = bodyMeasureSheet;
    }

    @Override
    public final void onClick(View view) {
        if (kind != 0) {
            BodyMeasureSheet bodyMeasureSheet = owner;
            // A click on a dialog that is no longer showing is ignored.
            if (!bodyMeasureSheet.dialog.isShowing()) return;
            // If the sheet's listener answers false, the dialog closes without validating or
            // passing on any text.
            boolean confirmed = bodyMeasureSheet.listener.getAsBoolean();
            F_2 dialog = bodyMeasureSheet.dialog;
            if (!confirmed) {
                dialog.dismiss();
                return;
            }
            String text = bodyMeasureSheet.currentText.trim();
            // Empty text skips the range check, and the empty string is passed to the callback.
            if (!text.isEmpty()) {
                int minValue = bodyMeasureSheet.minValue;
                int maxValue = bodyMeasureSheet.maxValue;
                // Example: with bounds 30 and 250, "300" gives null and shows the error; "72.5"
                // continues, if parseBoundedDecimal accepts it.
                if (BodyMeasureSheet.parseBoundedDecimal(minValue, maxValue, text) == null) {
                    TextView errorView = bodyMeasureSheet.errorView;
                    String language = LanguageText.resolveLanguage(bodyMeasureSheet.context);
                    StringBuilder chineseRange = Utils.buildBuilder(minValue, maxValue, "", "", " ");
                    String unit = bodyMeasureSheet.unit;
                    // The message has four variants picked by the resolved language: one English
                    // and one French among them. All of them carry the bounds and the unit.
                    errorView.setText(LanguageText.pickByLocaleTag(language,
                            TextJoiner.concat(chineseRange, unit, " \u4e4b\u95f4\u7684\u6709\u6548\u6570\u5b57\u3002"),
                            TextJoiner.concat(Utils.buildBuilder(minValue, maxValue, "Enter a valid number between ", " and ", " "), unit, "."),
                            minValue + "" + maxValue + " " + unit
                                    + " \u306e\u7bc4\u56f2\u3067\u6709\u52b9\u306a\u6570\u5024\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
                            TextJoiner.concat(Utils.buildBuilder(minValue, maxValue, "Saisissez un nombre valide entre ", "", " "), unit, ".")));
                    // 0 is View.VISIBLE; the dialog stays open so the value can be corrected.
                    errorView.setVisibility(0);
                    return;
                }
            }
            bodyMeasureSheet.callback.accept(text);
            dialog.dismiss();
            return;
        }
        owner.dialog.dismiss();
    }
}
