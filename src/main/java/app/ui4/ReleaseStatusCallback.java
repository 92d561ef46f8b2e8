package app.ui4;

import android.os.Handler;
import android.os.Looper;

import app.session.JsonCallback2;

import com.example.relay_apk.ui.BackgroundTask;

import org.json.JSONException;
import org.json.JSONObject;

import tianditu.TiandituTileSource;

/**
 * Reads the Apple Watch review status (GET /release-status/apple-watch) for the devices page: the
 * review state, version, build, submitted and checked times. A cached body (kind 0 shows it first)
 * is marked as such. The status is applied on the main thread by BackgroundTask.
 */
public final class ReleaseStatusCallback implements JsonCallback2 {
    public final FitnessDevicesFragment fragment;
    public final int kind;

    public ReleaseStatusCallback(FitnessDevicesFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    public void onResponse(String body, boolean cached) {
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            return;
        }
        TiandituTileSource status = statusOf(json, cached);
        new Handler(Looper.getMainLooper()).post(new BackgroundTask(4, fragment, status, cached));
    }

    /** The review status a reply holds; cached marks values that are the last cached ones. */
    public static TiandituTileSource statusOf(JSONObject json, boolean cached) {
        return new TiandituTileSource(json.optString("version"), json.optString("build"),
                json.optString("state"), json.optString("submitted_at"), json.optString("checked_at"),
                cached || json.optBoolean("stale"));
    }

    @Override
    public void onSuccess(JSONObject json) {
        onResponse(json.toString(), false);
    }

    @Override
    public void onError(String message) {
    }
}
