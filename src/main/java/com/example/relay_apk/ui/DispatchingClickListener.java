package com.example.relay_apk.ui;

import android.content.Intent;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;

import app.intercom.CallbackDispatcher;
import app.onboarding.OnboardingDrafts;

/**
 * Clicks of a screen, chosen by kind. The body-profile wizard: 0 closes it, 1 steps back (or
 * cancels on the first step), 2 goes on: reload when nothing is loaded, a step forward, and on the
 * summary step the save. Other screens add their kinds here.
 */
public final class DispatchingClickListener implements View.OnClickListener {
    public final Object target;
    public final int kind;
    public final Object extra;

    public DispatchingClickListener(Object target, int kind) {
        this(target, kind, null);
    }

    public DispatchingClickListener(Object target, int kind, Object extra) {
        this.target = target;
        this.kind = kind;
        this.extra = extra;
    }

    @Override
    public void onClick(View view) {
        if (kind > 2) {
            // The other screens' kinds that hand over an action run it.
            if (extra instanceof Runnable action) action.run();
            return;
        }
        BodyProfileWizardActivity wizard = (BodyProfileWizardActivity) target;
        if (!wizard.isSessionValid()) {
            wizard.finish();
            return;
        }
        switch (kind) {
            case 0 -> wizard.finish();
            case 1 -> {
                if (wizard.saving || wizard.saved) return;
                if (wizard.step == 0) {
                    wizard.finish();
                    return;
                }
                wizard.captureInput();
                wizard.step--;
                wizard.renderStep();
            }
            default -> next(wizard);
        }
    }

    static void next(BodyProfileWizardActivity wizard) {
        if (wizard.loading || wizard.saving) return;
        if (wizard.profile == null) {
            wizard.loadProfile();
            return;
        }
        if (wizard.saved) {
            wizard.finish();
            return;
        }
        wizard.captureInput();
        if (wizard.step < 5) {
            wizard.step++;
            wizard.renderStep();
            return;
        }
        save(wizard);
    }

    /** Guests keep height and weight as a local draft; signed-in users send the changed fields. */
    static void save(BodyProfileWizardActivity wizard) {
        var profile = wizard.profile;
        if (wizard.draft == null) {
            try {
                if (!OnboardingDrafts.mergeDraft(wizard, wizard.namespace,
                        new JSONObject().put("height", profile.height).put("weight", profile.weight))) {
                    wizard.statusText.setText(wizard.localize("本机草稿未保存，请重试。"));
                    return;
                }
            } catch (JSONException e) {
                return;
            }
            wizard.saved = true;
            wizard.setResult(-1, new Intent().putExtra("body_local_draft_saved", true));
            wizard.statusText.setText(wizard.localize("已保存本机身高和体重草稿，未上传；其他资料仅本次展示，不会转入登录账号。"));
            wizard.renderStep();
            return;
        }
        // The same rules as the onboarding drafts: only changed fields, in range, a whole date.
        var draft = new app.onboarding.BodyDraft();
        draft.gender = profile.gender;
        draft.height = profile.height;
        draft.weight = profile.weight;
        draft.birthYear = profile.birthYear;
        draft.birthMonth = profile.birthMonth;
        draft.birthDay = profile.birthDay;
        draft.trainingIntent = profile.trainingIntent;
        draft.trainingIntentEdited = profile.intentTouched;
        draft.savedGender = profile.originalGender;
        draft.savedHeight = profile.originalHeight;
        draft.savedWeight = profile.originalWeight;
        draft.savedBirthDate = profile.originalBirth;
        draft.savedTrainingIntent = profile.originalIntent;
        JSONObject candidate;
        try {
            candidate = OnboardingDrafts.buildProfileJson(draft, LocalDate.now());
        } catch (IllegalArgumentException | JSONException e) {
            wizard.statusText.setText(e.getMessage());
            return;
        }
        wizard.saving = true;
        long request = ++wizard.requestCounter;
        wizard.statusText.setText(wizard.localize("正在保存…"));
        wizard.updateButtons();
        wizard.remote.patchWithOwner("/me", candidate, wizard.draft.ownerId, wizard.draft.token,
                new CallbackDispatcher(wizard, request, candidate, 2));
    }
}
