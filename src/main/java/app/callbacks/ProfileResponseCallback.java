package app.callbacks;

import org.json.JSONObject;

import app.ble.DispatchTask;
import app.session.JsonCallback2;
import com.example.relay_apk.ui.BodyProfileWizardActivity;

/**
 * The body-profile wizard's "/me" reply (kind 2). On the UI thread, and only for the wizard's latest
 * load: the profile is read into the wizard's draft (DispatchTask 18), or the load is reported as
 * failed so that it can be retried.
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
        activity.runOnUiThread(new DispatchTask(this, requestId, data, 18));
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
