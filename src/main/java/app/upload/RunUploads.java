/*
 * Validates finished runs and turns them into an upload JSON payload or a GPX export, stores the
 * user's saved workouts, and queues finished training sessions and sends their reports.
 * uploadActivity works out the session outcome with singleStageOutcome or validateStagedOutcome,
 * queues a RunSubmission, and then calls syncPendingReports. syncPendingReports takes a ticket
 * from the shared gate and then SyncLock, and hands off to attachTrainingReport, which sends at
 * most one report per call. Each path that ends inside this class ends in finishSync, which
 * releases both. Saved workouts live as one JSON array in owner-scoped preferences, so each save
 * loads the whole list, changes it and writes it back.
 */
package app.upload;

import app.account.AccountActions;
import app.achievements.AppSupport;
import app.backup.OwnerPreferences;
import app.core.SyncLock;
import app.location.CourseProjection;
import app.plan.AgentStore;
import app.relay.poll.RelayCallback;
import app.session.Account;
import app.session.AgentSessionManager;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.sport.SportTypes;
import app.task.UploadTriggerCallback;
import app.text.Texts;
import app.plan.LongKeyExtractor;
import app.plan.SessionRevisionMatcher;
import app.plan.PlanContext;
import app.plan.PlanStage;
import app.plan.RequestCallback;
import app.plan.RunSubmission;
import app.plan.MatchFilter;
import app.route.ControlCharPredicate;
import training.TrainingSessionOutbox;

import android.content.Context;

import com.example.relay_apk.db.LocationPointEntity;
import com.example.relay_apk.db.AppDatabase;
import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.ui.RunShareHelper;
import com.example.relay_apk.ui.TimestampGate;
import com.example.relay_apk.workouts.TrainingSessionUploadWorker;
import com.example.relay_apk.workouts.WorkoutStore;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and the gate field is the only shared state, so nothing here depends on
 * an instance.
 */
public abstract class RunUploads {
    /**
     * Shared by every report sync: syncPendingReports takes a ticket from it, and finishSync gives
     * the ticket back. When release reports false, finishSync stops without releasing SyncLock or
     * calling the callback.
     */
    public static final TimestampGate gate = new TimestampGate();

    /**
     * Fills a missing id with the current clock in milliseconds and a missing createdTs with that
     * id, so a new workout saved at clock value T gets id T and createdTs T. Returns the id, new
     * or existing.
     */
    public static long saveWorkout(Context context, WorkoutStore.Workout workout) {
        if (workout.id == 0L) {
            workout.id = System.currentTimeMillis();
        }
        if (workout.createdTs == 0L) {
            workout.createdTs = workout.id;
        }
        // The whole stored list is read and later rewritten, so after this save the workout sits
        // last and every other workout keeps its order.
        ArrayList<WorkoutStore.Workout> workouts = loadWorkouts(context);
        // Any stored workout with the same id is removed before the new one is appended last.
        workouts.removeIf(new WorkoutIdPredicate(workout));
        workouts.add(workout);
        storeWorkouts(context, workouts);
        return workout.id;
    }

    /**
     * Minutes are clamped to 1..240 before use, so 0 becomes 1 and 300 becomes 240.
     */
    public static long createStationaryWorkout(Context context, int minutes) {
        if (minutes < 1) {
            minutes = 1;
        }
        if (minutes > 240) {
            minutes = 240;
        }
        WorkoutStore.Workout workout = new WorkoutStore.Workout();
        // The name is built by Texts.join from the clamped minutes and two fixed text pieces.
        workout.name = Texts.join(minutes, "\u539f\u5730\u8d85\u6162\u8dd1 ", " \u5206\u949f");
        WorkoutStore.Segment segment = new WorkoutStore.Segment();
        segment.type = "stationary";
        segment.targetKind = "time";
        // The target is in seconds, so 30 minutes gives 1800. Combined with gpsFree, the segment
        // has no distance target.
        segment.targetValue = minutes * 60;
        segment.paceS = 420;
        segment.hrZone = 2;
        segment.gpsFree = true;
        workout.segments.add(segment);
        return saveWorkout(context, workout);
    }

