/*
 * Static helpers for the AI sharing screen: checking a consent reply against the account, telling
 * whether a screen and account are still usable, and posting work to the UI thread.
 */
package com.example.relay_apk.ui;

import java.util.WeakHashMap;

import app.session.Account;
import app.session.SessionManager;

import org.json.JSONObject;

public abstract class AiSharingUtils {
    public static final WeakHashMap instances = new WeakHashMap();

    public static int parseConsentVersion(JSONObject response, Account account) {
        Object idObj = response.opt("id");
        Object versionObj = response.opt("accepted_ai_sharing_v");

        // Both values must be JSON numbers, and id must equal the account's user id, compared as
        // double; a missing key gives null from opt and fails the instanceof test. Example: id 42
        // and version 1 with userId 42 returns 1, while version 0.5 throws.
        if (!(idObj instanceof Number) || ((Number) idObj).doubleValue() != account.userId || !(versionObj instanceof Number)) {
            throw new IllegalArgumentException("账号或许可响应无效");
        }
        double version = ((Number) versionObj).doubleValue();
        if (!(version == 0.0 || version == 1.0)) {
            throw new IllegalArgumentException("许可版本无效");
        }
        return (int) version;
    }

    public static boolean isActivityAlive(androidx.appcompat.app.l_2 activity, SessionManager accountStore, Account account) {
        return !activity.isFinishing() && !activity.isDestroyed() && account != null && account.isUsable(accountStore);
    }

    public static void runIfAlive(androidx.appcompat.app.l_2 activity, SessionManager accountStore, Account account, Runnable action) {
        activity.runOnUiThread(new BitmapUiTask(activity, accountStore, account, action, 1));
    }
}
