package com.example.relay_apk.ui

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.achievements.AppSupport
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.session.SessionManager
import app.ui4.FitnessDevicesFragment
import app.ui4.HistoryCalendarFragment
import app.ui4.MonthlyStatsCallback
import app.ui4.WaterLogFragment
import app.video.MapExportViewModel
import org.json.JSONObject

/**
 * A step posted for a screen, chosen by kind: 6 leave the route sheet of the preflight screen
 * for the route library; 7 an unreadable import file and 8 an action of the sports platforms
 * screen run only while its session holds; 9/10 a failed platform or memory request, 11 a
 * platform step run while the session holds; 18 a glasses recording stopped early, so its voice
 * question ends with the message; 22 delete a shared video document (worker); 23 the route
 * thumbnail of a history row (worker); 24 the
 * month statistics of the history calendar are missing; 27 a status line of the fitness devices
 * page; 28/29 the water log summary failed or arrived.
 */
class ActionRunnable3(@JvmField val target: Any, @JvmField val kind: Int, @JvmField val payload: Any?) : Runnable {

    override fun run() {
        when (kind) {
            6 -> {
                val activity = target as SportPreflightActivity
                (payload as Dialog).dismiss()
                if (!activity.isSessionValid()) return
                activity.startActivity(Intent(activity, RouteLibraryActivity::class.java)
                    .putExtra("owner", AppSupport.currentUserKey(SessionManager(activity)))
                    .putExtra("sport", activity.sportType))
            }
            7 -> {
                val activity = target as SportsPlatformsActivity
                activity.setStatus(LanguageStrings.localize(LanguageText.app, "文件无法读取：") + payload, false)
            }
            8 -> {
                val activity = target as SportsPlatformsActivity
                if (activity.isSessionValid()) (payload as Runnable).run()
            }
            9 -> {
                val activity = (target as SportsJsonCallback).activity
                if (activity.isSessionValid()) activity.setStatus(LanguageStrings.localize(LanguageText.app, "平台请求失败：") + payload, false)
            }
            10 -> {
                val activity = (target as SportsJsonCallback).activity
                if (activity.isSessionValid()) activity.setEverMeStatus(LanguageStrings.localize(LanguageText.app, "记忆请求失败：") + payload, false)
            }
            11 -> {
                val activity = (target as SportsJsonCallback).activity
                if (activity.isSessionValid()) (payload as Runnable).run()
            }
            18 -> {
                // A glasses recording stopped early: the voice question it served ends with the message.
                val transcribe = (target as app.device.RecordingSession).device
                val voice = transcribe.controller
                if (voice.pendingBinding !== transcribe) return
                voice.pendingBinding = null
                voice.cancelPendingTimeout()
                voice.reportError(transcribe.request, transcribe.screen, payload as String)
            }
            22 -> {
                val model = target as MapExportViewModel
                try {
                    model.getApplication<android.app.Application>().contentResolver.delete(payload as Uri, null, null)
                } catch (e: Exception) {
                    // A document that is already gone needs no cleanup.
                }
            }
            23 -> {
                // A history row's route thumbnail, read on the repository's worker and shown on its
                // row while the row still waits for this job.
                val loader = target as app.ui4.RunHistoryRepository
                val job = payload as app.ui4.PendingRequest
                val geometry = try {
                    loader.loadRunDetail(job)
                } catch (e: Exception) {
                    SimplifiedRoute.EMPTY
                }
                loader.mainHandler.post {
                    loader.jobs.remove(job)
                    // A cancelled job has dropped its callback.
                    val callback = job.result ?: return@post
                    val holder = callback.target as app.ui4.RouteViewHolder
                    if (holder.generation != callback.timeout || holder.pendingCallback !== job) return@post
                    holder.pendingCallback = null
                    holder.map.setGeometry(if (job.isValid()) geometry else SimplifiedRoute.EMPTY)
                }
            }
            24 -> {
                val callback = target as MonthlyStatsCallback
                HistoryCalendarFragment.setOptionalText(callback.rootView,
                    LanguageStrings.localize(LanguageText.app, "月度统计暂不可用：") + payload)
            }
            27 -> {
                val fragment = target as FitnessDevicesFragment
                val context = fragment.context ?: return
                if (fragment.isAdded) Toast.makeText(context, payload as String, Toast.LENGTH_SHORT).show()
            }
            28 -> {
                val presenter = (target as app.ui4.ResultCallback2).presenter
                val context = presenter.context ?: return
                Toast.makeText(context, LanguageStrings.localize(LanguageText.app, "补水记录读取失败：") + payload, Toast.LENGTH_SHORT).show()
            }
            29 -> WaterLogFragment.renderSummary((target as app.ui4.ResultCallback2).presenter, payload as JSONObject)
            else -> throw IllegalStateException("ActionRunnable3 kind $kind")
        }
    }
}
