/*
 * Runs a virtual race between the player and three simulated riders that start ahead and move at
 * fixed rates. begin scopes the engine to an activity type and session token. Each onSample call
 * passes a chain of gates; on any failure it publishes a status through publishStatus, which
 * clears the rate baseline. An accepted reading either sets a new baseline or integrates the
 * player's pace over the elapsed time, moves the riders and counts overtakes. PaceSnapshot reads
 * the public fields to build each snapshot.
 */
package app.workout;

import java.util.HashSet;

public final class PaceEngine {
  public static final String[] LANE_IDS = {"easy", "steady", "quick"};
  public static final String[] LANE_NAMES_ZH = {"慢节奏", "稳定节奏", "快节奏"};
  public static final String[] LANE_NAMES_EN = {"Easy pace", "Steady pace", "Quick pace"};
  public static final double[] LANE_RATES = {5.4, 6.2, 7.0};
  public static final double[] LANE_INITIAL = {18, 34, 52};

  /**
   * begin sets this to its token and revocations leave it unchanged, so it stays the prefix that
   * every revocation token must carry.
   */
  public String epoch = "";

  public String machine = "";

  public long revokeCount;

  public long activeMillis;

  public double playerProgress;

  public double playerPace;

  public long overtakeCount;

  public long feedbackMillis;

  public String overtakenLane = "";

  public double lastRate = Double.NaN;

  public long lastMetricStamp = -1;

  public long lastActivityStamp = -1;

  public long lastMonoStamp = -1;

  public long lastSeqStamp = -1;

  /**
   * These are high-water marks over every sample that got past the game checks. Unlike the
   * baseline fields, publishStatus does not clear them; only resetState does. A clock that moves
   * back is therefore still refused after a pause.
   */
  public long lastActivityClock = -1;

  public long lastMonoClock = -1;

  public long lastSequence = -1;

  public String lastMetric = "";

  public final double[] laneDistances = new double[3];

  public final boolean[] laneReached = new boolean[3];

  public final HashSet<String> revokedTokens = new HashSet<>();

  public int activityType = 1;

  public long powerStamp = -1;

  public long cadenceStamp = -1;

  public long speedStamp = -1;

  public long otherStamp = -1;

  public PaceSnapshot snapshot;

  /**
   * Requires a non-empty token of at most 256 characters and a nonzero activity type. Type 2 is
   * reported as rowing and any other value as cycling. It starts a fresh revocation history and a
   * fresh race.
   */
  public synchronized void begin(int activityType, String machine) {
    if (machine == null || machine.isEmpty() || machine.length() > 256 || activityType == 0) {
      throw new IllegalArgumentException("scoped epoch and machine required");
    }
    this.machine = machine;
    this.epoch = machine;
    this.activityType = activityType;
    revokeCount = 0;
    revokedTokens.clear();
    resetState();
    snapshot = new PaceSnapshot(this, "waiting", "unavailable");
  }

