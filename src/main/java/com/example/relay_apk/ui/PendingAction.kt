/*
 * Defers work as a Runnable that re-checks its conditions when it runs. Kind 0 reposts itself
 * until the share card's poster is ready or a deadline passes, then runs the wrapped action or
 * shows a toast. Kind 1 stops a recording service only while it is still that service's pending
 * stop and its owner and time match.
 */
package com.example.relay_apk.ui

import android.app.Service
import android.os.SystemClock
import android.widget.Toast
import androidx.lifecycle.p_2
import app.achievements.AppSupport
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.session.SessionManager
import com.example.relay_apk.run.RunRecordingService

class PendingAction private constructor(
    val kind: Int,
    val deadline: Long,
    val target: Any,
    val payload: Any,
) : Runnable {

    /**
     * For kind 1, deadline holds the expected accumulatedMillis, target the service and payload
     * the owner.
     */
    constructor(service: RunRecordingService, expectedOwner: String, expectedEpoch: Long) : this(1, expectedEpoch, service, expectedOwner)
    /**
     * For kind 0, target is the action and payload the activity; deadline must come from
     * SystemClock.uptimeMillis.
     */
    constructor(activity: ShareCardActivity, deadline: Long, action: Runnable) : this(0, deadline, action, activity)

    override fun run() {
        when (kind) {
            // Runs the share action once the card image is ready, polling every frame until the deadline
            0 -> {
                val activity = payload as ShareCardActivity
                if (activity.isDestroyed || activity.isFinishing || !activity.isSessionValid()) return
                if (activity.lifecycle.currentState.compareTo(p_2.RESUMED) >= 0) {
                    if (!activity.isPosterReady()) {
                        // At 16 ms per repost, a deadline 500 ms away allows about 31 checks.
                        if (SystemClock.uptimeMillis() < deadline) { activity.posterView.postDelayed(this, 16L); return }
                        activity.discardPendingDocument()
                        Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "图片尚未准备好，请重试"), Toast.LENGTH_SHORT).show()
                    } else (target as Runnable).run()
                }
                // Also reached when the lifecycle is below RESUMED, so the action is dropped but
                // the controls are still re-enabled.
                activity.busy = false; activity.layoutRunnable = null; activity.setControlsEnabled(true)
            }
            // Stops the service if this pending stop still belongs to the current owner and session
            else -> {
                val service = target as RunRecordingService
                // Only the instance stored in notificationHelper may act; it clears that slot
                // before any other check can return.
                if (service.notificationHelper !== this) return
                service.notificationHelper = null
                if (service.isSessionBusy() || service.activeOwner != payload as String || service.accumulatedMillis != deadline) return
                val session = SessionManager(service); val now = SystemClock.elapsedRealtime()
                if (!AppSupport.isCurrentUser(session, payload as String) || session.getToken() != service.activeClientEpoch || session.getUserId() != service.activeEpoch) {
                    service.recordStore.discard(); service.releaseRunState(); service.activeOwner = null
                    service.stopForeground(Service.STOP_FOREGROUND_REMOVE); service.active = false; service.stopSelf()
                    return
                }
                if (now < service.lastGapMs || service.fixThrottle.shouldDelay(payload as String, session.getToken(), session.getUserId(), service.activeKind, now)) { service.scheduleWatchUpdate(deadline, payload as String); return }
                service.releaseRunState(); service.recordStore.complete(); service.activeOwner = null
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE); service.active = false; service.stopSelf()
            }
        }
    }
}
