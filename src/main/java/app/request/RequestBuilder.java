package app.request;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import app.session.Account;
import app.session.JsonCallback2;
import app.session.SessionManager;

/**
 * Answer of a stored request that is sent again (mode 8: the pending plan start that the shell
 * resends). Once the service took the request, or refused it for good (a 4xx other than 408 and
 * 429), its stored entry is removed, as long as the same account is signed in and the entry was
 * not replaced meanwhile; after a network failure it stays stored for the next start.
 */
public final class RequestBuilder implements JsonCallback2 {
    public final Account account;
    public final SessionManager session;
    public final String json;
    public final Activity activity;
    public final String key;
    public final int mode;

    public RequestBuilder(Account account, SessionManager session, String json, Activity activity, String key, int mode) {
        this.account = account;
        this.session = session;
        this.json = json;
        this.activity = activity;
        this.key = key;
        this.mode = mode;
    }

    @Override
    public void onSuccess(JSONObject data) {
        removeEntry();
    }

    @Override
    public void onError(String reason) {
    }

    @Override
    public void onHttpError(int statusCode, String body, String retryAfter) {
        if (statusCode >= 400 && statusCode < 500 && statusCode != 408 && statusCode != 429) {
            removeEntry();
        }
    }

    private void removeEntry() {
        if (!account.matches(session)) return;
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences("fpsr_pending_plan", Context.MODE_PRIVATE);
        synchronized (RequestBuilder.class) {
            if (json.equals(prefs.getString(key, null))) {
                prefs.edit().remove(key).commit();
            }
        }
    }
}
