/*
 * Holds one stage's outcome within a run and turns it into a JSON object. The create factory
 * builds validated instances, using the id pattern, the status set and the range check from
 * SubmissionQueue. The constructor stores its arguments without any check. The pace and heart-rate
 * fields are optional Integers and are left out of the JSON when null.
 */
package app.upload;

import org.json.JSONException;
import org.json.JSONObject;

public final class StageResult {
    public final String stageId;
    public final String status;
    public final int durationSeconds;
    public final int distanceMeters;
    public final Integer avgPaceSeconds;
    public final Integer avgHeartRate;

    public StageResult(String stageId, String status, int durationSeconds, int distanceMeters, Integer avgPaceSeconds, Integer avgHeartRate) {
        this.stageId = stageId;
        this.status = status;
        this.durationSeconds = durationSeconds;
        this.distanceMeters = distanceMeters;
        this.avgPaceSeconds = avgPaceSeconds;
        this.avgHeartRate = avgHeartRate;
    }

    /**
     * Checks run in order (id, status, progress, pace, heart rate), and the first failure throws
     * IllegalArgumentException. All bounds are inclusive: a duration of 86400 passes and 86401
     * fails. A null avgPaceSeconds passes, while 59 fails with "avg_pace_s is out of range".
     */
    public static StageResult create(String stageId, String status, int durationSeconds, int distanceMeters, Integer avgPaceSeconds, Integer avgHeartRate) {
        if (stageId == null || !SubmissionQueue.stgIdPattern.matcher(stageId).matches()) {
            throw new IllegalArgumentException("invalid stage_id");
        }
        if (!SubmissionQueue.stageStatuses.contains(status)) {
            throw new IllegalArgumentException("invalid stage status");
        }
        if (durationSeconds < 0 || durationSeconds > 86400 || distanceMeters < 0 || distanceMeters > 200000) {
            throw new IllegalArgumentException("stage progress is out of range");
        }
        SubmissionQueue.checkRange(avgPaceSeconds, 60, 7200, "avg_pace_s");
        SubmissionQueue.checkRange(avgHeartRate, 20, 240, "avg_hr");
        return new StageResult(stageId, status, durationSeconds, distanceMeters, avgPaceSeconds, avgHeartRate);
    }

    /**
     * Always writes stage_id, status, duration_s and distance_m, and adds avg_pace_s and avg_hr
     * only when they are non-null. A JSONException is rethrown unchecked as IllegalStateException,
     * so callers need no checked handling.
     */
    public final JSONObject toJson() {
        try {
            JSONObject put = new JSONObject().put("stage_id", this.stageId).put("status", this.status).put("duration_s", this.durationSeconds).put("distance_m", this.distanceMeters);
            Integer num = this.avgPaceSeconds;
            if (num != null) {
                put.put("avg_pace_s", (Object) num);
            }
            Integer num2 = this.avgHeartRate;
            if (num2 != null) {
                put.put("avg_hr", (Object) num2);
            }
            return put;
        } catch (JSONException e) {
            throw new IllegalStateException("stage result JSON build failed", e);
        }
    }
}
