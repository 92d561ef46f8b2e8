/*
 * Starts a delayed transition on a scene root. Each root is queued once in pendingTransitions,
 * transitions already running on it are paused, and a clone of the given or default transition is
 * started. The clone is handed to an OverlayAttachListener that is registered on the root for
 * attach-state and pre-draw events. Running transitions are kept per thread in a map behind a weak
 * reference, which is rebuilt when absent or collected.
 */
package transition;

import android.view.ViewGroup;

import androidx.collection.ArrayMap;

import com.example.relay_apk.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class TransitionManager {
	public static final TransitionSet defaultTransition;
	/**
	 * A per-thread weak reference, so the map can be garbage-collected and is rebuilt on demand by
	 * getRunningTransitions.
	 */
	public static final ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> runningTransitions;
	/**
	 * Roots with a requested transition; a root already listed is ignored by
	 * beginDelayedTransition.
	 */
	public static final ArrayList<ViewGroup> pendingTransitions;

	static {
		// default transition: three transitions played one after another
		final TransitionSet transitionSet = new TransitionSet();
		transitionSet.transitions = new ArrayList<>();
		transitionSet.playTogether = true;
		transitionSet.started = false;
		transitionSet.changeFlags = 0;
		transitionSet.playTogether = false;
		transitionSet.addTransition(new VisibilityTransition(2));
		transitionSet.addTransition(new BoundsTransition());
		transitionSet.addTransition(new VisibilityTransition(1));
		defaultTransition = transitionSet;
		runningTransitions = new ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>>();
		pendingTransitions = new ArrayList<ViewGroup>();
	}

	public static void beginDelayedTransition(ViewGroup sceneRoot, Transition transition) {
		// Does nothing for a root that is already pending or has not been laid out yet.
		if (!pendingTransitions.contains(sceneRoot) && sceneRoot.isLaidOut()) {
			pendingTransitions.add(sceneRoot);
			if (transition == null) {
				transition = defaultTransition;
			}
			// Cloning leaves the shared default, and the caller's transition, unchanged by this
			// run.
			Transition transitionClone = transition.clone();
			final ArrayMap<ViewGroup, ArrayList<Transition>> runningTransitions = getRunningTransitions();
			final ArrayList<Transition> currentTransitions = runningTransitions.get(sceneRoot);
			if (currentTransitions != null && currentTransitions.size() > 0) {
				for (final Transition trans : currentTransitions) {
					// Transitions already running on the same root are paused before the new clone
					// starts.
					trans.pause(sceneRoot);
				}
			}
			if (transitionClone != null) {
				transitionClone.start(sceneRoot, true);
			}
			// a scene stored under this tag cannot be handled here
			if (sceneRoot.getTag(R.id.transition_current_scene) != null) {
				throw new ClassCastException();
			}
			sceneRoot.setTag(R.id.transition_current_scene, null);
			if (transitionClone != null) {
				// The listener receives the clone and root, then is registered for both
				// attach-state and pre-draw events on that root.
				final OverlayAttachListener listener = new OverlayAttachListener();
				listener.transition = transitionClone;
				listener.sceneRoot = sceneRoot;
				sceneRoot.addOnAttachStateChangeListener(listener);
				sceneRoot.getViewTreeObserver().addOnPreDrawListener(listener);
			}
		}
	}

	public static ArrayMap<ViewGroup, ArrayList<Transition>> getRunningTransitions() {
		WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>> runningTransitionsRef = TransitionManager.runningTransitions.get();
		ArrayMap<ViewGroup, ArrayList<Transition>> runningTransitions = null;
		if (runningTransitionsRef != null) {
			runningTransitions = runningTransitionsRef.get();
		}
		// Null here means either the first use on this thread or a collected map; a fresh empty
		// map is stored in its place.
		if (runningTransitions == null) {
			runningTransitions = new ArrayMap<ViewGroup, ArrayList<Transition>>(0);
			TransitionManager.runningTransitions.set(new WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>(
					runningTransitions));
		}
		return runningTransitions;
	}
}
