/*
 * Pairs a view with its captured property values and the transitions that target it. Equality and
 * hashing combine the view's identity with the values map.
 */
package transition;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class TransitionValues {
	public final View view;
	public final HashMap<String, Object> values;
	public final ArrayList<Transition> targets;

	public TransitionValues(final View view) {
		this.values = new HashMap<String, Object>();
		this.targets = new ArrayList<Transition>();
		this.view = view;
	}

	@Override
	public final boolean equals(final Object other) {
		// targets is not compared, so two captures of the same view with equal values are equal
		// whatever transitions list them.
		return other instanceof TransitionValues
				&& this.view == ((TransitionValues) other).view
				&& this.values.equals(((TransitionValues) other).values);
	}

	@Override
	public final int hashCode() {
		// Combines the view's hash and the map's hash, consistent with equals on the view and the
		// values.
		return 31 * this.view.hashCode() + this.values.hashCode();
	}

	@Override
	public final String toString() {
		String returnValue = "TransitionValues@" + Integer.toHexString(this.hashCode()) + ":\n";
		returnValue = returnValue + "    view = " + this.view + "\n";
		returnValue = returnValue + "    values:";
		for (final String s : (Set<String>) this.values.keySet()) {
			returnValue = returnValue + "    " + s + ": " + this.values.get(s) + "\n";
		}
		return returnValue;
	}
}
