package transition;

import android.animation.Animator;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A transition of a scene root: the animators it runs and the listeners told about it. Pausing
 * pauses its animators; when it ends, its listeners hear of it and it leaves the running ones.
 */
public abstract class Transition implements Cloneable {
    public ArrayList<Animator> currentAnimators = new ArrayList<>();
    public ArrayList<TransitionCallback> listeners;

    public Transition addListener(TransitionCallback listener) {
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(listener);
        return this;
    }

    public Transition removeListener(TransitionCallback listener) {
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.isEmpty()) listeners = null;
        }
        return this;
    }

    /** Creates this transition's animators for sceneRoot; the plain transitions here create none. */
    protected void createAnimators(ViewGroup sceneRoot) { }

    /** Starts the transition on sceneRoot; it ends at once when it has nothing to animate. */
    public void start(ViewGroup sceneRoot, boolean fromManager) {
        createAnimators(sceneRoot);
        for (Animator animator : currentAnimators) animator.start();
        if (currentAnimators.isEmpty()) end(sceneRoot);
    }

    public void pause(ViewGroup sceneRoot) {
        for (int i = currentAnimators.size() - 1; i >= 0; i--) currentAnimators.get(i).pause();
        if (listeners != null) {
            for (Object listener : new ArrayList<>(listeners)) {
                if (listener instanceof TransitionListener l) l.onTransitionPause();
            }
        }
    }

    public void end(ViewGroup sceneRoot) {
        ArrayList<Transition> running = TransitionManager.getRunningTransitions().get(sceneRoot);
        if (running != null) running.remove(this);
        if (listeners != null) {
            for (Object listener : new ArrayList<>(listeners)) {
                if (listener instanceof TransitionListener l) l.onTransitionEnd(this);
            }
        }
    }

    @Override
    public Transition clone() {
        try {
            Transition copy = (Transition) super.clone();
            copy.currentAnimators = new ArrayList<>();
            copy.listeners = listeners == null ? null : new ArrayList<>(listeners);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
