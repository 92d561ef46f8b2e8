/*
 * Turns a stream of machine samples into one exhibition state per call. update filters each
 * RunSample down to fresh, live telemetry from this machine. It feeds that telemetry to the motion
 * tracker, arcade engine, metric resolution, plan coach, race tracker and rivalry engine, credits
 * active time, and returns a TelemetrySnapshot with a key-ordered map. Active time grows only in
 * short continuous steps of a confirmed metric and stops at 90 seconds, when the session disables
 * itself. The segment anchor, best values, stroke memory and last elapsed time persist across
 * calls and are changed under the synchronized update and setEnabled. Since enabled starts false,
 * setEnabled(true) is needed before any time is credited.
 */
package app.workout;

import app.intercom.CallbackDispatcher;
import app.ui.dialog.DialogBuilder;
import com.example.relay_apk.ui.AsyncCallback;
import java.util.LinkedHashMap;
import java.util.Locale;
import workout.PlanSession;

/**
 * A cycling or rowing exhibition session that turns live telemetry into
 * scene, arcade and rivalry state.
 */
public final class WorkoutSession {
    /**
     * Machine telemetry counts as fresh only while it is under five seconds old relative to the
     * elapsed clock; see isFresh.
     */
    private static final long DATA_FRESH_MS = 5_000L;
    /**
     * BLE heart rate gets a ten-second window, twice the machine window, and only in
     * chooseSensorSample.
     */
    private static final long HRM_FRESH_MS = 10_000L;
    /**
     * Both the metric progress and the time between two anchors must stay below this for a step to
     * earn active time.
     */
    private static final int MAX_SEGMENT_MS = 5_000;

    public final String sessionId;
    public final String machine;
    public final int machineCode;
    public final boolean rowing;
    public final String theme;
    public final GameSession raceTracker = new GameSession();
    public final WorkoutTracker arcadeEngine = new WorkoutTracker();
    public final PaceEngine rivalryEngine = new PaceEngine();
    public final MotionTracker sceneDirector = new MotionTracker();
    public final PlanSession coach;
    public final DialogBuilder sceneState;
    /**
     * Per metric key, the highest metric value learned so far; a reading below it is not
     * learnable, so a counter that moves backwards earns nothing.
     */
    public final LinkedHashMap<String, Long> bestValues = new LinkedHashMap<>();
    /**
     * Null until the race tracker first updates; until then the snapshot uses fixed defaults such
     * as 18.0 for the rival gap and 8.0 for the pursuer gap.
     */
    public RunRecord raceState;
    /**
     * Credited active time, kept within 0 to 90,000 ms; reaching 90,000 finishes the plan and
     * blocks re-enabling.
     */
    public long planActiveMillis;
    /**
     * The segment anchor is the value, time and key of the last metric change. Values of -1 and -1
     * with an empty key mean no anchor, so the next confirmed reading only sets one and earns
     * nothing.
     */
    public long segmentStartValue = -1L;
    public long segmentStartTime = -1L;
    public long lastElapsed = -1L;
    public String segmentKey = "";
    public boolean enabled;
    /**
     * The last stroke_count reading and the observedAtMs of the sample that gave it, used to hold
     * that reading while the same sample repeats.
     */
    public EffortTarget lastStrokeReading;
    public long lastStrokeTime = -1L;
    /**
     * Measurement time of the last BLE heart rate shown; an older BLE reading is reported as
     * unavailable.
     */
    public long lastHeartRateTime = -1L;

