package app.workout;

/**
 * One run sample as the indoor cue audio reads it: the game's epoch and counters, where the
 * numbers came from, and the audio situation when it arrived.
 */
public final class PlaybackSession {
    /** The recording runs, and the sample belongs to the active session. */
    public boolean running;
    public boolean active;
    /** Indoor music is switched on; focus was granted when the sample was checked. */
    public boolean musicEnabled;
    public boolean focusGranted;
    /** A voice session or other audio holds the speaker, or the sample asks for silence. */
    public boolean sessionsActive;
    public boolean otherAudioActive;
    public boolean muted;
    /** stroke_count, cadence_estimate, steady_effort or unavailable. */
    public String source;
    /** The game epoch the counters belong to. */
    public String epoch;
    /** The last game event (target_clear, level_up, energy_burst, shot or none). */
    public String eventKey;
    /** The clock when the sample is handled and when it was taken (elapsed realtime ms). */
    public long elapsedMs;
    public long atElapsedMs;
    public long shotSequence;
    public long eventSequence;
    public long overtakeSequence;
}
