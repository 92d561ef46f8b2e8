package tasks

/** The outcome of a background task: its value, or the error it failed with. */
class TaskResult(val value: Any?, val error: Throwable?) {
    val isSuccessful: Boolean
        get() = error == null
}
