/*
 * Sets a text view to one localized binding-status hint when posted or run; both mode branches set
 * the same localized text, so the mode passed to the constructor does not change what is shown.
 */
package com.example.relay_apk.ui;

import android.widget.TextView;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

public final class BindingHintRunnable implements Runnable {
    public final int mode;
    public final TextView textView;

    public BindingHintRunnable(TextView textView, int i) {
        mode = i;
        this.textView = textView;
    }

    @Override
    public final void run() {
        // Any mode value, including negative ones, falls to one of the two branches, and both
        // resolve the hint through LanguageStrings for the app text set.
        switch (mode) {
            case 0:
                TextView textView1 = textView;
                textView1.setText(LanguageStrings.localize(LanguageText.app, "点击查看绑定状态"));
                return;
            default:
                TextView textView2 = textView;
                textView2.setText(LanguageStrings.localize(LanguageText.app, "点击查看绑定状态"));
        }
    }
}
