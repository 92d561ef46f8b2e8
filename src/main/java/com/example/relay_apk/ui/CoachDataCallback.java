package com.example.relay_apk.ui;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import app.session.StatusListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The companion coach screen's reads and its window insets, by kind: 0/1 deliveries read/failed,
 * 2 insets of the scroll view, 3 profile failed, 4/5 today's readiness read/failed, 6/7
 * preferences read/failed, 8/9 episodes read/failed. The reads arrive only while the request is
 * still the screen's current one (TimedCallback kind 3 checks the owner and generation first).
 */
public final class CoachDataCallback implements JsonCallback, StatusListener, OnApplyWindowInsetsListener {
    public final CompanionCoachActivity activity;
    public final int kind;

    public CoachDataCallback(CompanionCoachActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onResult(JSONObject result) {
        CompanionCoachActivity a = activity;
        switch (kind) {
            case 0: {
                JSONArray items = result == null ? null : result.optJSONArray("deliveries");
                a.deliveries = items == null ? new JSONArray() : items;
                break;
            }
            case 4:
                // No readiness yet is an answer too: the card then says nothing was filled in.
                a.readiness = result == null || result.length() == 0 ? null : result;
                a.statusState = "";
                break;
            case 6:
                a.preferences = result == null ? new JSONObject() : result;
                break;
            case 8: {
                JSONArray items = result == null ? null : result.optJSONArray("episodes");
                a.episodes = items == null ? new JSONArray() : items;
                a.episodeState = "";
                break;
            }
            default:
                onError();
                return;
        }
        a.render();
    }

    /** A read that failed or could not be parsed. */
    public void onError() {
        CompanionCoachActivity a = activity;
        switch (kind) {
            case 0:
            case 1:
                a.deliveries = null;
                break;
            case 3:
                a.profileState = "本人资料暂不可读取，请刷新";
                break;
            case 4:
            case 5:
                a.readiness = null;
                a.statusState = "今日状态暂不可读取，请刷新";
                break;
            case 6:
            case 7:
                a.preferences = null;
                break;
            default:
                a.episodes = null;
                a.episodeState = "约定暂不可读取，请刷新";
                break;
        }
        a.render();
    }

    @Override
    public void onError(String reason) {
        onError();
    }

    @Override
    public void onStatus(String accessToken, boolean connected) {
    }

    /** Kind 2: keeps the content clear of the status and navigation bars. */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}
