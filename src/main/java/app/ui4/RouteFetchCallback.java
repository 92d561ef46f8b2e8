/*
 * Receives the result of a route-source download. A successful body goes to a mode 0 RouteEditTask
 * on the host's loadExecutor, and an error posts a RouteFallbackTask to the UI thread. Every value
 * captured at request time is passed through unchanged, so later steps can check that the download
 * is still current.
 */
package app.ui4;

import android.content.Context;

import app.session.TokenCallback;

public final class RouteFetchCallback implements TokenCallback {
    public final DiscoveryFragment host;
    public final Context context;
    public final long startTime;
    public final long endTime;
    public final long routeId;
    public final String label;
    public final String sourceName;
    public final long version;
    public final String token;
    public RouteFetchCallback(DiscoveryFragment host, Context context, long startTime, long endTime, long routeId, String label, String sourceName, long version, String token) {
        this.host = host;
        this.context = context;
        this.startTime = startTime;
        this.endTime = endTime;
        this.routeId = routeId;
        this.label = label;
        this.sourceName = sourceName;
        this.version = version;
        this.token = token;
    }

    
    @Override
    public void onToken(String responseBody) {
        // Once the executor is shut down, the body is dropped instead of being submitted to it.
        if (host.loadExecutor.isShutdown()) {
            return;
        }
        host.loadExecutor.execute(new RouteEditTask(this, context, startTime, endTime, routeId, label, sourceName, version, token, responseBody, 0));
    }

    @Override
    public void onError(String code) {
        // RouteEditTask also calls this with "invalid_gpx", so parse and write failures share the
        // download-error fallback.
        host.runOnUi(new RouteFallbackTask(this, context, startTime, endTime, routeId, label, sourceName, version, token));
    }

}
