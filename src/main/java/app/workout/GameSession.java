/*
 * Tracks one workout session driven by timed sensor samples: start resets the session, then each
 * update call turns a sample into a normalized level, credits active time only across contiguous
 * valid samples, and returns a RunRecord with phase, targets, energy, score and a coaching
 * message. Mode 1 accrues no active time or energy. Mode 2 follows a fixed 55-minute phase plan
 * with cadence and power targets. Mode 3 runs repeating three-minute game segments (pickups,
 * overtake, chase), which advance moves forward. Between calls the session keeps the previous
 * sample's clocks, connection and level, so samples must arrive in clock order; earlier-clocked
 * ones get a snapshot of the last result and change nothing.
 */
package app.workout;

import app.journey.TextJoiner;
import app.relay.Utils;
import com.example.relay_apk.ui.PaceSplitter;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Only start, update, getMode and getMachine are synchronized; the other public methods read and
 * write the same fields without taking the lock.
 */
public final class GameSession {
    public int mode = 1;
    public int machine = 1;
    /**
     * FTP in watts, or 0 when unset or out of range; 0 turns off power targets and makes power
     * normalize against 150 W on machine 1 or 100 W otherwise.
     */
    public int ftpWatts;
    /**
     * Set by start, then overwritten with each accepted sample's monotonic clock, so after the
     * first update it holds the previous sample's monotonic time, not the session start.
     */
    public long startClock;
    /**
     * Activity clock of the previous accepted sample; -1 until the first update, which makes that
     * first delta zero.
     */
    public long lastClock = -1L;
    /**
     * Milliseconds of credited exercise.
     */
    public long activeTime;
    /**
     * Milliseconds into the current 180,000 ms game segment; reaching 180,000 ends the segment in
     * advance.
     */
    public long segmentElapsed;
    public long segmentCount;
    public long completedCount;
    /**
     * Pace-weighted milliseconds in a pickup segment, capped at 180,000; each 60,000 earns one
     * pickup.
     */
    public double pickupProgress;
    public int pickupCount;
    /**
     * Distance to the rival in an overtake segment, kept in [0, 36]; starts at 18 and the segment
     * is won at 0.
     */
    public double gapDistance = 18.0;
    /**
     * Chase lead, kept in [0, 26]; starts at 8, wins at 26, and dropping to 0 triggers a 10 s
     * recovery.
     */
    public double effort = 8.0;
    /**
     * Time during which the overtake gap has not shrunk; 60 s lowers threshold to 0.5 and 120 s to
     * 0.4.
     */
    public long stateTime;
    /**
     * Pace the rider must beat for the overtake gap to close.
     */
    public double threshold = 0.6;
    /**
     * Milliseconds left in a chase recovery; while above zero the chase effort is frozen.
     */
    public long retryRemaining;
    public int retryCount;
    public boolean nearNotified;
    public boolean completed;
    public String segmentResult = "none";
    public long eventCount;
    public String event = "none";
    /**
     * Active time at which the current segment was won; justCompleted reports completion for 3000
     * ms of active time after it.
     */
    public long completedAt = -1L;
    public String completedType = "none";
    public boolean paused;
    public boolean previousConnected;
    public boolean previousValid;
    public double previousLevel;
    /**
     * Anchor of the last counted mode-3 reading: its metric timestamp, activity and monotonic
     * clocks and metric key; -1 means no anchor.
     */
    public long lastEventValue = -1L;
    public long lastEventClock = -1L;
    public long lastEventMonotonic = -1L;
    public String lastEventKey = "";
    /**
     * Newest timestamp accepted per metric name, so a reading older than one already seen is
     * treated as invalid.
     */
    public final LinkedHashMap<String, Long> eventMax = new LinkedHashMap<>();
    /**
     * Both accumulate across the whole session; score is held at most Integer.MAX_VALUE before
     * being floored to int.
     */
    public double energy;
    public double score;
    /**
     * Time, state and phase label of the last emitted message, used to throttle and to detect
     * state or phase changes.
     */
    public long lastMessageTime = -1L;
    public String lastMessageState = "";
    public String lastMessagePhase = "";
    public boolean messagesEnabled = true;
    /**
     * Last record returned by update; out-of-order samples are answered from it.
     */
    public RunRecord lastResult;

