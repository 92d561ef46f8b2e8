/*
 * Runs a demo HUD that is bound to one owner, token, client epoch and session id, and tears it
 * down on the main thread. Callers poll buildStatus on the main thread. It rechecks the activity
 * and the stored login, then asks the shared HudSessionManager whether the session still matches,
 * and calls stop when either check fails. stop runs only once: it clears queued handler work,
 * unregisters the preference listener and ends the glasses session only if hudActive is true.
 */
package app.device

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.intercom.PrefChangeListener
import app.session.SessionManager
import app.workout.CoachHelpers
import com.example.relay_apk.ui.IndoorExhibitionActivity

// Demo HUD for the exhibition activity; revoked once the demo identity no longer matches the stored session.
internal class DemoHudController(
    private val activity: IndoorExhibitionActivity,
    private val machine: String,
    private val owner: String,
    private val token: String,
    private val clientEpoch: String,
    private val sessionId: String,
) : AutoCloseable {
    private val hudSession = HudSessionManager.getInstance(activity)
    @JvmField val handler = Handler(Looper.getMainLooper())
    private val prefs = activity.applicationContext.getSharedPreferences("fpsr_session", Context.MODE_PRIVATE)
    var hudEnabled = false
    var hudActive = false
    var hudStopped = false
    var statusText = "演示 HUD 待启用"
    var startedAtMs = -1L

    /**
     * Registered in init and removed only by stop, so close or stop must run to drop the
     * registration.
     */
    private val prefsListener = PrefChangeListener(5, this)

    init {
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
    }

    /**
     * Valid only while the activity is alive, no coaching service runs, and owner, token and epoch
     * all match the stored SessionManager; a blank token or epoch fails.
     */
    fun isActivityValid(): Boolean {
        if (activity.isFinishing || activity.isDestroyed) return false
        if (CoachHelpers.isServiceRunning()) return false
        val session = SessionManager(activity)
        return token.isNotBlank() && clientEpoch.isNotBlank() &&
            app.achievements.AppSupport.isCurrentUser(session, owner) && token == session.token && clientEpoch == session.clientEpoch
    }

    fun stop(nextStatus: String) {
        // Repeated calls are no-ops, so the first status text passed in is kept.
        if (hudStopped) return
        hudStopped = true
        statusText = nextStatus
        // Passing null drops every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        if (hudActive) {
            try {
                // A failure while ending the glasses session is swallowed, so hudActive is still
                // cleared.
                hudSession.onSessionEnd(owner, sessionId)
            } catch (e: RuntimeException) {
            }
        }
        hudActive = false
    }

    override fun close() {
        // Off the main thread, close re-posts itself, so stop always runs on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { close() }
            return
        }
        stop("演示 HUD 已停止")
    }

    fun buildStatus(): String {
        // Throws IllegalStateException when called off the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        // Once stopped or never activated, the last status text is returned unchanged.
        if (hudStopped || !hudActive) return statusText
        if (!isActivityValid()) {
            stop("演示身份已失效 · HUD 已撤销")
            return statusText
        }
        // A RuntimeException from the session manager yields a temporary message but leaves the
        // HUD running.
        return try {
            if (!hudSession.matchesSession(owner, sessionId)) {
                stop("新运动或导航已接管 · 演示 HUD 已撤销")
                statusText
            } else {
                hudSession.getStatusText()
            }
        } catch (e: RuntimeException) {
            "眼镜状态暂不可用 · 手机演示可继续"
        }
    }
}
