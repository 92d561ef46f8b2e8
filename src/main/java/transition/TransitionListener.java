package transition;

/** A transition listener that ignores the events it does not override. */
public abstract class TransitionListener implements TransitionCallback {
    public void onTransitionPause() { }

    public void onTransitionResume() { }

    public void onTransitionEnd(Transition transition) { }

    @Override
    public void onTransitionCancel() { }
}
