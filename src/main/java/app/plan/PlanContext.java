/*
 * Holds the targets that a running plan session is measured against. From the current distance and
 * elapsed time, evaluate reports either that an aggregate target is reached or which window size
 * to use. Contexts come from a PlanSession through fromSession, from raw values through create, or
 * from persisted JSON through fromJson, and all three pass through create's range checks. Targets
 * of zero are stored as null, and toJson writes them back as 0. toJson writes either the attached
 * session as a prescription or, without one, a flat legacy object that fromJson reads back.
 */
package app.plan;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlanContext {
    /**
     * Requires "ps_" followed by exactly 24 lowercase hex digits. create trims the value before
     * matching.
     */
    public static final Pattern PLAN_ID_PATTERN = Pattern.compile("^ps_[0-9a-f]{24}$");
    public static final Pattern STAGE_ID_PATTERN = Pattern.compile("^stg_[0-9a-f]{24}$");

    public final String planSessionId;
    public final long revision;
    /**
     * Null means there is no target. create maps a zero input to null, so evaluate skips that
     * check.
     */
    public final Long targetDurationS;
    public final Integer targetDistanceM;
    public final String singleStageId;
    public final Long singleStageDurationS;
    public final Integer singleStageDistanceM;
    public final PlanSession session;
    /**
     * The session's stage list, or an empty list when no session is attached, so this field is not
     * null for session-less contexts.
     */
    public final List<PlanStage> stages;

    public PlanContext(String planSessionId, long revision, Long targetDurationS,
                        Integer targetDistanceM, String singleStageId,
                        Long singleStageDurationS, Integer singleStageDistanceM,
                        PlanSession session) {
        this.planSessionId = planSessionId;
        this.revision = revision;
        this.targetDurationS = targetDurationS;
        this.targetDistanceM = targetDistanceM;
        this.singleStageId = singleStageId;
        this.singleStageDurationS = singleStageDurationS;
        this.singleStageDistanceM = singleStageDistanceM;
        this.session = session;
        this.stages = session == null ? Collections.<PlanStage>emptyList() : session.stages;
    }

    /**
     * Clamps negative elapsed time to zero, and negative or non-finite distance to zero, then
     * returns 1 once either target is met. Otherwise it falls back to chooseWindowSize. For
     * example, with targetDurationS 1800 and an elapsed time of 1800, it returns 1 whatever the
     * distance.
     */
    public int evaluate(double rawDistanceM, long rawElapsedS) {
        long elapsed = Math.max(0L, rawElapsedS);
        double distance = Double.isFinite(rawDistanceM) ? Math.max(0d, rawDistanceM) : 0d;
        // Either reached aggregate target ends the evaluation
        if ((targetDurationS != null && elapsed >= targetDurationS)
                || (targetDistanceM != null && distance >= targetDistanceM)) {
            return 1;
        }
        return chooseWindowSize(distance, elapsed);
    }

    /**
     * Returns 3 only while elapsed time is under 30 s and distance is under 20 m; otherwise it
     * returns 2. For example, 25 s and 15 m gives 3, while 25 s and 20 m gives 2. NaN or infinite
     * distances count as 0.
     */
    public static int chooseWindowSize(double distanceM, long elapsedS) {
        long safeElapsed = Math.max(0L, elapsedS);
        double safeDistance = Double.isFinite(distanceM) ? Math.max(0d, distanceM) : 0d;
        return safeElapsed < 30L && safeDistance < 20d ? 3 : 2;
    }
    /**
     * Explicit targets from settings win. Stage sums are used only when both settings targets are
     * absent.
     */
    public static PlanContext fromSession(PlanSession session) {
        if (session == null) {
            throw new IllegalArgumentException("plan session required");
        }
        PlanSource settings = session.settings;
        Long duration = settings != null && settings.durationSec != null
                ? Long.valueOf(settings.durationSec) : null;
        Integer distance = settings == null ? null : settings.distanceM;
        List<PlanStage> stages = session.stages;
        // Without explicit targets, sum the stage targets when every stage has one
        if (duration == null && distance == null && session.hasStages()) {
            long stageDuration = 0L;
            long stageDistance = 0L;
            boolean durationComplete = true;
            boolean distanceComplete = true;
            for (PlanStage stage : stages) {
                if (stage.durationS == null) durationComplete = false;
                else {
                    stageDuration += stage.durationS;
                    // A running total above 86,400 marks the duration sum unusable, so summed
                    // stages never exceed create's limit. For example, three 40,000 s stages reach
                    // 120,000 on the third, so duration stays null.
                    if (stageDuration > 86_400L) durationComplete = false;
                }
                if (stage.distanceM == null) distanceComplete = false;
                else {
                    stageDistance += stage.distanceM;
                    if (stageDistance > 200_000L) distanceComplete = false;
                }
            }
            // A zero sum stays null and so counts as no target. For example, stages of 600 s and
            // 1200 s with one distance missing give a duration of 1800 and a null distance.
            if (durationComplete && stageDuration > 0L) duration = stageDuration;
            if (distanceComplete && stageDistance > 0L) distance = (int) stageDistance;
        }
        String stageId = null;
        long stageDuration = 0L;
        int stageDistance = 0;
        // The single-stage fields are filled only when there is exactly one stage, and missing
        // values become 0. If that one stage has neither a duration nor a distance, create throws.
        if (session.hasStages() && stages.size() == 1) {
            PlanStage stage = stages.get(0);
            stageId = stage.id;
            stageDuration = stage.durationS == null ? 0L : stage.durationS;
            stageDistance = stage.distanceM == null ? 0 : stage.distanceM;
        }
        long duration_s = duration == null ? 0L : duration;
        int distance_m = distance == null ? 0 : distance;
        // The arguments follow create's parameter order, where the distances come before revision
        // and the durations come last.
        PlanContext ctx = create(session.planId, distance_m, stageDistance,
                session.revision, stageId, duration_s, stageDuration);
        // create always returns a context without a session. The result is therefore rebuilt with
        // the same values plus the session, which toJson then writes as a prescription.
        return new PlanContext(ctx.planSessionId, ctx.revision, ctx.targetDurationS,
                ctx.targetDistanceM, ctx.singleStageId, ctx.singleStageDurationS,
                ctx.singleStageDistanceM, session);
    }

    /**
     * The trimmed id must match PLAN_ID_PATTERN, and revision must be between 1 and 1,000,000,000.
     * Aggregate duration must be 0–86,400 and distance 0–200,000. A null or blank stage id means
     * no stage, and then both stage values must be 0. A present stage id must match
     * STAGE_ID_PATTERN and carry at least one nonzero target within the same limits.
     */
    public static PlanContext create(String planSessionId, int targetDistanceM,
                                      int singleStageDistanceM, long revision,
                                      String singleStageId, long targetDurationS,
                                      long singleStageDurationS) {
        if (planSessionId == null || !PLAN_ID_PATTERN.matcher(planSessionId.trim()).matches()
                || revision <= 0 || revision > 1_000_000_000L) {
            throw new IllegalArgumentException("invalid plan identity");
        }
        if (targetDurationS < 0 || targetDurationS > 86_400L
                || targetDistanceM < 0 || targetDistanceM > 200_000) {
            throw new IllegalArgumentException("invalid plan aggregate target");
        }
        boolean hasStage = singleStageId != null && !singleStageId.trim().isEmpty();
        if (hasStage) {
            if (!STAGE_ID_PATTERN.matcher(singleStageId.trim()).matches()
                    || singleStageDurationS < 0
                    || singleStageDurationS > 86_400L
                    || singleStageDistanceM < 0
                    || singleStageDistanceM > 200_000
                    || (singleStageDurationS == 0L && singleStageDistanceM == 0)) {
                throw new IllegalArgumentException("invalid one-stage prescription");
            }
        } else if (singleStageDurationS != 0L || singleStageDistanceM != 0) {
            throw new IllegalArgumentException("one-stage target requires stage_id");
        }
        // Zeros become null here, which is how evaluate and toJson tell that no target is set.
        return new PlanContext(planSessionId.trim(), revision,
                targetDurationS == 0L ? null : targetDurationS,
                targetDistanceM == 0 ? null : targetDistanceM,
                hasStage ? singleStageId.trim() : null,
                hasStage && singleStageDurationS > 0L ? singleStageDurationS : null,
                hasStage && singleStageDistanceM > 0 ? singleStageDistanceM : null,
                null);
    }

    /**
     * Every failure is rethrown as IllegalArgumentException with the cause attached. This includes
     * JSON parse errors, missing keys and int overflow from toIntExact.
     */
    public static PlanContext fromJson(String raw) {
        try {
            if (raw == null || raw.length() > 128 * 1024) {
                throw new IllegalArgumentException("invalid context size");
            }
            JSONObject o = new JSONObject(raw);
            // The top level must hold exactly two keys: context_version equal to 1, and one
            // payload. A prescription takes precedence; otherwise the legacy object must be
            // present, or getJSONObject throws.
            if (readLong("context_version", o) != 1 || o.length() != 2) {
                throw new IllegalArgumentException("unsupported execution context");
            }
            if (o.has("prescription")) {
                return fromSession(PlanJson.parseSession(o.getJSONObject("prescription")));
            }
            o = o.getJSONObject("legacy");
            // A legacy object needs exactly the seven keys that toJson writes. An extra or renamed
            // key fails here or at the matching get.
            if (o.length() != 7) {
                throw new IllegalArgumentException("invalid legacy context");
            }
            // The stage id may be JSON null or a string. Any other type, such as a number, is
            // rejected instead of being converted.
            Object rawStageId = o.get("single_stage_id");
            if (rawStageId != JSONObject.NULL && !(rawStageId instanceof String)) {
                throw new IllegalArgumentException("invalid stage identity");
            }
            Object rawPlanId = o.get("plan_session_id");
            if (!(rawPlanId instanceof String)) {
                throw new IllegalArgumentException("invalid plan identity");
            }
            String planId = (String) rawPlanId;
            long revision = readLong("revision", o);
            long duration = readLong("target_duration_s", o);
            // toIntExact throws for values outside the int range, and the catch below turns this
            // into the generic error. create then applies the tighter range limits.
            int distance = Math.toIntExact(readLong("target_distance_m", o));
            String stageId = rawStageId == JSONObject.NULL ? null : (String) rawStageId;
            long stageDuration = readLong("single_stage_duration_s", o);
            int stageDistance = Math.toIntExact(readLong("single_stage_distance_m", o));
            return create(planId, distance, stageDistance, revision, stageId,
                    duration, stageDuration);
        } catch (Exception ex) {
            throw new IllegalArgumentException("invalid persisted execution context", ex);
        }
    }

    /**
     * Accepts only values that org.json parsed as Integer or Long, so fractional numbers and
     * numeric strings are rejected instead of being coerced.
     */
    public static long readLong(String key, JSONObject o) throws JSONException {
        Object value = o.get(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IllegalArgumentException("integer required for " + key);
        }
        return ((Number) value).longValue();
    }
    /**
     * Writes version 1 with exactly one payload, so fromJson's two-key check passes on read.
     * Failures are rethrown as IllegalStateException.
     */
    public JSONObject toJson() {
        try {
            JSONObject prepared = new JSONObject().put("context_version", 1);
            if (session != null) {
                return prepared.put("prescription", AgentStore.toPlanJson(session));
            }
            return prepared.put("legacy", new JSONObject()
                    .put("plan_session_id", planSessionId)
                    .put("revision", revision)
                    .put("target_duration_s", targetDurationS == null ? 0 : targetDurationS)
                    .put("target_distance_m", targetDistanceM == null ? 0 : targetDistanceM)
                    .put("single_stage_id", singleStageId == null
                            ? JSONObject.NULL : singleStageId)
                    .put("single_stage_duration_s", singleStageDurationS == null ? 0 : singleStageDurationS)
                    .put("single_stage_distance_m", singleStageDistanceM == null ? 0 : singleStageDistanceM));
        } catch (Exception ex) {
            throw new IllegalStateException("execution context could not be serialized", ex);
        }
    }
}
