package androidx.appcompat.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import app.session.CoachApiClient;
import app.session.JsonCallback2;
import app.session.SessionManager;
import crash.CrashHandler;

/**
 * Work run on its own thread, chosen by mode. 4: sends the crash reports that CrashHandler stored
 * to the coach service's test log ("/testlog/batch"), and clears them once handed over.
 */
public final class n_2 implements Runnable, JsonCallback2 {
    public final Context context;
    public final int mode;

    public n_2(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    @Override
    public void run() {
        SharedPreferences prefs = context.getSharedPreferences(CrashHandler.PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray pending = new JSONArray(prefs.getString(CrashHandler.KEY_PENDING, "[]"));
            if (pending.length() == 0) return;
            prefs.edit().remove(CrashHandler.KEY_PENDING).commit();
            JSONObject body = new JSONObject().put("session_id", "crash-reports").put("events", pending);
            CoachApiClient.getInstance(new SessionManager(context)).postUnauthenticated("/testlog/batch", body, this);
        } catch (Exception ignored) {
            // A report that cannot be read or sent is dropped; the app goes on starting.
        }
    }

    // The upload is best effort: its answer changes nothing.
    @Override
    public void onSuccess(JSONObject data) {
    }

    @Override
    public void onError(String reason) {
    }
}
