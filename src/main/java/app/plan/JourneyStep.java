/*
 * Holds one journey step: an id, a name, a steps value, an entries value and an enabled flag. Four
 * constructors fill these same fields from different kinds of input, and findStep then searches
 * the steps for a record by id.
 */
package app.plan;

import android.content.Intent;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.achievements.AppSupport;
import app.geo.ActivityRecap;
import app.workout.StepRecord;

public final class JourneyStep {
    /**
     * The type is Object so that each constructor can store a different kind of value here.
     * findStep assumes that steps holds a List of StepRecord.
     */
    public final Object entries;
    public boolean enabled = true;
    public final Object name;
    public final Object steps;

    public final long id;

    public JourneyStep(Intent it, ActivityRecap meta, ArrayList<?> steps,
                       long proof, boolean stepAvailable) {
        this.name = it;
        this.steps = meta;
        this.entries = steps;
        this.id = proof;
        this.enabled = stepAvailable;
    }

    /**
     * Validates before assigning. It throws IllegalArgumentException when the AppSupport check on
     * name fails, when steps or entries is null, or when id is zero or below. This constructor
     * leaves enabled at its default of true.
     */
    public JourneyStep(long id, String name, String steps, String entries) {
        if (!AppSupport.isGuestOrLocalUser(name) || steps == null
                || entries == null || id <= 0)
            throw new IllegalArgumentException("missing_journey_camera_gesture");
        this.name = name;
        this.steps = steps;
        this.entries = entries;
        this.id = id;
    }

    public JourneyStep(String name, long dir, LocalDate val, String ref, boolean readonly) {
        this.name = name;
        this.id = dir;
        this.entries = val;
        this.steps = ref;
        this.enabled = readonly;
    }

    public JourneyStep(long id, String name, boolean enabled,
                       ArrayList<StepRecord> steps,
                       ArrayList<?> entries) {
        this.id = id;
        this.name = name;
        this.enabled = enabled;
        // The unmodifiable views stop callers from changing the lists through this object. The
        // caller's original lists are still wrapped, not copied.
        this.steps = Collections.unmodifiableList(steps);
        this.entries = Collections.unmodifiableList(entries);
    }

    /**
     * Scans the list in order and returns the first record whose id equals the argument, or null
     * when none matches. The cast throws ClassCastException when steps is not a List.
     */
    public StepRecord findStep(String id) {
        for (StepRecord step : (List<StepRecord>)steps)
            if (step.id.equals(id))
                return step;
        return null;
    }
}
