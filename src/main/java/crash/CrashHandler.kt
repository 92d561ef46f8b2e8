package crash

import android.content.Context
import android.os.Build
import app.relay.support.ExperienceRenderer
import org.json.JSONArray

/**
 * Records an uncaught exception as a crash report in the "fpsr_crash_reports" preferences (key
 * "pending", at most 10 kept), then hands it on to the handler that was installed before.
 */
class CrashHandler(
    private val context: Context,
    private val previous: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, e: Throwable) {
        try {
            val report = ExperienceRenderer.buildCrashReport(
                thread.name, e, Build.MODEL, Build.MANUFACTURER, Build.VERSION.SDK_INT, System.currentTimeMillis()
            )
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val pending = JSONArray(prefs.getString(KEY_PENDING, "[]"))
            val kept = JSONArray()
            for (i in maxOf(0, pending.length() - MAX_REPORTS + 1) until pending.length()) kept.put(pending.get(i))
            kept.put(report)
            // commit, not apply: the process is about to end.
            prefs.edit().putString(KEY_PENDING, kept.toString()).commit()
        } catch (ignored: Throwable) {
        }
        previous?.uncaughtException(thread, e)
    }

    companion object {
        const val PREFS = "fpsr_crash_reports"
        const val KEY_PENDING = "pending"
        const val MAX_REPORTS = 10
    }
}
