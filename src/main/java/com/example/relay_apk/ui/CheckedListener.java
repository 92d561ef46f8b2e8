package com.example.relay_apk.ui;

import android.widget.CompoundButton;

/**
 * One listener serves the two consent controls of the last onboarding page. Action 0 writes
 * medicalConsent and any other value writes shareConsent on the onboarding activity.
 */
public final class CheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int action;
    public final OnboardingPageAdapter session;

    public CheckedListener(OnboardingPageAdapter coachSession, int i) {
        this.action = i;
        this.session = coachSession;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.action) {
            case 0:
                this.session.activity.medicalConsent = z;
                return;
            default:
                this.session.activity.shareConsent = z;
                return;
        }
    }
}
