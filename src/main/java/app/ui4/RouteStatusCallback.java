/*
 * Turns status replies for FitnessDevicesFragment into a TiandituTileSource and posts it with a
 * BackgroundTask to the main looper. onStatus receives a raw JSON string and keeps its handled
 * flag, while onSuccess receives a parsed object and always passes false. Parse failures and
 * onError report text through postStatus, and mode selects which text onError uses.
 */
package app.ui4;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import tianditu.TiandituTileSource;
import app.session.JsonCallback2;
import app.session.StatusListener;

import com.example.relay_apk.ui.BackgroundTask;

public final class RouteStatusCallback implements StatusListener, JsonCallback2 {
    public final int mode;
    public final FitnessDevicesFragment owner;
    public RouteStatusCallback(FitnessDevicesFragment o, int mode) { this.mode = mode; owner = o; }
    private void parseStatusJson(String json, boolean handled) {
        try {
            TiandituTileSource p = statusOf(new JSONObject(json), false);
            // The handler runs the task on the main thread whatever thread this callback runs on.
            new Handler(Looper.getMainLooper()).post(new BackgroundTask(4, owner, p, handled));
        } catch (JSONException ex) {
            FitnessDevicesFragment.postStatus(owner, "状态数据格式错误");
        }
    }
    /** The review status a reply holds; cached marks values that are the last cached ones. */
    private static TiandituTileSource statusOf(JSONObject json, boolean cached) {
        // The opt getters return defaults for missing keys instead of throwing; the result is
        // stale when either cached or the reply's stale flag is true.
        return new TiandituTileSource(json.optString("version"), json.optString("build"),
                json.optString("state"), json.optString("submitted_at"), json.optString("checked_at"),
                cached || json.optBoolean("stale"));
    }
    @Override public final void onError(String err) {
        if (mode != 0) FitnessDevicesFragment.postStatus(owner, "刷新失败，请稍后重试");
        else FitnessDevicesFragment.postStatus(owner, "暂时无法获取 Apple 审核状态");
    }
    @Override public void onStatus(String body, boolean handled) {
        parseStatusJson(body, handled);
    }
    @Override public void onSuccess(JSONObject json) {
        TiandituTileSource p = statusOf(json, false);
        new Handler(Looper.getMainLooper()).post(new BackgroundTask(4, owner, p, false));
    }
}
