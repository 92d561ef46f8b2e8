package com.example.relay_apk.ui;

import app.session.Account;

/**
 * Holds a code, account, growth state, JSON fields and stamp; every field is final and set only in
 * the constructor.
 */
public final class RouteDraftSnapshot {

    public final int code;

    public final Account account;

    public final GrowthState growthState;
    public final recordFile.JsonFields jsonFields;
    public final long stamp;

    public RouteDraftSnapshot(int i, Account account, GrowthState growthState, recordFile.JsonFields jsonFields, long j) {
        this.code = i;
        this.account = account;
        this.growthState = growthState;
        this.jsonFields = jsonFields;
        this.stamp = j;
    }
}
