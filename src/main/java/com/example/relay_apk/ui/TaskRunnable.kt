package com.example.relay_apk.ui

import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.example.relay_apk.ui.widget.SharePosterPreview
import app.achievements.AppSupport
import app.codec.PhotoInfo
import app.dispatch.RelayTask2
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.jalvenor.JalvenorStore
import app.jalvenor.JalvenorSummary
import app.route.GeocodeListenerAdapter
import app.route.LocationSession
import app.route.LocationTracker
import app.route.Route
import app.route.RouteStore
import app.route.RouteUtils
import app.session.Account
import app.session.SessionManager
import app.ui4.CoachChatFragment
import app.plan.CoachProposal
import app.ui4.HistoryFragment
import app.ui4.NutritionFragment
import app.ui4.ProfileFragment
import app.video.ExportState
import app.video.MapExportViewModel
import app.video.RunShareExporter
import app.device.HudSessionManager
import app.plan.JourneyStep
import android.content.Intent
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * A task posted to a screen's thread or worker, carrying its screen and a request number or
 * generation that the result must still match. kind picks the task:
 * 2 delete a sketch note of the library (worker); 3 ranking error on a run detail; 5 failed GPX
 * download of a run detail; 6 local photos of the gallery; 10 the selected route of the preflight
 * screen (worker); 12/13 threshold read error/result, 14 the /me heart-rate note, 15/16 threshold
 * save result/error; 18 a location fix for a location session; 19 the fix timeout of a location
 * tracker; 7 the points of the run the save screen loaded; 8 the share recap of a run (worker);
 * 20 the glasses photo request timed out; 21 the encoded share video; 23 the run of a share video
 * intent (worker); 25 a confirmed coach proposal; 28 media count failure of
 * the profile; 29 a meal text of the nutrition page. The seven-argument form: 4 export a route
 * file (worker), 5 a failed route delete or export, 6 rename a route (worker), 12 a local history
 * page.
 */
