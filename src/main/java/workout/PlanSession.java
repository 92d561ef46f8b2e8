/*
 * Tracks the running distance of one cycling or rowing machine from timestamped samples, each
 * carrying either an integer distance counter or a speed. update() checks a sample, pairs it with
 * the previous accepted sample of the same kind and adds the distance covered between them.
 * reset() drops only that pairing, so the total survives gaps. restore() may seed a saved total
 * before the first sample, and snapshot() reports the total with a type label built from which
 * modes have contributed. Every method is synchronized on the instance, so all state is shared
 * under one lock.
 */
package workout;

import com.example.relay_apk.ui.AsyncCallback;

public final class PlanSession {

  /**
   * Upper bound, in the units of timestamp and count, on how far count may lag timestamp and on
   * how long or how many counts an interval may span.
   */
  private static final long MAX_SOURCE_AGE_MS = 5_000L;

  public final String machineName;

  public final String baseName;

  public final double maxSpeed;

  public final boolean rower;

  /**
   * Latest accepted non-negative timestamp, or -1 before the first sample; a later sample with a
   * smaller timestamp counts as a backward step.
   */
  public long lastTimestamp = -1L;

  /**
   * Last count seen from the current source; reset() keeps it so repeats and backward steps are
   * still caught, and only a change of sourceId clears it.
   */
  public long lastCount = -1L;

  /**
   * prevCount through lastSpeed form the pairing state that reset() clears; -1, empty or NaN means
   * the next sample opens a new interval.
   */
  public long prevCount = -1L;

  public long prevTimestamp = -1L;

  public long eventCount = -1L;

  public String sourceId = "";

  public double distance;

  public boolean available;

  public boolean counterMode;

  public boolean speedMode;

  public boolean partial;

  public String lastType = "";

  public double lastReading = Double.NaN;

  public double lastSpeed = Double.NaN;

  public PlanSession(String machine) {
    // Only these two names are accepted here, while update() compares its machine argument with
    // machineName, which is "rower_ftms" or "trainer_ftms".
    if (!"cycling".equals(machine) && !"rowing".equals(machine)) {
      throw new IllegalArgumentException("machine required");
    }
    rower = "rowing".equals(machine);
    machineName = rower ? "rower_ftms" : "trainer_ftms";
    baseName = machineName;
    maxSpeed = rower ? 60d : 150d;
  }

