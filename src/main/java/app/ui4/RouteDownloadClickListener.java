/*
 * Handles taps on a route entry in DiscoveryFragment, with behavior chosen by mode and the route
 * identified by the TrainingLap's recordId. Modes 0 and 2 only select the public route, and mode 1
 * also calls departAlongRoute. Mode 3 and the default mode both request the route's GPX through
 * CoachApiClient.fetchLimited after login checks, but with different guards and callbacks, and
 * each copies the fragment's current tokens so the callback receives the values from the time of
 * the request.
 */
package app.ui4;

import android.content.Context;
import android.view.View;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.CoachApiClient;
import app.session.RouteDetail;
import app.session.TrainingLap;

import org.json.JSONException;
import org.json.JSONObject;

public final class RouteDownloadClickListener implements View.OnClickListener {
    public final int mode;
    public final DiscoveryFragment fragment;
    public final TrainingLap lap;

    public RouteDownloadClickListener(DiscoveryFragment fragment, TrainingLap lap, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.lap = lap;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                DiscoveryFragment discoveryFragment = this.fragment;
                discoveryFragment.selectPublicRoute(this.lap.recordId, true);
                return;
            }
            case 1: {
                DiscoveryFragment discoveryFragment = this.fragment;
                TrainingLap trainingLap = this.lap;
                discoveryFragment.selectPublicRoute(trainingLap.recordId, true);
                discoveryFragment.departAlongRoute(trainingLap.recordId);
                return;
            }
            case 2: {
                DiscoveryFragment discoveryFragment = this.fragment;
                discoveryFragment.selectPublicRoute(this.lap.recordId, true);
                return;
            }
            case 3: {
                DiscoveryFragment discoveryFragment = this.fragment;
                TrainingLap trainingLap = this.lap;
                long routeId = trainingLap.recordId;
                // Mode 3 proceeds only when the session is active, t() returns true and the
                // catalog has a stop for this id; in every other case it returns without feedback.
                if (discoveryFragment.isActiveSession() && discoveryFragment.t()) {
                    RouteDetail routeDetail = discoveryFragment.catalog;
                    if (routeDetail != null && routeDetail.findStop(routeId) != null) {
                        // A positive user id, a non-null token and a non-guest session are all
                        // required; otherwise only a status message is set.
                        if (discoveryFragment.session.getUserId() > 0 && discoveryFragment.session.getToken() != null && !discoveryFragment.session.isGuest()) {
                            // Any running download is cancelled before the new request is started
                            // and stored in downloadTask.
                            discoveryFragment.cancelDownload();
                            // These values are copied before the request, so RouteFetchCallback
                            // holds the state from the moment of the tap.
                            long cityEpoch = discoveryFragment.downloadToken;
                            long routeToken = discoveryFragment.selectionToken;
                            long sessionEpoch = discoveryFragment.hotspotToken;
                            long userId = discoveryFragment.session.getUserId();
                            String ownerId = discoveryFragment.ownerId;
                            String sport = discoveryFragment.sportType;
                            String token = discoveryFragment.session.getToken();
                            Context appContext = discoveryFragment.O().getApplicationContext();
                            discoveryFragment.statusText.setText(LanguageStrings.localize(LanguageText.app, "\u6b63\u5728\u53d6\u5f97\u5b8c\u6574\u8def\u7ebf\uff0c\u5b8c\u6210\u540e\u6253\u5f00\u7f16\u8f91\u5668\u2026"));
                            // The number 10485760 passed here equals 10 × 1024 × 1024. The path is
                            // built from the id, so id 42 gives /library/routes/42.gpx.
                            discoveryFragment.downloadTask = CoachApiClient.getInstance(discoveryFragment.session).fetchLimited("/library/routes/" + routeId + ".gpx", userId, token, 10485760, new RouteFetchCallback(discoveryFragment, appContext, cityEpoch, routeToken, sessionEpoch, ownerId, sport, userId, token));
                            return;
                        }
                        discoveryFragment.statusText.setText(LanguageStrings.localize(LanguageText.app, "\u8bf7\u767b\u5f55\u540e\u53d6\u5f97\u5b8c\u6574\u8def\u7ebf\u5e76\u7f16\u8f91\u526f\u672c"));
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                DiscoveryFragment discoveryFragment = this.fragment;
                TrainingLap trainingLap = this.lap;
                // In the default mode, a non-positive user id only sets a status message.
                if (discoveryFragment.session.getUserId() <= 0) {
                    discoveryFragment.statusText.setText(LanguageStrings.localize(LanguageText.app, "\u8bf7\u767b\u5f55\u540e\u4e0b\u8f7d\u5b8c\u6574\u8def\u7ebf\uff1b\u70ed\u533a\u548c\u5730\u56fe\u9884\u89c8\u53ef\u76f4\u63a5\u67e5\u770b"));
                    return;
                }
                // The JSON holds the id and geometry_semantics set to full_segmented, and is
                // handed whole to SourceLoadCallback.
                JSONObject jSONObject = new JSONObject();
                try {
                    jSONObject.put("id", trainingLap.recordId);
                    jSONObject.put("geometry_semantics", "full_segmented");
                    if (discoveryFragment.isActiveSession() && discoveryFragment.session.getUserId() > 0) {
                        // The id is read back with 0 as the fallback, and a non-positive value
                        // stops here, so a recordId of 0 or less never reaches the network.
                        long optLong = jSONObject.optLong("id", 0L);
                        if (optLong <= 0) {
                            return;
                        }
                        String sport = discoveryFragment.sportType;
                        String token = discoveryFragment.session.getToken();
                        long userId = discoveryFragment.session.getUserId();
                        long routeToken = discoveryFragment.selectionToken;
                        long sessionEpoch = discoveryFragment.hotspotToken;
                        String ownerId = discoveryFragment.ownerId;
                        Context appContext = discoveryFragment.O().getApplicationContext();
                        discoveryFragment.statusText.setText(LanguageStrings.localize(LanguageText.app, "\u4e0b\u8f7d\u5b8c\u6574\u8def\u7ebf\u2026"));
                        // Unlike mode 3, this request is not stored in downloadTask and no earlier
                        // download is cancelled.
                        CoachApiClient.getInstance(discoveryFragment.session).fetchLimited("/library/routes/" + optLong + ".gpx", userId, token, 10485760, new SourceLoadCallback(discoveryFragment, routeToken, sessionEpoch, userId, appContext, token, ownerId, sport, jSONObject));
                        return;
                    }
                    return;
                } catch (JSONException e) {
                    return;
                }
            }
        }
    }
}
