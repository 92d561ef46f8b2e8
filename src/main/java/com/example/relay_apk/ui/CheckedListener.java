package com.example.relay_apk.ui;

import android.widget.CompoundButton;

/**
 * One listener serves two switches. Action 0 writes primaryChecked and any other value writes
 * secondaryChecked on the session owner.
 */
public final class CheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int action;
    public final CoachSession session;

    public CheckedListener(CoachSession coachSession, int i) {
        this.action = i;
        this.session = coachSession;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.action) {
            case 0:
                this.session.owner.primaryChecked = z;
                return;
            default:
                this.session.owner.secondaryChecked = z;
                return;
        }
    }
}
