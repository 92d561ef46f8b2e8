/*
 * Receives a route id and selects that public route only if the DiscoveryFragment stored in the
 * draft's date field still matches the account, time window, session key and token captured at
 * creation.
 */
package app.ui4;

import app.session.Account;
import app.workout.RecordDraft;

public final class ProgressSaver implements java.util.function.LongConsumer {
    public final RecordDraft store;
    public final Account account;
    public final long startTime;
    public final long endTime;
    public final String sessionKey;
    public final String token;

    public ProgressSaver(RecordDraft store, Account account, long startTime, long endTime, String sessionKey, String token) {
        this.store = store;
        this.account = account;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sessionKey = sessionKey;
        this.token = token;
    }

    @Override
    public final void accept(long id) {
        if (((DiscoveryFragment) store.date).isCityResultCurrent(account, startTime, endTime, sessionKey, token)) {
            DiscoveryFragment fragment = (DiscoveryFragment) store.date;
            // The flag is set before the call, so it is already true while selectPublicRoute runs.
            fragment.restoringSelection = true;
            fragment.selectPublicRoute(id, true);
        }
    }
}