  public synchronized void onSample(GameSnapshot received, SensorSample sample, boolean active) {
    if (sample.activityClock < 0 || sample.monoClock < 0) {
      throw new IllegalArgumentException("nonnegative activity and monotonic clocks required");
    }
    if (epoch.isEmpty()) {
      publishStatus("waiting");
      return;
    }
    if (sample.activityClock < lastActivityClock || sample.monoClock < lastMonoClock) {
      publishStatus("waiting");
      return;
    }
    // A token mismatch suspends. A newer revocation token is accepted here and resets the whole
    // race before this sample goes on.
    if (!acceptSession(received.epoch)) {
      publishStatus("suspended");
      return;
    }
    if (!active) {
      publishStatus("inactive");
      return;
    }
    if (sample.paused) {
      publishStatus("paused");
      return;
    }
    if (!sample.ready) {
      publishStatus("waiting");
      return;
    }
    // While the game itself is not active, the virtual riders gain no progress either.
    if (!"active".equals(received.state)) {
      final var state = received.state;
      publishStatus("paused".equals(state) || "suspended".equals(state) || "resting".equals(state) ? state : "waiting");
      return;
    }
    // Steady effort and device speed are accepted for every activity; stroke count and cadence
    // estimate are accepted only when rowing (type 2). The variant must be classic, or rower_rpg
    // when rowing.
    final var acceptedSource =
        "steady_effort".equals(received.source)
            || "device_speed".equals(received.source)
            || (activityType == 2
                && ("stroke_count".equals(received.source)
                    || "cadence_estimate".equals(received.source)));
    if (!acceptedSource || (!"classic".equals(received.variant) && !(activityType == 2 && "rower_rpg".equals(received.variant)))) {
      publishStatus("waiting");
      return;
    }
    final var activityClock = sample.activityClock;
    final var monoClock = sample.monoClock;
    final var sceneMillis = received.activeSceneMillis;
    final var atElapsedMs = received.atElapsedMs;
    // The game snapshot must be stamped at exactly this sample's activity clock. Its scene counter
    // must be nonnegative and not behind the last one accepted.
    if (atElapsedMs != activityClock
        || atElapsedMs < 0
        || atElapsedMs > activityClock
        || activityClock - atElapsedMs >= 5_000
        || sceneMillis < 0
        || activityClock < lastActivityClock
        || monoClock < lastMonoClock
        || sceneMillis < lastSequence) {
      publishStatus("waiting");
      return;
    }
    // The marks are committed before the reading is checked. A sample whose reading turns out
    // invalid still raises the floor for later samples.
    lastActivityClock = activityClock;
    lastMonoClock = monoClock;
    lastSequence = sceneMillis;
    PaceSnapshot result;
    final var reading = SampleMetrics.applyStrokeOverride(
        SampleMetrics.resolveMetric(sample, activityType), received, sample.elapsedMs);
    if (!reading.valid) {
      publishStatus(reading.resting ? "resting" : "waiting");
      return;
    }
    final var metric = reading.metric;
    final var value = reading.value;
    final var metricStamp = reading.at;
    if ("speed".equals(metric) && !"device_speed".equals(received.source)) {
      // Speed readings count only when they come from the device_speed source.
      publishStatus("waiting");
      return;
    }
    final var lastStamp =
        "power".equals(metric)
            ? powerStamp
            : "cadence".equals(metric) ? cadenceStamp : "speed".equals(metric) ? speedStamp : otherStamp;
    if (metricStamp < lastStamp) {
      publishStatus("waiting");
      return;
    }
    if ("power".equals(metric)) {
      powerStamp = metricStamp;
    } else if ("cadence".equals(metric)) {
      cadenceStamp = metricStamp;
    } else if ("speed".equals(metric)) {
      speedStamp = metricStamp;
    } else {
      otherStamp = metricStamp;
    }
    // A first reading, or one of a different metric than the baseline, only sets the baseline and
    // adds no progress, since rates of different metrics are not compared.
    if (!metric.equals(lastMetric) || lastMetricStamp < 0) {
      lastMetric = metric;
      lastRate = value;
      lastMetricStamp = metricStamp;
      lastActivityStamp = activityClock;
      lastMonoStamp = monoClock;
      lastSeqStamp = sceneMillis;
      snapshot = new PaceSnapshot(this, "active", metric);
      return;
    }
    if (metricStamp == lastMetricStamp) {
      result = new PaceSnapshot(this, "active", metric);
      snapshot = result;
      return;
    }
    final var measurementDelta = metricStamp - lastMetricStamp;
    final var activityDelta = activityClock - lastActivityStamp;
    final var monotonicDelta = monoClock - lastMonoStamp;
    final var sceneDelta =
        sceneMillis
            - lastSeqStamp;
    // A step of 5 seconds or more on any clock, or a clock that did not advance, rebaselines
    // instead of integrating. A stall or a jump therefore adds no progress.
    if (measurementDelta <= 0
        || activityDelta <= 0
        || monotonicDelta <= 0
        || sceneDelta <= 0
        || measurementDelta >= 5_000
        || activityDelta >= 5_000
        || monotonicDelta >= 5_000
        || sceneDelta >= 5_000) {
      lastMetric = metric;
      lastRate = value;
      lastMetricStamp = metricStamp;
      lastActivityStamp = activityClock;
      lastMonoStamp = monoClock;
      lastSeqStamp = sceneMillis;
      snapshot = new PaceSnapshot(this, "active", metric);
      return;
    }
    // Uses the smallest of the four clock steps: steps of 1000, 1020, 990 and 1005 ms give 990 ms.
    final var deltaMillis =
        Math.min(Math.min(measurementDelta, activityDelta), Math.min(monotonicDelta, sceneDelta));
    final var scale =
        "power".equals(metric)
            ? 180
            : "speed".equals(metric) ? (activityType == 2 ? 8 : 25) : (activityType == 2 ? 30 : 90);
    // Takes the lower of the previous and current values, so one high reading raises nothing until
    // the next reading is high too. Example with power values 100 then 140 and divisor 180: 4.6 +
    // 100 × 3.5999999999999996 / 180 ≈ 6.6, which is then clamped to 4.6–8.2.
    final var averageRate = Math.min(lastRate, value);
    playerPace = Math.max(4.6, Math.min(8.2, 4.6 + averageRate * 3.5999999999999996 / scale));
    final var elapsedSeconds = deltaMillis / 1_000.0;
    final var previousPlayerProgress = playerProgress;
    playerProgress = Math.min(1e12, playerProgress + playerPace * elapsedSeconds);
    activeMillis = activeMillis > Long.MAX_VALUE - deltaMillis ? Long.MAX_VALUE : activeMillis + deltaMillis;
    for (var lane = 0; lane < laneDistances.length; lane++) {
      final var riderBefore = laneDistances[lane];
      laneDistances[lane] = Math.min(1e12, riderBefore + LANE_RATES[lane] * elapsedSeconds);
      // An overtake counts when the rider was level with or ahead of the player before this step
      // and strictly behind after it. Each lane counts at most once until resetState.
      final var wasBehind = riderBefore - previousPlayerProgress >= 0;
      final var isAhead = laneDistances[lane] - playerProgress < 0;
      if (!laneReached[lane] && wasBehind && isAhead) {
        laneReached[lane] = true;
        overtakeCount = overtakeCount > Long.MAX_VALUE - 1 ? Long.MAX_VALUE : overtakeCount + 1;
        overtakenLane = LANE_IDS[lane];
        // The overtake is reported for 1600 ms of active time, because PaceSnapshot subtracts
        // activeMillis from this deadline.
        feedbackMillis = activeMillis > Long.MAX_VALUE - 1_600 ? Long.MAX_VALUE : activeMillis + 1_600;
      }
    }
    lastMetric = metric;
    lastRate = value;
    lastMetricStamp = metricStamp;
    lastActivityStamp = activityClock;
    lastMonoStamp = monoClock;
    lastSeqStamp = sceneMillis;
    snapshot = new PaceSnapshot(this, "active", metric);
  }