    /** Builds the upload payload for a finished run, rejecting runs whose recorded data is inconsistent. */
    public static JSONObject buildUploadPayload(RunEntity entity, List<LocationPointEntity> points) throws JSONException {
        // Only runs whose owner namespace passes AppSupport.isUserKey get past this point, so runs
        // that are not scoped to a user never produce a payload.
        if (entity == null || !AppSupport.isUserKey(entity.getOwnerNamespace())) {
            throw new IllegalArgumentException("only authenticated owner-scoped runs may be uploaded");
        }
        if (entity.getEndedAtEpochMs() == null) {
            throw new IllegalArgumentException("unfinished runs may not be uploaded");
        }
        String sportType = entity.getSportType();
        if (!SportTypes.supported.contains(sportType)) {
            throw new IllegalArgumentException("unknown historical sport remains local-only");
        }
        // Safe to unbox here because a null end time was rejected just above.
        long endedAt = entity.getEndedAtEpochMs();
        if (entity.getStartedAtEpochMs() <= 0L || endedAt < entity.getStartedAtEpochMs()
                || entity.getDurationSeconds() <= 0L) {
            throw new IllegalArgumentException("run time bounds are invalid");
        }
        // Integer division drops part seconds. For a start at 1,000,000 ms and an end at 1,600,400
        // ms, wallSeconds is 600.
        long wallSeconds = (endedAt - entity.getStartedAtEpochMs()) / 1000L;
        // Active duration may exceed wall time by at most 5 seconds of rounding. With 600 wall
        // seconds, 605 passes and 606 throws.
        if (entity.getDurationSeconds() > 5L + wallSeconds) {
            throw new IllegalArgumentException("active duration exceeds wall time");
        }
        if (Double.isNaN(entity.getDistanceMeters()) || Double.isInfinite(entity.getDistanceMeters())
                || entity.getDistanceMeters() < 0.0) {
            throw new IllegalArgumentException("run distance is invalid");
        }
        JSONObject object = new JSONObject();
        object.put("client_run_id", clientRunId(entity.getLocalId(), entity.getStartedAtEpochMs()));
        object.put("started_at", Instant.ofEpochMilli(entity.getStartedAtEpochMs()).toString());
        object.put("ended_at", Instant.ofEpochMilli(endedAt).toString());
        object.put("duration_s", entity.getDurationSeconds());
        object.put("sport_type", entity.getSportType());
        object.put("active_duration_s", entity.getDurationSeconds());
        object.put("elapsed_duration_s",
                entity.getElapsedSeconds() != null ? entity.getElapsedSeconds().longValue() : wallSeconds);
        if (entity.getMovingSeconds() != null) {
            object.put("moving_duration_s", entity.getMovingSeconds());
        }
        object.put("duration_basis", entity.getDurationBasis());
        if (entity.getAscentMeters() != null) {
            object.put("ascent_m", entity.getAscentMeters());
        }
        if (entity.getDescentMeters() != null) {
            object.put("descent_m", entity.getDescentMeters());
        }
        object.put("elevation_source", entity.getElevationSource());
        // A rowing run whose distance is marked unknown sends JSON null. Any other run sends the
        // meters truncated to int, so 1234.9 becomes 1234.
        object.put("distance_m",
                "rowing".equals(entity.getSportType()) && Boolean.FALSE.equals(entity.getRowingDistanceKnown())
                ? JSONObject.NULL : Integer.valueOf((int) entity.getDistanceMeters()));
        boolean cycling = "cycling".equals(entity.getSportType());
        boolean rowing = "rowing".equals(entity.getSportType());
        // A rowing run must be indoor, must not come from the "stationary" source, and may carry
        // no cycling cadence, running pace, track points or followed route. Any one of these
        // throws.
        if (rowing && (!entity.getIndoorMode() || "stationary".equals(entity.getSource())
                || entity.getAvgCyclingCadenceRpm() != null || entity.getAvgPaceSecPerKm() != null
                || points != null && !points.isEmpty() || entity.getFollowRouteId() != null
                || entity.getLocalFollowRouteId() != null)) {
            throw new IllegalArgumentException("rowing requires indoor FTMS data without outdoor/running/cycling fields");
        }
        // Stroke rate (0..120) and stroke count (0..10,000,000) are accepted only on rowing runs.
        // A non-null value on another sport, or one out of range, throws.
        if (entity.getAvgRowingStrokeRateSpm() != null && (!rowing || entity.getAvgRowingStrokeRateSpm().intValue() < 0
                || entity.getAvgRowingStrokeRateSpm().intValue() > 120) || entity.getTotalRowingStrokeCount() != null
                && (!rowing || entity.getTotalRowingStrokeCount().intValue() < 0
                || entity.getTotalRowingStrokeCount().intValue() > 10000000)) {
            throw new IllegalArgumentException("rowing sensor metrics out of range or wrong sport");
        }
        // rowingDistanceKnown may only be set on rowing runs. When it is false, the stored
        // distance must be exactly 0, which keeps it consistent with the null distance_m written
        // above.
        if (entity.getRowingDistanceKnown() != null && !rowing
                || Boolean.FALSE.equals(entity.getRowingDistanceKnown()) && entity.getDistanceMeters() != 0.0) {
            throw new IllegalArgumentException("rowing distance evidence inconsistent with stored meters");
        }
        // These ranges are checked only for cycling: cadence 0..250 rpm and power 0..3000 W. Other
        // sports reach the power check below only for rowing.
        if (cycling && (entity.getAvgCyclingCadenceRpm() != null && (entity.getAvgCyclingCadenceRpm().intValue() < 0
                || entity.getAvgCyclingCadenceRpm().intValue() > 250) || entity.getAvgPowerWatts() != null
                && (entity.getAvgPowerWatts().intValue() < 0 || entity.getAvgPowerWatts().intValue() > 3000))) {
            throw new IllegalArgumentException("cycling sensor averages out of range");
        }
        // Pace is written only for sports that SportTypes.hasPace accepts. A rowing run with pace
        // has already been rejected above.
        if (SportTypes.hasPace(entity.getSportType()) && entity.getAvgPaceSecPerKm() != null) {
            object.put("avg_pace_s", entity.getAvgPaceSecPerKm());
        }
        if (cycling && entity.getAvgCyclingCadenceRpm() != null) {
            object.put("cadence_avg", entity.getAvgCyclingCadenceRpm());
        }
        // Power is sent only for cycling and rowing. Other sports drop it silently, even when it
        // is recorded.
        if ((cycling || rowing) && entity.getAvgPowerWatts() != null) {
            if (entity.getAvgPowerWatts().intValue() < 0 || entity.getAvgPowerWatts().intValue() > 3000) {
                throw new IllegalArgumentException("power outside recorded sensor range");
            }
            object.put("avg_power_w", entity.getAvgPowerWatts());
        }
        // Rowing reuses the cadence_avg key with an explicit "spm" unit. It cannot collide with
        // cycling cadence because a run has one sport.
        if (rowing && entity.getAvgRowingStrokeRateSpm() != null) {
            object.put("cadence_avg", entity.getAvgRowingStrokeRateSpm());
            object.put("cadence_unit", "spm");
        }
        if (entity.getAvgHr() != null) {
            object.put("avg_hr", entity.getAvgHr());
        }
        if (entity.getMaxHr() != null) {
            object.put("max_hr", entity.getMaxHr());
        }
        object.put("source", entity.getSource());
        if (entity.getFollowRouteId() != null) {
            object.put("route_id", entity.getFollowRouteId());
        }
        if (entity.getRecordName() != null) {
            // The trimmed name must be 1 to 80 characters long and contain no character that
            // ControlCharPredicate matches. The trimmed form is what gets sent.
            String recordName = entity.getRecordName().trim();
            if (recordName.isEmpty() || recordName.length() > 80 || recordName.chars().anyMatch(new ControlCharPredicate())) {
                throw new IllegalArgumentException("record name is invalid");
            }
            object.put("record_name", recordName);
        }
        if (entity.getManualLapsJson() != null) {
            // Stored lap JSON goes through AccountActions.normalizedOrNull. A null result means
            // invalid or empty laps and rejects the whole upload, and the normalized text is what
            // gets parsed.
            String laps = AccountActions.normalizedOrNull(entity.getManualLapsJson());
            if (laps == null) {
                throw new IllegalArgumentException("manual lap snapshots are invalid or empty");
            }
            object.put("manual_laps", new JSONArray(laps));
        }
        if (entity.getNote() != null) {
            object.put("note", entity.getNote());
        }
        // Blank pieces are dropped, so "easy, ,tired" becomes ["easy","tired"]. An empty CSV still
        // sends an empty array.
        String feelTagsCsv = entity.getFeelTagsCsv();
        if (feelTagsCsv != null) {
            JSONArray tags = new JSONArray();
            String[] parts = entity.getFeelTagsCsv().split(",");
            for (String part : parts) {
                String tag = part.trim();
                if (!tag.isEmpty()) {
                    tags.put(tag);
                }
            }
            object.put("feel_tags", tags);
        }
        object.put("indoor", entity.getIndoorMode());
        if (entity.getAvgInclinePct() != null) {
            object.put("avg_incline_pct", entity.getAvgInclinePct());
        }
        if (entity.getWorkoutType() != null) {
            object.put("workout_type", entity.getWorkoutType());
        }
        JSONArray track = new JSONArray();
        if (points != null) {
            // Every point is checked before any output is built, so one foreign or null point
            // rejects the whole payload. A null list gives an empty track.
            for (LocationPointEntity point : points) {
                if (point == null || point.getRunLocalId() != entity.getLocalId()
                        || !entity.getOwnerNamespace().equals(point.getOwnerNamespace())) {
                    throw new IllegalArgumentException("track point owner/run must match the uploaded run");
                }
            }
            ArrayList<LocationPointEntity> sorted = new ArrayList<>(points);
            // Sorting works on a copy, so the caller's list order is not changed. The order is by
            // two keys read through LongKeyExtractor.
            sorted.sort(Comparator.comparingLong(new LongKeyExtractor(6)).thenComparingLong(new LongKeyExtractor(5)));
            for (LocationPointEntity point : sorted) {
                JSONObject trackPoint = new JSONObject().put("t", point.getTsEpochMs()).put("lat", point.getLat())
                        .put("lng", point.getLng());
                if (point.getAltitude() != null) {
                    trackPoint.put("alt", point.getAltitude());
                }
                if (point.getHr() != null) {
                    trackPoint.put("hr", point.getHr());
                }
                trackPoint.put("segment_id", point.getSegmentIndex());
                if (point.getAccuracy() != null) {
                    trackPoint.put("accuracy_m", point.getAccuracy());
                }
                trackPoint.put("altitude_source", point.getAltitudeSource());
                track.put(trackPoint);
            }
        }
        // The track and the rowing extras go into raw_payload, not the top-level object.
        JSONObject rawPayload = new JSONObject().put("client", "pacelog-android-v2")
                .put("activityType", entity.getSportType()).put("points", track);
        if (rowing && entity.getTotalRowingStrokeCount() != null) {
            rawPayload.put("rowing_stroke_count", entity.getTotalRowingStrokeCount());
        }
        if (rowing && entity.getRowingDistanceKnown() != null) {
            rawPayload.put("rowing_distance_known", entity.getRowingDistanceKnown());
        }
        // The stored thresholds snapshot is parsed through RequestCallback and serialized again,
        // so the payload carries its re-serialized form instead of the raw stored text.
        if (entity.getTrainingThresholdsSnapshot() != null) {
            rawPayload.put("training_thresholds_snapshot",
                    RequestCallback.fromJson(new JSONObject(entity.getTrainingThresholdsSnapshot())).toJson());
        }
        // Version 0 leaves share_context out, version 1 builds it, and any other version throws.
        if (entity.getUploadShareContextVersion() == 1) {
            int physiologicalMaxHrBpm = entity.getPhysiologicalMaxHrBpm();
            Object heartRatePolicySource = entity.getHeartRatePolicySource();
            boolean policyKnown = false;
            // The max heart rate and its policy source are sent only together: both appear when
            // the rate is 120..230 bpm and the source is one of the four listed names. For
            // example, 190 with "age_estimate" is sent, while 250 sends null for both.
            if (physiologicalMaxHrBpm >= 120 && physiologicalMaxHrBpm <= 230) {
                Set<String> sources = Set.of("user_explicit", "garmin_profile", "age_estimate", "conservative_default");
                if (sources.contains(heartRatePolicySource)) {
                    policyKnown = true;
                }
            }
            // The thresholds value is taken from rawPayload, so share_context gets the same
            // normalized snapshot, or null when there is none.
            object.put("share_context",
                    new JSONObject().put("version", 1)
                    .put("physiological_max_hr_bpm", policyKnown ? Integer.valueOf(physiologicalMaxHrBpm) : JSONObject.NULL)
                    .put("heart_rate_policy_source", policyKnown ? heartRatePolicySource : JSONObject.NULL)
                    .put("training_thresholds_snapshot",
                    rawPayload.has("training_thresholds_snapshot") ? rawPayload.get("training_thresholds_snapshot")
                    : JSONObject.NULL)
                    .put("device_names", new JSONArray(RunShareHelper.deviceNames(entity.getShareDeviceNamesJson()))));
        } else if (entity.getUploadShareContextVersion() != 0) {
            throw new IllegalArgumentException("unsupported share context version");
        }
        // raw_payload is added last, once share_context has read its thresholds entry.
        object.put("raw_payload", rawPayload);
        return object;
    }

