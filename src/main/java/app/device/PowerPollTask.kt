/*
 * Runs as a one-shot delayed check that refreshes the HUD layout only if the power reading it was
 * scheduled for is still current. It first claims itself from the owner's pendingPowerPost slot.
 * It then stops if the link, session generation, HUD state, trip or signed-in user has changed.
 * Last, it checks that the fresh payload still carries the same power source and observed
 * timestamp.
 */
package app.device

import android.os.SystemClock
import app.achievements.AppSupport
import app.session.SessionManager
import app.workout.CoachHelpers
import com.qualerix.cxr.link.CXRLink
import org.json.JSONObject

internal class PowerPollTask(
    private val owner: HudSessionManager,
    private val link: CXRLink,
    private val sessionId: Long,
    private val serial: String,
    private val deviceAddress: String,
    private val powerSource: String,
    private val expectedTimestamp: Long
) : Runnable {
    override fun run() {
        // Only the latest posted task may act; a superseded one returns without clearing its
        // replacement's slot.
        if (owner.pendingPowerPost !== this) return
        owner.pendingPowerPost = null
        if (
            owner.link !== link ||
            !owner.viewState.matchesGeneration(sessionId, link) ||
            !owner.isHudRunning() ||
            !owner.dataStore.matchesTrip(serial, deviceAddress) ||
            serial != AppSupport.currentUserKey(SessionManager(owner.context))
        ) {
            return
        }
        val data = try {
            owner.dataStore.getPayloadIfFresh(SystemClock.elapsedRealtime())?.let(::JSONObject)
        } catch (e: Exception) {
            null
        } ?: return
        if (data.optBoolean("paused") || !data.has("powerWatts") || data.optString("powerSource") != powerSource) return
        if (CoachHelpers.getPowerObservedAtMs(data) != expectedTimestamp) return
        owner.updateHudLayout()
    }
}
