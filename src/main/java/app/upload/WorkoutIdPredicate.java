/*
 * Predicate that accepts workouts whose id equals the captured workout's id. Any argument that is
 * not a WorkoutStore.Workout throws ClassCastException.
 */
package app.upload;

import com.example.relay_apk.workouts.WorkoutStore;

import java.util.function.Predicate;

public final class WorkoutIdPredicate implements Predicate {
    public final WorkoutStore.Workout workout;

    public WorkoutIdPredicate(WorkoutStore.Workout workout) {
        this.workout = workout;
    }

    @Override
    public final boolean test(Object obj) {
        return ((WorkoutStore.Workout) obj).id == this.workout.id;
    }
}
