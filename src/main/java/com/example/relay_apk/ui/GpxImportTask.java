/*
 * Runnable with two modes that share one set of fields whose meaning depends on which constructor
 * built it. Mode 0, built from a RunActivity and a Route, checks that a pending import still
 * matches the activity and then asks a LocationTracker for a fix, continuing in a
 * RunStartCallback. Mode 1, built from a SourceLoadCallback and a Context, parses GPX text into a
 * Route. It saves the route to a local store only while the session, user, token, account and
 * sport mode still match the captured values, and then reports back through the callback's host.
 */
package com.example.relay_apk.ui;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONObject;

import app.achievements.AppSupport;
import app.route.LocationTracker;
import app.route.Route;
import app.route.RouteStore;
import app.route.RouteUtils;
import app.route.SportType;
import app.session.SessionManager;
import app.ui4.ErrorReportTask;
import app.ui4.SourceLoadCallback;
import app.workout.CoachHelpers;

public final class GpxImportTask implements Runnable {
    public final int mode;
    public final String storageKey;
    public final long sessionId;
    public final String scope;
    public final String gpxContent;
    public final String title;
    /**
     * owner, resultOrContext and payload are typed Object because their types differ by mode:
     * RunActivity, Route and String in mode 0, and SourceLoadCallback, Context and JSONObject in
     * mode 1.
     */
    public final Object owner;
    public final Object resultOrContext;
    public final long routeId;
    public final long userId;
    public final Object payload;

    public GpxImportTask(RunActivity runActivity, long j, String str, String str2, long j2, String str3, String str4, long j3, String str5, Route route) {
        this.mode = 0;
        this.owner = runActivity;
        this.routeId = j;
        this.gpxContent = str;
        this.title = str2;
        this.sessionId = j2;
        this.storageKey = str3;
        this.scope = str4;
        this.userId = j3;
        this.payload = str5;
        this.resultOrContext = route;
    }

    public GpxImportTask(SourceLoadCallback sourceLoadCallback, String str, JSONObject jSONObject, long j, long j2, long j3, Context context, String str2, String str3, String str4) {
        this.mode = 1;
        this.owner = sourceLoadCallback;
        this.gpxContent = str;
        this.payload = jSONObject;
        this.routeId = j;
        this.sessionId = j2;
        this.userId = j3;
        this.resultOrContext = context;
        this.title = str2;
        this.storageKey = str3;
        this.scope = str4;
    }

    @Override
    public final void run() {
        Route parseGpx;
        switch (mode) {
            case 0:
                boolean AUTH_PROMPT_SHOWN = RunActivity.authPromptShown;
                String str6 = storageKey;
                RunActivity runActivity = (RunActivity) owner;
                long j2 = routeId;
                String str11 = gpxContent;
                String str12 = title;
                long j3 = sessionId;
                String str13 = scope;
                long j4 = userId;
                String str14 = (String) payload;
                // All eight captured values must still match the activity's current import.
                // Otherwise the import for this routeId is cancelled and no location request is
                // made.
                if (!runActivity.isImportCurrent(j2, str11, str12, j3, str6, str13, j4, str14)) {
                    runActivity.cancelImport(j2);
                    return;
                }
                // The tracker is created on first use and kept on the activity, so later imports
                // reuse it.
                if (runActivity.locationTracker == null) {
                    runActivity.locationTracker = new LocationTracker(runActivity);
                }
                runActivity.locationTracker.requestFix((Route) resultOrContext, new RunStartCallback(runActivity, j2, str11, str12, j3, str6, str13, j4, str14));
                return;
            default:
                SourceLoadCallback importR = (SourceLoadCallback) owner;
                String gpx = gpxContent;
                JSONObject metadata = (JSONObject) payload;
                long routeId = this.routeId;
                long expectedUserId = this.sessionId;
                long revision = this.userId;
                Context app2 = (Context) resultOrContext;
                String name = title;
                String displayName = storageKey;
                String sourceKind = scope;
                try {
                    // The text is fed to the parser as UTF-8 bytes. A malformed document throws
                    // and ends in the invalid_gpx report below.
                    parseGpx = RouteUtils.parseGpx(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8)));
                    // Any geometry_semantics value other than full_segmented, including a missing
                    // key, produces a copy with a prefixed name and the same points.
                    if (!"full_segmented".equals(metadata.optString("geometry_semantics"))) {
                        parseGpx = new Route("历史抽稀 · " + parseGpx.name, parseGpx.points);
                    }
                    // Only store the route while the session and screen still match; checked again after saving
                    if (importR.host.isActiveSession() && importR.host.selectionToken == routeId && importR.host.hotspotToken == expectedUserId && revision == new SessionManager(app2).getUserId() && Objects.equals(name, new SessionManager(app2).getToken()) && AppSupport.isCurrentUser(new SessionManager(app2), displayName) && Objects.equals(sourceKind, SportType.normalizeSport(CoachHelpers.getCurrentSportMode(app2)))) {
                        // Routes are filed under the no-backup files directory in local_routes,
                        // scoped by displayName and sourceKind.
                        RouteStore store = new RouteStore(new File(app2.getNoBackupFilesDir(), "local_routes"), displayName, sourceKind, null);
                        String saved = store.saveNew(parseGpx);
                        // The same checks run again after the write because the state can change
                        // while saving. If any check now fails, the newly saved route is deleted
                        // and nothing is reported.
                        if (importR.host.isActiveSession() && importR.host.selectionToken == routeId && importR.host.hotspotToken == expectedUserId && revision == new SessionManager(app2).getUserId() && Objects.equals(name, new SessionManager(app2).getToken()) && AppSupport.isCurrentUser(new SessionManager(app2), displayName) && Objects.equals(sourceKind, SportType.normalizeSport(CoachHelpers.getCurrentSportMode(app2)))) {
                            // The success path hands an ErrorReportTask, built with the captured
                            // tokens and code 1, to host.runOnUi.
                            importR.host.runOnUi(new ErrorReportTask(importR, displayName, sourceKind, app2, routeId, expectedUserId, 1));
                            return;
                        }
                        store.delete(saved);
                        return;
                    }
                    // A mismatch before saving ends the task quietly: nothing is stored and no
                    // callback runs.
                    return;
                } catch (Exception e) {
                    importR.onError("invalid_gpx");
                    return;
                }
        }
    }
}
