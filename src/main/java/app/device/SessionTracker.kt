/*
 * Accepts finished run reports from an activity and hands each one to saveResultJob on a
 * main-thread coroutine scope, one at a time. saveResult is guarded by closed, resultPending and a
 * sequence counter. close bumps the sequence so a job in flight fails its generation check,
 * cancels the scope and, if a route save was scheduled, passes its duration to onRouteCleared.
 */
package app.device

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.l_2
import app.intercom.PrefChangeListener
import app.session.SessionManager
import app.workout.CoachHelpers
import app.workout.VirtualRunReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SessionTracker(activity: l_2) : AutoCloseable {
    val appContext: Context = activity.applicationContext
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs = appContext.getSharedPreferences("fpsr_session", Context.MODE_PRIVATE)
    /**
     * Created lazily, so a failing getInstance is caught in saveResult and close rather than in
     * the constructor.
     */
    private val sessionLazy = lazy { HudSessionManager.getInstance(appContext) }

    /**
     * Written by saveResultJob with the scheduled duration; 0 means close has nothing to clear.
     */
    var pendingDurationMs = 0L

    var closed = false
    var sequence = 0L
    /**
     * True while a job runs and cleared in finally even on cancellation, so only one job is in
     * flight.
     */
    var resultPending = false

    private val prefsListener = PrefChangeListener(4, this)

    init {
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
    }

    // 仅在主线程调用；核对账号后在后台比对本地记录，一致时登记路线保存。
    fun saveResult(result: VirtualRunReport) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed || resultPending || CoachHelpers.isServiceRunning()) return
        val session = try {
            sessionLazy.value
        } catch (e: RuntimeException) {
            return
        }
        if (!session.isReady()) return
        val owner = SessionManager(appContext)
        if (!app.achievements.AppSupport.isCurrentUser(owner, result.owner)) return
        // A null token aborts the save.
        val ownerToken = owner.token ?: return
        val clientEpoch = owner.clientEpoch
        val savedGeneration = try {
            session.takeSequence()
        } catch (e: RuntimeException) {
            return
        }
        // A non-positive sequence from the session means nothing is saved.
        if (savedGeneration <= 0L) return
        resultPending = true
        // For example, sequence 2 becomes 3, and the job proceeds only if it is still 3 once the
        // run has loaded.
        val generation = ++sequence
        scope.launch {
            try {
                saveResultJob(this@SessionTracker, generation, result, ownerToken, clientEpoch, session, savedGeneration)
            } finally {
                resultPending = false
            }
        }
    }

    override fun close() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread, a CloseTask is posted instead of closing here.
            mainHandler.post(CloseTask(this, 0))
            return
        }
        if (closed) return
        closed = true
        // Incrementing sequence makes a running job's generation check fail even before the
        // cancellation lands.
        sequence += 1L
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        mainHandler.removeCallbacksAndMessages(null)
        scope.cancel()
        // If the last job scheduled a route save, its duration is handed back; failures are
        // ignored.
        if (pendingDurationMs > 0L) {
            try {
                sessionLazy.value.onRouteCleared(pendingDurationMs)
            } catch (e: RuntimeException) {
            }
        }
        pendingDurationMs = 0L
    }
}
