package transition;

/** Told when a transition it listens to is cancelled. */
public interface TransitionCallback {
    void onTransitionCancel();
}
