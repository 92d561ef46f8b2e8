/*
 * Forwards a save result to the UI thread as a SaveResultRunnable, whose kind is 0 for kind 0 and
 * 1 for any other kind.
 */
package com.example.relay_apk.ui;

public final class SaveRunCallback
implements ResultCallback3 {
    public final int kind;
    public final SaveRunActivity activity;

    public SaveRunCallback(SaveRunActivity saveRunActivity, int kind) {
        this.kind = kind;
        activity = saveRunActivity;
    }

    @Override
    public final void onResult(String message, boolean success) {
        if (!(kind != 0)) {
            activity.runOnUiThread(new SaveResultRunnable(activity, success, message, 0));
            return;
        }
        activity.runOnUiThread(new SaveResultRunnable(activity, success, message, 1));
    }
}
