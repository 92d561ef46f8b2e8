/*
 * Runnable that runs one of two actions on the analytics privacy screen, chosen by mode. Mode 0
 * closes the screen. Any other value brings the analytics consent setting into line with the
 * screen's state.
 */
package com.example.relay_apk.ui;

import com.example.relay_apk.analytics.Analytics;

public final class AnalyticsPrivacyTask implements Runnable {
    public final int mode;
    public final AnalyticsPrivacyActivity activity;

    public AnalyticsPrivacyTask(AnalyticsPrivacyActivity analyticsPrivacyActivity, int i) {
        this.mode = i;
        this.activity = analyticsPrivacyActivity;
    }

    @Override
    public final void run() {
        // Any nonzero mode takes the consent branch. While requestInFlight is set, nothing
        // changes, so an earlier pending request is left alone.
        switch (this.mode) {
            case 0:
                this.activity.finish();
                return;
            default:
                AnalyticsPrivacyActivity analyticsPrivacyActivity = this.activity;
                if (!analyticsPrivacyActivity.requestInFlight) {
                    if (Analytics.isOptedOut(analyticsPrivacyActivity, analyticsPrivacyActivity.session)) {
                        analyticsPrivacyActivity.setAnalyticsConsent(false);
                        return;
                    } else if (!analyticsPrivacyActivity.consentSet) {
                        analyticsPrivacyActivity.refreshStatus();
                        return;
                    } else {
                        // true ^ previewEnabled is the negation of previewEnabled, so consent is
                        // set to the opposite of the preview flag; for example, previewEnabled
                        // true sends false.
                        analyticsPrivacyActivity.setAnalyticsConsent(true ^ analyticsPrivacyActivity.previewEnabled);
                        return;
                    }
                }
                return;
        }
    }
}