    /** Derives the outcome of a single-stage (or unplanned) session from the recorded totals. */
    public static CourseProjection singleStageOutcome(PlanContext plan, String fallbackStatus, long activeSeconds,
            double distanceMeters) {
        // With a plan, the status comes from a code derived from the totals, and fallbackStatus is
        // used only when plan is null.
        String status;
        if (plan != null) {
            // Negative seconds and negative or non-finite meters count as 0 before evaluation.
            long seconds = Math.max(0L, activeSeconds);
            double meters;
            if (Double.isFinite(distanceMeters)) {
                meters = Math.max(0.0, distanceMeters);
            } else {
                meters = 0.0;
            }
            int code;
            // For a single-stage plan, reaching either the time target or the distance target
            // gives code 1 directly. For example, with a 1800 s target, 1800 active seconds gives
            // code 1 whatever the distance. Otherwise plan.evaluate decides.
            if (plan.singleStageId != null) {
                Long targetSeconds = plan.singleStageDurationS;
                if (targetSeconds == null || seconds < targetSeconds) {
                    Integer targetMeters = plan.singleStageDistanceM;
                    if (targetMeters == null || !(meters >= targetMeters.intValue())) {
                        code = plan.evaluate(meters, seconds);
                    } else {
                        code = 1;
                    }
                } else {
                    code = 1;
                }
            } else {
                code = plan.evaluate(meters, seconds);
            }
            status = Texts.statusName(code);
        } else {
            status = fallbackStatus;
        }
        if (plan != null) {
            String stageId = plan.singleStageId;
            if (stageId != null) {
                // Stage figures are clamped to 0..86400 s and 0..200000 m, the same bounds
                // validateStagedOutcome enforces. So 90000 s is stored as 86400, and a NaN
                // distance as 0.
                int seconds = (int) Math.max(0L, Math.min(86400L, activeSeconds));
                int meters = (int) Math.max(0L,
                        Math.min(200000L, Math.round(Double.isFinite(distanceMeters) ? distanceMeters : 0.0)));
                // A completed session marks its stage completed. Otherwise the stage is "skipped"
                // when both clamped figures are 0, and "partial" when either is above 0.
                String stageStatus = !"completed".equals(status)
                        ? seconds == 0 && meters == 0 ? "skipped" : "partial" : "completed";
                return CourseProjection.create(status,
                        Collections.singletonList(StageResult.create(plan.singleStageId, stageStatus, seconds, meters, null, null)),
                        Collections.singleton(stageId));
            }
        }
        // No plan, or a plan without a single stage, gives the status with no stage results and no
        // stage ids.
        return CourseProjection.create(status, Collections.emptyList(), Collections.emptySet());
    }

