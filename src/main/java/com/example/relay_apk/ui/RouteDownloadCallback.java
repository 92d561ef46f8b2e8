/*
 * Handles the server's route list for a route that RunActivity follows. It finds the entry whose
 * id matches routeId and keeps only valid waypoints. It saves them to the fpsr_follow_route
 * preferences as text, then posts coordinate and segment arrays to the UI thread through
 * ActionRunnable kind 4. Before it reads and again before it saves, it checks that the account is
 * still active and the route is still followed. isCurrent and postStatus are helpers for other
 * callers.
 */
package com.example.relay_apk.ui;

import java.util.ArrayList;

import androidx.lifecycle.Lifecycle;

import app.achievements.AppSupport;
import app.session.Account;
import app.session.SessionManager;
import app.session.StatusListener;
import app.tasks.UiRunnable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RouteDownloadCallback implements StatusListener {
    public final RunActivity activity;
    public final long routeId;
    public final Account account;

    public RouteDownloadCallback(RunActivity activity, Account account, long routeId) {
        this.activity = activity;
        this.account = account;
        this.routeId = routeId;
    }

    /**
     * Same as the first constructor with the last two arguments swapped.
     */
    public RouteDownloadCallback(RunActivity activity, long routeId, Account account) {
        this.activity = activity;
        this.routeId = routeId;
        this.account = account;
    }

    /** True while this route is still the one followed and the activity is started with the same session. */
    public boolean isCurrent() {
        RunActivity activity = this.activity;
        if (String.valueOf(routeId).equals(activity.followRouteId) && !activity.isFinishing() && !activity.isDestroyed()) {
            SessionManager sessionManager = activity.sessionManager;
            if (account.isActiveIn(sessionManager) && activity.a_4.c.isAtLeast(Lifecycle.State.STARTED)) {
                return true;
            }
        }
        return false;
    }

    public void postStatus(String message) {
        // The message is handed to the UI thread as UiRunnable kind 19.
        activity.runOnUiThread(new UiRunnable(this, 19, message));
    }

    /** The route list answer (body) of the followed route's download. */
    @Override
    public void onStatus(String body, boolean success) {
        // The success flag is ignored; only the body is parsed.
        RunActivity activity = this.activity;
        // Drop responses for an account that is no longer active, for a route no longer followed,
        // or for a closing screen.
        if (!account.isActiveIn(activity.sessionManager) || !String.valueOf(routeId).equals(activity.followRouteId)
                || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        try {
            JSONArray routes = new JSONArray(body);
            for (int i = 0; i < routes.length(); i++) {
                JSONObject route = routes.optJSONObject(i);
                // A missing id defaults to 0, so such entries match only when routeId is 0.
                if (route == null || route.optLong("id", 0L) != routeId) {
                    continue;
                }
                JSONArray waypoints = route.optJSONArray("waypoints");
                if (waypoints == null) {
                    // The first matching entry decides the outcome: with no waypoints array,
                    // nothing is saved or posted and later entries are not examined.
                    return;
                }
                // Each entry: lat, lng, segment id
                ArrayList<double[]> points = new ArrayList<>();
                for (int j = 0; j < waypoints.length(); j++) {
                    JSONObject point = waypoints.optJSONObject(j);
                    if (point != null) {
                        double lat = point.optDouble("lat", Double.NaN);
                        double lng = point.optDouble("lng", Double.NaN);
                        int segment = point.optInt("segment_id", 0);
                        // A missing lat or lng defaults to NaN and is rejected. Coordinates out of
                        // range and negative segment ids are dropped, while a missing segment_id
                        // counts as 0. For example, lat 91 drops that point.
                        if (Double.isFinite(lat) && Double.isFinite(lng)
                                && Math.abs(lat) <= 90.0 && Math.abs(lng) <= 180.0
                                && segment >= 0) {
                            points.add(new double[]{lat, lng, segment});
                        }
                    }
                }
                try {
                    StringBuilder builder = new StringBuilder();
                    // Builds "lat,lng,segment" triples joined by ';', such as
                    // "31.2,121.5,0;31.3,121.6,1"; the segment is cast back from double to int.
                    for (double[] p : points) {
                        if (builder.length() > 0) {
                            builder.append(';');
                        }
                        builder.append(p[0]);
                        builder.append(',');
                        builder.append(p[1]);
                        builder.append(',');
                        builder.append((int) p[2]);
                    }
                    // Checked again just before the write; if the account or route changed during
                    // parsing, the method returns without saving or posting anything.
                    if (!account.isActiveIn(activity.sessionManager)
                            || !String.valueOf(routeId).equals(activity.followRouteId)) {
                        return;
                    }
                    // The write overwrites any previous waypoints, route id and owner namespace;
                    // apply() commits asynchronously.
                    activity.getSharedPreferences("fpsr_follow_route", 0).edit()
                            .putString("waypoints", builder.toString()).putLong("route_id", routeId)
                            .putString("owner_namespace", AppSupport.userKey(account.ownerId)).apply();
                } catch (Exception ignored) {
                    // Persisting the route is best effort
                }
                // coords interleaves latitude and longitude as [lat0, lng0, lat1, lng1, ...], and
                // segments[j] belongs to point j.
                double[] coords = new double[points.size() * 2];
                int[] segments = new int[points.size()];
                for (int j = 0; j < points.size(); j++) {
                    int k = j * 2;
                    coords[k] = points.get(j)[0];
                    coords[k + 1] = points.get(j)[1];
                    segments[j] = (int) points.get(j)[2];
                }
                // Posted even when no point survived, in which case both arrays are empty.
                activity.runOnUiThread(new ActionRunnable(this, account, points, coords, segments, 4));
                return;
            }
        } catch (Exception ignored) {
            // A malformed response leaves the current route untouched
        }
    }

    /**
     * Errors are ignored, so a failed download leaves the current route as it is.
     */
    @Override
    public void onError(String message) {}
}
