/*
 * Runs one deferred step chosen by an integer code, with everything that step needs packed into
 * five untyped slots (host, first, second, third, fourth). The three typed constructors fix codes
 * 15, 1 and 2, and the two generic ones take the code from the caller. run() casts the slots back
 * to the types its branch expects, so each code depends on every slot holding the right kind of
 * value. Most branches first check that the screen is still alive, or that the session, account or
 * load is still the current one, before touching views. Several branches then hand follow-up work
 * to other tasks or dialogs.
 */
package com.example.relay_apk.ui

import android.bluetooth.le.BluetoothLeScanner
import android.content.Context
import android.net.Uri
import android.widget.Button
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import app.backup.BackupPreview
import app.backup.LocalBackupManager
import app.coach.GuidePlan
import com.example.relay_apk.R
import com.huawei.hihealth.HiHealthKitApi
import com.huawei.hihealth.HiHealthKitExtendApi
import com.huawei.hihealth.listener.ResultCallback
import app.journey.DialogActionListener
import app.journey.TextJoiner
import app.ui.dialog.DialogBuilder
import files.FileUtils
import okhttp3.Call as HttpCall
import okhttp3.Response as RequestTag
import com.example.relay_apk.ui.RideProgressRenderer as ActivityContext
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.ui4.ActionCallback
import app.ui4.DiscoveryFragment
import app.ui4.HeartRateScanCallback
import app.ui4.LeaderboardRow as LeaderboardEntry
import app.ui4.PageFragment
import app.ui4.SessionConfig as RouteLoadState
import app.ui4.SportsOverviewFragment
import app.codec.PhotoInfo
import app.codec.PhotoStore
import app.plan.RequestCallback
import push.PushRegistrar
import push.PushStateStore
import push.StatusPoster
import leaderboard.Leaderboard
import app.route.LocationTracker
import app.route.Route
import app.route.RouteUtils
import app.session.Account
import app.session.SessionManager
import callback.RequestBuilder
import app.achievements.AppSupport
import app.relay.dispatch.TaggedTask
import app.journey.TextJoiner as TextViews
import app.workout.ActivityTypes
import app.workout.PhotoCaptureAnchor
import app.workout.RelayCallback
import app.workout.SpeechRequest
import app.workout.TranscribeCallback
import app.workout.VoiceCoachSession
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.time.Instant
import java.time.ZonedDateTime
import java.util.Locale
import org.json.JSONObject

/**
 * Runnable that carries up to five values and performs the step selected by [actionType].
 */
class ActionRunnable : Runnable {
    /**
     * Selects the branch in run(): codes 0 to 18 each have their own branch, and any other value,
     * including negatives, falls to the final else branch.
     */
    @JvmField
    val actionType: Int

    /**
     * Owner object for the step, such as an activity, callback, API or store; the meaning of host
     * and the four other slots changes with actionType.
     */
    @JvmField
    val host: Any?

    @JvmField
    val first: Any?

    @JvmField
    val third: Any?

    @JvmField
    val fourth: Any?

    @JvmField
    val second: Any?

    constructor(
        context: Context?,
        scanner: BluetoothLeScanner?,
        scanCallback: HeartRateScanCallback?,
        found: HashSet<*>?,
        statusView: TextView?
    ) {
        // Code 15 is the heart-rate scan finish step; the status view goes into second and the
        // found set into fourth, which are the slots case 15 reads them from.
        actionType = 15
        host = context
        first = scanner
        third = scanCallback
        fourth = found
        second = statusView
    }

    /**
     * Code 1 stores the episode in fourth and the action string in third, which case 1 passes to
     * act in that order after the date check.
     */
    constructor(
        activity: CompanionCoachActivity?,
        datePicker: DatePicker?,
        timePicker: TimePicker?,
        episode: JSONObject?,
        action: String?
    ) {
        actionType = 1
        host = activity
        first = datePicker
        second = timePicker
        fourth = episode
        third = action
    }

    /**
     * Code 2 places target, command and routeId in third, first and second so that case 2 can pass
     * them to isCommandTargetValid in the order target, command, routeId.
     */
    constructor(
        activity: RouteNavigationActivity?,
        target: String?,
        command: String?,
        routeId: String?,
        route: Route?
    ) {
        actionType = 2
        host = activity
        third = target
        first = command
        second = routeId
        fourth = route
    }

