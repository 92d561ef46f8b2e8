/*
 * Turns sensor samples into game snapshots for a workout game. configure fixes the epoch, machine
 * type and variant and resets the session. processSample validates each sample and picks a metric:
 * stroke count or cadence for rower_rpg, the resolved effort metric for classic. It checks timing
 * continuity, then awards effect units (rower_rpg) or steady-effort streaks (classic) and stores a
 * new GameSnapshot. snapshot(clock) re-exposes the stored snapshot at a later clock, hiding
 * expired shots and stale activity. The public entry points are synchronized; replaceState,
 * resetTracking, resetSession and transitionTo are not.
 */
package app.workout;

import java.util.LinkedHashMap;

public final class WorkoutTracker {
    /**
     * A gap of 5000 ms or more between two timestamps breaks continuity and restarts the baseline.
     */
    private static final long MAX_GAP_MS = 5_000L;
    /**
     * Each full 3000 ms of steady classic effort earns one streak step.
     */
    private static final long STREAK_STEP_MS = 3_000L;
    /**
     * While burstCooldown is positive, each rower unit lowers countdown by 2 instead of 1.
     */
    private static final long BURST_DURATION_MS = 10_000L;
    /**
     * A shot stays visible for 300 ms after the sample clock.
     */
    private static final long EFFECT_DURATION_MS = 300L;
    private static final int MAX_EFFECT_UNITS = 24;
    private static final double MAX_BIKE_CADENCE_RPM = 250.0;
    private static final double MAX_ROWER_CADENCE_SPM = 120.0;
    /**
     * The work counters saturate at this value instead of overflowing.
     */
    private static final int MAX_WORK_POINTS = Integer.MAX_VALUE;
    // Largest integer a double holds exactly (2^53 - 1).
    private static final long MAX_CALLBACK_EPOCH = 9007199254740991L;

    /**
     * Equals epoch until the host is distrusted; it then becomes epoch + ":revoked:" +
     * revokeCount.
     */
    public String visibleEpoch = "uninitialized";
    public String epoch = "uninitialized";
    public String variant = "classic";
    public int machineType = 1;
    public int level = 1;
    public int strokeCount;
    public int burstProgress;
    public int targetCount;
    public int workTotal;
    public int localComboObjects = 1;
    /**
     * Units left before the next target clears; it restarts from countdownReset.
     */
    public int countdown = 6;
    public int countdownReset = 6;
    public long revokeCount;
    /**
     * A value of −1 in these clocks means nothing has been seen yet, which isWithinWindow rejects.
     */
    public long lastClock = -1L;
    public long lastSampleClock = -1L;
    public long lastBackClock = -1L;
    public long lastSequence = -1L;
    public long activeTime;
    public long burstCooldown;
    public long eventCount;
    public long outputTotal;
    public long laps;
    public long steadyMillis;
    public String lastMetric = "";
    public Integer lastCount;
    /**
     * NaN until a metric sample sets the baseline; the classic steady check treats NaN as not
     * steady.
     */
    public double baseline = Double.NaN;
    public double fractionalCarry;
    /**
     * Unspent stroke allowance carried between rower count samples, capped at 10 per sample.
     */
    public double countCarry;
    public boolean revoked;
    /**
     * Latest timestamp per metric name. resetSession clears it and resetTracking does not, so
     * metric times must not go backwards across transitions either.
     */
    public final LinkedHashMap<String, Long> lastMetricTimes = new LinkedHashMap<>();

    public GameSnapshot snapshot;

    /**
     * For example, (1000, 5999) is true and (1000, 6000) is false. A previous value of −1 is
     * always false.
     */
    public static boolean isWithinWindow(long previous, long current) {
        return previous >= 0 && current >= previous && current - previous < MAX_GAP_MS;
    }

    /**
     * Callers here pass only a nonnegative right, for which Long.MAX_VALUE − right cannot
     * overflow. For example, (Long.MAX_VALUE − 1) + 5 yields Long.MAX_VALUE.
     */
    public static long saturatingAdd(long left, long right) {
        return left <= Long.MAX_VALUE - right ? left + right : Long.MAX_VALUE;
    }

    public static boolean isSupportedVariant(String value) {
        return "classic".equals(value)
            || "rower_rpg".equals(value);
    }

