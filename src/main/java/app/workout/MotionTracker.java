/*
 * Tracks whether a machine workout is moving or resting from timed speed, incline and cadence
 * facts, and decides when to hand out a rest or resume coaching message. update is the single
 * entry point. It checks the mode and the clock, asks detectMotion for the newest fact, extends or
 * restarts a streak of same-kind facts, and moves the state. It then returns through result, which
 * applies expiry and spacing to any pending message. All counters live in public fields shared
 * across calls, and reset returns them to their start values. Confirmed stillness and confirmed
 * motion alternate, each arming the other.
 */
package app.workout;

/**
 * Turns machine samples into motion states and optional rest/resume feedback:
 * 1. A fresh speed fact above 3, or an incline fact above zero, is motion.
 * 2. Otherwise a fresh speed fact of at most 3, or an incline fact of zero,
 *    is stillness.
 * 3. While no speed or incline fact has been seen, cadence above 0.5 is
 *    motion and cadence zero is stillness.
 * 4. A fact counts only when it is newer than the last one; facts of the same
 *    kind less than 5 seconds apart form one streak.
 * 5. Motion after a rest is confirmed after 2 seconds and at least three
 *    facts and may issue the resume feedback. Stillness is confirmed after
 *    6 seconds and at least three facts and may issue the rest feedback once
 *    the session had been active.
 * 6. A completed session or missing motion input clears all evidence and
 *    feedback at once.
 */
public final class MotionTracker {
    private static final int ACTIVE = 1;
    private static final int PAUSED = 2;
    private static final int CONFIRMING_ACTIVE = 3;
    private static final int CONFIRMING_PAUSE = 4;
    private static final int ACTIVE_QUIET = 5;
    private static final int COMPLETED_QUIET = 6;
    private static final int STOPPED_QUIET = 7;

    private static final int MOTION = 1;
    private static final int STILL = 2;
    private static final long MOTION_CONFIRMATION_MS = 2_000L;
    private static final long QUIET_CONFIRMATION_MS = 6_000L;
    private static final long FACT_WINDOW_MS = 5_000L;
    private static final int MIN_FACT_COUNT = 3;
    private static final long FEEDBACK_TTL_MS = 15_000L;
    private static final long FEEDBACK_MIN_SPACING_MS = 12_000L;
    private static final double SPEED_EPSILON = 3.0d;

    /**
     * Starts as ACTIVE, and only update and reset change it.
     */
    public int state = ACTIVE;
    /**
     * Set by any motion fact while resumed is false and cleared only by reset, so the rest message
     * needs at least one motion fact first.
     */
    public boolean restPending;
    /**
     * True after a confirmed stillness and false again after a confirmed motion. It decides which
     * of the two confirmations update is waiting for.
     */
    public boolean resumed;
    /**
     * Once a fresh speed or incline fact has appeared, cadence is ignored until reset.
     */
    public boolean motionSeen;
    public int mode;
    /**
     * Time of the latest accepted sample, used to spot a clock that runs backwards.
     */
    public long lastInputMs = -1L;
    /**
     * Holds the evidence code of the current streak, MOTION or STILL, rather than a count.
     * streakLength is the number of facts in that streak.
     */
    public int streakCount;
    public int streakLength;
    public long streakStartMs = -1L;
    public long lastEvidenceMs = -1L;
    public String feedbackKey = "";
    public long feedbackIssuedMs = -1L;
    public long feedbackId;
    /**
     * Never reset, so each issued message gets a fresh id, starting at 1 and rising across resets.
     */
    public long nextFeedbackId;
    /**
     * Issue time of the last message actually released. clearFeedback leaves it alone, so spacing
     * still holds after a pending message is cleared.
     */
    public long lastFeedbackMs = -1L;

