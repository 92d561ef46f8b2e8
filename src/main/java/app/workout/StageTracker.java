/*
 * Tracks a workout against a plan of ordered stages, each ended by a duration or distance target.
 * Callers pass cumulative totals since recording began: seconds, metres, heart-rate sum and sample
 * count. advance checks these totals and stores them as the last values, while the base values
 * mark where the current stage started, so a stage's share is last minus base. Completing or
 * skipping a stage appends a WorkoutSummary and moves the base to the last values. toJson and
 * restore round-trip this state, and buildResult turns it into a CourseProjection.
 */
package app.workout;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.location.CourseProjection;
import app.plan.PlanContext;
import app.plan.PlanStage;

public final class StageTracker {
  private static final long MAX_DURATION_SECONDS = 24L * 60L * 60L;
  private static final double MAX_DISTANCE_METERS = 200_000.0;
  private static final long MIN_BPM = 20L;
  private static final long MAX_BPM = 240L;

  public final PlanContext prescription;
  public final ArrayList<WorkoutSummary> results = new ArrayList<>();
  public long baseSeconds;
  public double baseMeters;
  public long baseHrSum;
  public int baseHrCount;
  public long lastSeconds;
  public double lastMeters;
  public long lastHrSum;
  public int lastHrCount;
  /**
   * Set once finishWith has recorded its final sample; after that no stage results are added.
   */
  public boolean sealed;

  /**
   * Requires 1 to 64 stages, each with an index equal to its position, a unique id and at least
   * one target.
   */
  public StageTracker(PlanContext prescription) {
    if (prescription == null || prescription.stages.isEmpty() || prescription.stages.size() > 64) {
      throw new IllegalArgumentException("executable prescription required");
    }
    final var identifiers = new HashSet<String>();
    for (var i = 0; i < prescription.stages.size(); i++) {
      final var stage = prescription.stages.get(i);
      if (stage.index != i || !identifiers.add(stage.id) || (stage.durationS == null && stage.distanceM == null)) {
        throw new IllegalArgumentException("invalid ordered stages");
      }
    }
    this.prescription = prescription;
  }

  /**
   * The arguments come in the order distance, heart count, duration, heart sum, which differs from
   * skipStage. At most one stage completes per call and any overshoot stays with it: a 300 s stage
   * reported at 320 s records 320 s, and the next stage starts at 320.
   */
  public synchronized boolean recordStage(
      double distanceMetres,
      int heartCount,
      long duration,
      long heartSum
  ) {
    if (sealed || isComplete()) return false;
    advance(distanceMetres, heartCount, duration, heartSum);
    if (isStageSatisfied(currentStage(), getSessionSeconds(), getSessionMeters())) {
      results.add(stageResult("completed"));
      baseSeconds = lastSeconds;
      baseMeters = lastMeters;
      baseHrSum = lastHrSum;
      baseHrCount = lastHrCount;
      return true;
    }
    return false;
  }

  public synchronized boolean skipStage(
      String identifier,
      long duration,
      double distanceMetres,
      long heartSum,
      int heartCount
  ) {
    // Only the current stage may be skipped. A stage whose target is already met is recorded as
    // completed. Otherwise it is recorded as skipped if nothing, heart samples included, accrued
    // since it began, and as partial if anything did.
    if (sealed || isComplete() || !currentStage().id.equals(identifier)) return false;
    if (recordStage(distanceMetres, heartCount, duration, heartSum)) return true;
    final var status =
        getSessionSeconds() == 0 && getSessionMeters() == 0 && lastHrCount == baseHrCount
            ? "skipped"
            : "partial";
    results.add(stageResult(status));
    baseSeconds = lastSeconds;
    baseMeters = lastMeters;
    baseHrSum = lastHrSum;
    baseHrCount = lastHrCount;
    return true;
  }

  public synchronized CourseProjection finishWith(
      double distanceMetres,
      int heartCount,
      long duration,
      long heartSum
  ) {
    // When the tracker is already complete or sealed, the arguments are ignored and only the
    // result is rebuilt.
    if (!sealed && !isComplete()) {
      recordStage(distanceMetres, heartCount, duration, heartSum);
      sealed = true;
    }
    return buildResult();
  }