    /**
     * Clears only the continuity state. Scores, lastClock, lastSequence and lastMetricTimes
     * survive, so the next sample only sets a new baseline.
     */
    public void resetTracking() {
        lastBackClock = -1L;
        lastSampleClock = -1L;
        lastMetric = "";
        lastCount = null;
        baseline = Double.NaN;
        fractionalCarry = 0.0;
        countCarry = 0.0;
        steadyMillis = 0L;
    }

    /**
     * Dropping the snapshot makes snapshot(clock) report waiting until the next sample.
     */
    public void resetSession() {
        strokeCount = 0;
        burstProgress = 0;
        targetCount = 0;
        workTotal = 0;
        level = 1;
        localComboObjects = 1;
        countdownReset = 6;
        countdown = 6;
        burstCooldown = 0L;
        activeTime = 0L;
        eventCount = 0L;
        outputTotal = 0L;
        laps = 0L;
        lastSequence = -1L;
        lastClock = -1L;
        lastMetricTimes.clear();
        resetTracking();
        snapshot = null;
    }

    /**
     * Records a non-active state with no shots. Because tracking is reset, the next active sample
     * only re-establishes a baseline.
     */
    public GameSnapshot transitionTo(long clock, String state) {
        resetTracking();
        return replaceState(state, "unavailable", clock, 0, 0.0, 0L, "none");
    }

    /**
     * The epoch must be 1–256 characters, machineType nonzero, and the variant classic or
     * rower_rpg; rower_rpg is allowed only with machineType 2. A successful call also clears any
     * revocation.
     */
    public synchronized void configure(int machineType, String epoch, String variant) {
        if (epoch == null
                || epoch.isEmpty()
                || epoch.length() > 256
                || machineType == 0
                || !isSupportedVariant(variant)
                || ("rower_rpg".equals(variant)
                        && machineType != 2)) {
            throw new IllegalArgumentException(
                    "scoped epoch, machine and supported variant required");
        }
        this.epoch = epoch;
        visibleEpoch = epoch;
        this.machineType = machineType;
        this.variant = variant;
        revokeCount = 0L;
        revoked = false;
        resetSession();
    }

    public GameSnapshot replaceState(
            String state,
            String metric,
            long at,
            int shotsDelta,
            double rate,
            long effectUntil,
            String eventKey
    ) {
        snapshot = new GameSnapshot(this, state, metric, at, shotsDelta, rate, effectUntil, eventKey);
        return snapshot;
    }

    /**
     * If the stored snapshot is active but the clock is earlier than it, or the last metric
     * timestamp is 5 s or more old, the result is waiting. This way a stalled sensor stops showing
     * activity.
     */
    public synchronized GameSnapshot snapshot(long clock) {
        if (clock < 0L) {
            throw new IllegalArgumentException("nonnegative clock required");
        }
        if (snapshot == null) {
            return new GameSnapshot(
                    this,
                    "waiting",
                    "unavailable",
                    clock,
                    0,
                    0.0,
                    0L,
                    "none"
            );
        }
        if ("active".equals(snapshot.state)
                && (clock < snapshot.atElapsedMs
                || !isWithinWindow(lastSampleClock, clock))) {
            return new GameSnapshot(
                    this,
                    "waiting",
                    "unavailable",
                    clock,
                    0,
                    0.0,
                    0L,
                    "none"
            );
        }
        // The shot is shown only within its window. With atElapsedMs 1000 and
        // shotExpiresAtElapsedMs 1300, clock 1299 shows it and 1300 does not.
        boolean shotVisible = "active".equals(snapshot.state)
                && clock >= snapshot.atElapsedMs
                && clock < snapshot.shotExpiresAtElapsedMs;
        return new GameSnapshot(
                this,
                snapshot.state,
                snapshot.source,
                clock,
                shotVisible ? snapshot.shotsDelta : 0,
                shotVisible ? snapshot.fireRate : 0.0,
                shotVisible ? snapshot.shotExpiresAtElapsedMs : 0L,
                snapshot.eventKey
        );
    }

    /**
     * paused true records "paused" and false records "suspended". lastClock and lastSequence are
     * left as they were.
     */
    public synchronized void pause(long clock, boolean paused) {
        if (clock < 0L) {
            throw new IllegalArgumentException("nonnegative clock required");
        }
        transitionTo(clock, paused ? "paused" : "suspended");
    }

