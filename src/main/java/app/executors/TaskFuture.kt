package app.executors

/** A future completed by a callback: value holds the result once set. */
class TaskFuture {
    @Volatile
    var value: Any? = null
}