    /**
     * Requires nonzero mode and machine and a non-negative clock, then resets clocks, counters,
     * game and throttling state, leaving messagesEnabled as it was; an ftp outside 1 to 1000 is
     * stored as 0.
     */
    public final synchronized void start(int trainingMode, int selectedMachine, int ftp, long clock) {
        if (trainingMode == 0 || selectedMachine == 0) throw new IllegalArgumentException("mode and machine are required");
        if (clock < 0L) throw new IllegalArgumentException("negative activity clock");
        mode = trainingMode;
        machine = selectedMachine;
        ftpWatts = ftp > 0 && ftp <= 1000 ? ftp : 0;
        startClock = clock;
        lastClock = -1L;
        activeTime = segmentElapsed = segmentCount = completedCount = 0L;
        pickupProgress = 0.0;
        pickupCount = 0;
        gapDistance = 18.0;
        effort = 8.0;
        stateTime = 0L;
        threshold = 0.6;
        retryRemaining = 0L;
        retryCount = 0;
        nearNotified = completed = false;
        segmentResult = "none";
        eventCount = 0L;
        event = "none";
        completedAt = -1L;
        completedType = "none";
        paused = false;
        previousValid = previousConnected = false;
        previousLevel = 0.0;
        lastEventMonotonic = lastEventClock = lastEventValue = -1L;
        lastEventKey = "";
        eventMax.clear();
        energy = score = 0.0;
        lastMessageTime = -1L;
        lastMessageState = lastMessagePhase = "";
        lastResult = null;
    }

