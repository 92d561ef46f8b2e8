package app.tracking

/** Keeps the current state of one work constraint. */
class ConstraintStateTracker<T>(initial: T) {
    @Volatile
    var currentState: T = initial
}
