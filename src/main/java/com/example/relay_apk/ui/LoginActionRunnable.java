/*
 * Wraps a deferred call into the login activity, where the action code fixed at construction picks
 * which of its two methods runs.
 */
package com.example.relay_apk.ui;

public final class LoginActionRunnable implements Runnable {
    public final int action; // 0=setupViews, otherwise refreshSmsButton
    public final LoginActivity activity;
    public LoginActionRunnable(LoginActivity activity, int action) {
        this.activity = activity; this.action = action;
    }
    @Override public final void run() {
        if (action == 0) activity.setupViews();
        else activity.refreshSmsButton();
    }
}
