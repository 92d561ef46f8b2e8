/*
 * Reports whether the body profile wizard is still in the state captured at construction. It is
 * true only while the session is valid and the step, profile draft and input field are unchanged.
 */
package com.example.relay_apk.ui;

import android.widget.EditText;

import app.onboarding.BodyDraft;

import java.util.function.BooleanSupplier;

public final class BodyProfileValidityCheck implements BooleanSupplier {
    public final BodyProfileWizardActivity activity;
    public final int expectedVersion;
    public final BodyDraft expectedProfile;
    public final EditText inputField;

    public BodyProfileValidityCheck(BodyProfileWizardActivity activity, int version, BodyDraft profile, EditText input) {
        this.activity = activity;
        this.expectedVersion = version;
        this.expectedProfile = profile;
        this.inputField = input;
    }

    @Override
    public final boolean getAsBoolean() {
        // The profile and input are compared by reference, so a new but equal draft or field still
        // counts as changed.
        return activity.isSessionValid() && activity.step == expectedVersion
            && activity.profile == expectedProfile && activity.valueInput == inputField;
    }
}