    /**
     * Generic form: the positional arguments fill host, first, second, third and fourth in that
     * order, and the code comes last.
     */
    constructor(host: Any?, first: Any?, second: Any?, third: Any?, fourth: Any?, actionType: Int) {
        this.actionType = actionType
        this.host = host
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Overload whose third parameter is a String and whose parameter order is host, first, third,
     * second, fourth. Kotlin picks it over the Any? form when the third argument is statically a
     * String, so that argument lands in `third` and the next argument lands in `second`.
     */
    constructor(host: Any?, first: Any?, third: String?, second: Any?, fourth: Any?, actionType: Int) {
        this.actionType = actionType
        this.host = host
        this.first = first
        this.third = third
        this.second = second
        this.fourth = fourth
    }

    /**
     * Each branch casts the slots unchecked, so a code paired with wrongly typed values throws
     * ClassCastException at the first mismatched cast. A null stored in a slot cast to a non-null
     * type throws as well.
     */
    override fun run() {
        when (actionType) {
            0 -> {
                // Code 0: the host is a GuidePlan whose source must be a BikesActivity; the
                // dialog, text view, message and retry button come from first to fourth.
                val response = host as GuidePlan
                val dialog = first as androidx.appcompat.app.i
                val textView = second as TextView
                val message = third as String
                val button = fourth as Button
                val bikesActivity = response.source as BikesActivity
                // Views change only when checkSession passes and the dialog is still showing; in
                // every other case the branch does nothing.
                if (bikesActivity.checkSession()) if (dialog.isShowing) {
                    textView.text = BikesActivity.errorMessage(message)
                    button.text = LanguageStrings.localize(LanguageText.app, "\u91cd\u8bd5\u8bfb\u53d6")
                    button.isEnabled = true
                    // Visibility 0 is View.VISIBLE, so the retry button is shown and enabled again
                    // with its localized label.
                    button.visibility = 0
                }
            }
            1 -> {
                val companionCoachActivity = host as CompanionCoachActivity
                val datePicker = first as DatePicker
                val timePicker = second as TimePicker
                // DatePicker months start at 0, hence the +1; for example, a picker month of 2
                // with day 14, 09:30 builds 14 March 09:30:00 in the activity's ZONE.
                val instant = ZonedDateTime.of(
                    datePicker.year,
                    datePicker.month + 1,
                    datePicker.dayOfMonth,
                    timePicker.hour,
                    timePicker.minute,
                    0,
                    0,
                    companionCoachActivity.ZONE
                ).toInstant()
                val now = Instant.now()
                // 2,592,000 seconds is 30 × 86,400, so the instant must be strictly after now and
                // at most exactly 30 days ahead. A time equal to now fails, and so does any time
                // past the limit; require then throws IllegalArgumentException and act is never
                // called.
                require(instant.isAfter(now) && !instant.isAfter(now.plusSeconds(2_592_000))) { "请选择未来 30 天内的时间" }
                companionCoachActivity.act(
                    fourth as JSONObject,
                    third as String,
                    instant
                )
            }
            2 -> {
                val routeNavigationActivity = host as RouteNavigationActivity
                // The three strings must match for the route to be applied; when the check fails,
                // the branch leaves the activity untouched.
                if (routeNavigationActivity.isCommandTargetValid(
                        third as String,
                        first as String,
                        second as String
                    )
                ) {
                    // The route is stored as loadedRoute before showTrack and refreshUi run, so
                    // both of those calls work on this route.
                    routeNavigationActivity.loadedRoute = fourth as Route
                    routeNavigationActivity.loadingText.text =
                        (fourth as Route).name
                    routeNavigationActivity.showTrack(fourth as Route)
                    routeNavigationActivity.statusText.text = LanguageStrings.localize(
                        LanguageText.app,
                        "路线已在本机，可离线跟随"
                    )
                    routeNavigationActivity.refreshUi()
                }
            }
            3 -> {
                val runActivity = host as RunActivity
                // The stationary flag is cleared and the pending capture dropped only when first
                // is the very same File object as routePhotoFile (identity, not path equality);
                // any other file leaves the pending capture alone.
                runActivity.stationaryFlag = false
                if (first as File? === runActivity.routePhotoFile) runActivity.clearPendingCapture()
                // Nothing else runs once the activity is finishing or destroyed.
                if (!runActivity.isFinishing && !runActivity.isDestroyed) {
                    runActivity.updateControlVisibility()
                    var handled = false
                    val photoInfo = second as PhotoInfo?
                    if (photoInfo != null) {
                        val clientsClaim = (third as PhotoCaptureAnchor).ownerNamespace
                        // A photo counts as saved only when its owner namespace still belongs to
                        // the current user; otherwise handled stays false and the error path below
                        // is tried.
                        if (AppSupport.isCurrentUser(
                                runActivity.planCache,
                                clientsClaim
                            )
                        ) {
                            runActivity.loadLatestRecord()
                            // Duration 0 is Toast.LENGTH_SHORT.
                            Toast.makeText(runActivity, runActivity.getString(R.string.run_photo_saved), 0)
                                .show()
                            handled = true
                        }
                    }
                    if (!handled) {
                        // The failure message appears only when the photo was not handled and an
                        // exception was supplied; a null photo together with a null error shows
                        // nothing.
                        val error = fourth as Exception?
                        if (error != null) {
                            TextJoiner.showError(runActivity, R.string.run_photo_capture_failed, runActivity, 1)
                        }
                    }
                }
            }
            4 -> {
                val downloadCallback = host as RouteDownloadCallback
                val runRunnable = downloadCallback.activity
                val accountSelf = (first as Account).isOwnedBy(runRunnable.planCache)
                // All four guards must pass: the account belongs to the plan cache, the activity
                // is neither finishing nor destroyed, and the map view exists.
                if (accountSelf) if (!runRunnable.isFinishing) if (!runRunnable.isDestroyed) if (runRunnable.routeMapView != null) {
                    val points = second as ArrayList<DoubleArray>
                    // Fewer than two points leaves the map untouched. The reference coordinates
                    // and segment indices are replaced only when the point list is drawn.
                    if (points.size >= 2) {
                        runRunnable.referenceCoords = third as DoubleArray?
                        runRunnable.referenceSegmentIndices = fourth as IntArray?
                        runRunnable.routeMapView.visibility = 0
                        // Auto-fit is switched on only around setReferencePoints and switched off
                        // again straight afterwards.
                        runRunnable.routeMapView.setAutoFit(true)
                        runRunnable.routeMapView.setReferencePoints(points)
                        runRunnable.routeMapView.setAutoFit(false)
                        // mapReady is set before updateRouteMapVisibility, so that call sees the
                        // map as ready, and invalidateMap then redraws it.
                        runRunnable.mapReady = true
                        runRunnable.updateRouteMapVisibility()
                        runRunnable.routeMapView.invalidateMap()
                        val size = points.size
                    }
                }
            }
            5 -> {
                val photoUri = first as Uri?
                val ownerNamespace = third as String
                val photoKey = second as String
                val hash = fourth as String
                val photoGalleryActivity = host as RunPhotoGalleryActivity
                // inserted tracks the URI to remove if the export fails, and prepared becomes true
                // only once every write step has finished.
                var inserted: Uri? = null
                var prepared = false
                try {
                    // Ownership is checked before the read, again before the write, and once more
                    // before the result is posted, so a change of user during the slow steps
                    // aborts with owner_changed.
                    if (!AppSupport.isCurrentUser(
                            SessionManager(photoGalleryActivity.applicationContext),
                            ownerNamespace
                        )
                    ) {
                        throw IOException("owner_changed")
                    }
                    val photoInfo = PhotoStore(photoGalleryActivity.applicationContext).getPhoto(
                        ownerNamespace,
                        photoKey
                    )
                    if (!photoGalleryActivity.matchesPhoto(photoInfo)) {
                        throw IOException("photo_scope_changed")
                    }
                    val bytes = photoInfo.image
                    // A missing or zero-length image aborts with photo_empty, so no empty file is
                    // written.
                    if (bytes == null || bytes.isEmpty()) {
                        throw IOException("photo_empty")
                    }
                    if (!AppSupport.isCurrentUser(
                            SessionManager(photoGalleryActivity.applicationContext),
                            ownerNamespace
                        )
                    ) {
                        throw IOException("owner_changed")
                    }
                    // A caller-given document URI is written and then read back for checking; with
                    // no URI, a new album entry is inserted under a name built from the photo
                    // info.
                    if (photoUri != null) {
                        photoGalleryActivity.writeBytes(photoUri, bytes)
                        photoGalleryActivity.verifyReadback(photoUri, bytes)
                        inserted = photoUri
                    } else {
                        inserted = photoGalleryActivity.insertIntoAlbum(
                            bytes,
                            RunPhotoGalleryActivity.buildPhotoFileName(photoInfo)
                        )
                    }
                    // Reached only when no step above threw.
                    prepared = true
                } catch (error: Exception) {
                    // Any failure resets inserted to the caller's URI, so the cleanup below
                    // targets that document; with a null URI there is nothing to delete.
                    inserted = photoUri
                }
                if (prepared) {
                    try {
                        if (!AppSupport.isCurrentUser(
                                SessionManager(photoGalleryActivity.applicationContext),
                                ownerNamespace
                            )
                        ) {
                            throw IOException("owner_changed")
                        }
                        // On success the result goes to the UI thread as task code 7, and the
                        // return skips the cleanup and failure report.
                        photoGalleryActivity.runOnUiThread(
                            BitmapUiTask(
                                photoGalleryActivity,
                                inserted,
                                photoUri,
                                hash,
                                7
                            )
                        )
                        return
                    } catch (ignored: Exception) {
                    }
                }
                // Undo the partial write before reporting the failure.
                inserted?.let { uri ->
                    if (photoUri != null) {
                        // Two removal paths: a caller-given document is removed with
                        // deleteDocumentQuietly, and an album entry from insertIntoAlbum is
                        // deleted through the ContentResolver with errors ignored. The album path
                        // also runs when the final ownership check fails after a successful
                        // insert.
                        photoGalleryActivity.deleteDocumentQuietly(uri)
                    } else {
                        try {
                            photoGalleryActivity.contentResolver.delete(uri, null, null)
                        } catch (ignored: Exception) {
                        }
                    }
                }
                // Every path that does not return above ends here and posts failure action 3 to
                // the UI thread.
                photoGalleryActivity.runOnUiThread(
                    PhotoGalleryAction(
                        photoGalleryActivity,
                        3
                    )
                )
            }
            6 -> {
                val settingsActivity = host as SettingsActivity
                // busy is cleared before any other check, so it resets whether or not the screen
                // is still alive.
                settingsActivity.busy = false
                val alertDialog = first as androidx.appcompat.app.i
                // Dismissing only a showing dialog avoids calling dismiss on one that has already
                // closed.
                if (alertDialog.isShowing) {
                    alertDialog.dismiss()
                }
                if (!settingsActivity.isFinishing && !settingsActivity.isDestroyed) {
                    // A non-null exception in third takes priority; only without one is fourth
                    // read as the ActivityCode whose mode picks the result dialog.
                    val error = third as Exception?
                    if (error != null) {
                        settingsActivity.showError(error)
                    } else {
                        val activityCode = fourth as ActivityCode
                        // Mode 0 shows the cloud export notice and mode 1 the local backup notice.
                        // Modes 2 and 3 both open the preview held in second, and any other mode
                        // shows the data-updated dialog.
                        when (activityCode.mode) {
                            0 -> {
                                val dialogBuilder = DialogBuilder(activityCode.activity)
                                (dialogBuilder.params as androidx.appcompat.app.e_2).d =
                                    LanguageStrings.localize(
                                        LanguageText.app,
                                        "云端数据导出已保存"
                                    )
                                (dialogBuilder.params as androidx.appcompat.app.e_2).f =
                                    LanguageStrings.localize(
                                        LanguageText.app,
                                        "已保存到你选择的文档位置。这份云端数据用于查阅；恢复本机数据请使用本机备份。"
                                    )
                                dialogBuilder.setPositiveButton(
                                    LanguageStrings.localize(
                                        LanguageText.app,
                                        "完成"
                                    ), null
                                )
                                dialogBuilder.show()
                            }
                            1 -> {
                                // Mode 1 places second.toString() in the dialog params instead of
                                // a fixed localized text, so second must not be null here.
                                val dialogBuilder = DialogBuilder(activityCode.activity)
                                (dialogBuilder.params as androidx.appcompat.app.e_2).d =
                                    LanguageStrings.localize(
                                        LanguageText.app,
                                        "本机备份已保存"
                                    )
                                (dialogBuilder.params as androidx.appcompat.app.e_2).f = second.toString()
                                dialogBuilder.setPositiveButton(
                                    LanguageStrings.localize(
                                        LanguageText.app,
                                        "完成"
                                    ), null
                                )
                                dialogBuilder.show()
                            }
                            // For modes 2 and 3, second must hold a BackupPreview, and the
                            // activity owning the code must be a SettingsActivity.
                            2 -> {
                                (activityCode.activity as SettingsActivity).showPreviewDialog(
                                    second as BackupPreview
                                )
                            }
                            3 -> {
                                (activityCode.activity as SettingsActivity).showPreviewDialog(
                                    second as BackupPreview
                                )
                            }
                            else -> {
                                // Only this dialog attaches a click handler
                                // (SettingsDialogClickListener with code 2) to its positive
                                // button; the other result dialogs pass null.
                                val owner = activityCode.activity
                                val dialogBuilder = DialogBuilder(owner)
                                (dialogBuilder.params as androidx.appcompat.app.e_2).d =
                                    LanguageStrings.localize(
                                        LanguageText.app,
                                        "本机数据已更新"
                                    )
                                (dialogBuilder.params as androidx.appcompat.app.e_2).f =
                                    LanguageStrings.localize(
                                        LanguageText.app,
                                        "所选范围已完成，请重新打开页面查看。阈值草稿需在阈值设置确认保存。"
                                    )
                                dialogBuilder.setPositiveButton(
                                    LanguageStrings.localize(
                                        LanguageText.app,
                                        "完成"
                                    ), SettingsDialogClickListener(owner, 2)
                                )
                                dialogBuilder.show()
                            }
                        }
                    }
                } else if (second is BackupPreview) {
                    // The screen is gone, so drop the unused preview files.
                    LocalBackupManager(settingsActivity)
                    // The preview's whole directory tree is deleted. When second is not a
                    // BackupPreview, a dead screen leaves nothing further to do.
                    FileUtils.deleteRecursively((second as BackupPreview).directory)
                }
            }
            // Codes 7 to 10 forward the slots to static helpers. Codes 7 and 9 pass third before
            // second with an OutputStream in fourth; codes 8 and 10 pass an InputStream from
            // second followed by third and fourth.
            7 -> (HiHealthKitApi.z(
                host as HiHealthKitApi,
                first as ResultCallback,
                third as String,
                second as String,
                fourth as OutputStream
            ))
            8 -> (HiHealthKitApi.D(
                host as HiHealthKitApi,
                first as ResultCallback,
                second as InputStream,
                third as String,
                fourth as String
            ))
            9 -> (HiHealthKitExtendApi.t(
                host as HiHealthKitExtendApi,
                first as ResultCallback,
                third as String,
                second as String,
                fourth as OutputStream
            ))
            10 -> (HiHealthKitExtendApi.v(
                host as HiHealthKitExtendApi,
                first as ResultCallback,
                second as InputStream,
                third as String,
                fourth as String
            ))
            11 -> {
                // Code 11 registers the push token for the account; any exception from the
                // registration steps goes to the catch block below.
                val pushStateStore = host as PushStateStore
                val account = first as Account
                val token = third as String
                val statusPoster = second as StatusPoster?
                val context = fourth as Context
                try {
                    // A null registration ends the step silently: nothing is posted and no status
                    // is saved or shown.
                    val requestCallback = pushStateStore.createRegistration(
                        account,
                        token
                    )
                    if (requestCallback != null) {
                        val postResponse =
                            PushRegistrar.post(
                                requestCallback,
                                "register",
                                requestCallback.buildInstallationJson(
                                    token
                                )
                            )
                        // The server response is saved with the current time only when
                        // storeBinding accepts it; otherwise no status message is posted.
                        if (pushStateStore.storeBinding(requestCallback, postResponse)) {
                            pushStateStore.saveStatus(
                                account,
                                postResponse,
                                System.currentTimeMillis()
                            )
                            // The message depends on two flags. For example,
                            // {"configured":true,"send_enabled":true} picks the first text, while
                            // a missing or false flag picks the second; either way it is posted
                            // only when a poster exists and the account still belongs to the
                            // current session.
                            if (statusPoster != null && account.isOwnedBy(SessionManager(context))) statusPoster.postStatus(
                                if (postResponse.optBoolean("configured") && postResponse.optBoolean(
                                        "send_enabled"
                                    )
                                ) "设备已登记；请开启系统通知，实际送达尚需测试" else "设备已登记；服务器推送尚未配置或启用，站内关怀照常可用"
                            )
                        }
                    }
                } catch (error: Exception) {
                    // The failure text is subject to the same poster and owner checks, so nothing
                    // is shown for an account that no longer belongs to the current session.
                    if (statusPoster != null && account.isOwnedBy(SessionManager(context))) statusPoster.postStatus(
                        "推送登记未完成，可稍后重试；站内消息仍可查看"
                    )
                }
            }
            12 -> {
                // Code 12 handles a speech reply: first is the finished call, second the request,
                // third the audio and fourth the reply text.
                val voiceCoachSession = (host as RelayCallback).target as VoiceCoachSession
                // pendingCall is cleared only when it is this exact call (identity), so a newer
                // call started in the meantime stays tracked.
                if (voiceCoachSession.pendingCall === first as HttpCall?) voiceCoachSession.pendingCall = null
                val speechRequest = second as SpeechRequest
                // A reply for a request that is no longer current ends that request's session and
                // plays nothing.
                if (!voiceCoachSession.isSessionCurrent(speechRequest)) {
                    voiceCoachSession.endSession(speechRequest)
                    return
                }
                val audio = third as String
                // Non-empty Base64 audio is played directly; an empty string falls back to local
                // text-to-speech of the text in fourth.
                if (audio.isNotEmpty()) {
                    VoiceCoachSession.playBase64Audio(
                        voiceCoachSession,
                        audio,
                        speechRequest
                    )
                    return
                }
                voiceCoachSession.speakWithLocalTts(fourth as String, speechRequest)
            }
            13 -> {
                val voiceCoachSession = (host as TranscribeCallback).controller
                if (voiceCoachSession.pendingCall === first as HttpCall?) voiceCoachSession.pendingCall = null
                val requestTag = fourth as RequestTag
                // The error code joins a prefix with the HTTP status; for example, status 503
                // gives "transcribe_503".
                voiceCoachSession.reportError(
                    second as SpeechRequest,
                    third as ActivityContext,
                    "transcribe_" + requestTag.code
                )
            }
            14 -> {
                val voiceCoachSession = (host as RelayCallback).target as VoiceCoachSession
                if (voiceCoachSession.pendingCall === first as HttpCall?) voiceCoachSession.pendingCall = null
                // Same clean-up and report as code 13 but with the prefix chat_, so a 429 becomes
                // "chat_429".
                val requestTag = fourth as RequestTag
                voiceCoachSession.reportError(
                    second as SpeechRequest,
                    third as ActivityContext,
                    "chat_" + requestTag.code
                )
            }
            15 -> {
                val context = host as Context
                val bluetoothLeScanner = first as BluetoothLeScanner
                val heartRateScanCallback = third as HeartRateScanCallback
                val foundDevices = fourth as HashSet<*>
                val statusView = second as TextView
                // The scan stops before the text is updated, so the status shown reflects a
                // finished scan.
                PageFragment.stopScan(context, bluetoothLeScanner, heartRateScanCallback)
                // An empty found set gets the no-device message; otherwise the message is built
                // from the device count.
                if (foundDevices.isEmpty()) {
                    statusView.text = LanguageStrings.localize(
                        LanguageText.app,
                        "12 秒内没扫到心率带 · 请确认设备已开机"
                    )
                } else {
                    // The builder holds the localized prefix plus the count (for example, 2
                    // devices appends 2), and showAppName receives it together with the suffix
                    // text and the status view.
                    TextViews.showAppName(
                        LanguageText.app,
                        " 台 · 点击绑定",
                        java.lang.StringBuilder()
                            .append(
                                LanguageStrings.localize(
                                    LanguageText.app,
                                    "已找到 "
                                )
                            )
                            .append(foundDevices.size),
                        statusView
                    )
                }
            }
            16 -> {
                val sportsOverviewFragment = host as RequestBuilder
                val entryList = first as LinearLayout
                val headerText = second as TextView
                val leaderboard = third as Leaderboard
                val emptyText = fourth as TextView
                // Old rows are removed first, so running this again does not duplicate cards.
                entryList.removeAllViews()
                // The header text depends on hasFollowees, and the same flag later picks the
                // empty-list message.
                headerText.text =
                    if (leaderboard.hasFollowees) LanguageStrings.localize(
                        LanguageText.app,
                        "关注跑者周跑量榜 · 按距离排序"
                    ) else LanguageStrings.localize(
                        LanguageText.app,
                        "关注跑者周跑量榜 · 你尚未公开参与"
                    )
                val iterator = (leaderboard.entries as ArrayList<LeaderboardEntry>).iterator()
                while (iterator.hasNext()) {
                    val leaderboardEntry = iterator.next()
                    // Each card title reads "#rank name", with a self marker for the user's own
                    // row. The score line is formatted with two decimals in the default locale:
                    // score 12.345 with unit km gives "12.35 km", and some locales use a comma.
                    val card = (sportsOverviewFragment.fragment as PageFragment).infoCard(
                        "#" + leaderboardEntry.rank + " " + leaderboardEntry.name + (if (leaderboardEntry.isSelf) " · 你" else ""),
                        String.format(
                            Locale.getDefault(),
                            "%.2f %s",
                            leaderboardEntry.score,
                            leaderboardEntry.unit
                        )
                    )
                    entryList.addView(card)
                }
                // An empty list shows the empty text (visibility 0, VISIBLE) and returns early;
                // otherwise the text is hidden.
                if ((leaderboard.entries as ArrayList<*>).isEmpty()) {
                    emptyText.text = if (leaderboard.hasFollowees) LanguageStrings.localize(
                        LanguageText.app,
                        "关注的跑者本周暂无上榜成绩"
                    ) else LanguageStrings.localize(
                        LanguageText.app,
                        "暂无上榜成绩；你尚未公开参与榜单"
                    )
                    emptyText.visibility = 0
                    return
                }
                // Visibility 8 is View.GONE, so a filled list takes no space for the empty text.
                emptyText.visibility = 8
            }
            17 -> {
                val actionCallback = host as ActionCallback
                val to = first as RouteLoadState
                val handle = second as Context
                val to2 = third as String
                val by = fourth as Route
                val fragment = actionCallback.host as DiscoveryFragment
                // A load that is no longer current restores the route from to2 and stops here,
                // before any state is changed.
                if (!fragment.isLoadCurrent(to, handle)) {
                    fragment.restoreRoute(handle, to, to2)
                    return
                }
                // client is cleared before either branch continues with this load.
                to.client =
                    null
                if (RouteUtils.isRunningSport(
                        to.appKey
                    )
                ) {
                    fragment.statusText.text =
                        LanguageStrings.localize(
                            LanguageText.app,
                            "完整路线已准备，正在确认距路线位置 · 可点取消"
                        )
                    // The tracker is stored in to.cache before requestFix, so the load state keeps
                    // its tracker while the fix is pending.
                    to.cache =
                        LocationTracker(handle)
                    val liveLocationLocator =
                        to.cache
                    // The fix request carries a TaggedTask with code 17 built from the same
                    // callback, load state and context, and that task handles the result.
                    liveLocationLocator.requestFix(
                        by,
                        TaggedTask(actionCallback, to, handle, 17)
                    )
                    return
                }
                // Sports that are not running skip the location check and complete the download
                // step straight away.
                DiscoveryFragment.onRouteDownloaded(fragment, to)
            }
            18 -> {
                val callback = host as RequestCallback
                val sessionManager = first as SessionManager
                val errorCode = third as String
                val fallbackTitle = second as String
                val title = fourth as String
                val sportsOverviewFragment = callback.owner as SportsOverviewFragment
                // The error is shown only when the sync state still matches this session and
                // clearPosterCacheEntry returns false for the error code.
                if (sportsOverviewFragment.syncState.isCurrent(sessionManager) && !RunShareHelper.clearPosterCacheEntry(
                        sportsOverviewFragment.k(),
                        errorCode
                    )
                ) {
                    // An error code containing the consent marker hands a follow-up task (code 29,
                    // carrying the callback and both titles) to runIfAlive instead of showing the
                    // generic dialog.
                    if (errorCode.contains("ai_data_sharing_consent_required")) {
                        AiSharingUtils.runIfAlive(
                            sportsOverviewFragment.N(),
                            sessionManager,
                            sportsOverviewFragment.syncState,
                            com.huawei.hihealth.i(29, callback, title, fallbackTitle)
                        )
                    } else {
                        // Any other error shows a dialog titled with fourth and a fixed localized
                        // message.
                        val dialogBuilder = DialogBuilder(
                            sportsOverviewFragment.N()
                        )
                        (dialogBuilder.params as androidx.appcompat.app.e_2).d = title
                        (dialogBuilder.params as androidx.appcompat.app.e_2).f =
                            LanguageStrings.localize(
                                LanguageText.app,
                                "教练指导暂不可用，请联网后重试。"
                            )
                        dialogBuilder.setPositiveButton(
                            LanguageStrings.localize(
                                LanguageText.app,
                                "知道了"
                            ), null
                        )
                        dialogBuilder.show()
                    }
                }
            }
            else -> {
                val callback = host as RequestCallback
                val sessionManager = first as SessionManager
                val guidance = second as JSONObject
                val heading = third as String
                val activityType = fourth as String
                val sportsOverviewFragment = callback.owner as SportsOverviewFragment
                // Guidance for a session that is no longer current is dropped without any dialog.
                if (sportsOverviewFragment.syncState.isCurrent(sessionManager)) {
                    val stringBuilder = StringBuilder()
                    // Each preparation item becomes one bullet line; for example, ["Warm
                    // up","Hydrate"] gives "• Warm up\n• Hydrate\n".
                    val preparation = guidance.optJSONArray("preparation")
                    if (preparation != null) {
                        var i = 0
                        while (i < preparation.length()) {
                            stringBuilder.append("• ")
                                .append(preparation.optString(i))
                                .append('\n')
                            i++
                        }
                    }
                    // A non-empty recovery explanation is appended after a newline; following
                    // bullets, whose last line already ends in a newline, this leaves a blank line
                    // between them.
                    guidance.optJSONObject("recovery")?.let { recovery ->
                        if (!recovery.optString("explanation")
                                .isEmpty()
                        ) stringBuilder.append('\n')
                            .append(
                                recovery.optString(
                                    "explanation"
                                )
                            )
                    }
                    // When neither section adds text, a fixed message is used so the dialog is
                    // never blank.
                    if (stringBuilder.isEmpty()) stringBuilder.append("已读取本人运动依据；暂没有足够信息给出新的训练建议。")
                    // The dialog title is built as heading + " · " + the localized activity type
                    // name, so "Plan" with a run type reads "Plan · " followed by that name.
                    val dialogBuilder = DialogBuilder(sportsOverviewFragment.N())
                    (dialogBuilder.params as androidx.appcompat.app.e_2).d = StringBuilder()
                        .append(heading)
                        .append(" · ")
                        .append(
                            ActivityTypes.localizedName(
                                activityType,
                                sportsOverviewFragment.language
                            )
                        )
                        .toString()
                    (dialogBuilder.params as androidx.appcompat.app.e_2).f = stringBuilder.toString()
                    dialogBuilder.setPositiveButton(
                        LanguageStrings.localize(
                            LanguageText.app,
                            "知道了"
                        ), null
                    )
                    // The second button opens a DialogActionListener with code 22 for the same
                    // activity type.
                    dialogBuilder.setNegativeButton(
                        LanguageStrings.localize(
                            LanguageText.app,
                            "训练计划"
                        ),
                        DialogActionListener(callback, 22, activityType)
                    )
                    dialogBuilder.show()
                }
            }
        }
    }
}
