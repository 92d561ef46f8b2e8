/*
 * Applies one state event to the target activity of a host callback. The event is dropped if its
 * session id no longer matches the activity's current generation, or if canProceed(true) refuses.
 * Otherwise the event type decides whether the retry and syncing flags are set or cleared. The
 * shown metrics are cleared for every type except 8, and then the type and result code go to
 * showState.
 */
package com.example.relay_apk.ui;

import callback.HostCallback;

public final class HuaweiHealthStateRunnable implements Runnable {
    public final HostCallback host;
    public final long sessionId;
    public final int eventType;
    public final int resultCode;

    public HuaweiHealthStateRunnable(HostCallback host, long sessionId, int eventType, int resultCode) {
        this.host = host;
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.resultCode = resultCode;
    }

    @Override
    public final void run() {
        HostCallback host = this.host;
        long sessionId = this.sessionId;
        int eventType = this.eventType;
        int resultCode = this.resultCode;
        if (sessionId != ((HuaweiHealthActivity) host.target).generation || !((HuaweiHealthActivity) host.target).canProceed(true)) {
            return;
        }
        if (eventType == 6) {
            ((HuaweiHealthActivity) host.target).canRetry = true;
        }
        if (eventType == 5) {
            ((HuaweiHealthActivity) host.target).canRetry = false;
            ((HuaweiHealthActivity) host.target).syncing = false;
        }
        if (eventType == 12 || eventType == 10 || eventType == 15) {
            ((HuaweiHealthActivity) host.target).canRetry = false;
            ((HuaweiHealthActivity) host.target).syncing = false;
        }
        // Type 13 clears syncing only when the activity is not cancelled. Types 5, 10, 12 and 15
        // clear the flags whatever that state.
        if (eventType == 13 && !((HuaweiHealthActivity) host.target).cancelled) {
            ((HuaweiHealthActivity) host.target).syncing = false;
        }
        if (eventType != 8) {
            ((HuaweiHealthActivity) host.target).clearMetrics();
        }
        ((HuaweiHealthActivity) host.target).showState(eventType, resultCode);
    }
}
