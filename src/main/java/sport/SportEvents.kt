package sport

import android.content.Context

/** Local notices raised by sport data changes. */
object SportEvents {
    /** A confirmed body profile changes the stored thresholds' basis; the change is recorded for later screens. */
    @JvmStatic fun onProfileSaved(context: Context) {
        context.applicationContext.getSharedPreferences("fpsr_profile_events", Context.MODE_PRIVATE).edit()
            .putLong("profile_saved_at", System.currentTimeMillis()).apply()
    }
}
