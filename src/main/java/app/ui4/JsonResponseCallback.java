/*
 * Turns a reply into a task that the host fragment runs with timeoutMs. onToken parses a JSON
 * array for a CoachChatFragment host, and onSuccess parses a GrowthState for a SportHomeFragment
 * host. onError picks the host type by kind. Parse failures post fallback tasks just as the error
 * path does, so the host always gets some task to run.
 */
package app.ui4;

import app.ble2.GattTask;
import app.session.JsonCallback2;
import app.session.TokenCallback;

import com.example.relay_apk.ui.GrowthState;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Forwards JSON responses as UI work to the owning fragment.
 */
public final class JsonResponseCallback implements TokenCallback, JsonCallback2 {
    public final int kind;
    public final androidx.fragment.app.u_2 host;
    /**
     * Handed with every posted task to the host's runOnUi or postIfAttached.
     */
    public final long timeoutMs;
    /**
     * startMs and endMs are only carried into the posted tasks; nothing here reads them.
     */
    public final long startMs;
    public final long endMs;

    public JsonResponseCallback(androidx.fragment.app.u_2 host, long timeoutMs, long startMs, long endMs, int kind) {
        this.kind = kind;
        this.host = host;
        this.timeoutMs = timeoutMs;
        this.startMs = startMs;
        this.endMs = endMs;
    }

    @Override
    public void onToken(String value) {
        long millis = timeoutMs;
        CoachChatFragment owner = (CoachChatFragment) host;
        try {
            GattTask task = new GattTask(this, startMs, endMs, new JSONArray(value), 10);
            owner.runOnUi(task, millis);
        } catch (Exception ex) {
            RetryRunnable task = new RetryRunnable(this, 0);
            owner.runOnUi(task, millis);
        }
    }

    @Override
    public final void onError(String reason) {
        switch (this.kind) {
            case 0: {
                RetryRunnable task = new RetryRunnable(this, 1);
                ((CoachChatFragment) host).runOnUi(task, timeoutMs);
                return;
            }
            default: {
                StatusUpdater task = new StatusUpdater(this, startMs, 0);
                ((SportHomeFragment) host).postIfAttached(task, timeoutMs);
                return;
            }
        }
    }

    @Override
    public void onSuccess(JSONObject result) {
        long millis = timeoutMs;
        SportHomeFragment owner = (SportHomeFragment) host;
        GrowthState state;
        try {
            state = GrowthState.fromJson(result);
        } catch (IllegalArgumentException ignored) {
            StatusUpdater fallback = new StatusUpdater(this, startMs, 1);
            owner.postIfAttached(fallback, millis);
            return;
        }
        GattTask task = new GattTask(this, startMs, endMs, state, 12);
        owner.postIfAttached(task, millis);
    }
}