    /**
     * Rejects backward clocks, resolves the level, decides whether the time since the previous
     * sample counts, advances time, energy, score and game, then records this sample as the
     * previous one and stores the result in lastResult.
     */
    public final synchronized RunRecord update(SensorSample s, EffortTarget liveTarget) {
        // Negative clocks throw, unlike backward clocks, which are ignored.
        if (s.monotonicClock < 0L || s.activityClock < 0L) throw new IllegalArgumentException("negative monotonic clock");
        // After the first update startClock holds the previous sample's monotonic clock, so this
        // drops samples whose monotonic time went backwards.
        if (s.monotonicClock < startClock) return snapshot(lastResult);
        if (lastClock >= 0L && s.activityClock < lastClock) return snapshot(lastResult);
        // Only mode 3 uses a target; in modes 1 and 2 target stays null and validity depends on
        // the sensor alone.
        EffortTarget target = mode == 3 ? SampleMetrics.resolveMetric(s, machine) : null;
        // For machine 2, an invalid own target is replaced by a valid stroke_count liveTarget that
        // CoachHelpers.isWithinWindow accepts for this sample's activity clock.
        if (target != null && !target.valid && liveTarget != null && liveTarget.valid && "stroke_count".equals(liveTarget.metric)
                && machine == 2 && CoachHelpers.isWithinWindow(liveTarget.timestamp, s.activityClock)) target = liveTarget;
        PaceSplitter pace = resolveMetric(s, target);
        boolean sensorReady = !s.paused && s.connected && !"unavailable".equals(pace.splits);
        boolean valid = sensorReady && (target == null || target.valid);
        long previousLast = lastClock;
        long delta = previousLast >= 0L ? s.activityClock - previousLast : 0L;
        // Credits the smaller of monotonic and activity elapsed time; on the first update delta is
        // 0 so nothing counts. Example: activity 1,500 ms later but monotonic 1,200 ms later gives
        // 1,200.
        long monotonicDelta = Math.min(s.monotonicClock - startClock, delta);
        double level = pace.splitDistance;
        // Time counts only between two valid samples at most 5000 ms apart with the previous one
        // connected and unpaused; a longer gap or a pause drops that interval.
        boolean contiguous = valid && previousValid && delta > 0L && delta <= 5000L
                && previousConnected && !paused;
        if (mode == 3) {
            // Readings older than the newest one already seen for this metric are not counted.
            Long seen = eventMax.get(target.metric);
            if (seen != null && target.timestamp < seen) valid = false;
            if (valid) eventMax.put(target.metric, target.timestamp);
        }
        // Mode 3 replaces the rule above: the gap is measured between distinct readings of the
        // same metric, and all three clocks must advance by under 5000 ms. Example: reading
        // timestamps 1000 apart, activity 1200, monotonic 1100 gives 1000 ms credited.
        if (mode == 3) {
            contiguous = valid && lastEventValue >= 0L && target.metric.equals(lastEventKey)
                    && target.timestamp > lastEventValue && s.activityClock > lastEventClock && s.monotonicClock > lastEventMonotonic
                    && target.timestamp - lastEventValue < 5000L
                    && s.activityClock - lastEventClock < 5000L
                    && s.monotonicClock - lastEventMonotonic < 5000L;
            monotonicDelta = contiguous ? Math.min(target.timestamp - lastEventValue,
                    Math.min(s.activityClock - lastEventClock, s.monotonicClock - lastEventMonotonic)) : 0L;
            // An invalid sample clears the anchor, so the next valid reading starts a new run
            // without crediting time; a repeat of the same reading keeps the anchor and credits
            // nothing.
            if (!valid) lastEventMonotonic = lastEventClock = lastEventValue = -1L;
            else if (!target.metric.equals(lastEventKey) || target.timestamp != lastEventValue) {
                lastEventKey = target.metric;
                lastEventValue = target.timestamp;
                lastEventClock = s.activityClock;
                lastEventMonotonic = s.monotonicClock;
            }
        }
        // Mode 2's cap is the end of its 55-minute plan, where phaseFor returns 6.
        long ceiling = mode == 3 ? Long.MAX_VALUE : 3_300_000L;
        if (mode != 1 && contiguous) activeTime = saturatingAdd(activeTime, monotonicDelta, ceiling);
        // Phase comes from active time after this sample's credit.
        int phase = phaseFor(activeTime);
        long completedBefore = completedCount;
        // Cleared each update so buildMessage only sees events raised by advance during this call;
        // when several fire, only the last name survives.
        event = "none";
        if (mode != 1 && phase != 6 && contiguous && monotonicDelta > 0L) {
            double seconds = monotonicDelta / 1000.0;
            // Uses the lower of this and the previous level so a single spike between samples is
            // not credited. Example on machine 1, levels 0.5 and 0.8 over 2 s: energy grows by (3
            // + 7 × 0.5) × 2 = 13.
            double leveledPace = Math.min(level, previousLevel);
            if (leveledPace > 0.0) {
                energy += (machine == 1 ? 3.0 + 7.0 * leveledPace : 1.0 + 3.0 * leveledPace) * seconds;
                if (mode == 3) score = Math.min(Integer.MAX_VALUE, score + 10.0 * leveledPace * seconds);
            }
            // Game pace is the level scaled so 0.6 counts as full: level 0.3 advances at 0.5,
            // anything from 0.6 at 1.0; segment time still runs at zero pace.
            if (mode == 3) advance(clamp(leveledPace / 0.6, 1.0), monotonicDelta);
        }
        int[] range = cadenceRange(phase);
        // Power targets exist only in mode 2 with an FTP, a valid sample with a finite power
        // reading, and before phase 6.
        boolean hasPower = mode == 2 && ftpWatts > 0 && valid && isFiniteValue(pace.splitElapsed) && phase != 6;
        int powerTarget = -1;
        if (hasPower) {
            int cap = machine == 1 ? 400 : 300;
            // Each case is a share of FTP, rounded, capped by machine and raised to at least 1 W.
            // Example: FTP 250 at 60% gives 150 W; FTP 800 at 60% gives 480, capped at 400 on
            // machine 1.
            powerTarget = switch (TextJoiner.ordinal(phase)) {
                case 1 -> Math.max(1, Math.min(cap, (int) Math.round(ftpWatts * 0.50)));
                case 2 -> Math.max(1, Math.min(cap, (int) Math.round(ftpWatts * 0.60)));
                case 3 -> Math.max(1, Math.min(cap, (int) Math.round(ftpWatts * 0.45)));
                case 4 -> Math.max(1, Math.min(cap, (int) Math.round(ftpWatts * 0.40)));
                default -> -1;
            };
        }
        // Built after advance so game events of this update can produce a message.
        RelayCallback nudge = buildMessage(s, pace, phase, powerTarget, range);
        boolean finished = justCompleted();
        // completedCount above completedBefore marks a segment won during this call; the scene is
        // none in mode 1, river on machine 2, forest_road otherwise.
        RunRecord result = new RunRecord(mode, machine, phase, activeTime, remainingSeconds(activeTime),
                powerTarget, range[0], range[1], hasPower, energy, (int) Math.floor(score), gameType(),
                progress(), completedCount, completedCount > completedBefore,
                finished ? completedType : "none", finished,
                mode == 1 ? "none" : machine == 2 ? "river" : "forest_road", (String) pace.splits,
                pace.splitElapsed, sensorReady, nudge, new RunSnapshot(this, event));
        // Stored only after the result is built, so the next update compares against this sample;
        // previousLevel stores 0 when no reading was usable.
        startClock = s.monotonicClock;
        lastClock = s.activityClock;
        paused = s.paused;
        previousConnected = s.connected;
        previousValid = valid;
        previousLevel = pace.splitDistance;
        return lastResult = result;
    }

