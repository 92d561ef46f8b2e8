package app.tasks

import com.google.android.gms.tasks.TaskExecutors
import java.util.concurrent.Executor

/** Executors that task callbacks run on. */
object CallbackExecutors {
    /** The main thread. */
    @JvmField
    val DEFAULT: Executor = TaskExecutors.MAIN_THREAD
}