  public synchronized boolean isComplete() {
    return results.size() == prescription.stages.size();
  }

  /**
   * Results are appended in stage order, so their count is the index of the current stage.
   */
  public synchronized PlanStage currentStage() {
    if (isComplete()) return null;
    return prescription.stages.get(results.size());
  }

  public synchronized long getSessionSeconds() {
    return lastSeconds - baseSeconds;
  }

  public synchronized double getSessionMeters() {
    return lastMeters - baseMeters;
  }

  public synchronized long getLastSeconds() {
    return lastSeconds;
  }

  public synchronized double getLastMeters() {
    return lastMeters;
  }

  public synchronized long getLastHrSum() {
    return lastHrSum;
  }

  public synchronized int getLastHrCount() {
    return lastHrCount;
  }

  /**
   * Either target is enough, so a stage with both ends at whichever is reached first.
   */
  public static boolean isStageSatisfied(PlanStage stage, long seconds, double meters) {
    return (stage.durationS != null && seconds >= stage.durationS)
        || (stage.distanceM != null && meters >= stage.distanceM);
  }

  /**
   * Validates the totals, requires that none goes backwards, and checks the new heart samples on
   * their own. Example: going from count 10 and sum 1500 to count 12 and sum 1800 adds 2 samples
   * summing 300, inside the allowed 40 to 480. On any failure nothing is stored.
   */
  public void advance(double distanceMetres, int heartCount, long duration, long heartSum) {
    validateEvidence(distanceMetres, heartCount, duration, heartSum);
    if (duration < lastSeconds
        || distanceMetres < lastMeters
        || heartSum < lastHrSum
        || heartCount < lastHrCount) {
      throw new IllegalArgumentException("recording evidence moved backwards");
    }
    validateCounters(heartCount - lastHrCount, heartSum - lastHrSum);
    lastSeconds = duration;
    lastMeters = distanceMetres;
    lastHrSum = heartSum;
    lastHrCount = heartCount;
  }

  /**
   * Covers the current stage from its base to the last values. It needs an incomplete plan,
   * because currentStage is null otherwise.
   */
  public WorkoutSummary stageResult(String status) {
    return new WorkoutSummary(
        currentStage().id,
        status,
        getSessionSeconds(),
        getSessionMeters(),
        lastHrSum - baseHrSum,
        lastHrCount - baseHrCount
    );
  }

  /**
   * Lists the stored results, plus a partial record when stages remain and progress accrued since
   * the last boundary. The overall status is completed only when every stage completed and time
   * was recorded, partial when any time was recorded, and aborted otherwise.
   */
  public synchronized CourseProjection buildResult() {
    final var records = new ArrayList();
    var allComplete = isComplete();
    for (final var result : results) {
      records.add(result.toRecord());
      allComplete &= "completed".equals(result.title);
    }
    if (!isComplete() && (getSessionSeconds() > 0 || getSessionMeters() > 0 || lastHrCount > baseHrCount)) {
      records.add(stageResult("partial").toRecord());
    }
    final var stageIds = new HashSet<String>();
    for (final var stage : prescription.stages) stageIds.add(stage.id);
    final var status =
        allComplete && lastSeconds > 0
            ? "completed"
            : lastSeconds > 0
                ? "partial"
                : "aborted";
    return CourseProjection.create(status, records, stageIds);
  }

  /**
   * Allows up to 24 hours and a finite, non-negative distance of up to 200 km.
   */
  public static void validateEvidence(double distanceMetres, int heartCount, long duration, long heartSum) {
    if (duration < 0
        || duration > MAX_DURATION_SECONDS
        || !Double.isFinite(distanceMetres)
        || distanceMetres < 0
        || distanceMetres > MAX_DISTANCE_METERS) {
      throw new IllegalArgumentException("invalid recording evidence");
    }
    validateCounters(heartCount, heartSum);
  }

