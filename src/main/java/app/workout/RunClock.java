package app.workout;

public final class RunClock {
  public String epoch;
  public long startedAt;
  public long elapsedMillis;
  public long pendingSeq;
  public long lastSeq;
  public long lastActivity;
  public boolean running;

  /** The indoor cue audio's baseline: the epoch and counters of the last accepted sample. */
  public String lastEpoch = "";
  public long lastElapsedMs = -1L;
  /** When the last cue played; -1 before the first. */
  public long lastCueMs = -1L;
  /** A first sample of the epoch has set the counters. */
  public boolean primed;
  public long lastShotSequence;
  public long lastEventSequence;
  public long lastOvertakeSequence;

  /**
   * Stops the clock and marks both sequences unset with -1. Timing fields are kept.
   */
  public SampleReading reset() {
    running = false;
    pendingSeq = -1;
    lastSeq = -1;
    // The next accepted sample sets a fresh baseline and plays nothing.
    primed = false;
    return new SampleReading(false, 0f, "none");
  }
}
