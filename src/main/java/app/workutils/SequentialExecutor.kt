/*
 * Keeps a queue of wrapped tasks and hands them to the backing executor one at a time. Each task's
 * finally block, reached even when the task throws, pulls the next one, so the tasks run in the
 * order they were submitted.
 */
package app.workutils

import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs its tasks one after another on the backing executor. */
class SequentialExecutor(private val backing: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.add(Runnable {
            try {
                command.run()
            } finally {
                scheduleNext()
            }
        })
        // Starts the chain only when nothing is running; otherwise the running task's finally
        // block will reach this one.
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        active = tasks.poll()
        active?.let { backing.execute(it) }
    }
}
