/*
 * Handles a pick from the training-duration list by its position. Position 0 reports
 * defaultMinutes, positions 1 to 5 report a preset from CoachHelpers.STAGE_TARGETS_MINUTES, and
 * any higher position builds a custom dialog with a numeric field prefilled with the default. The
 * buttons get null listeners here, and the dialog, input and callback are handed to
 * DialogShowListener4 when the dialog is shown.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.dialog.DialogBuilder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.JourneySaveTask;
import app.workout.CoachHelpers;

/** 训练时长选项的点击回调；选“自定义”时弹出时长输入框。 */
public final class TrainingDurationDialogListener implements DialogInterface.OnClickListener {
    public final int defaultMinutes;
    public final Context context;
    public final JourneySaveTask listener;

    public TrainingDurationDialogListener(JourneySaveTask listener, int defaultMinutes, Context context) {
        this.listener = listener;
        this.defaultMinutes = defaultMinutes;
        this.context = context;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            listener.onSelected(defaultMinutes);
            return;
        }
        if (which <= 5) {
            // Positions are shifted by one, so which 3 reads index 2; the preset array needs at
            // least five entries.
            listener.onSelected(CoachHelpers.STAGE_TARGETS_MINUTES[which - 1]);
            return;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels; at density 2.0, pad is 48 px horizontally and 24 px
        // vertically.
        int pad = Math.round(24f * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad / 2, pad, pad / 2);
        TextView label = new TextView(context);
        label.setText(LanguageStrings.localize(LanguageText.app, "本次训练时长 · 分钟（1–180）"));
        layout.addView(label);
        final EditText input = new EditText(context);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine();
        input.setText(String.valueOf(defaultMinutes));
        // The prefilled default is selected on focus, so typing replaces it.
        input.setSelectAllOnFocus(true);
        layout.addView(input);
        TextView note = new TextView(context);
        note.setText(LanguageStrings.localize(LanguageText.app, "仅应用到本次训练，不改写已采用的周计划。到时提示放松，保留实际完成时间。"));
        layout.addView(note);
        DialogBuilder builder = new DialogBuilder(context);
        String title = LanguageStrings.localize(LanguageText.app, "自定义超慢跑时长");
        androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.params;
        params.d = title;
        params.t = layout;
        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "使用本次时长"), null);
        AlertDialog dialog2 = builder.buildDialog();
        // The show listener is attached before show() so that it runs when the dialog appears.
        dialog2.setOnShowListener(new DialogShowListener4(dialog2, input, listener));
        dialog2.show();
    }
}
