/*
 * Holds per-session connection settings: user id and token values copied from the SessionManager,
 * base URL, key, timeouts, and a cache key from RouteUtils.getSelectedRoute. cachedToken and
 * client start null and are volatile, so values set later on one thread are visible to readers on
 * others.
 */
package app.ui4;

import okhttp3.internal.connection.RealCall;
import app.route.LocationTracker;
import app.route.RouteUtils;
import app.session.SessionManager;

public final class SessionConfig {
    public final long id;
    public final long accountId;
    public final String accountName;
    public final String baseUrl;
    public final String appKey;
    public final long connectTimeout;
    public final long readTimeout;
    public final android.content.Context context;
    public final String cacheKey;
    public volatile String cachedToken;
    public volatile RealCall client;
    public LocationTracker cache;

    public SessionConfig(long id, SessionManager session, String baseUrl, String appKey, long connectTimeout, long readTimeout, android.content.Context context) {
        this.id = id;
        accountId = session.getUserId();
        // accountName is filled from session.getToken().
        accountName = session.getToken();
        this.baseUrl = baseUrl;
        this.appKey = appKey;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.context = context;
        cacheKey = RouteUtils.getSelectedRoute(context, appKey);
    }
}
