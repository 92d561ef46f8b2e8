package app.task

import app.future.SettableResult

/** Runs one worker; resultFuture holds its outcome. */
class WorkRunner {
    val resultFuture = SettableResult<Any?>()
}