class TaskRunnable private constructor(
    @JvmField val kind: Int,
    @JvmField val target: Any,
    @JvmField val token: Long,
    @JvmField val payload: Any?,
    @JvmField val extra: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
) : Runnable {

    constructor(target: Any, token: Long, payload: Any?, kind: Int) : this(kind, target, token, payload, null, null, null)

    constructor(target: Any, payload: Any?, token: Long, kind: Int) : this(kind, target, token, payload, null, null, null)

    /** The share card's form: 3 fit the poster preview to its stage, 4 write the poster into the picked document, 5 a share step run once the poster is bound. */
    constructor(target: Any, kind: Int, payload: Any?) : this(THREE + kind, target, 0L, payload, null, null, null)

    constructor(target: Any, token: Long, first: Any?, second: Any?, third: Any?, fourth: Any?, kind: Int) :
        this(SEVEN + kind, target, token, first, second, third, fourth)

    override fun run() {
        when (kind) {
            2 -> deleteSketch()
            3 -> {
                val detail = target as RunDetailActivity
                if (!detail.isSessionAlive() || token != detail.posterSeq) return
                val ranking = detail.findViewById<TextView>(2131231610) ?: return
                ranking.text = payload as String
                // A tap loads the ranking again.
                ranking.setOnClickListener { detail.loadRanking() }
            }
            5 -> {
                val detail = (target as app.intercom.CallbackDispatcher).target as RunDetailActivity
                if (!detail.isSessionAlive() || token != detail.gpxRequestSeq) return
                // The download's busy flag is the one the export button reads.
                detail.isPickingFile = false
                detail.refreshButtons()
                Toast.makeText(detail, payload as String, Toast.LENGTH_LONG).show()
            }
            6 -> {
                val gallery = target as RunPhotoGalleryActivity
                if (token != gallery.requestSeq) return
                if (!gallery.isSessionValid()) {
                    gallery.clearGallery()
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val photos = payload as List<PhotoInfo>
                gallery.photoAdapter.photos = photos
                gallery.photoAdapter.notifyDataSetChanged()
                gallery.photoList.visibility = if (photos.isEmpty()) View.GONE else View.VISIBLE
                gallery.statusText.text = if (photos.isEmpty())
                    LanguageStrings.localize(LanguageText.app, "这次运动还没有照片")
                else LanguageStrings.localize(LanguageText.app, "共 ") + photos.size + LanguageStrings.localize(LanguageText.app, " 张照片")
            }
            7 -> {
                // The points of the run the save screen loaded under this load number.
                val activity = target as SaveRunActivity
                if (!activity.isSessionActive() || token != activity.loadSequence) return
                @Suppress("UNCHECKED_CAST")
                activity.locationPoints = payload as List<com.example.relay_apk.db.LocationPointEntity>
                activity.updateRouteStats()
                activity.updateActionButtons()
            }
            8 -> loadShareRecap()
            10 -> loadPreflightRoute()
            12, 13, 14, 15, 16 -> thresholds()
            18 -> onLocationFix()
            19 -> {
                val tracker = target as LocationTracker
                tracker.deliverResult(token, LocationTracker.evaluateFix(payload as Route, null),
                    "定位超时，请到开阔处再试")
            }
            20 -> {
                // No image came back within 15 s: the photo request of this token ends.
                val hud = target as HudSessionManager
                if (hud.closeCount == token && hud.dialog === payload) hud.dismissDialog("眼镜快拍超时，未收到图片")
            }
            21 -> {
                val presenter = target as MapExportViewModel
                val output = payload as File
                if (!presenter.isCurrentRequest(token)) {
                    output.delete()
                    return
                }
                presenter.tempFile = output
                presenter.postProgress(5, 100, token, "视频已生成")
            }
            23 -> loadVideoRecord()
            25 -> (target as CoachChatFragment).dispatchAction(payload as CoachProposal, token)
            28 -> {
                val profile = target as ProfileFragment
                if (profile.activity == null) return
                (payload as TextView).text = "—"
            }
            29 -> {
                val nutrition = target as NutritionFragment
                val snap = nutrition.currentProfile() ?: return
                if (!nutrition.isCurrent(token, snap)) return
                nutrition.submitMeal("/nutrition/preview", JSONObject().put("text", payload as String), snap, token)
            }
            THREE + 3 -> {
                val preview = target as SharePosterPreview
                val stage = payload as View
                if (stage.height > 0 && preview.viewportHeight != stage.height) {
                    preview.viewportHeight = stage.height
                    preview.requestLayout()
                }
            }
            THREE + 4 -> writePosterDocument()
            THREE + 5 -> {
                val screen = target as ShareCardActivity
                try {
                    if (screen.isSessionValid()) (payload as Runnable).run()
                } finally {
                    screen.busy = false
                    if (screen.isSessionValid()) screen.setControlsEnabled(true)
                }
            }
            SEVEN + 4 -> exportRoute()
            SEVEN + 5 -> {
                val screen = target as RouteNavigationActivity
                if (token != screen.refreshVersion) return
                screen.refreshIfVersion(token)
                if (screen.isCommandTargetValid(payload as String?, extra as String?, third as String?)) {
                    val error = fourth as Exception?
                    screen.statusText.text = LanguageStrings.localize(LanguageText.app, "路线操作失败：") +
                        (error?.message ?: "")
                }
            }
            SEVEN + 6 -> renameRoute()
            SEVEN + 12 -> historyPage()
            else -> throw IllegalStateException("TaskRunnable kind $kind")
        }
    }

    /** Saves the rendered poster as PNG into the document the user picked (before Android 10). */
    private fun writePosterDocument() {
        val screen = target as ShareCardActivity
        val uri = payload as Uri
        if (!screen.isSessionValid() || screen.pendingDocument != uri) return
        var bitmap: android.graphics.Bitmap? = null
        try {
            bitmap = screen.renderPosterBitmap()
            screen.contentResolver.openOutputStream(uri, "wt").use { output ->
                if (output == null || !bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, output)) {
                    throw java.io.IOException("PNG write failed")
                }
            }
            screen.verifyPngReadback(uri)
            screen.pendingDocument = null
            Toast.makeText(screen, LanguageStrings.localize(LanguageText.app, "已保存到所选位置"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            screen.discardPendingDocument()
            Toast.makeText(screen, LanguageStrings.localize(LanguageText.app, "保存失败，请检查存储空间后重试"), Toast.LENGTH_LONG).show()
        } finally {
            bitmap?.recycle()
        }
    }

    /** Deletes the chosen sketch note (a damaged one by its fingerprint), then reloads the library. */
    private fun deleteSketch() {
        val library = target as JalvenorLibraryActivity
        val summary = payload as JalvenorSummary
        val failure = try {
            val store = JalvenorStore(File(library.noBackupFilesDir.canonicalFile, "roadbooks"), library.userId)
            if (summary.corrupted) store.processCorruptJalvenor(summary.id, summary.corruptionFingerprint)
            else store.deleteJalvenor(summary.revision, summary.id)
            null
        } catch (e: Exception) {
            e
        }
        library.runOnUiThread {
            if (!library.ensureActive() || token != library.generation) return@runOnUiThread
            library.setBusy(false)
            if (failure != null) {
                library.statusText.text = LanguageStrings.localize(LanguageText.app, "删除失败：") + (failure.message ?: "")
            } else {
                library.reload()
            }
        }
    }

    /** Reads the selected route on the worker and shows its name and length on the preflight screen. */
    private fun loadPreflightRoute() {
        val screen = target as SportPreflightActivity
        val routeId = payload as String
        val route: Route? = try {
            RouteStore.create(screen, AppSupport.currentUserKey(SessionManager(screen)), screen.sportType).readRoute(routeId)
        } catch (e: Exception) {
            null
        }
        screen.runOnUiThread {
            if (token != screen.requestToken || !screen.isSessionValid() || routeId != screen.selectedRouteId) return@runOnUiThread
            if (route == null) {
                screen.routeStatusView?.text = LanguageStrings.localize(LanguageText.app, "路线读取失败，请重新选择")
                return@runOnUiThread
            }
            screen.routeStatusView?.text = String.format(Locale.getDefault(), "%s · %.1f km", route.name, route.computeLength() / 1000.0)
            screen.indoorStartButton?.isEnabled = true
        }
    }

    /** Threshold centre: 12/16 errors, 13/15 thresholds read or saved, 14 the profile's heart rates. */
    private fun thresholds() {
        val callback = target as TrainingThresholdCallback
        val activity = callback.activity
        when (kind) {
            12 -> TrainingThresholdActivity.showRequestError(activity, payload as String, token, false)
            16 -> TrainingThresholdActivity.showRequestError(activity, payload as String, token, true)
            13 -> TrainingThresholdActivity.applyServerThresholds(activity, payload as JSONObject, token, false)
            15 -> TrainingThresholdActivity.applyServerThresholds(activity, payload as JSONObject, token, true)
            else -> {
                if (token != activity.requestGeneration || !activity.isSessionValid()) return
                val profile = (payload as JSONObject).optJSONObject("profile") ?: payload
                val maxHr = profile.optInt("max_hr", 0)
                val restingHr = profile.optInt("resting_hr", 0)
                if (maxHr <= 0 && restingHr <= 0) return
                activity.heartRateNote.text = LanguageStrings.localize(LanguageText.app, "个人资料心率：最大 ") +
                    (if (maxHr > 0) "$maxHr bpm" else "—") +
                    LanguageStrings.localize(LanguageText.app, " · 静息 ") + (if (restingHr > 0) "$restingHr bpm" else "—")
            }
        }
    }

    /** Builds the share recap of the requested run on the worker; the screen gets it or the error. */
    private fun loadShareRecap() {
        val request = target as RunRequest
        val intent = request.shareIntent ?: return
        val result: Any = try {
            request.loadRecap(intent)
        } catch (e: Exception) {
            e
        }
        if (result is JourneyStep) {
            request.mainHandler.post(DispatchRunnable(request, result, payload, token, 0))
            return
        }
        val error = result as Exception
        request.mainHandler.post {
            if (token != request.requestVersion || !request.isSessionValid()) return@post
            request.stateData.value = ActionRequest("error", null, error.message ?: "运动读取失败，请重试", 2)
        }
    }

    /** Reads the run of the share intent as a video record on the worker, then offers the templates. */
    private fun loadVideoRecord() {
        val model = target as MapExportViewModel
        val application = model.getApplication<android.app.Application>()
        try {
            val record = RunShareExporter.exportShareSnapshot(application, payload as Intent, SessionManager(application))
            model.mainHandler.post {
                if (!model.isCurrentRequest(token)) return@post
                model.offlineMap = record
                model.state.value = ExportState(2, 0, "")
            }
        } catch (e: Exception) {
            model.postProgress(6, 0, token, (e.message ?: "运动读取失败") + "，请返回记录页重新打开。")
        }
    }

    /** A fix for the session's request: fresh fixes are turned into addresses, others end it empty. */
    private fun onLocationFix() {
        val session = target as LocationSession
        val location = payload as Location
        if (token != session.generation) return
        if (!session.isCurrent()) {
            session.reset()
            return
        }
        // One fix answers the request.
        session.routeStore.stopLocation()
        if (!LocationSession.isFreshFix(location, SystemClock.elapsedRealtimeNanos())) {
            session.onResult(token, null)
            return
        }
        try {
            Geocoder(session.appContext, Locale.CHINA).getFromLocation(location.latitude, location.longitude, 5,
                GeocodeListenerAdapter(RelayTask2(session, token, location, 1)))
        } catch (e: Exception) {
            session.onResult(token, null)
        }
    }

    /** Writes the shown route as GPX into the document picked for it. */
    private fun exportRoute() {
        val screen = target as RouteNavigationActivity
        val owner = payload as String?
        val sport = extra as String?
        val routeId = third as String?
        val uri = fourth as Uri
        try {
            val route = screen.loadedRoute ?: throw IllegalStateException("路线未读取")
            val bytes = RouteUtils.toGpxBytes(route)
            screen.contentResolver.openOutputStream(uri, "wt").use { out ->
                (out ?: throw IllegalStateException("无法写入所选文件")).write(bytes)
            }
            screen.runOnUiThread(RouteActionTask(screen, token, owner, sport, routeId, 0))
        } catch (e: Exception) {
            screen.runOnUiThread(TaskRunnable(screen, token, owner, sport, routeId, e, 5))
        }
    }

    /** Saves the new name of the shown route, then refreshes the screen. */
    private fun renameRoute() {
        val screen = target as RouteNavigationActivity
        val owner = payload as String?
        val sport = extra as String?
        val routeId = third as String?
        val name = fourth as String
        try {
            RouteStore.create(screen, owner, sport).renameRoute(routeId, name)
            screen.runOnUiThread {
                if (token != screen.refreshVersion) return@runOnUiThread
                screen.refreshIfVersion(token)
                if (screen.isCommandTargetValid(owner, sport, routeId)) {
                    screen.statusText.text = LanguageStrings.localize(LanguageText.app, "路线名称已保存")
                }
            }
        } catch (e: Exception) {
            screen.runOnUiThread {
                if (token != screen.refreshVersion) return@runOnUiThread
                screen.refreshIfVersion(token)
                if (screen.isCommandTargetValid(owner, sport, routeId)) {
                    screen.statusText.text = LanguageStrings.localize(LanguageText.app, "名称保存失败：") + (e.message ?: "")
                }
            }
        }
    }

    /** A local page of the history list: runs are added, and the next page's cursor kept. */
    private fun historyPage() {
        val fragment = target as HistoryFragment
        val userId = payload as String?
        val region = extra as String?
        val account = third as Account?
        val page = fourth as ResultSink
        if (!fragment.checkOrRefresh(token, userId, region, account)) return
        if (page.error == null) {
            fragment.recentItems.addAll(page.pageRuns)
            val nextStartedAt = page.nextOffset
            val nextRunId = page.pageSize
            if (page.hasMore && nextStartedAt != null && nextRunId != null) {
                fragment.startTime = nextStartedAt
                fragment.endTime = nextRunId
                fragment.needsFetch = true
            } else {
                fragment.recentItems.addAll(page.trailingRuns)
                fragment.needsFetch = false
            }
        } else {
            fragment.needsFetch = false
        }
        fragment.onPageLoaded(token, userId, region, account)
    }

    private companion object {
        const val THREE = 300
        const val SEVEN = 700
    }
}
