package app.callbacks;

import org.json.JSONObject;

import app.onboarding.BodyDraft;
import app.onboarding.OnboardingDrafts;
import app.session.JsonCallback2;
import com.example.relay_apk.ui.BodyProfileWizardActivity;

/**
 * The body-profile wizard's "/me" reply (kind 2). On the UI thread, and only for the wizard's latest
 * load: the profile is read into the wizard's draft, the read values kept as the originals, or
 * the load is reported as failed so that it can be retried.
 */
public final class ProfileResponseCallback implements JsonCallback2 {
    public final BodyProfileWizardActivity activity;
    public final long requestId;
    public final int kind;

    public ProfileResponseCallback(BodyProfileWizardActivity activity, long requestId, int kind) {
        this.activity = activity;
        this.requestId = requestId;
        this.kind = kind;
    }

    private boolean current() {
        return activity.isSessionValid() && requestId == activity.requestCounter;
    }

    @Override
    public void onSuccess(JSONObject data) {
        activity.runOnUiThread(() -> {
            if (!current()) return;
            activity.loading = false;
            try {
                BodyDraft profile = OnboardingDrafts.parseProfile(activity.draft.ownerId, data);
                profile.originalGender = profile.savedGender;
                profile.originalHeight = profile.savedHeight;
                profile.originalWeight = profile.savedWeight;
                profile.originalBirth = profile.savedBirthDate;
                profile.originalIntent = profile.savedTrainingIntent;
                activity.profile = profile;
                activity.statusText.setText(activity.localize("已读取当前账号；未填资料保持未知。"));
            } catch (IllegalArgumentException e) {
                activity.statusText.setText(activity.localize("账号资料归属未确认，请重新读取。"));
            }
            activity.renderStep();
        });
    }

    @Override
    public void onError(String reason) {
        activity.runOnUiThread(() -> {
            if (!current()) return;
            activity.loading = false;
            activity.statusText.setText(activity.localize("资料未读取，不能保存。请重试加载。"));
            activity.renderStep();
        });
    }
}