    public final synchronized int getMode() { return mode; }
    public final synchronized int getMachine() { return machine; }

    /**
     * Turns a sample into a level relative to a per-machine reference, capped at 1.5, plus a power
     * value and a label; the label unavailable makes update treat the sensor as not ready.
     */
    public final PaceSplitter resolveMetric(SensorSample s, EffortTarget target) {
        if (!s.connected) return new PaceSplitter(0.0, Double.NaN, "unavailable");
        if (mode == 3) {
            // In mode 3 power is passed along only while CoachHelpers.isFreshReading accepts it.
            double power = CoachHelpers.isFreshReading(s.power, s.powerTime, s.activityClock, 3000.0) ? s.power : Double.NaN;
            if (!target.available) return new PaceSplitter(0.0, power, "unavailable");
            String metric = target.metric;
            // Reference: FTP or 150/100 W for power, 80/24 for cadence or stroke count, 25/8 for
            // anything else, first value for machine 1. Example: cadence 100 on machine 1 gives
            // 100 / 80 = 1.25.
            double max = "power".equals(metric) ? (ftpWatts > 0 ? ftpWatts : machine == 1 ? 150.0 : 100.0)
                    : "cadence".equals(metric) || "stroke_count".equals(metric) ? (machine == 1 ? 80.0 : 24.0)
                    : machine == 1 ? 25.0 : 8.0;
            return new PaceSplitter(target.valid ? clamp(target.value / max, 1.5) : 0.0, power, metric);
        }
        // Outside mode 3, sources are tried in order power, speed, cadence; each must pass
        // validSample's range and age checks. Example: no power, speed 20 on machine 1 gives level
        // 0.8 labelled speed.
        double power = validSample(s.power, s.powerTime, s.activityClock, 3000.0);
        double speed = validSample(s.speed, s.speedTime, s.activityClock, machine == 1 ? 120.0 : 60.0);
        double cadence = validSample(s.cadence, s.cadenceTime, s.activityClock, machine == 1 ? 250.0 : 120.0);
        if (isFiniteValue(power)) return new PaceSplitter(clamp(power / (ftpWatts > 0 ? ftpWatts : machine == 1 ? 150.0 : 100.0), 1.5), power, "power");
        if (isFiniteValue(speed)) return new PaceSplitter(clamp(speed / (machine == 1 ? 25.0 : 8.0), 1.5), Double.NaN, "speed");
        if (isFiniteValue(cadence)) return new PaceSplitter(clamp(cadence / (machine == 1 ? 80.0 : 24.0), 1.5), Double.NaN, "cadence");
        return new PaceSplitter(0.0, Double.NaN, "unavailable");
    }

    /**
     * Mode 1 is always phase 1 and mode 3 always 3. The mode 2 plan is 2 for the first 5 minutes,
     * then 9-minute cycles of 7 minutes at 3 and 2 at 4, then 5 from 50 to 55 minutes and 6 after.
     */
    public final int phaseFor(long active) {
        if (mode == 1) return 1;
        if (mode == 3) return 3;
        if (active >= 3_300_000L) return 6;
        if (active < 300_000L) return 2;
        if (active >= 3_000_000L) return 5;
        // Example: 780,000 ms gives local 480,000, phase 4; 900,000 gives local 60,000, phase 3.
        long local = (active - 300_000L) % 540_000L;
        return local >= 420_000L ? 4 : 3;
    }

    /**
     * Seconds until the current mode-2 phase ends; 0 in other modes or after the plan.
     */
    public final int remainingSeconds(long active) {
        if (mode != 2) return 0;
        long end;
        if (active >= 3_300_000L) return 0;
        else if (active >= 3_000_000L) end = 3_300_000L;
        else if (active < 300_000L) end = 300_000L;
        else {
            // Start offset of the current 9-minute cycle; end is its 7-minute mark or its close.
            // Example: 780,000 gives cycle 0 and end 840,000, so 60 s remain.
            long cycle = 540_000L * ((active - 300_000L) / 540_000L);
            end = active < 300_000L + cycle + 420_000L
                    ? 300_000L + cycle + 420_000L : 300_000L + cycle + 540_000L;
        }
        // Adding 999 rounds up, so 1 ms left reports 1 s.
        return (int) ((end - active + 999L) / 1000L);
    }

