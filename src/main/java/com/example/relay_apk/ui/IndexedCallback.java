package com.example.relay_apk.ui;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * An activity result, chosen by kind. Kind 7: the body-profile wizard saved (RESULT_OK), so the
 * setup screen reads the profile again.
 */
public final class IndexedCallback implements ActivityResultCallback<ActivityResult> {
    public final int kind;
    public final Object target;

    public IndexedCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if (kind == 7 && result.getResultCode() == Activity.RESULT_OK) {
            ((OnboardingSetupActivity) target).fetchProfile(false, false);
        }
    }
}
