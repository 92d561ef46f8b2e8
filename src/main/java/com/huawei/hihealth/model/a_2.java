/*
 * Predicate whose behavior is chosen by the int passed at construction. With 0 it accepts a Goal
 * whose achieved flag is set. With any other value it treats the argument as an Activity and
 * accepts it only when the session is logged in, onboarding is not needed and CoachHelpers reports
 * no running service.
 */
package com.huawei.hihealth.model;

import android.app.Activity;

import com.example.relay_apk.run.RunRecordingService;
import com.example.relay_apk.ui.OnboardingActivity;

import java.util.function.Predicate;

import app.session.SessionManager;
import app.workout.CoachHelpers;

public final class a_2 implements Predicate {
    public final int a;

    public a_2(int i) {
        a = i;
    }

    @Override
    public final boolean test(Object o) {
        switch (a) {
            case 0:
                return ((Goal) o).isAchievedFlag();
            default: {
                // A wrong argument type for the chosen mode fails with ClassCastException in
                // either branch.
                Activity activity = (Activity) o;
                if (new SessionManager(activity).isLoggedIn() && !OnboardingActivity.needsOnboarding(activity)) {
                    RunRecordingService service = RunRecordingService.instance;
                    if (!CoachHelpers.isServiceRunning()) {
                        return true;
                    }
                }
                return false;
            }
        }
    }
}
