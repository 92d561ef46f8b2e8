/*
 * Predicate matching a record whose id equals the fixed id, with kind choosing the cast: 0
 * AckRequest, 1 ShoeStore$Shoe, 2 SyncAck, any other value WorkoutStore.Workout. An object of a
 * different class throws ClassCastException.
 */
package app.plan;

import com.example.relay_apk.shoes.ShoeStore$Shoe;
import com.example.relay_apk.workouts.WorkoutStore;

import java.util.function.Predicate;

import app.plan.SyncAck;
import app.upload.AckRequest;

/** Matches records of one of several types by id, selected by {@code kind}. */
public final class IdMatcher implements Predicate {
    public final int kind;
    public final long id;

    public IdMatcher(int kind, long id) {
        this.kind = kind;
        this.id = id;
    }

    @Override
    public final boolean test(Object o) {
        switch (kind) {
            case 0:
                return ((AckRequest) o).id == id;
            case 1:
                return ((ShoeStore$Shoe) o).id == id;
            case 2:
                return ((SyncAck) o).id == id;
            default:
                return ((WorkoutStore.Workout) o).id == id;
        }
    }
}
