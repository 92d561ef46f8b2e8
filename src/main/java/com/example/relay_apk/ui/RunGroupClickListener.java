/*
 * Handles three buttons of RunGroupActivity, chosen by mode: 0 closes the screen, 1 opens a dialog
 * to create a run group, and any other mode opens a dialog to join a group with an invite code.
 * Both dialogs are built in code from EditText fields in a vertical LinearLayout and shown through
 * DialogBuilder. Their positive buttons pass the fields to a separate handler, which reads them
 * when tapped.
 */
package com.example.relay_apk.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.e_2;

import com.example.relay_apk.R;

import compat.ColorResolver;
import app.ui.dialog.DialogBuilder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.DialogActionListener;

public final class RunGroupClickListener implements View.OnClickListener {
    public final int mode;
    public final RunGroupActivity activity;

    public RunGroupClickListener(RunGroupActivity runGroupActivity, int i) {
        this.mode = i;
        this.activity = runGroupActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                RunGroupActivity runGroupActivity = this.activity;
                int i = RunGroupActivity.DEFAULT_MODE;
                runGroupActivity.finish();
                break;
            case 1:
                RunGroupActivity runGroupActivity2 = this.activity;
                int i2 = RunGroupActivity.DEFAULT_MODE;
                runGroupActivity2.getClass();
                // The name field comes first and the optional description second, and both are
                // passed to DialogClickHandler2 in that order.
                EditText editText = new EditText(runGroupActivity2);
                editText.setHint(LanguageStrings.localize(LanguageText.app, "跑团名(≤80 字)"));
                editText.setTextColor(ColorResolver.resolve(runGroupActivity2, R.color.app_text_1));
                EditText editText2 = new EditText(runGroupActivity2);
                editText2.setHint(LanguageStrings.localize(LanguageText.app, "简介(可选)"));
                editText2.setTextColor(ColorResolver.resolve(runGroupActivity2, R.color.app_text_1));
                LinearLayout linearLayout = new LinearLayout(runGroupActivity2);
                // Orientation 1 is LinearLayout.VERTICAL, which stacks the fields; the padding is
                // 20 by 10 dp, converted by the activity.
                linearLayout.setOrientation(1);
                linearLayout.setPadding(runGroupActivity2.dp(20.0f), runGroupActivity2.dp(10.0f), runGroupActivity2.dp(20.0f), runGroupActivity2.dp(10.0f));
                linearLayout.addView(editText);
                linearLayout.addView(editText2);
                DialogBuilder dialogBuilder = new DialogBuilder(runGroupActivity2);
                String localize = LanguageStrings.localize(LanguageText.app, "创建跑团");
                // The localized title and the field layout are written into the e_2 held by the
                // builder's target before the buttons are added and the dialog is shown.
                e_2 alertController = (e_2) dialogBuilder.target;
                alertController.d = localize;
                alertController.t = linearLayout;
                dialogBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "创建"), new DialogClickHandler2(runGroupActivity2, editText, editText2));
                // The cancel button gets no listener of its own.
                dialogBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
                dialogBuilder.show();
                break;
            default:
                RunGroupActivity runGroupActivity3 = this.activity;
                int i3 = RunGroupActivity.DEFAULT_MODE;
                runGroupActivity3.getClass();
                // This single invite-code field is typed as a TextView and is passed, along with
                // the activity and tag 10, to DialogActionListener.
                TextView editText3 = new EditText(runGroupActivity3);
                editText3.setHint(LanguageStrings.localize(LanguageText.app, "邀请码 fpsr-xxxxxx"));
                editText3.setTextColor(ColorResolver.resolve(runGroupActivity3, R.color.app_text_1));
                LinearLayout linearLayout2 = new LinearLayout(runGroupActivity3);
                linearLayout2.setOrientation(1);
                linearLayout2.setPadding(runGroupActivity3.dp(20.0f), runGroupActivity3.dp(10.0f), runGroupActivity3.dp(20.0f), runGroupActivity3.dp(10.0f));
                linearLayout2.addView(editText3);
                DialogBuilder dialogBuilder2 = new DialogBuilder(runGroupActivity3);
                String localize2 = LanguageStrings.localize(LanguageText.app, "用邀请码加入");
                e_2 alertController2 = (e_2) dialogBuilder2.target;
                alertController2.d = localize2;
                alertController2.t = linearLayout2;
                dialogBuilder2.setPositiveButton(LanguageStrings.localize(LanguageText.app, "加入"), new DialogActionListener(runGroupActivity3, 10, editText3));
                dialogBuilder2.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
                dialogBuilder2.show();
                break;
        }
    }
}
