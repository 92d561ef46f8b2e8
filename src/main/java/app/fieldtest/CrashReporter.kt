package app.fieldtest

import android.util.Log

/**
 * Captures uncaught exceptions, records them as a crash event, and then
 * defers to the previously-installed handler so the system crash dialog
 * still fires normally.
 */
class CrashReporter : Thread.UncaughtExceptionHandler {
    /**
     * Logging is wrapped so that a failure while recording the crash still reaches the previous
     * handler. The stack text is capped at 1500 characters.
     */
    override fun uncaughtException(thread: Thread, e: Throwable) {
        try {
            FieldTestRecorder.log("crash", mapOf(
                "thread" to thread.name,
                "ex" to e.javaClass.name,
                "msg" to (e.message ?: ""),
                "stack" to Log.getStackTraceString(e).take(1500),
            ))
        } catch (_: Throwable) {}
        // Defer to the previously-installed handler so the system crash dialog
        // still fires normally.
        FieldTestRecorder.previousHandler?.uncaughtException(thread, e)
    }
}
