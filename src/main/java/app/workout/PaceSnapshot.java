/*
 * An immutable view of a PaceEngine at one moment, copied from the engine's fields when it is
 * built, plus the ordered map form of that view. States other than active report zero pace and no
 * overtake feedback.
 */
package app.workout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PaceSnapshot {
  public final String epoch;
  public final String machine;
  public final String state;
  public final String source;
  public final long activeMillis;
  public final long acceptedSceneMillis;
  public final double playerProgress;
  public final double playerPace;
  public final int virtualPosition;
  public final long overtakeSequence;
  public final String eventKey;
  public final String overtakenId;
  public final long feedbackRemainingMillis;
  public final List<Rider> riders;

  public PaceSnapshot(PaceEngine engine, String state, String source) {
    // This field carries the engine's current session token, which changes after each accepted
    // revocation.
    this.epoch = engine.machine;
    this.machine = engine.activityType == 2 ? "rowing" : "cycling";
    this.state = state;
    this.source = source;
    this.activeMillis = engine.activeMillis;
    // Until a scene counter is accepted the engine holds -1, which is reported here as 0.
    this.acceptedSceneMillis = Math.max(0, engine.lastSequence);
    this.playerProgress = engine.playerProgress;
    this.playerPace = "active".equals(state) ? engine.playerPace : 0;
    this.overtakeSequence = engine.overtakeCount;
    // Example: an overtake at 12000 ms of active time sets a deadline of 13600, so 600 ms remain
    // at 13000.
    this.feedbackRemainingMillis =
        "active".equals(state) ? Math.max(0, engine.feedbackMillis - engine.activeMillis) : 0;
    this.eventKey = feedbackRemainingMillis > 0 ? "overtake" : "none";
    this.overtakenId = feedbackRemainingMillis > 0 ? engine.overtakenLane : "";
    final var riderList = new ArrayList<Rider>(3);
    var position = 1;
    for (var lane = 0; lane < 3; lane++) {
      final var rider = new Rider(engine.laneDistances[lane], playerProgress, lane);
      riderList.add(rider);
      // Each rider with a positive gap is ahead of the player, so two riders ahead give position
      // 3. A rider exactly level does not count.
      if (rider.gap > 0) position++;
    }
    this.riders = Collections.unmodifiableList(riderList);
    this.virtualPosition = position;
  }

  /**
   * Keys keep insertion order. Rider maps are built in lane order, and every rider is flagged as
   * simulated.
   */
  public LinkedHashMap<String, Object> toMap() {
    final var riderMaps = new ArrayList<Map<String, Object>>(3);
    for (final var rider : riders) {
      final var item = new LinkedHashMap<String, Object>();
      item.put("id", rider.id);
      item.put("nameZh", rider.nameZh);
      item.put("nameEn", rider.nameEn);
      item.put("lane", rider.lane);
      item.put("progress", rider.progress);
      item.put("gap", rider.gap);
      item.put("pace", rider.pace);
      item.put("status", rider.status);
      item.put("simulated", true);
      riderMaps.add(item);
    }
    final var map = new LinkedHashMap<String, Object>();
    map.put("epoch", epoch);
    map.put("machine", machine);
    map.put("state", state);
    map.put("source", source);
    map.put("virtualOnly", true);
    map.put("simulated", true);
    map.put("units", "virtual_progress");
    map.put("activeMillis", activeMillis);
    map.put("acceptedSceneMillis", acceptedSceneMillis);
    map.put("playerProgress", playerProgress);
    map.put("playerPace", playerPace);
    map.put("virtualPosition", virtualPosition);
    map.put("overtakeSequence", overtakeSequence);
    map.put("eventKey", eventKey);
    map.put("overtakenId", overtakenId);
    map.put("feedbackRemainingMillis", feedbackRemainingMillis);
    map.put("riders", riderMaps);
    return map;
  }
}