    public synchronized GameSnapshot processSample(SensorSample sample, Integer strokeCount,
                                                   long strokeTimestamp, boolean hostTrusted,
                                                   boolean appForeground) {
        // Checks run in this order: trust, then pause, foreground, clock regression and validity,
        // then metric selection, continuity and scoring.
        if (sample.clock < 0L || sample.sequence < 0L) {
            throw new IllegalArgumentException("input and nonnegative monotonic clocks required");
        }
        if (!hostTrusted) {
            if (!revoked) {
                // Only the first untrusted sample in a run bumps the counter and resets the
                // session; later untrusted samples keep the same visible epoch. At the cap the
                // counter wraps to 1.
                revokeCount = revokeCount < MAX_CALLBACK_EPOCH ? revokeCount + 1L : 1L;
                visibleEpoch = epoch + ":revoked:" + revokeCount;
                resetSession();
                revoked = true;
            }
            return replaceState(
                    "suspended",
                    "unavailable",
                    sample.clock,
                    0,
                    0.0,
                    0L,
                    "none"
            );
        }
        revoked = false;
        // Regression is computed against the previous clocks before they are overwritten. Paused
        // and background samples still advance lastClock and lastSequence.
        boolean timeRegressed = lastClock >= 0L
                && (sample.clock < lastClock || sample.sequence < lastSequence);
        lastClock = sample.clock;
        lastSequence = sample.sequence;
        if (sample.paused) {
            return transitionTo(sample.clock, "paused");
        }
        if (!appForeground) {
            return transitionTo(sample.clock, "suspended");
        }
        if (timeRegressed || !sample.valid) {
            return transitionTo(sample.clock, "waiting");
        }
        // Cadence is usable only if it is finite, between 0 and 120 for machineType 2 or 0 and 250
        // otherwise, and its rateClock is within 5 s before the sample clock.
        boolean hasCadence = Double.isFinite(sample.rate)
                && sample.rate >= 0.0
                && sample.rate
                <= (machineType == 2
                        ? MAX_ROWER_CADENCE_SPM
                        : MAX_BIKE_CADENCE_RPM)
                && isWithinWindow(sample.rateClock, sample.clock);
        EffortTarget effort = SampleMetrics.resolveMetric(sample, machineType);
        String metric;
        String sourceKey;
        double metricValue;
        long metricTimestamp;
        if ("rower_rpg".equals(variant)) {
            // A stroke count must be within 0–65535 and stamped within 5 s. Cadence then serves
            // only as the rate, and is NaN when unusable.
            if (strokeCount != null) {
                if (strokeCount < 0 || strokeCount > 65535 || !isWithinWindow(strokeTimestamp, sample.clock)) {
                    return transitionTo(sample.clock, "waiting");
                }
                metric = "count";
                sourceKey = "stroke_count";
                metricValue = hasCadence && sample.rate > 0.0 ? sample.rate : Double.NaN;
                metricTimestamp = strokeTimestamp;
            } else if (hasCadence && sample.rate > 0.0) {
                metric = "cadence";
                sourceKey = "cadence_estimate";
                metricValue = sample.rate;
                metricTimestamp = sample.rateClock;
            } else {
                // Resting is reported only when the effort is resting and also invalid; anything
                // else waits.
                return transitionTo(sample.clock,
                        effort.resting && !effort.valid
                                ? "resting"
                                : "waiting");
            }
        } else {
            if (!effort.valid) {
                return transitionTo(sample.clock,
                        effort.resting ? "resting" : "waiting");
            }
            metric = effort.metric;
            sourceKey = "speed".equals(metric)
                    ? "device_speed"
                    : "steady_effort";
            metricTimestamp = effort.timestamp;
            metricValue = effort.targetValue;
        }
        // An equal timestamp passes here. An earlier one for the same metric is rejected as
        // waiting.
        Long metricPrevious = lastMetricTimes.get(metric);
        if (metricPrevious != null && metricTimestamp < metricPrevious) {
            return transitionTo(sample.clock, "waiting");
        }
        lastMetricTimes.put(metric, metricTimestamp);
        // A new metric, or no prior sample, only sets the baseline and awards nothing.
        if (!metric.equals(lastMetric)
                || lastSampleClock < 0L) {
            resetTracking();
            lastMetric = metric;
            lastSampleClock = metricTimestamp;
            lastBackClock = sample.clock;
            lastCount = strokeCount;
            baseline = metricValue;
            return replaceState("active", sourceKey, sample.clock, 0, 0.0, 0L,
                    "none");
        }
        // A repeated timestamp stays active without rewards and keeps the current tracking.
        if (metricTimestamp <= lastSampleClock) {
            if (metricTimestamp < lastSampleClock) {
                resetTracking();
            }
            return replaceState("active", sourceKey, sample.clock, 0, 0.0, 0L,
                    "none");
        }
        // The step is the smaller of the metric-time gap and the sample-clock gap. Either gap
        // reaching 5000 ms restarts the baseline.
        long delta = Math.min(metricTimestamp - lastSampleClock, sample.clock - lastBackClock);
        if (delta <= 0L || metricTimestamp - lastSampleClock >= MAX_GAP_MS
                || sample.clock - lastBackClock >= MAX_GAP_MS) {
            resetTracking();
            lastMetric = metric;
            lastSampleClock = metricTimestamp;
            lastBackClock = sample.clock;
            lastCount = strokeCount;
            baseline = metricValue;
            return replaceState("active", sourceKey, sample.clock, 0, 0.0, 0L,
                    "none");
        }
        if ("rower_rpg".equals(variant)) {
            int units;
            double rate;
            if ("count".equals(metric)) {
                // This is the stroke increase since the previous count sample, or 0 if none was
                // kept.
                int previous = lastCount == null ? 0 : strokeCount - lastCount;
                // Two strokes per second, plus one of slack, bound the increase, and countBudget
                // adds any carry capped at 10. For example, a 1500 ms gap with no carry allows 3
                // strokes; 4 strokes passes maxStrokes (4) but fails the budget of 3.0.
                int maxStrokes = (int) Math.ceil((metricTimestamp - lastSampleClock)
                        * 2.0 / 1000.0) + 1;
                double countBudget = Math.min(
                        10.0,
                        countCarry + (delta * 2.0 / 1000.0));
                // Stroke increments beyond the elapsed-time budget restart tracking.
                if (previous < 0 || previous > maxStrokes
                        || previous > countBudget + 1e-6) {
                    resetTracking();
                    lastMetric = metric;
                    lastSampleClock = metricTimestamp;
                    lastBackClock = sample.clock;
                    lastCount = strokeCount;
                    baseline = metricValue;
                    return replaceState("active", sourceKey, sample.clock, 0, 0.0, 0L,
                            "none");
                }
                countCarry = countBudget - previous;
                // Each stroke earns 6 units, capped at 24: 3 strokes give 18, 5 strokes give 24.
                units = Math.min(MAX_EFFECT_UNITS, previous * 6);
                // The rate is cadence/5 when cadence is usable, otherwise 6·strokes·1000/delta,
                // capped at 12. For example, cadence 30 gives 6.
                rate = units == 0 ? 0.0
                        : Math.min(12.0, Double.isFinite(metricValue) ? metricValue / 5.0
                        : 6.0 * previous * 1000.0 / delta);
            } else {
                // For example, cadence 30 over 1000 ms with a carry of 0.4 gives rate 6, points
                // 6.4, 6 units and a new carry of 0.4.
                rate = Math.min(12.0, metricValue / 5.0);
                double points = rate * delta / 1000.0 + fractionalCarry;
                units = Math.min(MAX_EFFECT_UNITS, (int) Math.floor(points));
                fractionalCarry = points - Math.floor(points);
            }
            String eventKey = "none";
            if (units > 0) {
                activeTime = saturatingAdd(activeTime, delta);
                burstCooldown = Math.max(0L, burstCooldown - delta);
                this.strokeCount = Math.min(999, this.strokeCount + 1);
                // Each sample adds at most 24. Crossing 100 sets the burst cooldown and the
                // energy_burst event, keeping the excess over 100.
                burstProgress += Math.min(24, 3 * units);
                if (burstProgress >= 100) {
                    burstProgress -= 100;
                    burstCooldown = BURST_DURATION_MS;
                    eventKey = "energy_burst";
                }
                outputTotal = saturatingAdd(outputTotal, units);
                laps = saturatingAdd(laps, 1L);
                int previousLevel = level;
                int previousCollected = targetCount;
                // Each unit lowers countdown, and at 0 or below one target clears and adds 12
                // work. For example, at level 1 with countdown 6 and no burst, 18 units clear 3
                // targets and add 36 work.
                for (int index = 0; index < units; index += 1) {
                    countdown -= burstCooldown > 0L ? 2 : 1;
                    if (countdown > 0) {
                        continue;
                    }
                    targetCount = targetCount > MAX_WORK_POINTS - 1
                            ? MAX_WORK_POINTS
                            : targetCount + 1;
                    workTotal = workTotal > MAX_WORK_POINTS - 12
                            ? MAX_WORK_POINTS
                            : workTotal + 12;
                    level = Math.min(99, 1 + workTotal / 100);
                    localComboObjects = 1 + Math.min(Integer.MAX_VALUE - 1, targetCount / 3);
                    // The reset grows by 2 per level above 1 and is capped at 20. Any overshoot
                    // below zero is discarded by the reset.
                    countdownReset = Math.min(20, 6 + 2 * (level - 1));
                    countdown = countdownReset;
                }
                // Priority is level_up, then energy_burst, then target_clear, then shot for any
                // other sample that earned units.
                if (level > previousLevel) {
                    eventKey = "level_up";
                } else if (targetCount > previousCollected
                        && !"energy_burst".equals(eventKey)) {
                    eventKey = "target_clear";
                } else if (eventKey.equals("none")) {
                    eventKey = "shot";
                }
            }
            lastMetric = metric;
            lastSampleClock = metricTimestamp;
            lastBackClock = sample.clock;
            lastCount = strokeCount;
            baseline = metricValue;
            if (!"none".equals(eventKey)) {
                eventCount = saturatingAdd(eventCount, 1L);
            }
            // A rower sample with invalid effort and no units is reported as resting instead of
            // active.
            return replaceState(
                    "rower_rpg".equals(variant)
                            && !effort.valid
                            && units == 0
                            ? "resting"
                            : "active",
                    sourceKey,
                    sample.clock,
                    units,
                    units > 0 ? rate : 0.0,
                    units > 0
                            ? saturatingAdd(sample.clock, EFFECT_DURATION_MS)
                            : 0L,
                    eventKey
            );
        }
        // The allowed drift from the previous sample is max(3, 20%) for power and max(2, 15%)
        // otherwise. For example, a speed baseline of 20 allows 3.0, so 22.5 counts as steady.
        double limit = "power".equals(metric)
                ? Math.max(3.0, baseline * 0.20)
                : Math.max(2.0, baseline * 0.15);
        if (Double.isFinite(baseline) && Math.abs(metricValue - baseline) <= limit) {
            steadyMillis += delta;
        } else {
            steadyMillis = 0L;
        }
        activeTime = saturatingAdd(activeTime, delta);
        burstCooldown = Math.max(0L, burstCooldown - delta);
        String eventKey = "none";
        // Each full 3000 ms spent adds 1 stroke (cap 999), 5 work and 10 burst progress, so ten
        // steps trigger a burst. For example, 6500 ms steady gives two steps and leaves 500.
        while (steadyMillis >= STREAK_STEP_MS) {
            steadyMillis -= STREAK_STEP_MS;
            this.strokeCount = Math.min(999, this.strokeCount + 1);
            workTotal = workTotal > MAX_WORK_POINTS - 5
                    ? MAX_WORK_POINTS
                    : workTotal + 5;
            level = Math.min(99, 1 + workTotal / 100);
            burstProgress += 10;
            eventKey = "rhythm";
            if (burstProgress >= 100) {
                burstProgress -= 100;
                burstCooldown = BURST_DURATION_MS;
                eventKey = "energy_burst";
            }
        }
        lastMetric = metric;
        lastSampleClock = metricTimestamp;
        lastBackClock = sample.clock;
        lastCount = strokeCount;
        // The baseline follows every sample, so steadiness is judged against the previous value,
        // not a fixed start.
        baseline = metricValue;
        if (!"none".equals(eventKey)) {
            eventCount = saturatingAdd(eventCount, 1L);
        }
        // Classic play never shows shots; only the event key carries rhythm or burst news.
        return replaceState("active", sourceKey, sample.clock, 0, 0.0, 0L, eventKey);
    }
}
