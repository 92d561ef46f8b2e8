/*
 * Holds the identity of one readiness adaptation: the plan session, the action, the revision it
 * was based on and a creation time. create builds one from the current session and a coach
 * advisory after validating both. isStillValid rechecks the request's age and stored app state
 * before it is used.
 */
package app.plan;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import app.map.RecordSupport;
import app.route.LocationSession;
import com.example.relay_apk.ui.NamePair;

public final class AdaptationRequest {
    public final String sessionId;
    public final String adaptationType;
    public final String actionId;
    /**
     * This is the revision the adaptation is based on; AdaptationParser requires the reply's
     * previous_revision to equal it.
     */
    public final long previousRevision;
    public final long createdAtNanos;
    /** The revision and action id under the names the request senders read them by. */
    public final long expectedRevision;
    public final String clientActionId;

    public AdaptationRequest(
            String sessionId,
            String adaptationType,
            String actionId,
            long previousRevision,
            long createdAtNanos
    ) {
        this.sessionId = sessionId;
        this.adaptationType = adaptationType;
        this.actionId = actionId;
        this.previousRevision = previousRevision;
        this.createdAtNanos = createdAtNanos;
        this.expectedRevision = previousRevision;
        this.clientActionId = actionId;
    }

    /**
     * It fills the same fields as the first constructor with a different parameter order, and
     * create calls this overload.
     */
    public AdaptationRequest(
            String sessionId,
            long previousRevision,
            long createdAtNanos,
            String adaptationType,
            String actionId
    ) {
        this.sessionId = sessionId;
        this.previousRevision = previousRevision;
        this.createdAtNanos = createdAtNanos;
        this.adaptationType = adaptationType;
        this.actionId = actionId;
        this.expectedRevision = previousRevision;
        this.clientActionId = actionId;
    }

    // Stamps the request with the location fix's elapsed-realtime clock.
    public AdaptationRequest(
            NamePair pair,
            String adaptationType,
            String actionId,
            long previousRevision,
            Location location
    ) {
        sessionId = pair.primary;
        this.adaptationType = adaptationType;
        this.actionId = actionId;
        this.previousRevision = previousRevision;
        createdAtNanos = location.getElapsedRealtimeNanos();
        expectedRevision = previousRevision;
        clientActionId = actionId;
    }

    public static AdaptationRequest create(
            PlanSession session,
            CoachAdvisory advisory,
            String actionId
    ) throws PlanException {
        // Checks run in this order: the session must be present and pass advisory.matches2; the
        // action must be in AdaptationParser.allowedAdaptations, with a positive checkinId and
        // needsPlanRevision true; actionId must match actionIdPattern.
        if (session == null || !advisory.matches2(session)) {
            throw new PlanException("readiness advice does not match the current plan revision");
        }
        if (!AdaptationParser.allowedAdaptations.contains(advisory.action)
                || advisory.checkinId <= 0
                || !advisory.needsPlanRevision()) {
            throw new PlanException("readiness advice does not create a replacement plan");
        }
        if (actionId == null
                || !AdaptationParser.actionIdPattern.matcher(actionId).matches()) {
            throw new PlanException("invalid readiness adaptation action identity");
        }
        return new AdaptationRequest(
                session.planId,
                session.revision,
                advisory.checkinId,
                advisory.action,
                actionId
        );
    }

    public boolean isStillValid(Context context) {
        // Age is measured on the elapsed-realtime clock. A negative age or one over ten minutes
        // fails, so a request made 9 minutes ago can pass and one made 11 minutes ago cannot.
        long age = SystemClock.elapsedRealtimeNanos() - createdAtNanos;
        // Beyond age, validity needs the RecordSupport identity match for this type and action id,
        // consent, a consent generation equal to previousRevision, and location permission; if any
        // one fails the result is false.
        return age >= 0 && age <= TimeUnit.MINUTES.toNanos(10)
                && RecordSupport.matchesSessionIdentity(context, adaptationType, actionId)
                && RecordSupport.hasConsent(context)
                && previousRevision == RecordSupport.getConsentGeneration(context)
                && LocationSession.hasLocationPermission(context);
    }
}