    public WorkoutSession(
            String sessionId,
            String machine,
            String theme,
            String variant,
            long planStartMillis) {
        // The session id must be non-null and 1 to 256 characters, and the machine exactly
        // "cycling" or "rowing". The same machine string is what sample.deviceAddress must equal
        // in update.
        if (sessionId == null || sessionId.isEmpty() || sessionId.length() > 256
                || (!"cycling".equals(machine) && !"rowing".equals(machine))) {
            throw new IllegalArgumentException("scoped session and machine required");
        }
        this.rowing = "rowing".equals(machine);
        this.machine = machine;
        this.machineCode = rowing ? 2 : 1;
        String defaultTheme = rowing ? "river" : "forest";
        // The theme must be the machine's default, river for rowing and forest for cycling, or
        // galaxy. The variant must be supported, and rower_rpg is allowed only with rowing.
        if ((!defaultTheme.equals(theme) && !"galaxy".equals(theme))
                || !WorkoutTracker.isSupportedVariant(variant)
                || (!rowing && "rower_rpg".equals(variant))) {
            throw new IllegalArgumentException("supported theme and variant required");
        }
        this.coach = new PlanSession(machine);
        this.sessionId = sessionId;
        // rower_rpg replaces the requested theme with galaxy, after the check above has passed.
        this.theme = "rower_rpg".equals(variant) ? "galaxy" : theme;
        // A plan may resume part way: 120,000 becomes 90,000, an already finished plan, and -5
        // becomes 0.
        this.planActiveMillis = Math.max(0L, Math.min(90_000L, planStartMillis));
        // The scene index is 2 for rowing and 1 for cycling, and its target is the theme enum,
        // which update later casts back to Theme.
        this.sceneState = new DialogBuilder(
                rowing ? 2 : 1,
                "galaxy".equals(this.theme) ? Theme.GALAXY
                        : rowing ? Theme.RIVER
                        : Theme.FOREST);
        raceTracker.start(
                3,
                machineCode,
                0,
                planActiveMillis);
        arcadeEngine.configure(machineCode, sessionId, variant);
        rivalryEngine.begin(machineCode, sessionId);
    }

    /**
     * Chooses the heart-rate reading to show. Machine readings are used while
     * the machine telemetry is fresh; BLE heart rate may be up to ten seconds
     * old but is never accepted when it is older than the last one shown.
     */
    public final CallbackDispatcher chooseSensorSample(
            RunSample sample, long now, boolean sameMachine, boolean telemetryFresh) {
        // A sample not from this machine, or one seen on a clock that went backwards, yields no
        // heart rate.
        if (sameMachine) {
            Integer heartRate = sample.avgCount;
            // Accepts 30 to 240 bpm inclusive; a value outside that range, or a null, gives
            // unavailable.
            if (heartRate != null && heartRate >= 30 && sample.avgCount <= 240) {
                String machineSource = rowing ? "rower_ftms" : "trainer_ftms";
                // A sample marked unavailable with no creation time still shows its heart rate
                // under the machine source, stamped with observedAtMs. This happens only while the
                // machine telemetry is fresh.
                if ("unavailable".equals(sample.status) && sample.createdMs < 0L && telemetryFresh) {
                    return new CallbackDispatcher(
                            sample.avgCount,
                            machineSource,
                            sample.observedAtMs,
                            14);
                }
                // The age limit is 10 s for ble_hr and 5 s otherwise, and a non-BLE reading must
                // name this machine's source and come with fresh telemetry. At now 12,000, a
                // createdMs of 3,000 is 9,000 ms old: it is accepted for ble_hr and rejected for
                // the machine source.
                boolean bleHeartRate = "ble_hr".equals(sample.status);
                long measuredAt = sample.createdMs;
                if (measuredAt >= 0L && measuredAt <= now
                        && now - measuredAt < (bleHeartRate ? HRM_FRESH_MS : DATA_FRESH_MS)
                        && (bleHeartRate || telemetryFresh && machineSource.equals(sample.status))) {
                    // An equal timestamp passes, so the same BLE reading can be shown again; only
                    // a strictly older one is refused.
                    if (bleHeartRate && sample.createdMs < lastHeartRateTime) {
                        return new CallbackDispatcher(
                                null,
                                "unavailable",
                                -1L,
                                14);
                    }
                    if (bleHeartRate) {
                        lastHeartRateTime = sample.createdMs;
                    }
                    return new CallbackDispatcher(
                            sample.avgCount,
                            sample.status,
                            sample.createdMs,
                            14);
                }
            }
        }
        return new CallbackDispatcher(
                null,
                "unavailable",
                -1L,
                14);
    }

