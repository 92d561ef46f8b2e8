package com.example.relay_apk.ui;

import android.content.Intent;

import app.ui4.CoachTask;

/**
 * A companion coach screen action by kind: 1 requests the AI explanation of the recent activities
 * (paid AI and the AI data permission required), 4 opens the body profile wizard, 5 the profile
 * editor, 10 drops the screen's state when the signed-in account changed (posted by
 * PrefsChangeListener), and then reloads.
 */
public final class CompanionCoachRunnable implements Runnable {
    public final CompanionCoachActivity activity;
    public final int kind;

    public CompanionCoachRunnable(CompanionCoachActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        CompanionCoachActivity a = activity;
        switch (kind) {
            case 1: {
                long seq = ++a.requestSeq;
                a.insight = null;
                a.insightState = "正在请求受限智能解释";
                a.render();
                if (a.session(a.authSession) && a.aiAccepted()) {
                    RunShareHelper.requirePaidAccess(a, "ai_coach", new CoachTask(a, seq, true, 2));
                }
                return;
            }
            case 4:
                a.startActivity(new Intent(a, BodyProfileWizardActivity.class));
                return;
            case 5:
                a.startActivity(new Intent(a, EditProfileActivity.class));
                return;
            default:
                if (a.isFinishing() || a.isDestroyed()) return;
                if (a.authSession != null && !a.authSession.isCurrent(a.authClient)) {
                    a.resetSession();
                    a.load();
                }
        }
    }
}
