package task;

import app.workout.WorkoutSession;

/** A device task bound to one workout session and epoch: its deferred callbacks run only while both still hold. */
public interface CharacteristicReadTask {
    WorkoutSession getSession();

    int getEpoch();

    boolean isReady();
}