    /**
     * Enabling is refused once 90,000 ms are credited, so a finished plan stays off. Disabling
     * clears the anchor and resets the coach, so no credited step spans the pause.
     */
    public final synchronized void setEnabled(boolean active) {
        this.enabled = active && planActiveMillis < 90_000L;
        if (!enabled) {
            segmentStartTime = -1L;
            segmentStartValue = -1L;
            segmentKey = "";
            coach.reset();
        }
    }

    public final synchronized TelemetrySnapshot update(
            RunSample sample, long elapsedMs, boolean playing) {
        // elapsedMs is the session clock that every freshness check compares against.
        if (elapsedMs < 0) {
            throw new IllegalArgumentException("nonnegative elapsed time required");
        }
        // True on the first call or when the clock did not go backwards. On a rewound clock the
        // sample is treated as not from this machine. lastElapsed keeps the larger value, so the
        // rewind is still caught on later calls.
        boolean clockAdvanced = lastElapsed < 0 || elapsedMs >= lastElapsed;
        lastElapsed = Math.max(lastElapsed, elapsedMs);
        // The device address is compared with the machine name, and the sample must be live and
        // observed within five seconds up to now.
        boolean machineMatch = clockAdvanced && machine.equals(sample.deviceAddress)
                && sample.live && isFresh(sample.observedAtMs, elapsedMs);
        // Motion also needs its own fresh timestamp, a finite power from 0 to 3,000 and a source
        // belonging to this machine: rower_ftms for rowing, trainer_ftms or ble_cps_total for
        // cycling.
        boolean motionValid = machineMatch
                && isFresh(sample.elapsedMs, elapsedMs)
                && finiteInRange(sample.power, 3_000.0) != null
                && (rowing
                        ? "rower_ftms".equals(sample.source)
                        : "trainer_ftms".equals(sample.source)
                                || "ble_cps_total".equals(sample.source));
        // NaN marks a missing reading downstream instead of a zero.
        double speedOrWatts = motionValid ? sample.power : Double.NaN;
        // Cadence is taken only from fresh telemetry of this machine and within its range.
        double cadence = (machineMatch && finiteInRange(
                sample.cadence, rowing ? 120.0 : 250.0) != null)
                ? sample.cadence
                : Double.NaN;
        // Built with the active time from before this call's credit and rebuilt after crediting.
        // Its pause flag is set when the session is disabled or not playing. Its timestamps are -1
        // when the sample does not match.
        SensorSample raw = new SensorSample(
                planActiveMillis,
                elapsedMs,
                !enabled || !playing,
                machineMatch,
                speedOrWatts,
                motionValid ? sample.elapsedMs : -1L,
                machineMatch ? sample.heartRate : Double.NaN,
                machineMatch ? sample.observedAtMs : -1L,
                cadence,
                machineMatch ? sample.observedAtMs : -1L);
        boolean inputAllowed = !false;
        // Only movementConfirmed of this status is used later, for sceneCueAllowed.
        MotionStatus motion = sceneDirector.update(
                raw, machineCode, inputAllowed, playing, false);
        GameSnapshot arcade = arcadeEngine.processSample(
                raw,
                machineMatch ? sample.maxCount : null,
                machineMatch ? sample.observedAtMs : -1L,
                inputAllowed,
                playing);
        // The resolved metric can be replaced by a stroke reading from the arcade snapshot before
        // the stroke memory below is consulted.
        EffortTarget metric = SampleMetrics.applyStrokeOverride(
                SampleMetrics.resolveMetric(raw, machineCode),
                arcade,
                machineMatch ? sample.observedAtMs : -1L);
        // Three cases. A stroke reading is remembered. An unconfirmed reading from the same sample
        // falls back to it. Otherwise the memory is cleared once matching, enabling or playing is
        // lost or a new sample arrives. A confirmed non-stroke metric from the same sample leaves
        // the memory as it is.
        if ("stroke_count".equals(metric.metric)) {
            lastStrokeReading = metric;
            lastStrokeTime = sample.observedAtMs;
        } else if (!metric.confirmed && machineMatch
                && enabled && playing && lastStrokeReading != null
                && sample.observedAtMs == lastStrokeTime
                && isFresh(lastStrokeReading.timestamp, elapsedMs)) {
            // Keep showing the recent stroke reading while the same sample has
            // not confirmed another metric.
            metric = lastStrokeReading;
        } else if (!machineMatch || !enabled || !playing
                || sample.observedAtMs != lastStrokeTime) {
            lastStrokeReading = null;
            lastStrokeTime = -1L;
        }
        // metric.timestamp serves as the metric value throughout. A value equal to the best counts
        // as beyond it, so a value that holds still stays learnable; with a best of 4,200, a
        // reading of 4,100 is not.
        Long previousBest = bestValues.get(metric.metric);
        boolean beyondBest = previousBest == null || metric.timestamp >= previousBest;
        // Time is learned only when the session is enabled and playing, the sample matches, the
        // metric is confirmed and not behind its best, and the plan is unfinished.
        boolean learnableLiveMotion = enabled && playing && machineMatch
                && metric.confirmed
                && beyondBest && planActiveMillis < 90_000L;
        if (learnableLiveMotion) {
            bestValues.put(metric.metric, metric.timestamp);
        }

        long metricValue = metric.timestamp;
        String metricKey = metric.metric;
        // With 85,000 credited this leaves 5,000; at the cap it is 0.
        long remaining = Math.max(0L, 90_000L - planActiveMillis);
        // The coach runs on live samples from this machine without needing fresh timestamps or
        // confirmed motion.
        boolean planActive = clockAdvanced && machine.equals(sample.deviceAddress) && sample.live
                && enabled && playing && remaining > 0L;
        AsyncCallback planAction = coach.update(
                sample.speedKmh,
                sample.distanceKm,
                sample.lastUpdateMs,
                sample.profile,
                sample.warning,
                elapsedMs,
                planActive,
                remaining);
        boolean sameMachine = clockAdvanced && machine.equals(sample.deviceAddress);
        // Uses the session clock as now and the fresh-machine flag as telemetryFresh.
        CallbackDispatcher sensor = chooseSensorSample(sample, elapsedMs, sameMachine, machineMatch);
        // Computed before the anchor moves, so it compares against the previous anchor.
        boolean meterChanged = learnableLiveMotion
                && (metricValue != segmentStartValue || !metricKey.equals(segmentKey));
        long awarded = 0L;
        if (learnableLiveMotion) {
            // Credit only short, continuous progress measured from the previous
            // anchor of the same metric, then move the anchor forward.
            if (metricKey.equals(segmentKey)
                    && segmentStartValue >= 0L
                    && metricValue > segmentStartValue) {
                // A strictly later time is required, so two samples at the same elapsedMs earn
                // nothing.
                boolean contiguous = elapsedMs > segmentStartTime;
                long actualProgress = metricValue - segmentStartValue;
                long actualDuration = elapsedMs - segmentStartTime;
                if (contiguous
                        && actualProgress >= 0
                        && actualProgress < MAX_SEGMENT_MS
                        && actualDuration >= 0
                        && actualDuration < MAX_SEGMENT_MS) {
                    // Takes the smaller of progress and time, so the credit exceeds neither. With
                    // an anchor of 1,000 at 20,000 and a reading of 1,800 at 21,000, progress is
                    // 800 and duration 1,000, so 800 is credited. Progress of 6,000 earns nothing.
                    awarded = Math.min(actualProgress, actualDuration);
                }
            }
            // A value below the anchor drops it, and the step below re-anchors at the new value
            // without credit.
            if (metricValue < segmentStartValue) {
                segmentStartTime = -1L;
                segmentStartValue = -1L;
                segmentKey = "";
            }
            // The anchor moves only on a change, so a stalled value keeps its first time. If 1,000
            // is seen from 20,000 to 27,000 and then 1,200 at 27,500, the step measures 7,500 ms
            // and earns nothing.
            if (metricValue != segmentStartValue || !metricKey.equals(segmentKey)) {
                segmentKey = metricKey;
                segmentStartValue = metricValue;
                segmentStartTime = elapsedMs;
            }
        } else {
            // Without confirmed live motion the anchor is dropped, so paused
            // time or data gaps are never credited.
            segmentStartTime = -1L;
            segmentStartValue = -1L;
            segmentKey = "";
        }
        // Credited time never passes 90,000; awarded is below 5,000, so the sum cannot overflow.
        planActiveMillis = Math.min(90_000L, planActiveMillis + awarded);
        // Rebuilt so the race tracker sees the active time including this call's credit.
        raw = new SensorSample(
                planActiveMillis,
                elapsedMs,
                !enabled || !playing,
                machineMatch,
                speedOrWatts,
                motionValid ? sample.elapsedMs : -1L,
                machineMatch ? sample.heartRate : Double.NaN,
                machineMatch ? sample.observedAtMs : -1L,
                cadence,
                machineMatch ? sample.observedAtMs : -1L);
        // Race and rivalry update on the first call, on any metric change or credit, and on every
        // call without learnable motion, so idle states still reach them.
        boolean contentChanged = meterChanged || awarded > 0
                || raceState == null || !learnableLiveMotion;
        if (contentChanged) {
            // messagesEnabled is set under the tracker's own lock.
            synchronized (raceTracker) {
                raceTracker.messagesEnabled = learnableLiveMotion;
            }
            raceState = raceTracker.update(raw, metric);
            rivalryEngine.onSample(arcade, raw, playing);
        }
        // At the cap the session disables itself, pauses the arcade and rivalry, drops the anchor
        // and reports no motion in this snapshot.
        if (planActiveMillis >= 90_000L) {
            enabled = false;
            arcadeEngine.pause(elapsedMs, true);
            synchronized (rivalryEngine) {
                rivalryEngine.publishStatus("paused");
            }
            segmentStartTime = -1L;
            segmentStartValue = -1L;
            segmentKey = "";
            learnableLiveMotion = false;
        }

        long clampedActive = Math.max(0L, Math.min(90_000L, planActiveMillis));
        ProgressFrame scene = new ProgressFrame(
                sceneState.index,
                (Theme) sceneState.target,
                clampedActive);
        // The insertion order of this LinkedHashMap fixes the key order of the snapshot.
        LinkedHashMap<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("machine", machine);
        snapshot.put("mode", "adventure");
        snapshot.put("liveExhibition", true);
        // The mask keeps the low 53 bits of the hash, so the epoch is exactly representable as a
        // double; Math.max turns 0 into 1.
        snapshot.put("epoch", Math.max(1L, stableHash(sessionId) & 0x1fffffffffffffL));
        snapshot.put("sessionId", sessionId);
        snapshot.put("theme", theme);
        snapshot.put("phase", enabled ? "work" : "recovery");
        snapshot.put("recordsWorkout", false);
        snapshot.put("controlsHardware", false);
        snapshot.put("telemetryFresh", machineMatch);
        snapshot.put("movementConfirmed", learnableLiveMotion);
        snapshot.put("sceneCueAllowed",
                learnableLiveMotion && motion.movementConfirmed);
        // Checked in priority order: moving; paused when disabled; suspended when not playing;
        // resting on a fresh resting metric; otherwise waiting_data.
        snapshot.put("motionState", learnableLiveMotion ? "moving"
                : !enabled ? "paused"
                : !playing ? "suspended"
                : machineMatch && metric.resting ? "resting"
                : "waiting_data");
        // The labels follow the same order, but disabled and not playing share one paused label.
        snapshot.put("motionStatusZh", learnableLiveMotion ? "跟随实时运动数据"
                : !enabled || !playing ? "已暂停"
                : machineMatch && metric.resting ? "休息中"
                : rowing ? "开始划桨" : "等待骑行");
        snapshot.put("motionStatusEn", learnableLiveMotion ? "Following live movement"
                : !enabled || !playing ? "Paused"
                : machineMatch && metric.resting ? "Resting"
                : rowing ? "Ready to row" : "Ready to ride");
        snapshot.put("planActiveMillis", planActiveMillis);
        snapshot.put("remainingSeconds", scene.remainingSeconds);
        snapshot.put("challengeRemainingSeconds", scene.remainingSeconds);
        snapshot.put("challenge", scene.trackKey);
        snapshot.put("contentCollectWeight", scene.bandA);
        snapshot.put("contentOvertakeWeight", scene.bandB);
        snapshot.put("contentChaseWeight", scene.bandC);
        snapshot.put("contentFinishWeight", scene.bandD);
        snapshot.put("contentFinishProgress", scene.sparkle);
        snapshot.put("progressMeters", raceState == null ? 0.0 : raceState.avgPower);
        snapshot.put("points", raceState == null ? 0 : raceState.score);
        snapshot.put("collectedCount", raceState == null ? 0 : raceState.sourceMode);
        snapshot.put("collectionGoal", 3);
        snapshot.put("pickupProgress", raceState == null ? 0.0 : raceState.estimate);
        snapshot.put("rivalGapMeters", raceState == null ? 18.0 : raceState.velocity);
        snapshot.put("pursuerGapMeters", raceState == null ? 8.0 : raceState.distance);
        // Below 30,000 ms is stage 0, below 52,000 ms is stage 1, and anything else is stage 2, so
        // 45,000 gives stage 1.
        snapshot.put("stageIndex", planActiveMillis < 30_000 ? 0
                : planActiveMillis < 52_000 ? 1 : 2);
        snapshot.put("chapterLoop", 1);
        snapshot.put("finished", planActiveMillis >= 90_000L);
        snapshot.put("arcade", arcadeEngine.snapshot(elapsedMs).toMap());
        snapshot.put("rivalry", rivalryEngine.currentSnapshot().toMap());
        return new TelemetrySnapshot(
                this,
                sample,
                elapsedMs,
                machineMatch,
                learnableLiveMotion,
                snapshot,
                planAction,
                sensor);
    }

