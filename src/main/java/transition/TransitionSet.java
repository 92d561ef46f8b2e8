/*
 * Groups child transitions. When the set is started, each child creates its animators and they are
 * pooled into the set's own list, so Transition.start runs them all.
 */
package transition;

import android.view.ViewGroup;

import java.util.ArrayList;

/** Transitions run together or one after another. */
public class TransitionSet extends Transition {
    public ArrayList<Transition> transitions = new ArrayList<>();
    public boolean playTogether = true;
    public boolean started;
    public int changeFlags;

    public TransitionSet addTransition(Transition transition) {
        transitions.add(transition);
        return this;
    }

    @Override
    protected void createAnimators(ViewGroup sceneRoot) {
        for (Transition t : transitions) {
            t.createAnimators(sceneRoot);
            currentAnimators.addAll(t.currentAnimators);
        }
    }

    @Override
    public TransitionSet clone() {
        TransitionSet copy = (TransitionSet) super.clone();
        // Each child is cloned as well, so the copy shares no child or child animator list with
        // this set.
        copy.transitions = new ArrayList<>();
        for (Transition t : transitions) copy.transitions.add(t.clone());
        return copy;
    }
}