    /**
     * Both parts are written in base 36. For example, localId 35 and startedAtMs 1000 give
     * "android-run-z-rs". Zero or negative inputs throw, so no id is built for an unsaved run.
     */
    public static String clientRunId(long localId, long startedAtMs) {
        if (localId <= 0L || startedAtMs <= 0L) {
            throw new IllegalArgumentException("local run identity is incomplete");
        }
        return "android-run-" + Long.toString(localId, 36) + "-" + Long.toString(startedAtMs, 36);
    }

    /** The same client run id, under the name the run sync and detail code use. */
    public static String buildLocalRunId(long localId, long startedAtMs) {
        return clientRunId(localId, startedAtMs);
    }

    /**
     * The gate ticket is taken before SyncLock. When the gate refuses, the callback gets the
     * ticket's stale flag and nothing else happens.
     */
    public static void syncPendingReports(Context context, ErrorSink callback) {
        Context applicationContext = context.getApplicationContext();
        CacheEntryState ticket = gate.acquire();
        if (!ticket.allowed) {
            callback.onComplete(ticket.stale);
            return;
        }
        // When another sync holds the lock, the ticket is handed back and the callback reports
        // true.
        if (!SyncLock.tryAcquire()) {
            gate.release(ticket);
            callback.onComplete(true);
            return;
        }
        SessionManager session = new SessionManager(applicationContext);
        // Only a signed-in, unexpired session with a positive user id sends reports. Any other
        // session finishes at once with no pending payloads.
        if (session.isSignedIn() && !session.isExpired() && session.userId() > 0L) {
            attachTrainingReport(applicationContext, session,
                    new SubmissionQueue(new TrainingSessionOutbox(applicationContext, 2)), ticket, callback);
            return;
        }
        finishSync(ticket, callback, false);
    }

