package com.example.relay_apk.ui;

import android.app.Activity;

import app.session.Account;
import app.session.SessionManager;

/** Screen actions that must not run once their screen or its signed-in account is gone. */
public final class DialogHelper {
    private DialogHelper() {
    }

    /** Runs action only while activity is still open and account is still the signed-in one. */
    public static void runIfAlive(Activity activity, SessionManager session, Account account, Runnable action) {
        if (activity.isFinishing() || activity.isDestroyed() || account == null || !account.matches(session)) return;
        action.run();
    }
}