  /**
   * Clears the rate baseline, pace and overtake feedback, so the next accepted reading only
   * rebaselines. Progress, lane distances and the overtake count are kept.
   */
  public PaceSnapshot publishStatus(String state) {
    lastMetricStamp = -1;
    lastActivityStamp = -1;
    lastMonoStamp = -1;
    lastSeqStamp = -1;
    lastMetric = "";
    lastRate = Double.NaN;
    playerPace = 0;
    feedbackMillis = 0;
    return snapshot = new PaceSnapshot(this, state, "unavailable");
  }

  /**
   * The current token is accepted as is. Any other token must be the begin token plus ":revoked:"
   * plus a number above revokeCount, not already revoked, and fewer than 256 tokens may be
   * revoked. Example: after begin with m1, "m1:revoked:3" is accepted, m1 joins the revoked set
   * and the race resets; a later sample carrying m1 is suspended.
   */
  public boolean acceptSession(String token) {
    if (token == null) return false;
    if (token.equals(machine)) return true;
    if (revokedTokens.contains(token)
        || revokedTokens.size() >= 256) return false;
    final var prefix = epoch + ":revoked:";
    if (!token.startsWith(prefix)) return false;
    try {
      final var next = Long.parseLong(token.substring(prefix.length()));
      // 2^53 - 1 is the upper bound; at that value the counter may restart at 1.
      final var nextInRange = (revokeCount == 9_007_199_254_740_991L && next == 1)
          || next > revokeCount;
      if (!nextInRange || next > 9_007_199_254_740_991L) return false;
      revokedTokens.add(machine);
      revokeCount = next;
      machine = token;
      resetState();
      return true;
    } catch (NumberFormatException ignored) {
      return false;
    }
  }

  /**
   * Puts the race back at its start with the riders at their initial leads. The session token,
   * revocation history and activity type are kept.
   */
  public void resetState() {
    activeMillis = 0;
    playerProgress = 0;
    playerPace = 0;
    overtakenLane = "";
    feedbackMillis = 0;
    overtakeCount = 0;
    powerStamp = -1;
    cadenceStamp = -1;
    speedStamp = -1;
    otherStamp = -1;
    lastMetric = "";
    lastRate = Double.NaN;
    lastMetricStamp = -1;
    lastActivityStamp = -1;
    lastMonoStamp = -1;
    lastSeqStamp = -1;
    lastActivityClock = -1;
    lastMonoClock = -1;
    lastSequence = -1;
    for (var i = 0; i < laneDistances.length; i++) {
      laneDistances[i] = LANE_INITIAL[i];
      laneReached[i] = false;
    }
  }

  public synchronized PaceSnapshot currentSnapshot() {
    return snapshot == null ? new PaceSnapshot(this, "waiting", "unavailable") : snapshot;
  }
}