    /**
     * Returns {low, high}, or 0 and 0 when no cadence target applies. Phase 3 gets the main band,
     * phase 5 the lowest, phases 2 and 4 a middle band; mode 3 always gets phase 3's.
     */
    public final int[] cadenceRange(int phase) {
        if (phase == 1 || phase == 6) return new int[]{0, 0};
        boolean main = phase == 3;
        if (machine == 2) return phase == 5 ? new int[]{16, 20} : main ? new int[]{20, 24} : new int[]{18, 22};
        return phase == 5 ? new int[]{55, 70} : main ? new int[]{70, 85} : new int[]{60, 80};
    }

    // Runs the three-minute game segments forward, splitting the time at segment boundaries.
    public final void advance(double leveledPace, long millis) {
        // Example: segmentElapsed 179,000 and millis 2,500 give 1,000 ms to finish this segment
        // and 1,500 in the next.
        long remaining = millis;
        while (remaining > 0L) {
            long slice = Math.min(remaining, 180_000L - segmentElapsed);
            // Once a segment is won its remaining time passes without changing game state.
            if (!completed) {
                double seconds = slice / 1000.0;
                if (phase() == 0) {
                    if (!(leveledPace <= 0.0)) {
                        // Example: pace 0.5 for 120 s adds 60,000, the first pickup; the 1e-6
                        // guards against rounding just below a multiple.
                        pickupProgress = Math.min(180_000.0, pickupProgress + slice * leveledPace);
                        int earned = Math.min(3, (int) Math.floor((pickupProgress + 1e-6) / 60_000.0));
                        if (earned > pickupCount) {
                            pickupCount = earned;
                            // The third pickup wins the segment and raises completed instead of
                            // pickup.
                            if (pickupCount == 3) complete();
                            else recordEvent("pickup");
                        }
                    }
                } else if (phase() == 1) {
                    double before = gapDistance;
                    // At pace 1.0 and threshold 0.6 the gap shrinks 0.1 per second, so 18 takes
                    // the full 180 s; with threshold 0.4 it is 0.15 per second. Pace below
                    // threshold widens the gap, up to 36.
                    gapDistance = clamp(gapDistance - (leveledPace - threshold) * 0.25 * seconds, 36.0);
                    // Any shrink resets the stall timer.
                    if (gapDistance < before - 1e-6) stateTime = 0L;
                    else stateTime = saturatingAdd(stateTime, slice, Long.MAX_VALUE);
                    if (stateTime >= 120000L) threshold = Math.min(threshold, 0.40);
                    else if (stateTime >= 60000L) threshold = Math.min(threshold, 0.50);
                    if (leveledPace > 0.0 && gapDistance <= 1e-6) complete();
                    else if (!nearNotified && leveledPace > 0.0 && gapDistance <= 5.0) {
                        nearNotified = true;
                        recordEvent("near");
                    }
                } else if (retryRemaining > 0L) {
                    // During recovery effort does not change; when it ends the retry starts again
                    // from 8 with a lower bar.
                    retryRemaining = Math.max(0L, retryRemaining - slice);
                    if (retryRemaining == 0L) {
                        retryCount = Math.min(retryCount + 1, 4);
                        effort = 8.0;
                        nearNotified = false;
                        recordEvent("retry");
                    }
                } else {
                    // The bar falls 0.1 per retry down to 0.2. Example: after 2 retries the bar is
                    // 0.4, at pace 1.0 effort gains 0.15 per second, so climbing from 8 to 26
                    // takes 120 s.
                    double reduction = Math.max(0.2, 0.6 - retryCount * 0.1);
                    effort = clamp(effort + (leveledPace - reduction) * 0.25 * seconds, 26.0);
                    // 25.999999 tolerates rounding just below the 26 cap.
                    if (leveledPace > 0.0 && effort >= 25.999999) complete();
                    else if (effort <= 1e-6) {
                        retryRemaining = 10_000L;
                        recordEvent("caught");
                    } else if (!nearNotified && leveledPace > 0.0 && effort >= 22.0) {
                        nearNotified = true;
                        recordEvent("near");
                    }
                }
            }
            segmentElapsed += slice;
            remaining -= slice;
            // Segment end records success, moves to the next kind and resets per-segment state;
            // pickup progress is reset only when the new segment is a pickup segment.
            if (segmentElapsed == 180_000L) {
                segmentResult = completed ? "succeeded" : "incomplete";
                segmentCount = saturatingAdd(segmentCount, 1L, Long.MAX_VALUE);
                segmentElapsed = retryRemaining = retryCount = 0;
                completed = nearNotified = false;
                stateTime = 0L;
                threshold = 0.6;
                gapDistance = 18.0;
                effort = 8.0;
                if (phase() == 0) pickupProgress = pickupCount = 0;
            }
        }
    }

