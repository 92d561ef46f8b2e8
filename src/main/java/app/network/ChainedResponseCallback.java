package app.network;

import android.content.Context;

import org.json.JSONObject;

import app.session.CoachApiClient;
import app.session.JsonCallback2;
import app.session.OwnerSession;
import app.session.StatusListener;
import app.session.TokenCallback;

/**
 * A reply that leads to a next step, chosen by kind. Kind 7 is the agent status asked before an
 * agent session in another response locale: once it answers, the session request (second, tagged
 * with its request, first) follows. Kind 6 is a fresh owner-scoped fetch: the body is cached under
 * the key (second) and key + "_ts" in the context's (first) API cache and handed to the listener.
 */
public final class ChainedResponseCallback implements JsonCallback2, TokenCallback {
    public final int kind;
    public final CoachApiClient client;
    public final OwnerSession owner;
    public final Object callback;
    public final Object first;
    public final Object second;
    public final boolean flag;

    public ChainedResponseCallback(CoachApiClient client, OwnerSession owner, Object callback,
                                   Object first, Object second, int kind, boolean flag) {
        this.kind = kind;
        this.client = client;
        this.owner = owner;
        this.callback = callback;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    /** Kind 7: the agent answered its status; the session request follows. */
    @Override
    public void onSuccess(JSONObject status) {
        JsonCallback2 target = (JsonCallback2) callback;
        if (!client.isOwnerValid(owner)) {
            target.onError("agent_epoch_changed: authenticated owner changed before request");
            return;
        }
        client.enqueueCall(client.sessionClient, (okhttp3.Request) second, target);
    }

    /** Kind 6: the fresh body, cached while the owner still matches. */
    @Override
    public void onToken(String body) {
        StatusListener listener = (StatusListener) callback;
        if (!client.isOwnerValid(owner)) {
            listener.onError("authenticated owner changed before callback");
            return;
        }
        String key = (String) second;
        ((Context) first).getSharedPreferences("fpsr_api_cache", Context.MODE_PRIVATE).edit()
                .putString(key, body).putLong(key + "_ts", System.currentTimeMillis()).apply();
        listener.onStatus(body, false);
    }

    @Override
    public void onError(String reason) {
        if (kind == 6) ((StatusListener) callback).onError(reason);
        else ((JsonCallback2) callback).onError(reason);
    }
}