    /**
     * Accepts a window just under five seconds long that ends at now: with now at 10,000, 5,001
     * passes and 5,000 fails. Future and negative times fail.
     */
    public static boolean isFresh(long observedAtMs, long nowMs) {
        return observedAtMs >= 0 && observedAtMs <= nowMs
                && nowMs - observedAtMs < DATA_FRESH_MS;
    }

    /**
     * Returns the boxed value or null; NaN, infinities, negatives and values above max give null.
     */
    public static Double finiteInRange(double value, double max) {
        return Double.isFinite(value) && value >= 0 && value <= max
                ? value : null;
    }

    /**
     * 64-bit FNV-1a over the string's UTF-16 chars, using the standard offset basis and prime; the
     * multiplication wraps on overflow.
     */
    private static long stableHash(String value) {
        long hash = -3750763034362895579L;
        for (int i = 0; i < value.length(); i++) {
            hash ^= value.charAt(i);
            hash *= 1099511628211L;
        }
        return hash;
    }

    /**
     * Minutes are not wrapped into hours: 125,000 gives "2:05" and 3,600,000 gives "60:00".
     */
    public static String formatElapsed(long milliseconds) {
        return String.format(Locale.ROOT, "%d:%02d",
                milliseconds / 60_000L, (milliseconds / 1_000L) % 60L);
    }
}
