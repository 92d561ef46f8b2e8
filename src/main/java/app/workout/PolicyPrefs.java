package app.workout;

import android.content.SharedPreferences;

/**
 * Holds the preferences file that HeartRatePolicyStore reads and writes.
 */
public final class PolicyPrefs {
    public final SharedPreferences prefs;
    public PolicyPrefs(SharedPreferences prefs) { this.prefs = prefs; }
}
