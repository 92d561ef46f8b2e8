/*
 * Recolors a shared background drawable whenever the watched view gains or loses focus. On gaining
 * focus it also asks the owning activity to scroll to the end, so the focused field stays visible
 * below the content above it.
 */
package com.example.relay_apk.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

import compat.ColorResolver;

public final class BodyProfileFocusListener implements View.OnFocusChangeListener {

    public final GradientDrawable background;
    public final BodyProfileWizardActivity activity;

    public BodyProfileFocusListener(BodyProfileWizardActivity bodyprofilewizardactivity, GradientDrawable gradientdrawable) {
        activity = bodyprofilewizardactivity;
        background = gradientdrawable;
    }

    @Override
    public final void onFocusChange(View view, boolean flag) {
        // The color is resolved against the activity each time, so the drawable always shows the
        // focused or unfocused color for the latest event.
        background.setColor(ColorResolver.getColor(activity, flag ? 2131034137 : 2131034235));
        if(flag)
            activity.scrollToEnd();
    }
}
