/*
 * Serves several screens as one network callback class, with behaviour chosen by the mode its
 * constructor sets. The shared fields target, requestId, payload and flag hold different things in
 * each mode, so every callback casts them to the types its mode's constructor stored. Results are
 * not handled inline: each callback wraps them in a task and runs it on the owner activity's UI
 * thread, or through CoachPlanBuilderActivity.runIfCurrent with the request id. The SessionManager
 * snapshot mode also backs matches, which tells whether the signed-in session is still the same.
 */
package com.example.relay_apk.ui;

import app.session.Account;
import app.session.JsonCallback2;
import app.session.SessionManager;
import app.session.TokenCallback;

import app.ble.ResultTask;
import app.ble.ViewUpdateTask;

import java.util.Objects;

import org.json.JSONObject;

public final class AsyncCallback implements JsonCallback2, TokenCallback {
    /**
     * Fixed by the constructor: 4 for the no-argument form, 5 for workout values, 1 for the coach
     * screen, 2 for a session snapshot, and the caller's runState for the host form.
     */
    public final int mode;

    public Object target;
    public long requestId;
    public Object payload;
    public boolean flag;

    public AsyncCallback() { this.mode = 4; }

    public AsyncCallback(Double distanceM, boolean low, String cores, long durationMs) {
        this.mode = 5;
        this.target = distanceM;
        this.flag = low;
        this.payload = cores;
        this.requestId = durationMs;
    }

    /**
     * The mode is taken from runState, so callers pass 0 to get the CoachPlanBuilderActivity
     * branches in onSuccess and onError.
     */
    public AsyncCallback(androidx.appcompat.app.l_2 host,
                         long distanceM,
                         Object localStartMs,
                         boolean maxHr,
                         int runState) {
        this.mode = runState;
        this.target = host;
        this.requestId = distanceM;
        this.payload = localStartMs;
        this.flag = maxHr;
    }

    public AsyncCallback(SessionManager sessions) {
        this.mode = 2;
        this.requestId = sessions.getUserId();
        this.payload = sessions.getToken();
        this.target = sessions.getClientEpoch();
        // Flag is true only for a logged-in user who is not a guest.
        this.flag = sessions.isLoggedIn() && !sessions.isGuest();
    }

    public AsyncCallback(CompanionCoachActivity owner,
                         Account results,
                         long prompt,
                         boolean closeResults) {
        this.mode = 1;
        this.target = owner;
        this.payload = results;
        this.requestId = prompt;
        this.flag = closeResults;
    }

    @Override
    public void onSuccess(JSONObject response) {
        switch (this.mode) {
            // Every mode other than 0 lands here and needs an Account payload and a
            // CompanionCoachActivity target, as the mode 1 constructor stores them.
            default: {
                ResultTask task = new ResultTask(this, (Account) payload, requestId, response, 10);
                CompanionCoachActivity owner = (CompanionCoachActivity) target;
                owner.runOnUiThread(task);
                return;
            }
            case 0: {
                UiActionTask task = new UiActionTask(0, this, response, (String) payload, flag);
                // Runs the task only if the plan-builder activity still considers requestId
                // current.
                CoachPlanBuilderActivity.runIfCurrent((CoachPlanBuilderActivity) target, requestId, task);
                return;
            }
        }
    }

    @Override
    public void onError(String message) {
        switch (this.mode) {
            // Mode 1 passes the error message to a UI task on the coach activity, along with the
            // stored Account, request id and flag.
            case 1: {
                long lbl = this.requestId;
                boolean yes = flag;
                Account results = (Account) payload;
                DeferredUiTask task = new DeferredUiTask(this, results, lbl, message, yes);
                ((CompanionCoachActivity) target).runOnUiThread(task);
                return;
            }
            case 0: {
                ActivityAction3 action = new ActivityAction3(this, 2, message);
                CoachPlanBuilderActivity.runIfCurrent((CoachPlanBuilderActivity) target, requestId, action);
                return;
            }
            // Any mode other than 0 or 1 needs an OnboardingSetupActivity target.
            default: {
                long lbl = this.requestId;
                ViewUpdateTask task = new ViewUpdateTask(this, lbl, 12);
                ((OnboardingSetupActivity) target).runOnUiThread(task);
                return;
            }
        }
    }

    @Override
    public void onToken(String token) {
        long lbl = this.requestId;
        JSONObject payload = (JSONObject) this.payload;
        boolean yes = flag;
        DeferredUiTask task = new DeferredUiTask(this, lbl, token, payload, yes);
        ((OnboardingSetupActivity) target).runOnUiThread(task);
    }

    public static boolean isInRange(long value, long min, long max) {
        return value >= 0L && value <= min && min - value < max;
    }

    /**
     * True only if the user id, token and client epoch all equal the snapshot; for example,
     * logging in again with a new token gives false. Objects.equals treats two null tokens as
     * equal.
     */
    public boolean matches(SessionManager sessions) {
        long uid = sessions.getUserId();
        return requestId == uid
                && Objects.equals((String) payload, sessions.getToken())
                && Objects.equals((String) target, sessions.getClientEpoch());
    }
}
