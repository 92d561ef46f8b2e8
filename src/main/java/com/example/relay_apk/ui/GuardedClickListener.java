/*
 * Checks the session on every click, not at construction, by calling isSessionValid on the
 * activity's current activeSession; when the check fails the click is dropped silently.
 */
package com.example.relay_apk.ui;

import android.view.View;

/** 守卫点击：会话无效时忽略点击；mode 为 0 且标签为"返回训练页"时直接执行。 */
public final class GuardedClickListener implements View.OnClickListener {
    public final PreWorkoutScheduleActivity activity;
    public final int mode;
    public final String label;
    public final Runnable action;
    public GuardedClickListener(PreWorkoutScheduleActivity activity, int mode, String label, Runnable action) {
        this.activity = activity; this.mode = mode; this.label = label; this.action = action;
    }
    @Override public final void onClick(View v) {
        if (mode != 0) {
            if (!activity.isSessionValid(activity.activeSession)) return;
            action.run();
            return;
        }
        int zero = PreWorkoutScheduleActivity.zeroValue;
        // The label must match exactly, including the leading "‹ "; any other label under mode 0
        // is guarded like other modes.
        if (!"‹ 返回训练页".equals(label)) {
            if (!activity.isSessionValid(activity.activeSession)) return;
            action.run();
        } else {
            action.run();
        }
    }
}
