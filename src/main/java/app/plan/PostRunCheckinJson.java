/*
 * Validates the answers of a post-run check-in and turns them into a JSONObject, throwing
 * IllegalArgumentException for bad input before anything is built. The body state maps to a fixed
 * pair of soreness and pain scores. The run id is written both as client_run_id and, with a
 * prefix, as client_checkin_id.
 */
package app.plan;

import java.time.Instant;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the post-run check-in payload. */
public abstract class PostRunCheckinJson {
    public static final Pattern checkinIdPattern = Pattern.compile("^[A-Za-z0-9._:-]{8,70}$");

    /**
     * Maps the post-run answers onto the check-in fields; the check-in id is derived from the
     * run id.
     */
    public static JSONObject buildCheckinJson(final long ownerId, final String runId,
            final long observedAtMs, final int rpe, final int fatigueLevel,
            final String bodyState) throws JSONException {
        // runId must be 8 to 70 allowed characters, so the prefixed check-in id is 17 to 79
        // characters long.
        if (ownerId <= 0L || runId == null
                || !checkinIdPattern.matcher(runId).matches()) {
            throw new IllegalArgumentException("owner and stable run identity are required");
        }
        if (observedAtMs <= 0L) {
            throw new IllegalArgumentException("observed timestamp is required");
        }
        if (rpe < 1 || rpe > 10) {
            throw new IllegalArgumentException("rpe must be between 1 and 10");
        }
        if (fatigueLevel < 0 || fatigueLevel > 10) {
            throw new IllegalArgumentException("fatigue must be between 0 and 10");
        }
        final double soreness;
        final double pain;
        // A null bodyState throws NullPointerException from the string switch instead of the
        // unsupported-state message.
        switch (bodyState) {
            case "ok":
                soreness = 0.0;
                pain = 0.0;
                break;
            case "sore":
                soreness = 5.0;
                pain = 0.0;
                break;
            case "pain":
                soreness = 3.0;
                pain = 5.0;
                break;
            default:
                throw new IllegalArgumentException("unsupported body state");
        }
        // Instant.toString writes observed_at as an ISO-8601 instant in UTC ending in Z; the
        // soreness and pain scores are written as doubles.
        return new JSONObject()
                .put("client_checkin_id", "apk-post-".concat(runId))
                .put("source", "post_run")
                .put("purpose", "next_training_adaptation")
                .put("observed_at", Instant.ofEpochMilli(observedAtMs).toString())
                .put("rpe", rpe)
                .put("fatigue_score", fatigueLevel)
                .put("soreness_score", soreness)
                .put("pain_score", pain)
                .put("client_run_id", runId);
    }
}
