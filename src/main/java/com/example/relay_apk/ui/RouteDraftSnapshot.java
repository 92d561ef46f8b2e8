/*
 * Immutable holder that bundles an index, an account, a growth state, JSON fields and a long
 * stamp, all set once in the constructor.
 */
package com.example.relay_apk.ui;

import app.session.Account;

public final class RouteDraftSnapshot {

    public final int index;

    public final Account track;

    public final GrowthState state;
    public final json.JsonFields source;
    public final long stamp;

    public RouteDraftSnapshot(int i, Account account, GrowthState growthState, json.JsonFields jsonFields, long j) {
        this.index = i;
        this.track = account;
        this.state = growthState;
        this.source = jsonFields;
        this.stamp = j;
    }
}
