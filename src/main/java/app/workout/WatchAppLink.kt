package app.workout

import android.content.Context
import app.jaldaren.session.JaldaRenManager

/**
 * The recording's link to the Garmin watch app. The Garmin listeners open the watch app again
 * when the link is no longer active after the watch reconnects.
 */
class WatchAppLink(private val context: Context) {
    private fun manager(): JaldaRenManager = JaldaRenManager.getInstance(context.applicationContext ?: context)

    /** The watch app has a session with this recording (a session id was handed out). */
    fun isActive(): Boolean {
        val manager = manager()
        return manager.ready && manager.getSessionId() >= 0L && manager.hasConnectedDevice()
    }

    /** A selected watch is connected. */
    fun isConnected(): Boolean = manager().hasConnectedDevice()
}