  /**
   * Each heart sample must average 20 to 240 bpm: 10 samples need a sum from 200 to 2400, and zero
   * samples need a sum of 0.
   */
  public static void validateCounters(int heartCount, long heartSum) {
    if (heartCount < 0 || heartCount > 1_000_000
        || heartSum < MIN_BPM * (long) heartCount
        || heartSum > MAX_BPM * (long) heartCount) {
      throw new IllegalArgumentException("invalid observed heart-rate counters");
    }
  }

  /**
   * Writes version 1 with the plan id, revision, prescription fingerprint, both base and last
   * totals, the seal and every result. A payload over 65536 UTF-8 bytes is refused, and JSON
   * errors become IllegalArgumentException.
   */
  public synchronized String toJson() {
    try {
      final var stages = new JSONArray();
      for (final var result : results) {
        stages.put(
            new JSONObject()
                .put("id", result.type)
                .put("status", result.title)
                .put("seconds", result.durationSec)
                .put("meters", result.distanceM)
                .put("hr_sum", result.totalValue)
                .put("hr_count", result.divisor)
        );
      }
      final var payload =
          new JSONObject()
              .put("version", 1)
              .put("plan_session_id", prescription.planSessionId)
              .put("revision", prescription.revision)
              .put("prescription_sha256", fingerprint(prescription))
              .put("base_seconds", baseSeconds)
              .put("base_meters", baseMeters)
              .put("base_hr_sum", baseHrSum)
              .put("base_hr_count", baseHrCount)
              .put("last_seconds", lastSeconds)
              .put("last_meters", lastMeters)
              .put("last_hr_sum", lastHrSum)
              .put("last_hr_count", lastHrCount)
              .put("sealed", sealed)
              .put("results", stages)
              .toString();
      if (payload.getBytes(StandardCharsets.UTF_8).length > 65536) {
        throw new IllegalArgumentException("stage snapshot too large");
      }
      return payload;
    } catch (JSONException error) {
      throw new IllegalArgumentException("stage snapshot failed", error);
    }
  }

