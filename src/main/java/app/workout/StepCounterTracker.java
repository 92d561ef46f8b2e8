/*
 * Turns step-counter readings into a cadence in steps per minute, using a sliding window of recent
 * samples. snapshot reports that cadence as a SpeechSessionState whose status is waiting_steps,
 * fresh, stale or the state passed to stop. Times are in nanoseconds, and the longer staleness
 * limit applies when sensorName is phone_step_counter.
 */
package app.workout;

import java.util.ArrayDeque;

public final class StepCounterTracker {
    public final ArrayDeque<StepSample> samples = new ArrayDeque<>();
    public boolean active;
    public long lastSeenMs;
    public long lastStepMs;
    public long lastTimestamp = -1;
    public long startSteps;
    public long baselineSteps;
    public Integer cadence;
    public int stepCount;
    public String sensorName;
    public String status = "waiting_steps";

    public final void reset() {
        samples.clear();
        cadence = null;
        startSteps = 0;
        lastStepMs = 0;
        lastTimestamp = -1;
        baselineSteps = 0;
    }

    public final synchronized void stop(String state) {
        active = false;
        status = state;
        reset();
    }

    public final boolean isFresh(long now, long eventTimeMs) {
        if (!active || now <= 0 || now < lastSeenMs || now <= lastStepMs
                || eventTimeMs < now) {
            return false;
        }
        long maxAge = "phone_step_counter".equals(sensorName)
                ? 12_000_000_000L : 3_000_000_000L;
        return eventTimeMs - now <= maxAge;
    }

    public final synchronized SpeechSessionState snapshot(long now) {
        long age = startSteps > 0 && now >= startSteps
                ? (now - startSteps) / 1_000_000 : -1;
        if (!active) {
            return new SpeechSessionState(null, sensorName, status, age, stepCount);
        }
        if (startSteps > 0) {
            long maxAge = "phone_step_counter".equals(sensorName)
                    ? 12_000_000_000L : 3_000_000_000L;
            long ageMs = now - startSteps;
            if (now < startSteps || ageMs > maxAge) {
                return new SpeechSessionState(
                        null, sensorName, "stale", age, stepCount);
            }
        }
        Integer cadence = this.cadence;
        return new SpeechSessionState(
                cadence, sensorName,
                cadence == null ? "waiting_steps" : "fresh",
                age, stepCount);
    }

    public final void addSample(int limit, long timestampNs, long count) {
        samples.addLast(new StepSample(timestampNs, count));
        // Keeps at most 8 samples, and drops the oldest while more than 2 remain and the oldest is
        // more than 10 s older than the newest.
        while (samples.size() > 8
                || samples.size() > 2
                && timestampNs - samples.getFirst().timestampNs > 10_000_000_000L) {
            samples.removeFirst();
        }
        // Cadence is cleared on every sample. It is set again only when the window holds at least
        // limit samples and shows at least 2 steps within 15 s.
        cadence = null;
        if (samples.size() < limit) return;
        StepSample first = samples.getFirst();
        long steps = count - first.count;
        long duration = timestampNs - first.timestampNs;
        if (steps < 2 || duration <= 0 || duration > 15_000_000_000L) return;
        // For example, 20 steps over 8 s give round(20*60/8) = 150. Any result outside 50..300
        // leaves cadence null.
        long measured = Math.round(steps * 60_000_000_000d / duration);
        if (measured >= 50 && measured <= 300) cadence = (int) measured;
    }
}
