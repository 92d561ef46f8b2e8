package com.example.relay_apk.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.example.relay_apk.R;

/**
 * Plays the entrance of an onboarding page (kind 2) if it is still the page on screen: its parts
 * fade in one after another, then its hint tiles.
 */
public final class OnboardingRunnable implements Runnable {
    public final int page;
    public final int kind;
    public final OnboardingActivity activity;
    public final View view;

    public OnboardingRunnable(int page, int kind, OnboardingActivity activity, View view) {
        this.page = page;
        this.kind = kind;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        if (!activity.motionActive || activity.pager == null || activity.pager.getCurrentItem() != page) return;
        int[] ids = {R.id.onboarding_brand_stamp, R.id.onboarding_slogan_character, R.id.onboarding_pulse_text,
                R.id.onboarding_dashboard_title, R.id.onboarding_page_icon, R.id.onboarding_status_dot};
        long delay = 0;
        for (int id : ids) {
            activity.fadeInView(view.findViewById(id), delay);
            delay += 80;
        }
        LinearLayout hints = view.findViewById(R.id.onboarding_hint_tiles);
        for (int i = 0; i < hints.getChildCount(); i++) {
            activity.fadeInView(hints.getChildAt(i), delay);
            delay += 80;
        }
    }
}
