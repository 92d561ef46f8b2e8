package com.example.relay_apk.ui;

import app.intercom.CallbackDispatcher;
import app.session.Account;

/**
 * The invite summary of the growth page could not be shown: kind 0 the request failed, 1 the
 * answer was unreadable. Both show the invite failure for that request.
 */
public final class GrowthRunnable implements Runnable {
    public final CallbackDispatcher owner;
    public final long time;
    public final Account account;
    public final int kind;

    public GrowthRunnable(CallbackDispatcher owner, long time, Account account, int kind) {
        this.owner = owner;
        this.time = time;
        this.account = account;
        this.kind = kind;
    }

    @Override
    public void run() {
        GrowthActivity.showInviteFailure((GrowthActivity) owner.target, time, account);
    }
}
