package app.workout;

import android.content.SharedPreferences;

/**
 * Holds the preferences file that HeartRatePolicyStore reads and writes.
 */
public final class PolicyPrefs {
    public final SharedPreferences prefs;
    /** The same file, under the name the schedule and reminder stores use. */
    public final SharedPreferences preferences;
    public PolicyPrefs(SharedPreferences prefs) { this.prefs = prefs; this.preferences = prefs; }
}
