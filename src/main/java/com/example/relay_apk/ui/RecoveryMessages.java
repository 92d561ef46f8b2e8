/*
 * Maps a recovery failure code to a message for the user. Several codes share one message, and an
 * unknown code is appended after a generic prefix so it still shows.
 */
package com.example.relay_apk.ui;

import android.content.Context;

/** The user's words for why a run could not be taken back after a restart (fpsr.run.RECOVERY_RESULT). */
public final class RecoveryMessages {
    private RecoveryMessages() {
    }

    public static String describe(Context context, String failure) {
        if (failure == null) return "无法恢复上次运动";
        // The null check above is needed because a switch on a null String throws
        // NullPointerException.
        switch (failure) {
            case "recording_active": return "已有运动在记录中，无法恢复上次运动";
            case "owner_changed": return "账号已切换，上次运动属于其他账号";
            case "run_changed":
            case "run_generation_changed":
            case "journal_generation_changed": return "上次运动已变化，请重新开始";
            case "journal_unavailable":
            case "record_missing": return "上次运动的记录已不在本机";
            case "location_permission": return "需要定位权限才能继续记录";
            default: return "无法恢复上次运动：" + failure;
        }
    }
}