    /** Feeds one sample and returns the resulting state with any due feedback. */
    public final synchronized MotionStatus update(SensorSample sample, int activityMode,
            boolean terminalIntervalDue, boolean motionInputAvailable,
            boolean aiMotionFeedback) {
        if (activityMode == 0 || sample.nowMs < 0L) {
            throw new IllegalArgumentException(
                    "input, machine and monotonic clock are required");
        }
        int oldState = state;
        // Switching to another nonzero mode wipes all evidence. reset sets mode to 0 before the
        // next line reassigns it.
        if (mode != 0 && mode != activityMode) {
            reset();
        }
        mode = activityMode;

        // When terminalIntervalDue is false, everything is reset, mode included, and STOPPED_QUIET
        // is reported as a change.
        if (!terminalIntervalDue) {
            reset();
            state = STOPPED_QUIET;
            return result(sample.nowMs, true, aiMotionFeedback);
        }

        // A sample older than the last one drops the streak and the message but keeps lastInputMs.
        // Every later sample stamped before that time takes this branch again.
        if (lastInputMs >= 0L && sample.nowMs < lastInputMs) {
            streakCount = 0;
            streakLength = 0;
            streakStartMs = -1L;
            lastEvidenceMs = -1L;
            clearFeedback();
            state = ACTIVE;
            return result(sample.nowMs, true, aiMotionFeedback);
        }
        lastInputMs = sample.nowMs;

        // changed is true only if the quiet state differs from the previous one, so a run of
        // stopped samples reports a change only once.
        if (sample.stopped || !motionInputAvailable) {
            streakCount = 0;
            streakLength = 0;
            streakStartMs = -1L;
            lastEvidenceMs = -1L;
            clearFeedback();
            state = sample.stopped ? COMPLETED_QUIET : STOPPED_QUIET;
            return result(sample.nowMs, oldState != state, aiMotionFeedback);
        }

        Checkpoint checkpoint = sample.valid
                ? detectMotion(sample, activityMode)
                : Checkpoint.EMPTY;
        int evidence = checkpoint.code;
        if (evidence == 0) {
            streakCount = 0;
            streakLength = 0;
            streakStartMs = -1L;
            lastEvidenceMs = -1L;
            clearFeedback();
            state = ACTIVE;
            return result(sample.nowMs, oldState != ACTIVE, aiMotionFeedback);
        }
        long eventMs = checkpoint.timeMillis;
        // A fact no newer than the last one leaves state and streak as they were.
        if (eventMs <= lastEvidenceMs) {
            return result(sample.nowMs, oldState == PAUSED && state != PAUSED,
                    aiMotionFeedback);
        }
        // Example: motion facts at 1000, 2000 and 3200 ms form one streak of length 3 spanning
        // 2200 ms. A fact 5000 ms or more after the previous one, or a fact of the other kind,
        // starts a new streak of length 1.
        if (streakCount == evidence && lastEvidenceMs >= 0L
                && eventMs - lastEvidenceMs < FACT_WINDOW_MS) {
            streakLength++;
        } else {
            streakCount = evidence;
            streakStartMs = eventMs;
            streakLength = 1;
        }
        lastEvidenceMs = eventMs;
        if (evidence == MOTION) {
            if ("motion_rest".equals(feedbackKey)) {
                clearFeedback();
            }
            // Motion with resumed still false arms the rest message. Otherwise the motion must
            // span 2000 ms and three facts, as in the example above, before the resume message is
            // issued.
            if (!resumed) {
                state = PAUSED;
                restPending = true;
            } else if (checkpoint.timeMillis - streakStartMs < MOTION_CONFIRMATION_MS
                    || streakLength < MIN_FACT_COUNT) {
                state = ACTIVE_QUIET;
            } else {
                state = PAUSED;
                resumed = false;
                restPending = true;
                issueFeedback("motion_resume", sample.nowMs,
                        aiMotionFeedback);
            }
        } else {
            if ("motion_resume".equals(feedbackKey)) {
                clearFeedback();
            }
            // Example: stillness facts at 0, 3000 and 6000 ms span 6000 ms with three facts, so
            // they confirm. The message is issued only on the first confirmation after a confirmed
            // motion or a reset.
            if (checkpoint.timeMillis - streakStartMs < QUIET_CONFIRMATION_MS
                    || streakLength < MIN_FACT_COUNT) {
                state = CONFIRMING_ACTIVE;
            } else {
                state = CONFIRMING_PAUSE;
                if (!resumed) {
                    resumed = true;
                    if (restPending) {
                        issueFeedback("motion_rest", sample.nowMs,
                                aiMotionFeedback);
                    }
                }
            }
        }
        // Only a move away from PAUSED counts as a change here, and entering PAUSED reports false.
        boolean changed = oldState == PAUSED && state != PAUSED;
        return result(sample.nowMs, changed, aiMotionFeedback);
    }

    public final Checkpoint detectMotion(SensorSample sample, int activityMode) {
        // Mode 1 widens the accepted incline and cadence ranges, while speed uses the same range
        // in every mode.
        boolean motionEligible = activityMode == 1;
        long speedTs = sample.speedMs;
        final boolean recentSpeed = isValidSample(
                sample.speed, speedTs, sample.nowMs, 3_000.0d);
        long inclineTs = sample.inclineMs;
        final boolean recentIncline = isValidSample(sample.incline, inclineTs,
                sample.nowMs, motionEligible ? 300.0d : 120.0d);
        long cadenceTs = sample.cadenceMs;
        final boolean recentCadence = isValidSample(sample.cadence, cadenceTs,
                sample.nowMs, motionEligible ? 150.0d : 60.0d);
        if (recentSpeed || recentIncline) motionSeen = true;

        // Motion wins over stillness: speed 2 with incline 1 yields MOTION, stamped with the newer
        // of the qualifying timestamps.
        long motionTs = -1L;
        if (recentSpeed && sample.speed > SPEED_EPSILON) motionTs = speedTs;
        if (recentIncline && sample.incline > 0.0d) {
            motionTs = Math.max(motionTs, inclineTs);
        }
        if (motionTs >= 0L) return new Checkpoint(MOTION, motionTs);

        long stillTs = -1L;
        if (recentSpeed && sample.speed <= SPEED_EPSILON) stillTs = speedTs;
        if (recentIncline && sample.incline == 0.0d) {
            stillTs = Math.max(stillTs, inclineTs);
        }
        if (stillTs >= 0L) return new Checkpoint(STILL, stillTs);

        // A cadence between 0 and 0.5, such as 0.3, is neither motion nor stillness and yields no
        // evidence.
        if (!motionSeen && recentCadence) {
            if (sample.cadence > 0.5d) return new Checkpoint(MOTION, cadenceTs);
            if (sample.cadence == 0.0d) return new Checkpoint(STILL, cadenceTs);
        }
        return Checkpoint.EMPTY;
    }

