/*
 * Runnable that fills a preset list layout after a preset request fails or succeeds. Whenever the
 * server data can't be used, it falls back to the locally built plans with a localized status
 * note.
 */
package com.example.relay_apk.ui;

import android.widget.LinearLayout;

import androidx.appcompat.app.u_2;
import app.achievements.AppSupport;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PresetLoadTask implements Runnable {
    public final int mode;
    public final LinearLayout layout;
    public final String json;
    public final u_2 host;

    public PresetLoadTask(u_2 host, String str, LinearLayout linearLayout, int i) {
        this.mode = i;
        this.host = host;
        this.json = str;
        this.layout = linearLayout;
    }

    @Override
    public final void run() {
        JSONArray remotePresets2;
        switch (this.mode) {
            case 0:
                // Request failed: show the local presets with a reason
                String str2 = json.contains("404") ? "服务端新预设端点未部署 · 显示本地版本" : "网络不通 · 显示本地版本";
                PlanPresetActivity.populatePresets((PlanPresetActivity) host.c, layout, AppSupport.buildPlans(), str2);
                return;
            default:
                PlanPresetActivity planPresetActivity = (PlanPresetActivity) host.c;
                try {
                    // Remote presets are shown only when the response is a JSON object with a
                    // non-empty presets array. A parse error, a missing array or an empty array
                    // all fall through to the local list below.
                    remotePresets2 = new JSONObject(json).optJSONArray("presets");
                    if (remotePresets2 != null && remotePresets2.length() > 0) {
                        // The note is null when remote data is shown.
                        PlanPresetActivity.populatePresets(planPresetActivity, layout, remotePresets2, null);
                        return;
                    }
                } catch (Exception e) {
                }
                PlanPresetActivity.populatePresets(planPresetActivity, layout, AppSupport.buildPlans(), "服务器响应异常 · 已显示本地版本");
                return;
        }
    }
}
