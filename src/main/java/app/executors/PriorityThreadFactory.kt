package app.executors

import android.os.StrictMode
import java.util.concurrent.ThreadFactory

/** Makes threads that run at priority, under threadPolicy when one is set. */
class PriorityThreadFactory(val priority: Int, val threadPolicy: StrictMode.ThreadPolicy?) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread = Thread {
        android.os.Process.setThreadPriority(priority)
        threadPolicy?.let { StrictMode.setThreadPolicy(it) }
        runnable.run()
    }
}
