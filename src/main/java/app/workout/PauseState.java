package app.workout;

/** Whether a run goes on, was paused by the athlete, or paused itself because the athlete stopped. */
public enum PauseState {
    RUNNING, MANUAL_PAUSED, AUTO_PAUSED
}
