/*
 * Validates the inputs of a pre-run check-in and, only if every check passes, assembles them into
 * a JSON object with the source fixed to pre_run. Checks run in order: check-in id, timestamp,
 * plan identity, the four scores, then minutes. The first failure decides the
 * IllegalArgumentException message.
 */
package app.plan;

import java.time.Instant;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the validated pre-run check-in payload without Android dependencies. */
public abstract class PreRunCheckin {
    /**
     * Check-in ids are 8 to 80 characters drawn from letters, digits, dot, underscore, colon and
     * hyphen.
     */
    public static final Pattern checkinIdPattern = Pattern.compile("^[A-Za-z0-9._:-]{8,80}$");
    /**
     * Plan session ids are the prefix ps_ followed by exactly 24 lowercase hex digits.
     */
    public static final Pattern planIdPattern = Pattern.compile("^ps_[0-9a-f]{24}$");

    public static JSONObject buildPreRunCheckin(
            int sleepScore, int fatigueScore, int sorenessScore,
            int pain, int availableMinutes, long observedAtMs,
            long planRevision,
            String checkinId,
            String planSessionId
    ) throws JSONException {
        if (checkinId == null || !checkinIdPattern.matcher(checkinId).matches()) {
            throw new IllegalArgumentException("invalid client check-in identity");
        }
        if (observedAtMs <= 0) {
            throw new IllegalArgumentException("invalid observed timestamp");
        }
        // A bad plan id and an out-of-range revision share one message; the revision must lie in 1
        // to 1,000,000,000.
        if (planSessionId == null || !planIdPattern.matcher(planSessionId).matches()
                || planRevision <= 0 || planRevision > 1_000_000_000L) {
            throw new IllegalArgumentException("invalid plan identity");
        }
        requireScore(sleepScore, "sleep");
        requireScore(fatigueScore, "fatigue");
        requireScore(sorenessScore, "soreness");
        requireScore(pain, "pain");
        // Zero minutes is allowed; the upper bound is one full day, 1440.
        if (availableMinutes < 0 || availableMinutes > 24 * 60) {
            throw new IllegalArgumentException("available minutes are out of range");
        }

        // observed_at is written as an ISO-8601 UTC instant string from the epoch milliseconds.
        return new JSONObject()
                .put("client_checkin_id", checkinId)
                .put("source", "pre_run")
                .put("observed_at", Instant.ofEpochMilli(observedAtMs).toString())
                .put("sleep_score", sleepScore)
                .put("fatigue_score", fatigueScore)
                .put("soreness_score", sorenessScore)
                .put("pain_score", pain)
                .put("available_minutes", availableMinutes)
                .put("plan_session_id", planSessionId)
                .put("plan_revision", planRevision);
    }


    /**
     * Bounds are inclusive, so 0 and 10 pass while 11 throws, for example, "sleep score is out of
     * range".
     */
    public static void requireScore(int val, String name) {
        if (val < 0 || val > 10) {
            throw new IllegalArgumentException(name.concat(" score is out of range"));
        }
    }}
