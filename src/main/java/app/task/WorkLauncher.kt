package app.task

/** Starts and stops units of background work by token. */
fun interface WorkLauncher {
    fun stopWork(token: Any?, reason: Int)
}