    // Segment kind: 0 pickups, 1 overtake, 2 chase.
    public final int phase() { return (int) (segmentCount % 3L); }

    /**
     * Wins the current segment at most once, adding 100 to score and stamping completedType and
     * completedAt for messages and justCompleted.
     */
    public final void complete() {
        if (completed) return;
        completed = true;
        completedCount = saturatingAdd(completedCount, 1L, Long.MAX_VALUE);
        completedType = gameType();
        completedAt = activeTime;
        score = Math.min(Integer.MAX_VALUE, score + 100.0);
        recordEvent("completed");
    }

    public final void recordEvent(String name) {
        // eventCount counts every event, saturating at Long.MAX_VALUE, while event keeps only the
        // latest name.
        eventCount = saturatingAdd(eventCount, 1L, Long.MAX_VALUE);
        event = name;
    }

    /**
     * Named from the segment kind, with one set of names for machine 2 and another for other
     * machines; none outside mode 3.
     */
    public final String gameType() {
        if (mode != 3) return "none";
        int kind = (int) (segmentCount % 3L);
        return machine == 2 ? (kind == 0 ? "rower_buoys" : kind == 1 ? "rower_overtake" : "rower_wave")
                : (kind == 0 ? "bike_collect" : kind == 1 ? "bike_overtake" : "bike_chase");
    }

    /**
     * Fraction of the current segment's goal, 0 to 1. Example: overtake gap 9 gives 0.5; chase
     * effort 17 gives 0.5.
     */
    public final double progress() {
        if (mode != 3) return 0.0;
        if (completed) return 1.0;
        if (phase() == 0) return clamp(pickupProgress / 180_000.0, 1.0);
        if (phase() == 1) return clamp((18.0 - gapDistance) / 18.0, 1.0);
        return clamp((effort - 8.0) / 18.0, 1.0);
    }