    /** Sends the oldest eligible pending training report, or finishes the sync when none is ready. */
    public static void attachTrainingReport(Context context, SessionManager session, SubmissionQueue queue,
            CacheEntryState ticket, ErrorSink callback) {
        long userId = session.userId();
        // The session is checked again because this method can be entered directly. A session that
        // lapsed ends the sync without sending anything.
        if (!(session.isSignedIn() && !session.isExpired() && session.userId() > 0L)) {
            finishSync(ticket, callback, false);
            return;
        }
        Account account = Account.from(session);
        long now = System.currentTimeMillis();
        MatchFilter resolver = new MatchFilter(account, context, userId, 1);
        AckRequest next = null;
        // The queue is read while locked on the queue object, so concurrent callers see a
        // consistent entry list.
        synchronized (queue) {
            if (userId > 0L) {
                Collection<AckRequest> pending = queue.loadEntries();
                if (pending != null) {
                    // Among entries that SessionRevisionMatcher accepts for this user and the
                    // current time, the one with the smallest key from LongKeyExtractor is sent
                    // first. Only one report is sent per call.
                    next = (AckRequest) pending.stream()
                            .filter(new SessionRevisionMatcher(userId, now, resolver, 0))
                            .min(Comparator.comparingLong(new LongKeyExtractor(0))).orElse(null);
                }
            }
        }
        // With nothing to send, the callback still learns whether reports are waiting.
        if (next == null) {
            boolean hasPayloads;
            if (account != null) {
                int count;
                synchronized (queue) {
                    List<AckRequest> pending = queue.loadEntries();
                    if (pending == null) {
                        count = -1;
                    } else {
                        count = 0;
                        // Counted entries belong to this user, have status 1, and have a domain in
                        // the fact authority store. A null entry list gives -1, which reports no
                        // pending payloads.
                        for (AckRequest report : pending) {
                            if (report.userId == userId && report.status == 1
                                    && AgentStore.factAuthorityStore(context).domainFor(report.clientId, userId, account.key) != null) {
                                count++;
                            }
                        }
                    }
                }
                hasPayloads = count > 0;
            } else {
                hasPayloads = false;
            }
            finishSync(ticket, callback, hasPayloads);
            return;
        }
        String payload;
        if (account == null) {
            payload = null;
        } else {
            payload = AgentStore.factAuthorityStore(context).domainFor(next.clientId, userId, account.key);
        }
        // A report without a stored domain is not sent, and the sync ends with no pending
        // payloads.
        if (payload == null) {
            finishSync(ticket, callback, false);
            return;
        }
        // The ticket, callback and queue pass to RelayCallback, so on this path this method does
        // not call finishSync itself.
        CoachApiClient.getInstance(session)
                .startAgentSession("training.report", payload, "after", next.payload,
                AgentStore.factAuthorityStore(context).activitySessionFor(next.clientId, userId, account.key),
                AgentSessionManager.deriveRequestId("training.report", next.payload), account,
                new RelayCallback(account, context, ticket, callback, queue, next, session, 5), false, null);
    }

    public static String escapeXml(String text) {
        // "&" is replaced first so the entities added afterwards are not escaped again. For
        // example, "<a&b>" becomes "&lt;a&amp;b&gt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /** Exports a finished run as GPX; invalid points are skipped and start a new track segment. */
    public static String buildGpx(RunEntity entity, ArrayList<LocationPointEntity> points) {
        // Only finished runs can be exported. The end time also bounds which points are kept.
        if (entity == null || entity.getEndedAtEpochMs() == null) {
            throw new IllegalArgumentException("activity is unfinished");
        }
        StringBuilder builder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"PaceLog\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:asa=\"https://pacelog.example/gpx/1\"><trk><name>");
        builder.append(escapeXml(SportTypes.displayName(entity.getSportType())));
        builder.append("</name><type>");
        builder.append(escapeXml(entity.getSportType()));
        builder.append("</type>");
        double distanceMeters = entity.getDistanceMeters();
        // The recorded distance extension is written only for a finite, non-negative distance.
        if (Double.isFinite(distanceMeters) && distanceMeters >= 0.0) {
            builder.append("<extensions><asa:recorded_distance_m>");
            builder.append(distanceMeters);
            builder.append("</asa:recorded_distance_m></extensions>");
        }
        // segment holds the index of the open trkseg (null before any point), lastTs the time of
        // the last written point, and skipped whether the previous point was dropped.
        Integer segment = null;
        long lastTs = 0L;
        boolean skipped = false;
        for (LocationPointEntity point : points) {
            // A point from another run or owner aborts the whole export, not just that point.
            if (point.getRunLocalId() != entity.getLocalId()
                    || !point.getOwnerNamespace().equals(entity.getOwnerNamespace())) {
                throw new IllegalArgumentException("point owner/activity mismatch");
            }
            // A point is kept only if its coordinates are finite and within ±90 and ±180, its time
            // lies inside the run, and its validity is not "rejected". Any other point is dropped
            // and marks a break.
            if (Double.isFinite(point.getLat()) && Double.isFinite(point.getLng())
                    && !(Math.abs(point.getLat()) > 90.0)
                    && !(Math.abs(point.getLng()) > 180.0)
                    && point.getTsEpochMs() >= entity.getStartedAtEpochMs()
                    && point.getTsEpochMs() <= entity.getEndedAtEpochMs()
                    && !"rejected".equals(point.getValidity())) {
                // A new trkseg opens for the first point, after a dropped point, when the segment
                // index changes, when time goes backwards, or after a gap over 15 seconds. Points
                // at 0 s, 10 s and 30 s give two segments, because the 20-second gap splits them.
                if (segment == null || skipped || segment.intValue() != point.getSegmentIndex()
                        || point.getTsEpochMs() < lastTs || point.getTsEpochMs() - lastTs > 15000L) {
                    if (segment != null) {
                        builder.append("</trkseg>");
                    }
                    builder.append("<trkseg>");
                    segment = point.getSegmentIndex();
                }
                builder.append("<trkpt lat=\"");
                builder.append(point.getLat());
                builder.append("\" lon=\"");
                builder.append(point.getLng());
                builder.append("\">");
                boolean hasElevation = true;
                // Elevation is written only when finite and within -500..10000 m. Otherwise the
                // altitude source is reported as "unavailable".
                if (point.getAltitude() == null || !Double.isFinite(point.getAltitude())
                        || !(point.getAltitude() >= -500.0) || !(point.getAltitude() <= 10000.0)) {
                    hasElevation = false;
                }
                if (hasElevation) {
                    builder.append("<ele>");
                    builder.append(point.getAltitude());
                    builder.append("</ele>");
                }
                builder.append("<time>");
                builder.append(Instant.ofEpochMilli(point.getTsEpochMs()));
                builder.append("</time><extensions><asa:altitude_source>");
                builder.append(escapeXml(hasElevation ? point.getAltitudeSource() : "unavailable"));
                builder.append("</asa:altitude_source><asa:validity>");
                builder.append(escapeXml(point.getValidity()));
                builder.append("</asa:validity></extensions></trkpt>");
                lastTs = point.getTsEpochMs();
                skipped = false;
            } else {
                skipped = true;
            }
        }
        // The last open segment is closed here. With no accepted points, the track has no trkseg.
        if (segment != null) {
            builder.append("</trkseg>");
        }
        return builder.append("</trk></gpx>").toString();
    }

