/*
 * Receives the token for a route-source load. onToken starts a GpxImportTask on the host's
 * loadExecutor only if everything captured at request time still matches. onError posts
 * ErrorReportTask with action 0 to the UI thread, and that task repeats part of these checks
 * before showing an error.
 */
package app.ui4;

import android.content.Context;

import app.achievements.AppSupport;
import app.route.SportType;
import app.session.SessionManager;
import app.session.TokenCallback;
import app.workout.CoachHelpers;

import com.example.relay_apk.ui.GpxImportTask;

import java.util.Objects;

import org.json.JSONObject;

public final class SourceLoadCallback implements TokenCallback {
    public final DiscoveryFragment host;
    /**
     * Judging by the checks in onToken, startTime and endTime hold the selection and hotspot
     * tokens, routeId the user id and label the session token.
     */
    public final long startTime;
    public final long endTime;
    public final long routeId;
    public final Context context;
    public final String label;
    public final String sourceName;
    public final String expectedLabel;
    public final JSONObject payload;
    public SourceLoadCallback(DiscoveryFragment host, long startTime, long endTime, long routeId, Context context, String label, String sourceName, String expectedLabel, JSONObject payload) {
        this.host = host;
        this.startTime = startTime;
        this.endTime = endTime;
        this.routeId = routeId;
        this.context = context;
        this.label = label;
        this.sourceName = sourceName;
        this.expectedLabel = expectedLabel;
        this.payload = payload;
    }

    @Override
    public void onToken(String token) {
        var h = host;
                // All must hold: the executor is running, the session is active, both tokens are
                // unchanged, the stored user id equals routeId, the stored token equals label,
                // sourceName is the current user, and the normalized sport mode equals
                // expectedLabel. Any mismatch drops the token silently.
                if (!h.loadExecutor.isShutdown() && h.isActiveSession() && h.selectionToken == startTime && h.hotspotToken == endTime && routeId == new SessionManager(context).getUserId() && Objects.equals(label, new SessionManager(context).getToken()) && AppSupport.isCurrentUser(new SessionManager(context), sourceName) && Objects.equals(expectedLabel, SportType.normalizeSport(CoachHelpers.getCurrentSportMode(context)))) {
                  h.loadExecutor.execute(new GpxImportTask(this, token, payload, startTime, endTime, routeId, context, label, sourceName, expectedLabel));
                }

    }

    @Override
    public void onError(String code) {
        host.runOnUi(new ErrorReportTask(this, sourceName, expectedLabel, context, startTime, endTime, 0));
    }

}
