package com.example.relay_apk.ui

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.backup.BackupPreview
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.route.Route
import java.util.Locale

/**
 * A step run for a screen, chosen by kind. Four-argument form: 26 the goal post of onboarding
 * has ended, so the goals are read back. Five-argument form: 4 show the followed route on the
 * run screen; 5 the coach's reply to a spoken question on the run screen; 6 write a cloud run's
 * GPX into the picked document (worker); 9 run a local data transfer of the settings screen
 * (worker); 11 open a platform's official documentation.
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
            FIVE + 6 -> {
                val activity = target as RunDetailActivity
                val uri = first as Uri
                val bytes = third as ByteArray
                val written = try {
                    activity.contentResolver.openOutputStream(uri, "wt").use { out ->
                        (out ?: throw java.io.IOException("document unavailable")).write(bytes)
                    }
                    true
                } catch (e: Exception) {
                    false
                }
                activity.runOnUiThread { RunDetailActivity.onGpxExportFinished(activity, written) }
            }
            FIVE + 9 -> localTransfer()
            FIVE + 11 -> {
                val activity = target as SportsPlatformsActivity
                val uri = activity.parseSafeUri(third as String?) ?: return
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: RuntimeException) {
                    Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "无法打开说明页面"), Toast.LENGTH_SHORT).show()
                }
            }
            else -> throw IllegalStateException("DispatchTask kind $kind")
        }
    }

    /** Runs the transfer, then closes the progress dialog and shows the preview, a confirmation or the error. */
    private fun localTransfer() {
        val activity = target as SettingsActivity
        val task = first as IoCallable
        val progress = second as Dialog
        val code = third as ActivityCode
        val result: Any? = try {
            task.run()
        } catch (e: Exception) {
            e
        }
        activity.runOnUiThread {
            try { progress.dismiss() } catch (e: RuntimeException) {}
            activity.busy = false
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            when (result) {
                is Exception -> activity.showError(result)
                is BackupPreview -> activity.showPreviewDialog(result)
                else -> Toast.makeText(activity, LanguageStrings.localize(LanguageText.app,
                    if (code.mode == 0) "路线文件已导出" else "本机数据已处理完成"), Toast.LENGTH_SHORT).show()
            }
            activity.refreshStatus()
        }
    }

    private companion object {
        const val FIVE = 500
    }
}
