package pool.conn

import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.logging.Logger

/** Runs pooled tasks one after another on the backend's executor. */
class Defaults(val backend: Backend) {
    class Backend(val executor: Executor)

    private val ready = LinkedBlockingQueue<Task>()

    fun schedule(task: Task) {
        ready.add(task)
    }

    /** The next task that is due, or null when none is waiting. */
    fun awaitTaskToRun(): Task? = ready.poll()

    companion object {
        @JvmField
        val logger: Logger = Logger.getLogger(Defaults::class.java.name)

        /** Runs task once; a positive delay puts it back in line. */
        @JvmStatic
        fun runTask(executor: Defaults, task: Task) {
            if (task.runOnce() >= 0L) executor.schedule(task)
        }
    }
}
