package app.coordination

import android.content.Context

/** Where a scheduled stop check reports to: the application and the kind of check (mode). */
class StopCoordinator(context: Context, val mode: Int) {
    val context: Context = context.applicationContext
}