    /**
     * A reading counts if it is finite, within 0 to max, not later than now, and under 5000 ms
     * old. At now = 10000, a timestamp of 5000 fails and 5001 passes.
     */
    public static boolean isValidSample(double value, long eventMs,
            long nowMs, double max) {
        return Double.isFinite(value) && value >= 0.0d && value <= max
                && eventMs >= 0L && eventMs <= nowMs
                && nowMs - eventMs < 5_000L;
    }

    public final MotionStatus result(long nowMs, boolean changed,
            boolean aiMotionFeedback) {
        // With feedback disabled, any pending message is dropped and the returned id is 0.
        // Otherwise, messages 15000 ms old or older, or stamped after now, expire.
        boolean fresh = aiMotionFeedback;
        if (!fresh) {
            clearFeedback();
        } else if (!feedbackKey.isEmpty() && (nowMs < feedbackIssuedMs
                || nowMs - feedbackIssuedMs >= FEEDBACK_TTL_MS)) {
            clearFeedback();
        }
        // Spacing holds when no previous feedback time is set, when the pending feedback is the one
        // already released, or when at least 12 s have passed since it.
        boolean spacingSatisfied = !feedbackKey.isEmpty()
                && (lastFeedbackMs < 0L || lastFeedbackMs == feedbackIssuedMs
                || nowMs - lastFeedbackMs >= FEEDBACK_MIN_SPACING_MS);
        // Recording the issue time makes later calls see lastFeedbackMs equal to feedbackIssuedMs,
        // so a released message keeps being returned until it expires. Example: a rest message is
        // released at 10000 ms. A resume message issued at 16000 ms is held back until 22000 ms,
        // which is still within its 15000 ms lifetime.
        if (fresh && spacingSatisfied) {
            lastFeedbackMs = feedbackIssuedMs;
        }
        String allowedKey = spacingSatisfied ? feedbackKey : "";
        String feedback = "";
        String feedbackEnglish = "";
        // Mode 2 selects the rowing wording and any other mode the pedaling wording. A withheld
        // message yields empty texts.
        if (allowedKey.equals("motion_rest")) {
            feedbackEnglish = mode == 2
                    ? "Take an easy recovery. Relax your grip and shoulders, breathe steadily, and row gently when ready."
                    : "Take an easy recovery. Relax your shoulders, breathe steadily, and pedal comfortably when ready.";
            feedback = mode == 2
                    ? "先缓一缓，放松握把和肩膀，平稳呼吸。准备好了再轻松划桨。"
                    : "先缓一缓，放松肩膀，平稳呼吸。准备好了再按舒适节奏踩踏。";
        } else if (allowedKey.equals("motion_resume")) {
            feedbackEnglish = mode == 2
                    ? "Your rowing rhythm is back. Keep it smooth; there is no need to catch up."
                    : "Your pedaling rhythm is back. Keep it steady; there is no need to catch up.";
            feedback = mode == 2
                    ? "节奏恢复得不错，保持顺畅划桨，不必急着追赶。"
                    : "节奏恢复得不错，保持平稳踩踏，不必急着追赶。";
        }
        return new MotionStatus(
                state, changed, allowedKey, feedback, feedbackEnglish,
                fresh && spacingSatisfied ? feedbackId : 0L);
    }

    /**
     * Also forgets the last release time, so spacing never holds back the first message after a
     * reset.
     */
    public final synchronized void reset() {
        state = ACTIVE; restPending = false; resumed = false;
        motionSeen = false; mode = 0; lastInputMs = -1L;
        streakCount = 0; streakLength = 0;
        streakStartMs = -1L; lastEvidenceMs = -1L;
        clearFeedback();
        lastFeedbackMs = -1L;
    }

    /**
     * With feedback disabled, nothing is stored and any older pending message is dropped.
     */
    private void issueFeedback(String key, long nowMs,
            boolean aiMotionFeedback) {
        if (!aiMotionFeedback) {
            clearFeedback();
            return;
        }
        feedbackKey = key;
        feedbackIssuedMs = nowMs;
        feedbackId = ++nextFeedbackId;
    }

    public final void clearFeedback() {
        feedbackKey = "";
        feedbackIssuedMs = -1L;
        feedbackId = 0L;
    }
}
