/*
 * Builds upload records from either post-run feedback or a finished run, rejecting bad input with
 * IllegalArgumentException before anything is constructed. Both factories end in the constructor,
 * which stores the ids and payload and hashes the payload's canonical JSON into the digest.
 * Feedback uses this package's SubmissionQueue helpers for the hash and completions use
 * app.upload's. Feedback ids are read from the payload itself; completion ids are generated from
 * the device id, start time and plan revision.
 */
package app.plan;

import app.location.CourseProjection;
import app.upload.RunUploads;
import app.upload.StageResult;
import java.time.Instant;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable, validated post-run feedback or run-completion upload, carrying
 * the SHA-256 digest of its canonical JSON payload.
 */
public final class RunSubmission {
    public final long userId;
    public final String clientId;
    public final String runId;
    public final JSONObject payload;
    /**
     * Hex digest of the canonical payload; SubmissionQueue.submit compares it to tell an identical
     * resubmission from a conflicting one.
     */
    public final String digest;

    // kind 1 is a run completion; any other kind is post-run feedback.
    public RunSubmission(String clientId, int kind, String runId,
                         JSONObject payload, long userId) {
        switch (kind) {
            case 1:
                this.userId = userId;
                this.clientId = clientId;
                this.runId = runId;
                this.payload = payload;
                this.digest = app.upload.SubmissionQueue.sha256Hex(app.upload.SubmissionQueue.canonicalJson(payload));
                return;
            default:
                this.userId = userId;
                this.clientId = clientId;
                this.runId = runId;
                this.payload = payload;
                this.digest = SubmissionQueue.sha256Hex(SubmissionQueue.canonicalJson(payload));
                return;
        }
    }

    public static RunSubmission fromFeedback(long userId, JSONObject payload) {
        if (userId <= 0 || payload == null) {
            throw new IllegalArgumentException("owner and payload are required");
        }
        final JSONObject feedback;
        try {
            // Round-tripping through toString gives a separate copy, so later changes to the
            // caller's object cannot alter the stored payload after its digest is taken; a parse
            // failure surfaces as IllegalArgumentException.
            feedback = new JSONObject(payload.toString());
        } catch (Exception error) {
            throw new IllegalArgumentException("feedback payload is invalid", error);
        }
        // Missing fields default to the empty string, which fails idPattern's 8-character minimum,
        // so absent ids are rejected.
        final String clientId = feedback.optString("client_checkin_id", "");
        final String runId = feedback.optString("client_run_id", "");
        // Besides the two ids, the source must be exactly post_run and observed_at must be
        // non-blank; the format of observed_at is not checked.
        if (!SubmissionQueue.idPattern.matcher(clientId).matches()
                || !SubmissionQueue.idPattern.matcher(runId).matches()
                || !"post_run".equals(feedback.optString("source", ""))
                || feedback.optString("observed_at", "").trim().isEmpty()) {
            throw new IllegalArgumentException("feedback identity is invalid");
        }
        return new RunSubmission(clientId, 0, runId, feedback, userId);
    }

