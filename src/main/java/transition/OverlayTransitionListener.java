/*
 * Keeps an overlay view in the scene root's overlay in step with a transition. Pause removes the
 * view. Resume re-adds it if it has no parent; otherwise it cancels the transition's running
 * animators and tells every listener. End clears the anchor's tag, removes the overlay and
 * unregisters this listener.
 */
package transition;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

import com.example.relay_apk.R;

import java.util.ArrayList;

public final class OverlayTransitionListener extends TransitionListener {
	public final ViewGroup sceneRoot;
	public final View overlayView;
	public final View anchorView;
	public final VisibilityTransition transition;

	public OverlayTransitionListener(VisibilityTransition transition, ViewGroup sceneRoot, View overlayView, View anchorView) {
		this.transition = transition;
		this.sceneRoot = sceneRoot;
		this.overlayView = overlayView;
		this.anchorView = anchorView;
	}

	@Override
	public final void onTransitionPause() {
		this.sceneRoot.getOverlay().remove(this.overlayView);
	}

	@Override
	public final void onTransitionResume() {
		// A null parent means the view is not in the overlay, so resuming only has to add it back.
		if (this.overlayView.getParent() == null) {
			this.sceneRoot.getOverlay().add(this.overlayView);
		} else {
			// cancel the running animators, then tell every listener
			final Transition transition = this.transition;
			final ArrayList currentAnimators = transition.currentAnimators;
			// Reverse order keeps the indices still to visit valid if cancelling removes entries
			// from the list.
			for (int i = currentAnimators.size() - 1; i >= 0; i--) {
				((Animator) currentAnimators.get(i)).cancel();
			}
			final ArrayList listeners = transition.listeners;
			if (listeners != null && listeners.size() > 0) {
				// Listeners are called on a clone, so one that removes itself inside
				// onTransitionCancel does not disturb the loop.
				final ArrayList listenersCopy = (ArrayList) transition.listeners.clone();
				final int size = listenersCopy.size();
				for (int i = 0; i < size; i++) {
					((TransitionCallback) listenersCopy.get(i)).onTransitionCancel();
				}
			}
		}
	}

	@Override
	public final void onTransitionEnd(final Transition transition2) {
		this.anchorView.setTag(R.id.overlay_view, null);
		this.sceneRoot.getOverlay().remove(this.overlayView);
		// Unregistering here stops this listener from handling later runs of the same transition.
		transition2.removeListener(this);
	}
}