    /**
     * A refused release ends here, with SyncLock kept and no callback, so only one finishSync per
     * ticket completes a sync.
     */
    public static void finishSync(CacheEntryState ticket, ErrorSink callback, boolean hasPendingPayloads) {
        if (!gate.release(ticket)) {
            return;
        }
        SyncLock.release();
        callback.onComplete(hasPendingPayloads);
    }

    public static ArrayList<WorkoutStore.Workout> loadWorkouts(Context context) {
        ArrayList<WorkoutStore.Workout> workouts = new ArrayList<>();
        // A missing list defaults to "[]". A list that cannot be parsed at all also gives an empty
        // result.
        String stored = OwnerPreferences.getScopedPreferences(context, "fpsr_workouts").getString("list", "[]");
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                // An unreadable entry is skipped alone, so the entries after it still load and
                // the next save keeps them.
                try {
                    workouts.add(WorkoutStore.Workout.fromJson(array.getJSONObject(i)));
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
        return workouts;
    }

    /**
     * ownerId must be positive and equal the signed-in, unexpired session's user, so owner 0 is
     * never active.
     */
    public static boolean isActiveOwner(long ownerId, SessionManager session) {
        boolean signedIn = session.isSignedIn();
        boolean expired = session.isExpired();
        long userId = session.userId();
        return ownerId > 0L && signedIn && !expired && userId == ownerId;
    }

    /**
     * The presets are built anew on each call, so callers may change the returned lists. Targets
     * are seconds for "time" and meters for "distance".
     */
    public static ArrayList<WorkoutStore.Preset> builtInPresets() {
        ArrayList<WorkoutStore.Preset> presets = new ArrayList<>();
        ArrayList<WorkoutStore.Segment> easy = segmentList(createSegment("warmup", "time", 300.0, 0, 1),
                createSegment("easy", "time", 1500.0, 360, 2),
                createSegment("cooldown", "time", 300.0, 0, 1));
        presets.add(new WorkoutStore.Preset("easy", "\u8f7b\u677e\u8dd1 30 \u5206\u949f",
                "Z1-Z2 \u5fc3\u7387\uff0c\u80fd\u8fb9\u8dd1\u8fb9\u8bf4\u8bdd\u3002\u6700\u5e38\u505a\u7684\u8bad\u7ec3",
                "\ud83d\udfe2", easy));
        ArrayList<WorkoutStore.Segment> lsd = segmentList(createSegment("warmup", "time", 600.0, 0, 1),
                createSegment("lsd", "time", 4500.0, 380, 2),
                createSegment("cooldown", "time", 300.0, 0, 1));
        presets.add(new WorkoutStore.Preset("lsd", "LSD \u957f\u8ddd\u79bb\u6162\u8dd1 90 \u5206\u949f",
                "Z2 \u914d\u901f\uff0c\u5efa\u6709\u6c27\u57fa\u7840\u3002\u5468\u672b\u5fc5\u505a", "\ud83d\udfe2",
                lsd));
        ArrayList<WorkoutStore.Segment> tempo = segmentList(createSegment("warmup", "time", 600.0, 0, 1),
                createSegment("tempo", "time", 1500.0, 280, 4),
                createSegment("cooldown", "time", 600.0, 0, 1));
        presets.add(new WorkoutStore.Preset("tempo", "\u8282\u594f\u8dd1 30 \u5206\u949f",
                "Z3-Z4 LT \u914d\u901f\uff0c\u63d0\u5347\u4e73\u9178\u9608\u503c", "\ud83d\udfe1", tempo));
        // The list holds six 400 m intervals separated by five 90-second rests, between a
        // 600-second warmup and a 600-second cooldown.
        ArrayList<WorkoutStore.Segment> intervals = segmentList(createSegment("warmup", "time", 600.0, 0, 1),
                createSegment("interval", "distance", 400.0, 250, 5), createSegment("rest", "time", 90.0, 0, 1),
                createSegment("interval", "distance", 400.0, 250, 5), createSegment("rest", "time", 90.0, 0, 1),
                createSegment("interval", "distance", 400.0, 250, 5), createSegment("rest", "time", 90.0, 0, 1),
                createSegment("interval", "distance", 400.0, 250, 5), createSegment("rest", "time", 90.0, 0, 1),
                createSegment("interval", "distance", 400.0, 250, 5), createSegment("rest", "time", 90.0, 0, 1),
                createSegment("interval", "distance", 400.0, 250, 5), createSegment("cooldown", "time", 600.0, 0, 1));
        presets.add(new WorkoutStore.Preset("interval_400", "\u95f4\u6b47 6 \u00d7 400m",
                "5K \u914d\u901f\uff0c\u63d0\u5347 VO2max", "\ud83d\udd34", intervals));
        // The loop adds 10 rounds of a 60-second interval and a 60-second rest, for 22 segments
        // including the warmup and cooldown.
        ArrayList<WorkoutStore.Segment> fartlek = new ArrayList<>();
        fartlek.add(createSegment("warmup", "time", 300.0, 0, 1));
        for (int i = 0; i < 10; i++) {
            fartlek.add(createSegment("interval", "time", 60.0, 260, 5));
            fartlek.add(createSegment("rest", "time", 60.0, 0, 1));
        }
        fartlek.add(createSegment("cooldown", "time", 300.0, 0, 1));
        presets.add(new WorkoutStore.Preset("fartlek", "\u6cd5\u7279\u83b1\u514b 10 \u8f6e",
                "1 \u5206\u949f\u5feb + 1 \u5206\u949f\u6162 \u00d7 10\uff0c\u8da3\u5473\u5f3a\u5ea6\u8dd1",
                "\ud83d\udfe0", fartlek));
        ArrayList<WorkoutStore.Segment> progression = segmentList(createSegment("warmup", "time", 300.0, 0, 1),
                createSegment("easy", "distance", 2000.0, 360, 2),
                createSegment("tempo", "distance", 2000.0, 300, 3),
                createSegment("interval", "distance", 2000.0, 270, 4),
                createSegment("cooldown", "time", 300.0, 0, 1));
        presets.add(new WorkoutStore.Preset("progression", "\u6e10\u8fdb\u8dd1 6 km",
                "\u6162\u2192\u5feb\uff0c\u6700\u540e 2 \u516c\u91cc\u51b2\u523a", "\ud83d\udfe0", progression));
        ArrayList<WorkoutStore.Segment> recovery = segmentList(createSegment("recovery", "time", 1200.0, 420, 1));
        presets.add(new WorkoutStore.Preset("recovery", "\u6062\u590d\u8dd1 20 \u5206\u949f",
                "\u9ad8\u5f3a\u5ea6\u8bad\u7ec3 / \u6bd4\u8d5b\u540e\u7b2c\u4e8c\u5929\u7684\u6062\u590d",
                "\ud83d\udfe2", recovery));
        // The single 900-second segment is set gpsFree, as in createStationaryWorkout.
        WorkoutStore.Segment stationarySegment = createSegment("stationary", "time", 900.0, 420, 2);
        stationarySegment.gpsFree = true;
        ArrayList<WorkoutStore.Segment> stationary = segmentList(stationarySegment);
        presets.add(new WorkoutStore.Preset("stationary", "\u539f\u5730\u8d85\u6162\u8dd1 15 \u5206\u949f",
                "\u4e0b\u96e8 / \u5ba4\u5185 / \u65e0 GPS \u573a\u666f\uff0c\u4e0d\u7b97\u91cc\u7a0b", "\ud83c\udfe0",
                stationary));
        return presets;
    }

    /** Records a finished training session for upload and starts a report sync; returns whether it was queued. */
    public static boolean uploadActivity(Context context, long ownerId, long runLocalId, long workoutId,
            PlanContext plan, String fallbackStatus, String sportType, long startedAtMs, long endedAtMs,
            long activeSeconds, double distanceMeters, int avgHr, int maxHr, int calories,
            CourseProjection reportedOutcome) {
        Context applicationContext = context.getApplicationContext();
        SessionManager session = new SessionManager(applicationContext);
        boolean activeOwner = isActiveOwner(ownerId, session);
        boolean queued = false;
        // An inactive owner returns false before any lock is taken, so nothing needs releasing.
        if (!activeOwner) {
            return false;
        }
        // SyncLock is held for the whole block, and the finally clause releases it on every return
        // below.
        if (!SyncLock.acquire()) {
            return false;
        }
        try {
            SubmissionQueue queue = new SubmissionQueue(new TrainingSessionOutbox(applicationContext, 2));
            CourseProjection outcome;
            // Without a reported outcome, the outcome is derived from the totals. A reported one
            // must fit the recording's wall time with 2 seconds of slack, so a 600-second
            // recording allows up to 602 active seconds.
            if (reportedOutcome == null) {
                outcome = singleStageOutcome(plan, fallbackStatus, activeSeconds, distanceMeters);
            } else {
                if (endedAtMs < startedAtMs || activeSeconds > (endedAtMs - startedAtMs) / 1000L + 2L) {
                    throw new IllegalArgumentException("stage duration exceeds recording wall clock");
                }
                outcome = validateStagedOutcome(plan, reportedOutcome, activeSeconds, distanceMeters);
            }
            RunSubmission trainingSession = RunSubmission.fromCompletion(ownerId, runLocalId, workoutId,
                    plan == null ? null : plan.planSessionId, plan == null ? 0L : plan.revision, sportType,
                    startedAtMs, endedAtMs, activeSeconds, distanceMeters, avgHr, maxHr, calories, outcome);
            Account account = Account.from(session);
            // The report is bound to the sport the run was recorded as (sportType is its mode).
            RunEntity recorded = (RunEntity) kotlinx.coroutines.BuildersKt.runBlocking(kotlin.coroutines.EmptyCoroutineContext.INSTANCE,
                    (scope, continuation) -> AppDatabase.getInstance(applicationContext).getRunDao()
                            .getRun(runLocalId, AppSupport.userKey(ownerId), (kotlin.coroutines.Continuation) continuation));
            String originId = recorded == null ? null : recorded.getSportType();
            // The session must be remembered in the fact authority store under the signed-in
            // account matching ownerId before it is queued. A failure returns false, and nothing
            // is queued.
            if (account == null || account.userId != ownerId || !AgentStore.factAuthorityStore(applicationContext)
                    .rememberSession(trainingSession.clientId, account.key, originId, "activity_" + startedAtMs, ownerId)) {
                return false;
            }
            // Results 3 and 4 from enqueue count as not queued. Any other result goes on to
            // schedule the worker and a report sync.
            int result = queue.enqueue(trainingSession);
            if (result == 3) {
                return false;
            }
            if (result == 4) {
                return false;
            }
            queued = true;
            TrainingSessionUploadWorker.enqueue(applicationContext);
            syncPendingReports(applicationContext, new UploadTriggerCallback(applicationContext, 3));
        } catch (Exception e) {
            e.getMessage();
            return queued;
        } finally {
            SyncLock.release();
        }
        return true;
    }

    /**
     * The whole list replaces the stored array, and a serialization failure leaves the stored list
     * unchanged.
     */
    public static void storeWorkouts(Context context, ArrayList<WorkoutStore.Workout> workouts) {
        try {
            JSONArray array = new JSONArray();
            for (WorkoutStore.Workout workout : workouts) {
                array.put(workout.toJson());
            }
            OwnerPreferences.getScopedPreferences(context, "fpsr_workouts").edit().putString("list", array.toString()).apply();
        } catch (Exception e) {}
    }

    public static ArrayList<WorkoutStore.Segment> segmentList(WorkoutStore.Segment... segments) {
        ArrayList<WorkoutStore.Segment> list = new ArrayList<>();
        for (WorkoutStore.Segment segment : segments) {
            list.add(segment);
        }
        return list;
    }

    public static WorkoutStore.Segment createSegment(String type, String targetKind, double targetValue, int paceS,
            int hrZone) {
        WorkoutStore.Segment segment = new WorkoutStore.Segment();
        segment.type = type;
        segment.targetKind = targetKind;
        segment.targetValue = targetValue;
        segment.paceS = paceS;
        segment.hrZone = hrZone;
        return segment;
    }

    /**
     * Segmented tracks need a supported sport, a capabilities schema_version of at least 2,
     * segmented_tracks set to true, and the sport named in sport_types. A missing sport_types
     * array gives false.
     */
    public static boolean supportsSegmentedTracks(String sportType, JSONObject capabilities) {
        if (SportTypes.supported.contains(sportType) && capabilities.optInt("schema_version", 0) >= 2
                && capabilities.optBoolean("segmented_tracks", false)) {
            JSONArray sportTypes = capabilities.optJSONArray("sport_types");
            if (sportTypes == null) {
                return false;
            }
            for (int i = 0; i < sportTypes.length(); i++) {
                if (sportType.equals(sportTypes.optString(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Checks reported stage results against the prescribed plan and the recorded totals. */
    public static CourseProjection validateStagedOutcome(PlanContext plan, CourseProjection outcome, long activeSeconds,
            double distanceMeters) {
        if (plan != null) {
            List<PlanStage> stages = plan.stages;
            if (!stages.isEmpty() && outcome != null) {
                long totalMeters = 0L;
                // The totals must be within 0..86400 s and 0..200000 m, and there must be no more
                // results than stages. Any other input falls through to the final throw.
                if (activeSeconds >= 0L && activeSeconds <= 86400L && Double.isFinite(distanceMeters)
                        && !(distanceMeters < 0.0) && !(distanceMeters > 200000.0)) {
                    List<StageResult> results = outcome.stageResults;
                    if (results.size() <= stages.size()) {
                        String status = outcome.status;
                        boolean completed = "completed".equals(status);
                        // A completed or partial execution with no active time is rejected. A
                        // completed one must report every stage.
                        if ((completed || "partial".equals(status)) && activeSeconds == 0L) {
                            throw new IllegalArgumentException("completed or partial execution requires active time");
                        }
                        if (completed && results.size() != stages.size()) {
                            throw new IllegalArgumentException("completion must include every prescribed stage");
                        }
                        HashSet<String> stageIds = new HashSet<>();
                        for (PlanStage stage : stages) {
                            stageIds.add(stage.id);
                        }
                        int timedStages = 0;
                        int attemptedStages = 0;
                        long totalSeconds = 0L;
                        // Result i must match stage i by id, so the results form a prefix of the
                        // plan. For example, for stages A,B,C, the sequence A,B is valid and A,C
                        // is not.
                        for (int index = 0; index < results.size(); index++) {
                            StageResult result = results.get(index);
                            PlanStage stage = stages.get(index);
                            if (!stage.id.equals(result.stageId)) {
                                throw new IllegalArgumentException("stage results must follow the prescribed prefix order");
                            }
                            String stageStatus = result.status;
                            if (completed && !"completed".equals(stageStatus)) {
                                throw new IllegalArgumentException("completed execution contains an unfinished stage");
                            }
                            boolean stageCompleted = "completed".equals(stageStatus);
                            int meters = result.distanceMeters;
                            int seconds = result.durationSeconds;
                            // A completed stage must reach its duration or its distance. When the
                            // stage defines neither, it can never count as completed.
                            if (stageCompleted) {
                                Integer minSeconds = stage.durationS;
                                if (minSeconds == null || seconds < minSeconds.intValue()) {
                                    Integer minMeters = stage.distanceM;
                                    if (minMeters == null || meters < minMeters.intValue()) {
                                        throw new IllegalArgumentException("completed stage did not reach a prescribed bound");
                                    }
                                }
                            }
                            // A skipped stage must carry zero time and distance and no heart rate
                            // or pace.
                            if ("skipped".equals(stageStatus) && (seconds != 0 || meters != 0 || result.avgHeartRate != null
                                    || result.avgPaceSeconds != null)) {
                                throw new IllegalArgumentException("skipped stage cannot invent recorded evidence");
                            }
                            totalSeconds += (long) seconds;
                            totalMeters += (long) meters;
                            if (seconds > 0) {
                                timedStages++;
                            }
                            if (!"skipped".equals(stageStatus)) {
                                attemptedStages++;
                            }
                        }
                        // Rounding tolerance grows with the number of stages involved.
                        long secondsSlack = Math.max(2, (timedStages + 1) / 2);
                        // Slack is half the stage count, rounded up, with a minimum of 2. For
                        // example, 7 timed stages give 4 seconds and 3 stages give 2.
                        long completionSlack = Math.max(2, (attemptedStages + 1) / 2);
                        double recordedMeters = totalMeters;
                        // Distance slack is 5% of the larger total, with a minimum of 50 m. A 5000
                        // m run allows 250 m, so stage totals of 5300 m throw, while an 800 m run
                        // allows 50 m.
                        double metersSlack = Math.max(50.0, Math.ceil(Math.max(distanceMeters, recordedMeters) * 0.05));
                        // Stage totals may never exceed the recording beyond the slack. The
                        // recording may exceed the stage totals only when the status is not
                        // completed.
                        if (totalSeconds > activeSeconds + secondsSlack
                                || completed && activeSeconds > totalSeconds + completionSlack
                                || recordedMeters > distanceMeters + metersSlack
                                || completed && distanceMeters > recordedMeters + metersSlack) {
                            throw new IllegalArgumentException("stage totals contradict recorded execution");
                        }
                        return CourseProjection.create(status, results, stageIds);
                    }
                }
            }
        }
        // Reached when the plan is null or has no stages, the outcome is null, the totals are out
        // of range, or there are more results than stages.
        throw new IllegalArgumentException("invalid staged completion context");
    }
}
