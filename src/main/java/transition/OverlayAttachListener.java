/*
 * Ties one transition to its scene root's next pre-draw or detach, whichever comes first. Pre-draw
 * starts the transition among the root's running ones. Detach clears the pending mark and ends
 * every transition running on that root.
 */
package transition;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

/**
 * Starts a delayed transition on the next frame of its scene root, and drops it when the root is
 * detached first.
 */
public class OverlayAttachListener implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
    public Transition transition;
    public ViewGroup sceneRoot;

    private void remove() {
        sceneRoot.getViewTreeObserver().removeOnPreDrawListener(this);
        sceneRoot.removeOnAttachStateChangeListener(this);
    }

    @Override
    public boolean onPreDraw() {
        // Removing both listeners first means this runs at most once.
        remove();
        // Starts only if sceneRoot is still in pendingTransitions; otherwise the frame is let
        // through untouched.
        if (!TransitionManager.pendingTransitions.remove(sceneRoot)) return true;
        ArrayList<Transition> running = TransitionManager.getRunningTransitions().get(sceneRoot);
        if (running == null) {
            running = new ArrayList<>();
            TransitionManager.getRunningTransitions().put(sceneRoot, running);
        }
        running.add(transition);
        transition.start(sceneRoot, false);
        return true;
    }

    @Override
    public void onViewAttachedToWindow(View v) { }

    @Override
    public void onViewDetachedFromWindow(View v) {
        remove();
        TransitionManager.pendingTransitions.remove(sceneRoot);
        ArrayList<Transition> running = TransitionManager.getRunningTransitions().get(sceneRoot);
        if (running != null) {
            // Iterates over a copy because end removes each transition from this same list.
            for (Transition t : new ArrayList<>(running)) t.end(sceneRoot);
        }
    }
}
