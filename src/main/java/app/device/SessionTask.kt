/*
 * A Runnable with two modes chosen by argument order: (link, session, generation) makes kind 0 and
 * (session, link, generation) makes kind 1. Both act only while the session holds this link, its
 * sessionEpoch equals the stored generation and hudState awaits a session. Kind 0 also needs an
 * available link session and an unchanged stored login; it clears the awaiting flag and, if data
 * is available and a show was requested, closes and relays out the HUD. Kind 1 detaches the view
 * and resets pending posts, route map and HUD flags.
 */
package app.device

import android.os.SystemClock
import app.session.SessionManager
import com.qualerix.cxr.link.CXRLink
import com.qualerix.cxr.link.utils.CxrDefs
import com.qualerix.sprite.aiapp.externalapp.example.ExternalAppClient

internal class SessionTask : Runnable {
    private val kind: Int
    private val link: CXRLink
    private val timedHud: HudSessionManager
    private val timedGeneration: Long

    constructor(link: CXRLink, session: HudSessionManager, generation: Long) {
        kind = 0
        this.link = link
        timedHud = session
        timedGeneration = generation
    }

    constructor(session: HudSessionManager, link: CXRLink, generation: Long) {
        kind = 1
        timedHud = session
        this.link = link
        timedGeneration = generation
    }

    override fun run() {
        when (kind) {
            0 -> {
            // The link is used directly as an ExternalAppClient; nothing happens unless its
            // session state is SessionAvailable.
            val client: ExternalAppClient = link
            if (client.getCXRSessionState() != CxrDefs.CXRSessionState.SessionAvailable) return
            val latest = SessionManager(timedHud.context)
            // Stops if the stored login differs from the user and device ids the manager recorded
            // last.
            if (latest.token != timedHud.lastUserId || latest.clientEpoch != timedHud.lastDeviceId) return
            // The check and the clearing of the awaiting flag happen together under linkLock, so
            // for a given epoch only one runner sees it set.
            val closed = synchronized(timedHud.linkLock) {
                val closeActive = timedHud.link === client &&
                    timedHud.sessionEpoch == timedGeneration &&
                    timedHud.hudState.isAwaitingSession()
                if (closeActive) {
                    timedHud.hudState.setAwaitingSession(false)
                }
                closeActive
            }
            if (!closed) return
            val dataAvailable = timedHud.isDataAvailable(SystemClock.elapsedRealtime())
            // The HUD is closed and laid out again only when data is available at the current
            // elapsed time and a show was requested.
            val needsLayoutUpdate = dataAvailable && timedHud.hudState.isShowRequested()
            if (needsLayoutUpdate) {
                timedHud.closeHud()
                timedHud.updateHudLayout()
            }
            timedHud.notifyStatusChanged()
            }
            else -> {
            // Unlike kind 0, this check is not taken under linkLock and it leaves the awaiting
            // flag set.
            val attached = timedHud.link === link &&
                timedHud.sessionEpoch == timedGeneration &&
                timedHud.hudState.isAwaitingSession()
            if (!attached) return
            timedHud.activeView = null
            timedHud.cancelPending()
            timedHud.cancelRefresh()
            timedHud.cancelPowerPost()
            timedHud.mainHandler.removeCallbacks(timedHud.hideRunnable)
            timedHud.iconUploadPending = false
            // The route map's session id is cleared before its current state is republished.
            timedHud.routeMapState.setActivitySessionId(null)
            val routeMapState = timedHud.routeMapState
            routeMapState.publish(routeMapState.currentState())
            timedHud.viewState.detach(link)
            timedHud.customViewOpened = false
            timedHud.routeReady = false
            timedHud.hintShown = false
            timedHud.needsRestart = true
            timedHud.timing.reset()
            timedHud.notifyStatusChanged()
            }
        }
    }
}