    /**
     * Picks at most one message per call: a mode-3 game event at least 3 s after the previous
     * message, else nothing within 12 s of the last message, else a state change, a new phase
     * while active, or a tip after 30 s of silence. Only emitted messages update the throttle
     * fields.
     */
    public final RelayCallback buildMessage(SensorSample s, PaceSplitter pace, int phase, int watts,
                                    int[] cadence) {
        String state = s.paused ? "paused" : !s.connected ? "disconnected"
                : "unavailable".equals(pace.splits) ? "waiting" : "active";
        // Disabling messages silences only the active state; paused, disconnected and waiting
        // notices still come through.
        if ("active".equals(state) && !messagesEnabled) return RelayCallback.EMPTY;
        long now = s.activityClock;
        int kind = mode;
        if (kind == 3 && "active".equals(state) && !"none".equals(event) && (lastMessageTime < 0L
                || now - lastMessageTime >= 3000L)) {
            RelayCallback message = RelayCallback.EMPTY;
            if ("pickup".equals(event)) {
                String pickupNoun = machine == 1 ? "补给" : "浮标";
                message = new RelayCallback("game_pickup", "已收集第" + pickupCount + "个"
                        + pickupNoun + "，保持轻松节奏。",
                        "Pickup " + pickupCount + " of three. Keep a comfortable rhythm.");
            }
            if ("completed".equals(event)) {
                // completedType names the won segment, so its suffix picks the hint for the
                // following kind.
                if (completedType.endsWith("collect") || completedType.endsWith("buoys")) {
                    message = new RelayCallback("game_completed", "三个道具收集完成，下一段平稳追上并超过对手。",
                            "Three pickups collected. Next, gradually pass the virtual rival.");
                }
                else if (completedType.endsWith("overtake")) {
                    message = new RelayCallback("game_completed", "超越成功，下一段拉开追逐距离，不用冲刺。",
                            "Pass complete. Next, open a safe gap in the chase; no sprint needed.");
                }
                else {
                    message = new RelayCallback("game_completed", "追逐完成，下一段重新收集补给，按自己的节奏继续。",
                            "Chase complete. Next, collect supplies again at your own comfortable rhythm.");
                }
            }
            // Picks overtake text when phase() is 1, chase text otherwise.
            if ("near".equals(event)) message = new RelayCallback("game_near", phase() == 1
                    ? "快要超过对手了，保持平稳就好。" : "快要拉开安全距离了，保持轻松节奏。", phase() == 1
                    ? "Almost past the rival. Keep it steady." : "Almost clear of the chase. Keep a comfortable rhythm.");
            if ("caught".equals(event)) message = new RelayCallback("game_caught", "进入十秒恢复区，放松一下，随后会更轻松地重试。",
                    "A ten-second recovery. Take it easy; the retry will be gentler.");
            if ("retry".equals(event)) message = new RelayCallback("game_retry", "恢复结束，轻松再试一次，随时可以暂停。",
                    "Recovery complete. Try again gently, and pause whenever you need.");
            if (message != RelayCallback.EMPTY) {
                lastMessageTime = now;
                lastMessageState = state;
                lastMessagePhase = TextJoiner.phaseLabel(phase);
                return message;
            }
        }
        // Outside game events, any message blocks others for 12 s of activity clock.
        if (lastMessageTime >= 0L && now - lastMessageTime < 12000L) return RelayCallback.EMPTY;
        RelayCallback message = RelayCallback.EMPTY;
        // State changes take priority; a change to active announces the start text for the mode
        // and machine.
        if (!state.equals(lastMessageState)) {
            if ("paused".equals(state))
                message = new RelayCallback("paused", "已暂停，场景和积分也暂停，准备好后再继续。",
                        "Paused. Scenery and points are paused too. Resume when you are ready.");
            else if ("disconnected".equals(state))
                message = new RelayCallback("disconnected", "设备连接已中断，自动目标和挑战暂停，请先保持轻松。",
                        "The machine disconnected. Automatic targets and challenges are paused. Take it easy.");
            else if ("waiting".equals(state))
                message = new RelayCallback("waiting", "正在等待实时运动数据，暂不推进场景或自动调节。",
                        "Waiting for fresh exercise data. Scenery and automatic control are on hold.");
            else {
                String name = kind == 3 ? machine == 1 ? "森林补给赛" : "河道探险" : kind == 1 ? "随伴教练" : "动态训练";
                String en = kind == 3 ? machine == 1 ? "Forest Supply Run" : "River Adventure" : kind == 1 ? "Companion coaching" : "Dynamic training";
                message = new RelayCallback("started", name + "已开始，按自己的状态平稳运动，不适请减轻或暂停。",
                        en + " started. Keep a comfortable, steady effort. Ease off or pause if unwell.");
            }
        } else if ("active".equals(state) && !TextJoiner.phaseLabel(phase).equals(lastMessagePhase)) {
            // The ordinal from TextJoiner chooses the names; ordinal 5 sends the finished notice
            // and an unnamed ordinal sends nothing.
            int index = TextJoiner.ordinal(phase);
            String name = switch (index) {
                case 1 -> "热身";
                case 2 -> "稳定训练";
                case 3 -> "轻松恢复";
                case 4 -> "冷身";
                default -> "";
            };
            String en = switch (index) {
                case 1 -> "Warm-up";
                case 2 -> "Steady work";
                case 3 -> "Easy recovery";
                case 4 -> "Cool-down";
                default -> "";
            };
            if (index == 5) {
                message = new RelayCallback("finished", "五十五分钟训练已完成，放松恢复，是否结束由你决定。",
                        "The fifty-five-minute session is complete. Recover gently; you decide when to finish.");
            } else if (!name.isEmpty()) {
                String unit = machine == 2 ? "划频" : "踏频", enUnit = machine == 2
                        ? "strokes per minute" : "rpm";
                String power = watts > 0 ? "功率目标" + watts + "瓦，" : "", enPower = watts > 0
                        ? "Power target " + watts + " watts. " : "";
                String enName = en + ". " + enPower + "Suggested cadence " + cadence[0] + " to " + cadence[1] + " " + enUnit + ". Keep the effort comfortable.";
                message = new RelayCallback("phase_" + TextJoiner.phaseLabel(phase).toLowerCase(Locale.ROOT),
                        "进入" + name + "阶段，" + power + unit + "参考" + cadence[0] + "到" + cadence[1]
                                + "，以舒适体感为准。", enName);
            }
        } else if ("active".equals(state) && lastMessageTime >= 0L && now - lastMessageTime >= 30_000L
                && phase != 6) {
            if (kind == 3) {
                String type = gameType();
                message = "bike_collect".equals(type) ? new RelayCallback(type, "前方有能量道具，保持平稳踩踏即可收集，不用突然冲刺。",
                        "Energy pickups ahead. Collect them with steady pedaling; no sudden sprint needed.")
                        : "bike_overtake".equals(type) ? new RelayCallback(type, "前方有虚拟骑手，舒适地保持输出，试着逐渐超过它。",
                        "A virtual rider is ahead. Keep a comfortable effort and pass gradually.")
                        : "bike_chase".equals(type) ? new RelayCallback(type, "小怪兽追逐开始，平稳坚持即可，不必勉强加速。",
                        "The playful monster chase is on. A steady effort is enough; do not force a sprint.")
                        : "rower_buoys".equals(type) ? new RelayCallback(type, "前方有浮标道具，保持顺畅划桨，沿水道收集。",
                        "Buoy pickups ahead. Row smoothly to collect them along the river.")
                        : "rower_overtake".equals(type) ? new RelayCallback(type, "前方有对手船，保持动作稳定，试着逐渐超过它。",
                        "A rival boat is ahead. Keep your stroke steady and pass gradually.")
                        : new RelayCallback(type, "趣味追浪开始，顺畅划桨即可，不要为了挑战勉强加力。",
                        "The wave chase is on. Keep rowing smoothly; do not force extra effort for the game.");
            } else {
                message = new RelayCallback("technique", machine == 2 ? "腿先发力，再拉手柄，放松回桨，保持呼吸顺畅。"
                        : "放松肩膀，平稳踩踏，按体感调整；需要时可以随时暂停。",
                        machine == 2 ? "Drive with your legs, then pull. Recover smoothly and keep breathing comfortably."
                        : "Relax your shoulders and pedal smoothly. Follow how you feel and pause whenever needed.");
            }
        }
        if (message != RelayCallback.EMPTY) {
            lastMessageTime = now;
            lastMessageState = state;
            // Only active messages record the phase, so the phase-change check compares against
            // the last phase seen while active.
            if ("active".equals(state)) lastMessagePhase = TextJoiner.phaseLabel(phase);
        }
        return message;
    }