    public static RunSubmission fromCompletion(
            long userId, long deviceId, long workoutId, String planSessionId,
            long planRevision, String mode,
            long startedAtMs, long endedAtMs, long durationS, double distanceM,
            int hrInZonePct, int hrLongestStreakS, int hrTotalInZoneS,
            CourseProjection projection) {
        if (userId <= 0) {
            throw new IllegalArgumentException("authenticated user required");
        }
        // Zero is accepted as a workout id; only negatives fail.
        if (workoutId < 0) throw new IllegalArgumentException("workout_id is negative");
        if (!app.upload.SubmissionQueue.activityTypes.contains(mode)) {
            throw new IllegalArgumentException("invalid mode");
        }
        // A run whose end equals its start passes; duration_s is checked separately and never
        // compared with the timestamps.
        if (startedAtMs <= 0 || endedAtMs < startedAtMs) {
            throw new IllegalArgumentException("invalid run timestamps");
        }
        if (durationS < 0 || durationS > 86400) {
            throw new IllegalArgumentException("duration_s is out of range");
        }
        // isFinite rejects NaN and infinities, which would otherwise slip past the range
        // comparisons; the cap is 200,000 metres.
        if (!Double.isFinite(distanceM) || distanceM < 0
                || distanceM > 200_000) {
            throw new IllegalArgumentException("distance_m is out of range");
        }
        if (hrInZonePct < 0 || hrInZonePct > 100
                || hrLongestStreakS < 0 || hrLongestStreakS > 86400
                || hrTotalInZoneS < 0 || hrTotalInZoneS > 86400) {
            throw new IllegalArgumentException("heart-zone metrics are out of range");
        }
        // A null or whitespace-only plan id means no plan, and then the revision must be 0 and
        // there may be no stage results.
        final boolean hasPlan = planSessionId != null && !planSessionId.trim().isEmpty();
        if (hasPlan && (!app.upload.SubmissionQueue.psIdPattern.matcher(planSessionId).matches()
                || planRevision <= 0 || planRevision > 1_000_000_000L)) {
            throw new IllegalArgumentException("invalid plan context");
        }
        if (!hasPlan && planRevision != 0) {
            throw new IllegalArgumentException("plan revision requires plan_session_id");
        }
        // projection must be non-null; its stage results are read even when there is no plan.
        final List<StageResult> stageResults = projection.stageResults;
        if (!hasPlan && !stageResults.isEmpty()) {
            throw new IllegalArgumentException("stage results require plan context");
        }
        final String runId = RunUploads.buildLocalRunId(deviceId, startedAtMs);
        // Numbers are encoded in base 36: deviceId 35, startedAtMs 36 and revision 42 give the
        // client id android-exec-z-10-r16, while revision 0 adds no suffix.
        final String revisionSuffix = planRevision > 0 ? "-r" + Long.toString(planRevision, 36) : "";
        final String clientId = "android-exec-" + Long.toString(deviceId, 36)
                + "-" + Long.toString(startedAtMs, 36) + revisionSuffix;
        // Both ids, including the one from RunUploads, must match
        // app.upload.SubmissionQueue.clientIdPattern before any payload is built.
        if (!app.upload.SubmissionQueue.clientIdPattern.matcher(runId).matches()
                || !app.upload.SubmissionQueue.clientIdPattern.matcher(clientId).matches()) {
            throw new IllegalArgumentException("generated client id is invalid");
        }
        try {
            final JSONObject payload = new JSONObject()
                    .put("client_execution_id", clientId)
                    .put("client_run_id", runId)
                    .put("workout_id", workoutId)
                    .put("mode", mode)
                    .put("started_at", Instant.ofEpochMilli(startedAtMs).toString())
                    .put("ended_at", Instant.ofEpochMilli(endedAtMs).toString())
                    .put("duration_s", durationS)
                    .put("distance_m", distanceM)
                    .put("hr_in_zone_pct", hrInZonePct)
                    .put("hr_longest_streak_s", hrLongestStreakS)
                    .put("hr_total_in_zone_s", hrTotalInZoneS)
                    .put("status", projection.status);
            final JSONArray stages = new JSONArray();
            for (StageResult result : stageResults) {
                stages.put(result.toJson());
            }
            // stage_results is always present, as an empty array when there are none.
            payload.put("stage_results", stages);
            // Plan fields are written only with a plan, so plan-free payloads omit them rather
            // than carrying null.
            if (hasPlan) {
                payload.put("plan_session_id", planSessionId);
                payload.put("plan_revision", planRevision);
            }
            return new RunSubmission(clientId, 1, runId, payload, userId);
        } catch (JSONException e) {
            // Defensive only: cannot happen for validated numeric/string inputs.
            throw new IllegalStateException("completion JSON build failed", e);
        }
    }
}
