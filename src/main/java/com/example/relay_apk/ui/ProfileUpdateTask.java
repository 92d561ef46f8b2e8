/*
 * Applies a fetched account profile to the onboarding screen. It checks the activity session and
 * request counter and confirms that the response belongs to the current account. It then fills the
 * height and weight inputs, merges any requested fields into the stored draft, and updates the
 * status, summary, subtitle and buttons.
 */
package com.example.relay_apk.ui;

import app.ble2.ControlSession;
import app.onboarding.OnboardingDrafts;
import com.example.relay_apk.R;
import org.json.JSONObject;

public final class ProfileUpdateTask implements Runnable {
    public final ControlSession session;
    public final long requestId;
    public final JSONObject response;
    public final boolean updateHeight;
    public final boolean updateWeight;

    public ProfileUpdateTask(ControlSession session, long requestId, JSONObject response, boolean updateHeight, boolean updateWeight) {
        this.session = session;
        this.requestId = requestId;
        this.response = response;
        this.updateHeight = updateHeight;
        this.updateWeight = updateWeight;
    }

    @Override
    public final void run() {
        ControlSession session = this.session;
        OnboardingSetupActivity callback = (OnboardingSetupActivity) session.state;
        long requestId = this.requestId;
        JSONObject response = this.response;
        boolean updateHeight = this.updateHeight;
        boolean updateWeight = this.updateWeight;

        if (!callback.isSessionValid()) return;
        // Only the latest request is applied; a response for an older requestId is ignored.
        if (requestId != callback.requestCounter) return;

        JSONObject resObj = response;
        Object idVal = resObj.opt("id");
        // A missing or non-numeric id, or one that differs from the signed-in account, is reported
        // through session.onError and nothing is changed.
        if (!(idVal instanceof Number) || resObj.optLong("id") != callback.account.id) {
            session.onError("owner mismatch");
            return;
        }
        JSONObject profile = resObj.optJSONObject("profile");
        JSONObject draft = OnboardingDrafts.loadDraft(callback, callback.ownerId);
        // updatingFields stays true only while the inputs are set from code.
        callback.updatingFields = true;
        
        // Server values only overwrite empty draft fields unless an update was requested
        if (updateHeight || !draft.has("height") || draft.optString("height").isEmpty()) {
            Object val = (profile != null) ? profile.opt("height_cm") : null;
            // Only numeric profile values are written; a missing profile or a string value leaves
            // the input as it is.
            if (val instanceof Number) {
                callback.heightInput.setText(val.toString());
            }
        }
        if (updateWeight || !draft.has("weight") || draft.optString("weight").isEmpty()) {
            Object val = (profile != null) ? profile.opt("weight_kg") : null;
            if (val instanceof Number) {
                callback.weightInput.setText(val.toString());
            }
        }
        
        callback.updatingFields = false;
        boolean ok = false;
        try {
            JSONObject patch = new JSONObject();
            // The draft is patched only for fields that were explicitly requested and arrived as
            // numbers, using the text now in the input.
            if (updateHeight && profile != null && profile.opt("height_cm") instanceof Number) {
                patch.put("height", callback.heightInput.getText().toString());
            }
            if (updateWeight && profile != null && profile.opt("weight_kg") instanceof Number) {
                patch.put("weight", callback.weightInput.getText().toString());
            }
            if (patch.length() > 0) {
                // The session is checked again before writing the draft; if it is no longer valid,
                // the method returns before any status is shown.
                if (!callback.isSessionValid()) return;
                ok = OnboardingDrafts.mergeDraft(callback, callback.ownerId, patch);
            } else {
                // Having nothing to merge counts as success, so the first-saved message is shown.
                ok = true;
            }
        } catch (Exception e) { }
        
        callback.firstSaved = true;
        callback.profilePending = false;
        callback.statusText.setText(ok ? callback.getString(R.string.onboarding_status_first_saved) : callback.getString(R.string.onboarding_status_first_pending));
        // share_location defaults to false when it is absent.
        callback.summaryText.setText(callback.getString(R.string.onboarding_summary_account_done, callback.getString(resObj.optBoolean("share_location", false) ? R.string.onboarding_summary_location_on : R.string.onboarding_summary_location_off)));
        OnboardingSetupActivity.updateSubtitleTime(callback);
        callback.refreshButtons();
    }
}
