package app.workout;

public final class RunClock {
  public String epoch;
  public long startedAt;
  public long elapsedMillis;
  public long pendingSeq;
  public long lastSeq;
  public long lastActivity;
  public boolean running;

  /**
   * Stops the clock and marks both sequences unset with -1. Timing fields are kept.
   */
  public SampleReading reset() {
    running = false;
    pendingSeq = -1;
    lastSeq = -1;
    return new SampleReading(false, 0f, "none");
  }
}