  /**
   * Rebuilds a tracker only for the same plan session, revision and fingerprint, and checks that
   * the snapshot is self-consistent before returning it.
   */
  public static StageTracker restore(PlanContext prescription, String snapshot) {
    if (snapshot == null || snapshot.getBytes(StandardCharsets.UTF_8).length > 65536) {
      throw new IllegalArgumentException("missing or oversized stage snapshot");
    }
    try {
      final var payload = new JSONObject(snapshot);
      if (readLong("version", payload) != 1
          || !prescription.planSessionId.equals(payload.getString("plan_session_id"))
          || readLong("revision", payload) != prescription.revision
          || !fingerprint(prescription).equals(payload.getString("prescription_sha256"))
      ) {
        throw new IllegalArgumentException("stage snapshot prescription mismatch");
      }
      final var tracker = new StageTracker(prescription);
      final var stages = payload.getJSONArray("results");
      if (stages.length() > prescription.stages.size()) {
        throw new IllegalArgumentException("too many stage results");
      }
      var duration = 0L;
      var distance = 0.0;
      var heartBeats = 0L;
      var heartSamples = 0;
      for (var index = 0; index < stages.length(); index++) {
        final var record = stages.getJSONObject(index);
        final var expectedStage = prescription.stages.get(index);
        final var status = record.getString("status");
        final var seconds = readLong("seconds", record);
        final var heartRate = readLong("hr_sum", record);
        final var meters = readDouble("meters", record);
        final var heartCount = readInt("hr_count", record);
        validateEvidence(meters, heartCount, seconds, heartRate);
        // Each result must name the stage at its index. A completed result must meet its stage's
        // target, and a skipped result must hold only zeros.
        if (!expectedStage.id.equals(record.getString("id"))
            || (!"completed".equals(status)
                && !"partial".equals(status)
                && !"skipped".equals(status))
            || ("completed".equals(status)
                && !isStageSatisfied(expectedStage, seconds, meters))
            || ("skipped".equals(status)
                && (seconds != 0 || meters != 0 || heartCount != 0))) {
          throw new IllegalArgumentException("invalid recovered stage result");
        }
        tracker.results.add(
            new WorkoutSummary(expectedStage.id, status, seconds, meters, heartRate, heartCount)
        );
        duration += seconds;
        distance += meters;
        heartBeats += heartRate;
        heartSamples += heartCount;
      }
      tracker.baseSeconds = readLong("base_seconds", payload);
      tracker.baseMeters = readDouble("base_meters", payload);
      tracker.baseHrSum = readLong("base_hr_sum", payload);
      tracker.baseHrCount = readInt("base_hr_count", payload);
      // The base must equal the sum of the results, with metres within 1e-6, because each
      // completed or skipped stage moved the base by its own share.
      if (tracker.baseSeconds != duration
          || Math.abs(tracker.baseMeters - distance) > 0.000001
          || tracker.baseHrSum != heartBeats
          || tracker.baseHrCount != heartSamples) {
        throw new IllegalArgumentException("stage snapshot totals do not match");
      }
      // Starting last at base and replaying the stored last values through advance applies the
      // same backward and heart-rate checks to the in-progress share.
      tracker.lastSeconds = tracker.baseSeconds;
      tracker.lastMeters = tracker.baseMeters;
      tracker.lastHrSum = tracker.baseHrSum;
      tracker.lastHrCount = tracker.baseHrCount;
      final var lastSeconds = readLong("last_seconds", payload);
      final var lastMeters = readDouble("last_meters", payload);
      final var lastHrSum = readLong("last_hr_sum", payload);
      tracker.advance(
          lastMeters,
          readInt("last_hr_count", payload),
          lastSeconds,
          lastHrSum
      );
      // getBoolean would also accept the text true or false, so the instanceof check is what
      // admits only a JSON boolean.
      if (!(payload.get("sealed") instanceof Boolean)) {
        throw new IllegalArgumentException("invalid sealed state");
      }
      tracker.sealed = payload.getBoolean("sealed");
      // Once every stage has a result, no progress may remain unassigned, so the last values must
      // equal the summed totals.
      if (tracker.isComplete()
          && (tracker.lastSeconds != duration
              || Math.abs(tracker.lastMeters - distance) > 0.000001
              || tracker.lastHrSum != heartBeats
              || tracker.lastHrCount != heartSamples)) {
        throw new IllegalArgumentException("unassigned progress after final stage");
      }
      return tracker;
    } catch (JSONException error) {
      throw new IllegalArgumentException("invalid stage snapshot", error);
    }
  }

  /**
   * Accepts only a JSON number whose value is a whole long: 3.0 gives 3, while 1.5, a string or a
   * non-finite value is refused.
   */
  public static long readLong(String name, JSONObject source) throws JSONException {
    final var value = source.get(name);
    if (!(value instanceof Number number)) {
      throw new IllegalArgumentException("numeric stage field required");
    }
    final var decimal = number.doubleValue();
    final var integer = number.longValue();
    if (!Double.isFinite(decimal) || decimal != integer) {
      throw new IllegalArgumentException("integer stage field required");
    }
    return integer;
  }

  public static int readInt(String name, JSONObject source) throws JSONException {
    final var value = readLong(name, source);
    if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("stage integer overflow");
    }
    return (int) value;
  }

  public static double readDouble(String name, JSONObject source) throws JSONException {
    final var value = source.get(name);
    if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) {
      throw new IllegalArgumentException("finite stage number required");
    }
    return number.doubleValue();
  }

  /**
   * Returns the SHA-256 of the prescription's JSON text in UTF-8 as 64 lowercase hex characters;
   * any failure becomes IllegalArgumentException.
   */
  public static String fingerprint(PlanContext prescription) {
    try {
      final var digest =
          MessageDigest.getInstance("SHA-256")
              .digest(prescription.toJson().toString().getBytes(StandardCharsets.UTF_8));
      final var hexadecimal = new StringBuilder();
      for (final var value : digest) {
        hexadecimal.append(String.format(Locale.ROOT, "%02x", value));
      }
      return hexadecimal.toString();
    } catch (Exception error) {
      throw new IllegalArgumentException("cannot fingerprint prescription", error);
    }
  }
}
