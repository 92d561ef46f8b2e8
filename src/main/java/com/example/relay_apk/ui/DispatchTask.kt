package com.example.relay_apk.ui

import app.route.Route
import java.util.Locale

/**
 * A step run for a screen, chosen by kind. Four-argument form: 26 the goal post of onboarding
 * has ended, so the goals are read back. Five-argument form: 4 show the followed route on the
 * run screen; 5 the coach's reply to a spoken question on the run screen; 6 write a cloud run's
 * GPX into the picked document (worker); 9 run a local data transfer of the settings screen
 * (worker); 11 show a platform's official documentation. 6, 9 and 11 run as BitmapUiTask.
 */
class DispatchTask private constructor(
    @JvmField val kind: Int,
    @JvmField val target: Any,
    @JvmField val token: Long,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
) : Runnable {

    constructor(target: Any, token: Long, payload: Any?, kind: Int) : this(kind, target, token, payload, null, null)

    constructor(target: Any, first: Any?, second: Any?, third: Any?, kind: Int) : this(FIVE + kind, target, 0L, first, second, third)

    override fun run() {
        when (kind) {
            26 -> {
                val activity = (target as ProfileFetchCallback).activity
                if (!activity.isSessionValid() || token != activity.requestCounter) return
                // Whatever the post answered, the stored goals are the truth.
                activity.goalPending = false
                activity.postGoal(token, null, false)
            }
            FIVE + 4 -> {
                val activity = target as RunActivity
                val owner = first as String?
                val routeId = second as String?
                val route = third as Route
                if (activity.isFinishing || activity.isDestroyed || activity.nextValue == null) return
                if (routeId != activity.intent.getStringExtra("local_follow_route_id")
                    || owner != activity.intent.getStringExtra("local_follow_route_owner")) return
                activity.nextValue.text = String.format(Locale.getDefault(), "%s · %.1f km", route.name, route.computeLength() / 1000.0)
            }
            FIVE + 5 -> {
                // The coach's spoken reply reached the run screen: it is kept for the request the
                // screen is showing, as a failed reply is (RunResultRunnable).
                val renderer = target as RideProgressRenderer
                val activity = renderer.activity as RunActivity
                val request = first as app.workout.SpeechRequest
                activity.errorDialog?.let {
                    it.dismiss()
                    activity.errorDialog = null
                }
                if (!activity.tryAttachSession(request)) return
                if (activity.cacheManager.recordReply(request, app.achievements.AppSupport.currentUserKey(activity.planCache),
                        activity.planCache.accountId(), second as String)) activity.refreshVoiceUi()
            }
            // The run detail's GPX write, the settings screen's local data transfer and a
            // platform's documentation dialog are BitmapUiTask's kinds 6, 9 and its last branch.
            FIVE + 6, FIVE + 9, FIVE + 11 -> BitmapUiTask(target, first, second, third, kind - FIVE).run()
            else -> throw IllegalStateException("DispatchTask kind $kind")
        }
    }

    private companion object {
        const val FIVE = 500
    }
}
