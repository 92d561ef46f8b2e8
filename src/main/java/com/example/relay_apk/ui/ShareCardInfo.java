/*
 * Holds the text and timing values for a share card, copied from the caller's strings, a
 * SessionManager and a recording timestamp. Only route is mutable, and the constructor never sets
 * it, so it starts as null.
 */
package com.example.relay_apk.ui;

import app.route.LocationTracker;
import app.session.SessionManager;

public final class ShareCardInfo {
    public final String title;
    public final String subtitle;
    public final String shareCode;
    public final String distanceText;
    public final long durationMs;
    public final long recordedAtMs;
    public LocationTracker route;

    /**
     * session must be non-null, because two of its getters are called here.
     */
    public ShareCardInfo(String title, String subtitle, String shareCode, SessionManager session, long recordedAtMs) {
        this.title = title;
        this.subtitle = subtitle;
        this.shareCode = shareCode;
        this.distanceText = session.getToken();
        this.durationMs = session.getUserId();
        this.recordedAtMs = recordedAtMs;
    }
}
