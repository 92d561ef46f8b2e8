package app.workout;

/** The look of the indoor dashboards and posters. */
public enum Theme {
    FOREST, RIVER, GALAXY, M
}
