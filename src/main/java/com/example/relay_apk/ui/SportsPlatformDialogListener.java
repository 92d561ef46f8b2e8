/*
 * Handles two confirmations for a sports platform, and skips both when there is no valid session
 * or while syncing is set. Action 0 posts a seven-day sync request to the platform's sync path;
 * any other action sends a delete to its connection path. Each first shows a busy status, then
 * hands the reply to SportsJsonCallback with a follow-up handler.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

import org.json.JSONObject;

import app.dispatch.ActionDispatcher;
import app.journey.TextJoiner;

public final class SportsPlatformDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final SportsPlatformsActivity activity;
    public final String platform;

    public SportsPlatformDialogListener(SportsPlatformsActivity sportsPlatformsActivity, String str, int i) {
        this.action = i;
        this.activity = sportsPlatformsActivity;
        this.platform = str;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        String str = this.platform;
        SportsPlatformsActivity sportsPlatformsActivity = this.activity;
        switch (this.action) {
            case 0:
                int i2 = SportsPlatformsActivity.defaultFlag;
                // Returning while syncing is set keeps clicks from overlapping a request already
                // under way.
                if (!sportsPlatformsActivity.isSessionValid() || sportsPlatformsActivity.syncing) {
                    return;
                }
                JSONObject jSONObject = new JSONObject();
                try {
                    jSONObject.put("days", 7);
                } catch (Exception e) {
                    return;
                }
                sportsPlatformsActivity.setStatus("正在拉取近 7 天记录…", true);
                // The path is built around the platform, so a platform id of abc gives
                // /integrations/sports/abc/sync. An ActionDispatcher with code 17 and the platform
                // handles the result.
                sportsPlatformsActivity.apiClient.postToSession(TextJoiner.build(new StringBuilder("/integrations/sports/"), str, "/sync"), jSONObject, sportsPlatformsActivity.userId, sportsPlatformsActivity.sessionKey, new SportsJsonCallback(sportsPlatformsActivity, new ActionDispatcher(sportsPlatformsActivity, 17, str), 0));
                return;
            default:
                int i3 = SportsPlatformsActivity.defaultFlag;
                if (!sportsPlatformsActivity.isSessionValid() || sportsPlatformsActivity.syncing) {
                    return;
                }
                sportsPlatformsActivity.setStatus("正在删除平台授权…", true);
                // The delete uses the same path prefix ending in /connection, with a
                // SportsPlatformCallback of code 8 as the follow-up.
                sportsPlatformsActivity.apiClient.deleteResource(TextJoiner.build(new StringBuilder("/integrations/sports/"), str, "/connection"), sportsPlatformsActivity.userId, sportsPlatformsActivity.sessionKey, new SportsJsonCallback(sportsPlatformsActivity, new SportsPlatformCallback(sportsPlatformsActivity, 8), 0));
                return;
        }
    }
}