    /**
     * With no previous result, describes the current state with no sensor reading; otherwise
     * copies the given record, clearing its power target, sensor readiness and message and marking
     * no new completion.
     */
    public final RunRecord snapshot(RunRecord source) {
        return source == null ? new RunRecord(mode, machine, phaseFor(activeTime), activeTime,
                remainingSeconds(activeTime), -1, 0, 0, false, energy, (int) Math.floor(score),
                gameType(), progress(), completedCount, false,
                justCompleted() ? completedType : "none", justCompleted(),
                mode == 1 ? "none" : machine == 2 ? "river" : "forest_road", "unavailable",
                Double.NaN, false, RelayCallback.EMPTY, new RunSnapshot(this, "none"))
                : new RunRecord(source.kind, source.variant, source.tier, source.runId, source.combo,
                        -1, source.xp, source.level, false, source.avgPower, source.score, source.theme,
                        source.speedEstimate, source.endedAt, false, source.owner,
                        source.hasDistance, source.sourceTag, "unavailable", Double.NaN,
                        false, RelayCallback.EMPTY, new RunSnapshot(source));
    }

    public final boolean justCompleted() {
        // Measured in active time, so while no time is credited the completion keeps being
        // reported.
        return mode == 3 && completedAt >= 0L && activeTime - completedAt < 3000L;
    }
    /**
     * NaN passes through unchanged because Math.min and Math.max return NaN for it.
     */
    public static double clamp(double value, double max) { return Math.max(0.0, Math.min(max, value)); }
    public static boolean isFiniteValue(double value) { return !Double.isNaN(value) && !Double.isInfinite(value); }
    // The value if it is finite, within [0, max] and at most five seconds old; otherwise NaN.
    public static double validSample(double value, long timestamp, long now, double max) {
        // Timestamps after now or below zero are rejected too.
        return isFiniteValue(value) && value >= 0.0 && value <= max && timestamp >= 0L && timestamp <= now
                && now - timestamp <= 5000L ? value : Double.NaN;
    }
    // Adds without passing the limit.
    public static long saturatingAdd(long current, long delta, long limit) {
        // Expects current at most limit and delta not negative; comparing against limit - current
        // avoids overflow. Example: 3,299,000 plus 2,000 with limit 3,300,000 gives 3,300,000.
        return delta < limit - current ? current + delta : limit;
    }

}
