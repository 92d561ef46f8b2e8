/*
 * A snapshot of one simulated rider: names and pace come from the PaceEngine lane tables, and the
 * gap is rider progress minus player progress. A gap within 4 either way counts as alongside, so
 * 3.5 is alongside and -10 is behind.
 */
package app.workout;

public final class Rider {
  public final String id;
  public final String nameZh;
  public final String nameEn;
  public final int lane;
  public final double progress;
  public final double gap;
  public final double pace;
  public final String status;

  public Rider(double riderProgress, double playerProgress, int lane) {
    this.id = PaceEngine.LANE_IDS[lane];
    this.nameZh = PaceEngine.LANE_NAMES_ZH[lane];
    this.nameEn = PaceEngine.LANE_NAMES_EN[lane];
    this.lane = lane;
    this.progress = riderProgress;
    final var distanceGap = riderProgress - playerProgress;
    this.gap = distanceGap;
    this.pace = PaceEngine.LANE_RATES[lane];
    this.status =
        Math.abs(distanceGap) <= 4 ? "alongside" : distanceGap > 0 ? "ahead" : "behind";
  }
}