  /**
   * Accumulates distance from either a raw distance counter or a speed reading; any inconsistent
   * sample drops the pairing state so the next sample starts a fresh interval.
   */
  public final synchronized AsyncCallback update(
      double value, double speed, long count, String machine, String sourceId, long timestamp, boolean deltaKnown, long eventTimestamp) {
    // A negative or backward timestamp drops the pairing but leaves lastTimestamp as it was, so
    // the next sample must be at least as late as the last good one.
    if (timestamp < 0 || (lastTimestamp >= 0 && timestamp < lastTimestamp)) {
      reset();
      return snapshot();
    }
    lastTimestamp = timestamp;
    // A counter reading must be a whole number in 0..0xffffff; when both it and the speed are
    // valid, the counter wins below.
    boolean counter = Double.isFinite(value) && value >= 0 && value <= 0xffffff && value == Math.rint(value);
    boolean speedValid = Double.isFinite(speed) && speed >= 0 && speed <= maxSpeed;
    // count must lie within the last 5000 of timestamp: with timestamp 10000, counts 5001..10000
    // pass and 5000 fails.
    if (!machineName.equals(machine)
        || sourceId == null
        || sourceId.isEmpty()
        || sourceId.length() > 256
        || count < 0
        || count > timestamp
        || timestamp - count >= MAX_SOURCE_AGE_MS
        || (!counter && !speedValid)) {
      reset();
      return snapshot();
    }
    // A new source starts a new count sequence, so lastCount is cleared as well as the pairing,
    // while distance and the mode flags carry over.
    if (!this.sourceId.equals(sourceId)) {
      this.sourceId = sourceId;
      lastCount = -1L;
      reset();
    }
    // A repeated count adds nothing; a backward count always breaks the pairing, while a repeat
    // keeps it only when its delta is known.
    if (count < lastCount) {
      reset();
      return snapshot();
    } else if (count == lastCount) {
      if (!deltaKnown || eventTimestamp <= 0) reset();
      return snapshot();
    }
    lastCount = count;
    // The count is stored first so a later repeat is still caught, but without a positive
    // eventTimestamp no interval can be weighted.
    if (!deltaKnown || eventTimestamp <= 0) {
      reset();
      return snapshot();
    }
    String type = counter ? "counter" : "speed";
    available = true;
    if (counter) counterMode = true;
    else speedMode = true;
    eventCount = count;
    // Only consecutive samples of the same kind are paired; a switch between counter and speed
    // just opens a new interval.
    if (type.equals(lastType) && prevCount >= 0) {
      long counts = count - prevCount;
      long timeSpan = timestamp - prevTimestamp;
      if (counts > 0 && counts < MAX_SOURCE_AGE_MS && timeSpan > 0 && timeSpan < MAX_SOURCE_AGE_MS) {
        // The interval is credited for min(counts, timeSpan, eventTimestamp); for example counts
        // 1000, timeSpan 1200 and eventTimestamp 600 give a weight of 600.
        long weight = Math.min(counts, timeSpan);
        weight = Math.min(weight, Math.max(0, eventTimestamp));
        if (counter) {
          // With the trainer limit of 150 and counts 1000, the cap is 150 / 3.6 × 1000 / 1000 + 2,
          // about 43.7, so larger deltas are dropped.
          double delta = value - lastReading;
          // Reject counter jumps larger than the top speed could cover, plus a small slack.
          if (delta >= 0 && delta <= maxSpeed / 3.6d * counts / 1000d + 2d) {
            // The delta is scaled by weight / counts: a delta of 10 with weight 600 and counts
            // 1000 adds 6 and marks the total partial.
            double increment = delta * weight / counts;
            if (Double.isFinite(increment) && increment >= 0) {
              distance += increment;
              if (delta > 0 && weight < counts) partial = true;
            }
          }
        } else {
          // Trapezoid step over the previous and current speeds: 30 and 36 average 33, and 33 /
          // 3.6 × 1000 / 1000 adds about 9.17 for a weight of 1000.
          double average = (lastSpeed + speed) / 2d;
          double increment = average / 3.6d * weight / 1000d;
          if (Double.isFinite(increment) && increment >= 0) distance += increment;
        }
      }
    }
    // This sample becomes the start of the next interval even when its own interval was rejected
    // above.
    lastType = type;
    prevCount = count;
    prevTimestamp = timestamp;
    lastReading = value;
    lastSpeed = speed;
    return snapshot();
  }

  /**
   * Clears only the pairing; distance, lastCount, sourceId and the mode flags are kept.
   */
  public final synchronized void reset() {
    prevCount = -1L;
    prevTimestamp = -1L;
    lastType = "";
    lastReading = Double.NaN;
    lastSpeed = Double.NaN;
  }

  /** Restores a saved distance, only before any sample has been seen and only for a matching type. */
  public final synchronized boolean restore(Double value, boolean complete, String type) {
    // Any earlier sample or source blocks a restore, including a rejected sample that only set
    // lastTimestamp; values outside 0..100,000,000 are refused.
    if (available
        || lastTimestamp >= 0
        || lastCount >= 0
        || prevCount >= 0
        || !sourceId.isEmpty()
        || !Double.isFinite(value)
        || value < 0
        || value > 100_000_000D) return false;
    boolean counter = (baseName + "_counter").equals(type);
    boolean speed =
        (baseName + (rower ? "_pace_estimate" : "_speed_estimate")).equals(type);
    boolean mixed = (baseName + "_mixed_estimate").equals(type);
    // A counter total must come with complete false, and a speed, pace or mixed total with
    // complete true; any other type or pairing is refused.
    if (!((counter && !complete) || ((speed || mixed) && complete))) return false;
    distance = value;
    available = true;
    // A mixed type sets both modes, so snapshot() labels it as mixed again.
    counterMode = counter || mixed;
    speedMode = speed || mixed;
    partial = false;
    eventCount = -1L;
    return true;
  }

  public final synchronized AsyncCallback snapshot() {
    // Any speed contribution or partial counter interval makes the result an estimate.
    boolean estimate = speedMode || partial;
    // The label is mixed when a counter interval was partial or both modes have contributed;
    // counter samples alone give baseName + "_counter".
    String type =
        !available
            ? "unavailable"
            : !partial && (!counterMode || !speedMode)
                ? speedMode
                    ? baseName + (rower ? "_pace_estimate" : "_speed_estimate")
                    : baseName + "_counter"
                : baseName + "_mixed_estimate";
    // Distance is null until a sample or restore() sets available.
    return new AsyncCallback(available ? distance : null, estimate, type, eventCount);
  }
}
