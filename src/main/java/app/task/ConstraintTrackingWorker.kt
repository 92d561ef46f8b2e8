package app.task

import app.future.SettableResult

/** A worker that runs its delegate only while its constraints hold: b guards, c says they no longer hold, d is the outcome. */
class ConstraintTrackingWorker {
    val b = Any()
    @Volatile
    var c = false
    val d = SettableResult<Any?>()
}
