/*
 * Runs a screen that lists the signed-in owner's journey media and adds new items from an image or
 * MP4 picker, the phone camera, or a photo requested from connected glasses. onCreate ties the
 * screen to one identity through a SHA-256 authority over namespace, token and client epoch. Most
 * later steps re-check that identity through isSessionValid before they touch views or files. A
 * capture builds an EntitlementRequestCallback in createPendingCapture, sets capturePending, and
 * launches a picker, the camera or a glasses request; the returned file later goes through
 * importFile, which validates and writes a JourneyRecord and posts it to mainHandler. The
 * generation, refreshGeneration and snapshotVersion counters are bumped so work started for an
 * earlier state carries an older value, and pending picker or camera state survives recreation
 * only when it still resolves to the same session.
 */
package com.example.relay_apk.journey

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.i
import androidx.appcompat.app.u_2
import androidx.core.content.FileProvider
import androidx.fragment.app.G_2
import androidx.lifecycle.Lifecycle
import app.achievements.AppSupport
import app.achievements.WeeklyDraftHolder
import app.backup.AppUtils
import app.ble.DispatchTask as ItemTask
import app.ble.ViewUpdateTask
import app.intercom.PrefChangeListener
import app.device.HudSessionManager
import app.entitlement.EntitlementRequestCallback
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.journey.BackgroundTask
import app.journey.CheckedListener
import app.journey.ClickListener
import app.journey.JourneyCache
import app.journey.JourneyCallback
import app.journey.JourneyClickListener
import app.journey.JourneyMediaItem
import app.journey.JourneyRecord
import app.journey.JourneyStore
import app.journey.JourneyTask
import app.journey.JourneyWriteTask
import app.journey.LifecycleEventHandler
import app.journey.RouteSelectionConsumer
import app.journey.ToggleListener
import app.coach.LockFactory
import app.plan.JourneyStep
import app.relay.Utils
import app.relay.dispatch.TaggedTask
import app.session.SessionManager
import app.di.StorageLocationUtils
import app.task.DeferredTask
import app.task.BackgroundTask as MainThreadTask
import app.task.SwitchTask
import com.example.relay_apk.R
import com.example.relay_apk.run.RunRecordingService
import com.example.relay_apk.ui.TaskRunnable
import com.example.relay_apk.ui.widget.RouteMapView
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class JourneyActivity : androidx.appcompat.app.l_2() {
    /**
     * Owner namespace read once in onCreate. When it is null, onCreate finishes the screen and
     * isSessionValid returns false.
     */
    @JvmField var sessionId: String? = null
    /**
     * Session token captured at creation; isSessionValid compares it with the current token, so a
     * sign-in change invalidates this screen.
     */
    @JvmField var accountId: String? = null
    /**
     * Client epoch captured at creation and compared in isSessionValid in the same way as
     * accountId.
     */
    var deviceId: String? = null
    /**
     * Lowercase hex SHA-256 of namespace, token and epoch. It is saved in the bundle, and a
     * recreated screen whose restored value differs finishes immediately.
     */
    var journeyAuthority: String? = null
    /**
     * Empty means filterEntries shows every item; otherwise only items whose sessionId equals it
     * are shown. A run started at 1700 ms sets it to activity_1700.
     */
    @JvmField var journeyFilter: String = ""
    /**
     * Random id used when no run is given. It is restored from the bundle so recreation keeps the
     * same id, and it is part of snapshotKey and of every resolveJourneySession call.
     */
    var standaloneId: String = "journey_" + UUID.randomUUID()
    /**
     * Run id from the launching intent. It is 0 when there is no run, and it is never negative
     * after onCreate's checks.
     */
    @JvmField var localRunId: Long = 0L
    @JvmField var startedAtMs: Long = 0L
    /**
     * Incremented by scheduleExport, closeJourney and onDestroy. Worker tasks receive the value
     * current at dispatch.
     */
    var generation: Long = 0L
    /**
     * Incremented on each renderItems call and passed to that pass's thumbnail tasks together with
     * generation.
     */
    var refreshGeneration: Long = 0L
    /**
     * Media keys of checked cards. Insertion order is kept, duplicates are ignored, and the set is
     * saved to the bundle as a list.
     */
    @JvmField val selectedKeys = LinkedHashSet<String>()
    /**
     * Unfiltered items; filterEntries and showPhotoPins read from this list.
     */
    @JvmField var allItems: List<JourneyMediaItem> = emptyList()
    /**
     * Bitmaps that recycleThumbnails recycles and clears whenever the list is rebuilt or the
     * screen is closed or destroyed.
     */
    val thumbnails = ArrayList<Bitmap>()
    var listContainer: LinearLayout? = null
    var statusView: TextView? = null
    var selectionView: TextView? = null
    @JvmField var hintView: TextView? = null
    @JvmField var mapSwitch: Switch? = null
    @JvmField var routeMapView: RouteMapView? = null
    var dialog: i? = null
    /**
     * Cache file the camera writes into. deletePendingFile revokes its URI grants, releases it
     * through JourneyCache and nulls this field.
     */
    @JvmField var pendingCameraFile: File? = null
    /**
     * Request describing the capture in progress. onMediaReturned clears it before checking the
     * result, so one result consumes it only once.
     */
    @JvmField var pendingCapture: EntitlementRequestCallback? = null
    /**
     * True while a capture is outstanding. While it is set, startImport, requestGlassesPhoto and
     * requestLocationSample return without doing anything.
     */
    @JvmField var capturePending = false
    @JvmField var resumed = false
    /**
     * Marks the camera file as one to keep across recreation. onDestroy then deletes the file only
     * when this is false or the destroy is not a configuration change; resetSnapshot also leaves
     * capturePending set while this is true.
     */
    @JvmField var keepCameraFile = false
    @Volatile
    @JvmField var active = false
    /**
     * The four launchers are registered in onCreate under fixed keys, so results delivered after
     * recreation reach the new instance's callbacks.
     */
    lateinit var imagePicker: ActivityResultLauncher<Any>
    lateinit var videoPicker: ActivityResultLauncher<Any>
    lateinit var cameraLauncher: ActivityResultLauncher<Any>
    lateinit var cameraPermissionLauncher: ActivityResultLauncher<Any>
    /**
     * Queued camera snapshot. launchQueuedCamera consumes it only under its own monitor, and only
     * when owner, token, snapshotKey and snapshotVersion still match.
     */
    @JvmField var importState: JourneyStep? = null
    @JvmField var queuedCapture: EntitlementRequestCallback? = null
    /**
     * Saved and restored through the bundle so it survives recreation.
     */
    @JvmField var permissionInFlight = false
    @JvmField var snapshotActive = false
    /**
     * Incremented by every resetSnapshot call, even when no snapshot exists, so a version taken
     * earlier no longer matches.
     */
    @JvmField var snapshotVersion = 0L
    /**
     * Added to the lifecycle in onCreate and removed in onDestroy.
     */
    val lifecycleObserver = LifecycleEventHandler(0, this)
    var prefs: SharedPreferences? = null
    /**
     * Registered on the fpsr_session preferences in onCreate and unregistered in onDestroy.
     */
    val prefsChangeListener = PrefChangeListener(1, this)
    /**
     * Identity object of this screen's glasses request. It is compared by reference with the HUD's
     * dialog, so pausing or closing dismisses only this screen's own request.
     */
    var pendingPhotoCallback: u_2? = null
    /**
     * Removed from mainHandler in onPause.
     */
    @JvmField val resumeTask = DeferredTask(17, this)
    /**
     * A single thread, so submitted tasks run one at a time in submission order. onDestroy shuts
     * it down.
     */
    @JvmField val worker: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        // Zero, so ORing it into the revoke flags in deletePendingFile leaves them unchanged.
        const val NO_OP_FLAG = 0

        @JvmStatic
        fun formatTimestamp(value: Long): String {
            if (value <= 0L) {
                return "未知"
            }
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(
                Date(value)
            )
        }

        @JvmStatic
        fun messageOrDefault(error: Exception): String {
            val message = error.message
            return message ?: "媒体暂不可用"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Identity is read once here; these three values fix the owner of this screen for its
        // whole lifetime.
        val session = SessionManager(this)
        sessionId = AppSupport.ownerNamespace(session)
        accountId = session.getToken()
        deviceId = session.getClientEpoch()
        val owner = sessionId
        // Kotlin concatenation turns a null token or epoch into the text null, so the hash is
        // still defined when they are missing.
        val identity = accountId + "\n" + deviceId
        val authority: String
        try {
            // The hash input is namespace, newline, token, newline, epoch, encoded as UTF-8.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest((owner + "\n" + identity).toByteArray(StandardCharsets.UTF_8))
            val builder = StringBuilder()
            for (b in digest) {
                // Masking each signed byte to 0..255 gives exactly two hex digits per byte, so the
                // result is always 64 characters.
                builder.append(String.format(Locale.US, "%02x", b.toInt() and 0xff))
            }
            authority = builder.toString()
        } catch (e: NoSuchAlgorithmException) {
            // Every Java platform must provide SHA-256, so this path is treated as an impossible
            // state rather than a user error.
            throw IllegalStateException(e)
        }
        journeyAuthority = authority
        val ownerExtra = intent.getStringExtra("owner_namespace")
        val currentOwner = sessionId
        // Finishes when there is no namespace, when the intent names a different owner, or when a
        // restored bundle carries another authority, which stops state from one identity being
        // reused by another.
        if (currentOwner == null || (ownerExtra != null && currentOwner != ownerExtra) ||
            (savedInstanceState != null && journeyAuthority != savedInstanceState.getString("journey_authority"))
        ) {
            finish()
            return
        }
        localRunId = intent.getLongExtra("local_run_id", 0L)
        startedAtMs = intent.getLongExtra("started_at_ms", 0L)
        // With run 5 and start 0 the screen finishes; with 0 and 0 it continues as a screen with
        // no run.
        val started = startedAtMs
        val runId = localRunId
        // A run id and its start time must be given together and never be negative.
        if ((runId > 0L) != (started > 0L) || runId < 0L || started < 0L) {
            finish()
            return
        }
        // Only a real run narrows the list; with run 0 the filter stays empty and every item is
        // shown.
        if (runId > 0L) {
            journeyFilter = "activity_" + startedAtMs
        }
        // Restored bundle values override the intent values read above.
        if (savedInstanceState != null) {
            standaloneId = savedInstanceState.getString("journey_standalone", standaloneId)
            journeyFilter = savedInstanceState.getString("journey_filter", journeyFilter)
            localRunId = savedInstanceState.getLong("journey_run", localRunId)
            startedAtMs = savedInstanceState.getLong("journey_start", startedAtMs)
            val selection = savedInstanceState.getStringArrayList("journey_selection")
            if (selection != null) {
                selectedKeys.addAll(selection)
            }
        }
        // Registration happens in onCreate because activity-result launchers must be registered
        // before the lifecycle owner is started.
        imagePicker = activityResultRegistry.register("journey_image_result", this, G_2(2), JourneyCallback(this, 1))
        videoPicker = activityResultRegistry.register("journey_video_result", this, G_2(2), JourneyCallback(this, 3))
        cameraLauncher = activityResultRegistry.register("journey_camera_result", this, G_2(6), JourneyCallback(this, 4))
        if (savedInstanceState != null) {
            permissionInFlight = savedInstanceState.getBoolean("journey_permission_inflight", false)
        }
        cameraPermissionLauncher =
            activityResultRegistry.register("journey_camera_permission", this, G_2(4), JourneyCallback(this, 0))
        setContentView(2131427365)
        // active is set before the observer and listeners are installed, because setStatus and
        // other helpers ignore work while it is false.
        active = true
        lifecycle.addObserver(lifecycleObserver)
        listContainer = findViewById(2131231251)
        statusView = findViewById(2131231250)
        selectionView = findViewById(2131231247)
        hintView = findViewById(2131231234)
        mapSwitch = findViewById(2131231233)
        findViewById<View>(2131231235).setOnClickListener(JourneyClickListener(this, 0))
        findViewById<View>(2131231248).setOnClickListener(JourneyClickListener(this, 1))
        findViewById<View>(2131231239).setOnClickListener(JourneyClickListener(this, 2))
        findViewById<View>(2131231240).setOnClickListener(JourneyClickListener(this, 3))
        findViewById<View>(2131231245).setOnClickListener(JourneyClickListener(this, 4))
        findViewById<View>(2131231246).setOnClickListener(JourneyClickListener(this, 5))
        findViewById<View>(2131231238).setOnClickListener(JourneyClickListener(this, 6))
        findViewById<View>(2131231243).setOnClickListener(JourneyClickListener(this, 7))
        findViewById<View>(2131231241).setOnClickListener(JourneyClickListener(this, 8))
        // Saving is disabled and the box is forced unchecked, so coordinates start hidden after
        // every creation, including recreation; describePosition reads this box.
        val locationBox = findViewById<CheckBox>(R.id.journey_watermark_location)
        locationBox.isSaveEnabled = false
        locationBox.isSaveFromParentEnabled = false
        locationBox.isChecked = false
        locationBox.setOnCheckedChangeListener(CheckedListener(this, 0))
        mapSwitch!!.isChecked = false
        mapSwitch!!.setOnCheckedChangeListener(CheckedListener(this, 1))
        // Mode 0 opens the preferences privately to this app.
        val sessionPrefs = getSharedPreferences("fpsr_session", 0)
        prefs = sessionPrefs
        sessionPrefs.registerOnSharedPreferenceChangeListener(prefsChangeListener)
        // Restores a picker import that was waiting for its result. Only image or video sources
        // with a positive request time are kept, and only when the saved session still resolves to
        // itself for the saved run and start. An IllegalArgumentException drops the request
        // without any message.
        if (savedInstanceState != null) {
            val source = savedInstanceState.getString("journey_pending_source")
            if (source != null && ("phone_import_image" == source || "phone_import_video" == source)) {
                val pendingTime = savedInstanceState.getLong("journey_pending_time")
                val pendingRun = savedInstanceState.getLong("journey_pending_run")
                val pendingStart = savedInstanceState.getLong("journey_pending_start")
                val pendingSession = savedInstanceState.getString("journey_pending_session")
                if (pendingTime > 0L && pendingSession != null) {
                    try {
                        if (AppUtils.resolveJourneySession(pendingSession, pendingRun, pendingStart) == pendingSession) {
                            pendingCapture = EntitlementRequestCallback(
                                pendingRun,
                                pendingStart,
                                pendingTime,
                                null,
                                null,
                                null,
                                source,
                                pendingSession
                            )
                            capturePending = true
                        }
                    } catch (ignored: IllegalArgumentException) {
                    }
                }
            }
        }
        // Restores a camera capture only when the file sits directly in this owner's session
        // directory, JourneyCache reports it fresh for this owner, and its request time is
        // positive.
        if (savedInstanceState != null && savedInstanceState.getBoolean("journey_external_camera")) {
            val cameraPath = savedInstanceState.getString("journey_camera_file")
            val cameraTime = savedInstanceState.getLong("journey_camera_time")
            if (cameraPath != null) {
                val file = File(cameraPath)
                try {
                    // canonicalFile resolves relative segments and links before the parent
                    // comparison.
                    if (file.canonicalFile.parentFile.equals(sessionDirectory().canonicalFile) &&
                        JourneyCache(this).isFresh(file, sessionId!!) && cameraTime > 0L
                    ) {
                        pendingCameraFile = file
                        keepCameraFile = true
                        // The file is kept and the capture stays pending even when the saved
                        // session below no longer resolves; in that case pendingCapture stays
                        // null.
                        capturePending = true
                        val cameraRun = savedInstanceState.getLong("journey_camera_run")
                        val cameraStart = savedInstanceState.getLong("journey_camera_start")
                        val cameraSession = savedInstanceState.getString("journey_camera_session")
                        if (cameraSession != null &&
                            AppUtils.resolveJourneySession(cameraSession, cameraRun, cameraStart) == cameraSession
                        ) {
                            pendingCapture = EntitlementRequestCallback(
                                cameraRun,
                                cameraStart,
                                cameraTime,
                                null,
                                null,
                                null,
                                "phone_camera",
                                cameraSession
                            )
                        }
                    }
                } catch (ignored: IOException) {
                } catch (ignored: IllegalArgumentException) {
                }
            }
        }
    }

    /**
     * Consumes a queued camera request and opens the camera into a new cache file, but only while
     * a snapshot is active and its state still matches the current owner, token, snapshotKey and
     * snapshotVersion.
     */
    fun launchQueuedCamera() {
        val state = importState
        if (!snapshotActive || state == null) {
            return
        }
        val session = SessionManager(this)
        val interactiveNow = interactive
        val owner = AppSupport.ownerNamespace(session)
        val token = session.getToken()
        val key = snapshotKey()
        val version = snapshotVersion
        // The queued request is only consumed when it still belongs to the same owner and snapshot.
        val consumed = synchronized(state) {
            // Four outcomes. Already disabled returns false. A mismatch disables the state and
            // returns false so it cannot fire later. Not interactive returns false but leaves the
            // state enabled for a later try. Otherwise it disables the state and returns true, so
            // only one caller can consume it.
            if (!state.enabled) {
                false
            } else if (state.name != owner || state.steps != token ||
                state.entries != key || state.id != version
            ) {
                state.enabled = false
                false
            } else if (!interactiveNow) {
                false
            } else {
                state.enabled = false
                true
            }
        }
        // When nothing is consumed, the snapshot is cleared only if its state is now disabled; an
        // enabled state that is waiting for interactivity is left in place.
        if (!consumed) {
            val current = importState!!
            val stillEnabled = synchronized(current) { current.enabled }
            if (!stillEnabled) {
                resetSnapshot()
            }
            return
        }
        // The queued request is copied before resetSnapshot, because resetSnapshot nulls
        // queuedCapture.
        val queued = queuedCapture
        // Clearing the snapshot before launching means a second call finds no state and returns at
        // once.
        resetSnapshot()
        if (queued != null && !capturePending && interactive) {
            try {
                pendingCapture = queued
                val cache = JourneyCache(this)
                val capture = pendingCapture!!
                // The cache file is created under this owner's session with the capture's run id
                // and start, and its path is what the camera writes to.
                pendingCameraFile = cache.createCacheFile(
                    sessionId!!,
                    emptyList(),
                    ".jpg",
                    12582912,
                    capture.version,
                    capture.sequence
                )
                capturePending = true
                keepCameraFile = true
                // The camera receives a content URI from the app's FileProvider rather than a file
                // path.
                cameraLauncher.launch(
                    FileProvider.getUriForFile(this, "$packageName.fileprovider", pendingCameraFile!!)
                )
            } catch (e: Exception) {
                // Every flag is undone and the partial file removed, so a later capture can start,
                // and the error message is shown in the status line.
                capturePending = false
                keepCameraFile = false
                pendingCapture = null
                if (pendingCameraFile != null) {
                    deletePendingFile()
                }
                pendingCameraFile = null
                val message = e.message
                setStatus("无法打开手机相机，可使用导入图片：" + (message ?: "媒体暂不可用"))
            }
        }
    }

    /**
     * Tears down the map, snapshot, pending file, glasses request, dialog and list, and bumps
     * generation before finishing. It is called from onResume when the identity has changed.
     */
    fun closeJourney() {
        routeMapView?.let { mapView ->
            mapView.stopLoopingAndFree()
            routeMapView = null
        }
        findViewById<FrameLayout>(R.id.route_map_container).removeAllViews()
        resetSnapshot()
        // Worker tasks dispatched before this point carry a lower generation than any dispatched
        // after it.
        generation++
        active = false
        deletePendingFile()
        mapSwitch!!.isChecked = false
        pendingPhotoCallback?.let { callback ->
            val hud = HudSessionManager.getInstance(this@JourneyActivity)
            // Dismisses the HUD dialog only when it is still this screen's request, matched by
            // reference.
            if (hud.dialog === callback) {
                hud.dismissDialog("快拍已暂停，未保存迟回图片")
            }
        }
        dialog?.dismiss()
        // Views are removed before their bitmaps are recycled, because drawing a recycled bitmap
        // throws.
        listContainer!!.removeAllViews()
        recycleThumbnails()
        finish()
    }

    override fun onDestroy() {
        lifecycle.removeObserver(this.lifecycleObserver)
        resetSnapshot()
        active = false
        generation++
        mainHandler.removeCallbacksAndMessages(null as Any?)
        prefs?.let { p ->
            p.unregisterOnSharedPreferenceChangeListener(this.prefsChangeListener)
        }
        dialog?.dismiss()
        routeMapView?.let { mapView ->
            mapView.stopLoopingAndFree()
        }
        recycleThumbnails()
        // Tasks already queued may still run after shutdown; any later execute call is rejected.
        worker.shutdown()
        if (pendingCameraFile != null) {
            // The file is kept only when it is marked to keep and the destroy is a configuration
            // change; onSaveInstanceState has stored its path so the new instance can adopt it.
            if (!keepCameraFile || !isChangingConfigurations) {
                deletePendingFile()
            }
        }
        super.onDestroy()
    }

    override fun onPause() {
        resumed = false
        mainHandler.removeCallbacks(resumeTask)
        // Turning the switch off calls its change listener if the switch was on.
        mapSwitch?.isChecked = false
        pendingPhotoCallback?.let { callback ->
            val hud = HudSessionManager.getInstance(this@JourneyActivity)
            if (hud.dialog === callback) {
                hud.dismissDialog("快拍已暂停，未保存迟回图片")
            }
        }
        dialog?.dismiss()
        routeMapView?.let { mapView ->
            mapView.onPause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // An identity change while the screen was away closes it; otherwise the list is reloaded
        // through scheduleExport and the map resumes.
        if (sessionId == null || !isSessionValid) {
            if (active) {
                closeJourney()
            }
        } else {
            scheduleExport()
            routeMapView?.let { mapView ->
                mapView.onResume()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("journey_authority", journeyAuthority)
        outState.putString("journey_standalone", standaloneId)
        outState.putString("journey_filter", journeyFilter)
        outState.putLong("journey_run", localRunId)
        outState.putLong("journey_start", startedAtMs)
        outState.putStringArrayList("journey_selection", ArrayList(selectedKeys))
        outState.putBoolean("journey_permission_inflight", permissionInFlight)
        val pending = pendingCapture
        // Only picker imports are saved in this block; a camera capture is saved by the block
        // below together with its file path.
        if (capturePending && pending != null && (
                "phone_import_image" == pending.key || "phone_import_video" == pending.key
            )
        ) {
            outState.putString("journey_pending_source", pending.key)
            outState.putLong("journey_pending_time", pending.startTime)
            outState.putLong("journey_pending_run", pending.version)
            outState.putLong("journey_pending_start", pending.sequence)
            outState.putString("journey_pending_session", pending.feature)
        }
        val cameraFile = pendingCameraFile
        val cameraPending = pendingCapture
        if (keepCameraFile && cameraFile != null && cameraPending != null) {
            outState.putBoolean("journey_external_camera", true)
            outState.putString("journey_camera_file", cameraFile.absolutePath)
            outState.putLong("journey_camera_time", cameraPending.startTime)
            outState.putLong("journey_camera_run", cameraPending.version)
            outState.putLong("journey_camera_start", cameraPending.sequence)
            outState.putString("journey_camera_session", cameraPending.feature)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        // Any queued camera request is dropped when the screen stops, so it cannot fire after the
        // user returns.
        resetSnapshot()
        super.onStop()
    }

    /**
     * Handles a picker result. The pending request is taken and cleared first. The second argument
     * must equal that request's key, the uri must be non-null and the session must still be valid;
     * otherwise the import is reported as cancelled. Accepted results are processed on the worker
     * thread.
     */
    fun onMediaReturned(uri: Uri?, mimeType: String) {
        val pending = pendingCapture
        pendingCapture = null
        if (uri == null || pending == null || mimeType != pending.key || !isSessionValid) {
            capturePending = false
            setStatus("未导入取消的文件")
            return
        }
        setStatus("正在验证真实媒体并清除位置元数据…")
        worker.execute(
            SwitchTask(
                this@JourneyActivity,
                mimeType,
                pending,
                uri,
                1
            )
        )
    }

    val interactive: Boolean
        get() = !(!active || !resumed || !isSessionValid || isFinishing || isDestroyed || lifecycle.currentState < Lifecycle.State.RESUMED)

    /**
     * Joins run id, start, filter and standalone id with newlines; run 3 started at 1700 gives 3,
     * 1700, activity_1700 and the journey_ id on four lines.
     */
    fun snapshotKey(): String = localRunId.toString() + "\n" + startedAtMs + "\n" + journeyFilter + "\n" + standaloneId

    val isSessionValid: Boolean
        get() {
            val currentSession = sessionId
            return currentSession != null && AppSupport.isCurrentUser(
                SessionManager(this),
                currentSession
            ) && accountId == SessionManager(this).getToken() && deviceId == SessionManager(this).getClientEpoch()
        }

    @Throws(IOException::class)
    fun sessionDirectory(): File = JourneyCache(this).ownerDir(sessionId!!).toFile()

    /**
     * Text size is in sp, with 5 dp of padding above and below.
     */
    fun createMessageView(sp: Int, text: String): TextView {
        return TextView(this).apply {
            this.text = text
            setTextColor(-4342339)
            textSize = sp.toFloat()
            setPadding(0, dp(5), 0, dp(5))
        }
    }

    /**
     * Rounds to the nearest pixel; 12 dp at density 2.75 gives 33.
     */
    fun dp(value: Int): Int = Math.round(value.toFloat() * resources.displayMetrics.density)

    fun setStatus(text: String) {
        // Updates are ignored once the screen is inactive or the identity has changed, so late
        // worker results do not show text for another session.
        statusView?.let { status ->
            if (active && isSessionValid) {
                status.text = text
            }
        }
    }

    fun resetSnapshot() {
        // The state is disabled under its own monitor, the same lock launchQueuedCamera holds, so
        // a concurrent consume sees the change.
        this.importState?.let { state ->
            synchronized(state) {
                state.enabled = false
            }
            this.importState = null
            queuedCapture = null
            snapshotActive = false
            if (!keepCameraFile) {
                capturePending = false
            }
        }
        snapshotVersion++
    }

    /**
     * Asks the connected glasses for a photo. It installs an image callback tagged with a new
     * token and a 15-second timeout, then calls takePhoto. Any refusal clears the pending state
     * and shows a status message.
     */
    fun requestGlassesPhoto() {
        if (capturePending || !resumed || !isSessionValid) {
            return
        }
        val hud = HudSessionManager.getInstance(this@JourneyActivity)
        // Proceeds only when the HUD reports isNewLinkPending; otherwise the user is told to
        // connect first.
        if (!hud.isNewLinkPending) {
            setStatus("请在设备页授权并连接 Qualerix，连接完成后快拍；取消或超时后需重新连接。")
            return
        }

        val request = createPendingCapture("qualerix_photo")
        // Marked pending before anything else, so a second tap returns early from the first check.
        capturePending = true
        setStatus("眼镜快拍请求已发送 · 等待实际JPEG回传")
        val callbackIdentity = u_2(this, 4, request)
        pendingPhotoCallback = callbackIdentity
        // Throws IllegalStateException when called off the main thread; the HUD fields below are
        // changed without a lock.
        check(Looper.myLooper() == Looper.getMainLooper())
        val link = hud.link
        var photoStarted = false
        // Proceeds only when no other request owns the HUD dialog; otherwise it falls through to
        // the failure path below.
        if (link != null && hud.isNewLinkPending && hud.dialog == null) {
            // The HUD's closeCount is advanced and used as this request's token: a closeCount of 4
            // gives token 5, which the callback and the timeout both carry.
            val photoToken = hud.closeCount + 1L
            hud.closeCount = photoToken
            hud.dialog = callbackIdentity
            val callbackInstalled = try {
                link.setCXRImageCbk(
                    WeeklyDraftHolder(
                        hud,
                        photoToken,
                        link,
                        callbackIdentity,
                        9
                    )
                )
                true
            } catch (callbackError: RuntimeException) {
                hud.dismissDialog("无法注册眼镜图片回传，请重新连接后重试")
                false
            }
            if (callbackInstalled) {
                // The timeout is stored in pendingHide and posted on the HUD's handler to run
                // after 15000 ms.
                val timeout = TaskRunnable(hud, photoToken, callbackIdentity, 20)
                hud.pendingHide = timeout
                hud.mainHandler.postDelayed(timeout, 15000L)
                try {
                    // An exception from takePhoto counts the same as a false return.
                    photoStarted = link.takePhoto(1024, 768, 85)
                } catch (ignored: RuntimeException) {
                }
                if (!photoStarted) {
                    hud.dismissDialog("SDK 拒绝快拍请求，请检查眼镜授权与连接")
                }
            }
        }
        // Reached whenever the photo did not start, including when the HUD was busy.
        if (!photoStarted) {
            pendingPhotoCallback = null
            capturePending = false
            setStatus("眼镜SDK未接受快拍，请检查授权与连接")
        }
    }

    /**
     * Opens the system picker for MP4 video, or for JPEG and PNG images.
     */
    fun startImport(video: Boolean) {
        if (capturePending || !isSessionValid) {
            return
        }
        // The request is built first so the returned result can be matched against its key in
        // onMediaReturned.
        pendingCapture = createPendingCapture(if (video) "phone_import_video" else "phone_import_image")
        capturePending = true
        try {
            if (video) {
                videoPicker.launch(arrayOf("video/mp4"))
            } else {
                imagePicker.launch(arrayOf("image/jpeg", "image/png"))
            }
        } catch (ignored: RuntimeException) {
            capturePending = false
            pendingCapture = null
            setStatus("没有可用文件选择器")
        }
    }

    /**
     * Stores one captured file as a JourneyRecord. It throws IOException when the screen is
     * inactive, the session changed, the file is not fresh for this owner, or the run is not
     * synced. The record is validated before and after the media is probed, and is written under
     * the owner's lock while the data lease is held.
     */
    @Throws(IOException::class)
    fun importFile(capture: EntitlementRequestCallback, cameraFile: File) {
        if (!active || !isSessionValid || !JourneyCache(this).isFresh(cameraFile, sessionId!!) || !StorageLocationUtils.isRunSynced(
                capture.version,
                capture.sequence,
                this,
                sessionId!!
            )
        ) {
            throw IOException("会话已变化，不保存迟回媒体")
        }
        val imageSource = "phone_import_image" == capture.key || "phone_import_video" == capture.key
        // A camera or glasses request made at 10000 ms and stored at 18000 ms keeps its
        // coordinates; at 21000 ms, or for any picker import, they become null.
        val capturedAt = System.currentTimeMillis()
        // Only a fresh capture (not a picker import) keeps the location recorded with the request.
        val trustedSystemLocation = !imageSource && capturedAt >= capture.startTime && capturedAt - capture.startTime <= 10_000L
        val store = JourneyStore(this)
        val owner = sessionId!!
        val version = capture.version
        val sequence = capture.sequence
        val feature = capture.feature
        val key = capture.key
        val timestamp = capture.startTime
        // Coordinates are cast through Number? so a null stays null rather than failing the
        // conversion.
        val latitude = if (trustedSystemLocation) (capture.store as Number?)?.toDouble() else null
        val longitude = if (trustedSystemLocation) (capture.user as Number?)?.toDouble() else null
        val accuracy = if (trustedSystemLocation) (capture.callback as Number?)?.toFloat() else null
        val ownerCheck = TaggedTask(this@JourneyActivity, cameraFile, capture, 5)
        val mimeType = if ("phone_import_video" == key) "video/mp4" else "image/jpeg"
        // The first validation uses the type implied by the request key and a video flag of 1 for
        // MP4.
        AppUtils.validateJourneyRecord(
            owner, version, sequence, feature, key, timestamp, 0L, capturedAt,
            latitude, longitude, accuracy, mimeType, if ("video/mp4" == mimeType) 1L else 0L
        )
        // The owner check runs before the lease is taken, so a stale owner never holds the lease.
        if (!ownerCheck.isJourneyReady()) {
            throw IOException("stale_journey_owner")
        }
        // This check sits outside the try block, so when the lease is not acquired the finally
        // block never releases it.
        if (!AppUtils.acquireDataLease()) {
            throw IOException("local_data_busy")
        }
        val record = try {
            val path = store.ownerDirectory(owner)
            // The owner's baseline epoch is read under the owner's lock and handed to the write
            // task below.
            val baseline = store.withLock(path, JourneyTask { JourneyStore.readEpoch(path) }) as Long
            val probe = LockFactory.loadMediaFile(cameraFile, key)
            JourneyStore.validateMedia(probe)
            // The second validation uses the probed media type and timestamp instead of the values
            // implied by the request.
            AppUtils.validateJourneyRecord(
                owner, version, sequence, feature, key, timestamp, 0L, capturedAt,
                latitude, longitude, accuracy, probe.payload as String, probe.timestamp
            )
            val entry = JourneyRecord(
                UUID.randomUUID().toString(), owner, version, sequence, feature, key, timestamp, 0L,
                capturedAt, latitude, longitude, accuracy, probe, true
            )
            val bytes = JourneyStore.encodeRecord(entry)
            store.withLock(
                path,
                JourneyWriteTask(store, ownerCheck, path, baseline, version, sequence, owner, bytes, entry)
            ) as JourneyRecord
        } finally {
            // The lease is released even when probing, validation or the write throws.
            AppUtils.releaseDataLease()
        }
        // The stored record reaches the UI on the main thread; once onDestroy clears mainHandler,
        // this post no longer runs.
        mainHandler.post(MainThreadTask(this@JourneyActivity, 20, record))
    }

    /**
     * Picker imports never carry a location. A camera or glasses request takes the latest fix only
     * when this screen has no run, or when its run id and start equal the recording service's.
     * Then the run, start, time and coordinates all come from the fix: with screen run 0 and
     * service run 7 started at 1700, the request is tagged run 7, start 1700, at the fix's time.
     */
    fun createPendingCapture(source: String): EntitlementRequestCallback {
        // The fix is looked up under this screen's own session, not the service's.
        val activeFix = RunRecordingService.findLatestFix(AppUtils.resolveJourneySession(standaloneId, localRunId, startedAtMs))
        val localRunId = localRunId
        val startedAtMs = startedAtMs
        var capturedSession = AppUtils.resolveJourneySession(this@JourneyActivity.standaloneId, localRunId, startedAtMs)
        var capturedAt = System.currentTimeMillis()
        var latitude: Double? = null
        var longitude: Double? = null
        var accuracy: Float? = null
        var effectiveRunId = localRunId
        var effectiveStartedAt = startedAtMs
        val systemPicker = source == "phone_import_image" || source == "phone_import_video"
        if (!systemPicker && activeFix != null) {
            val service = RunRecordingService.instance
            val fixStartedAt = service?.startTime ?: 0L
            val fixRunId = service?.localRunId ?: 0L
            if (localRunId == 0L || (localRunId == fixRunId && startedAtMs == fixStartedAt)) {
                effectiveRunId = fixRunId
                effectiveStartedAt = fixStartedAt
                capturedSession = AppUtils.resolveJourneySession(this@JourneyActivity.standaloneId, fixRunId, fixStartedAt)
                capturedAt = activeFix.time
                latitude = activeFix.latitude
                longitude = activeFix.longitude
                accuracy = activeFix.accuracy
            }
        }
        return EntitlementRequestCallback(
            effectiveRunId,
            effectiveStartedAt,
            capturedAt,
            latitude,
            longitude,
            accuracy,
            source,
            capturedSession
        )
    }

    fun requestLocationSample(item: JourneyMediaItem) {
        // Skipped while a capture is pending; the task receives the current generation.
        if (!capturePending && isSessionValid) {
            val version = generation
            worker.execute(ItemTask(this@JourneyActivity, item, version, 13))
        }
    }

    /** Runs on the worker before each video export: an export for a changed session stops here. */
    fun prepareExport() {
        if (!isSessionValid) throw IOException("session_changed")
    }

    fun scheduleExport() {
        // The incremented value is passed to the task, so each reload carries a larger generation
        // than any task dispatched before it.
        val version = ++generation
        worker.execute(ViewUpdateTask(this@JourneyActivity, version, 3))
    }

    fun filterEntries(): ArrayList<JourneyMediaItem> {
        val visible = ArrayList<JourneyMediaItem>()
        for (item in this@JourneyActivity.allItems) {
            // With filter activity_1700, an item whose sessionId is activity_1800 is skipped.
            if (journeyFilter.isNotEmpty() && journeyFilter != item.sessionId) {
                continue
            }
            visible.add(item)
        }
        return visible
    }

    /**
     * Rebuilds every card from the filtered items. Thumbnails load on the worker thread, and each
     * load carries this pass's generation and refresh version.
     */
    fun renderItems() {
        if (!active) {
            return
        }
        val version = ++refreshGeneration
        val visibleItems: List<JourneyMediaItem>
        listContainer!!.removeAllViews()
        recycleThumbnails()
        visibleItems = filterEntries()
        // For an empty list only the message is added; the loop below does not run.
        if (visibleItems.isEmpty()) {
            listContainer!!.addView(
                createMessageView(
                    16,
                    "还没有本人媒体。拍照或导入真实图片/视频后将在这里显示。"
                ).apply { setPadding(0, 24, 0, 24) }
            )
        }
        for (item in visibleItems) {
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), dp(10), dp(12), dp(10))
                background = GradientDrawable().apply {
                    setColor(-15461356)
                    cornerRadius = dp(10).toFloat()
                }
            }
            listContainer!!.addView(
                card,
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) }
            )

            val selectionBox = CheckBox(this).apply {
                text = AppUtils.describeSource(item.source)
                setTextColor(-1)
                // The checked state is set before the listener, so restoring the selection does
                // not fire ToggleListener.
                isChecked = selectedKeys.contains(item.mediaKey)
                tag = item.mediaKey
                setOnCheckedChangeListener(ToggleListener(this@JourneyActivity, item, 0))
            }
            card.addView(selectionBox)
            // Builds three lines: the capture time when durationMs is positive, otherwise the
            // import time; a request line only when sequenceNo is positive; then the media type.
            // For video, sizeBytes is divided by 1000 with integer division, so 12500 shows 12.
            val metadata = if (item.durationMs > 0L) {
                "拍摄：${formatTimestamp(item.durationMs)}"
            } else {
                "拍摄时间未知 · 导入/回传：${formatTimestamp(item.importedAt)}"
            } + "\n" +
                (if (item.sequenceNo > 0L) "请求：${formatTimestamp(item.sequenceNo)} · " else "") +
                (if (item.isVideo()) {
                    "MP4 · ${item.sizeBytes / 1000L}秒"
                } else {
                    "JPEG · 照片"
                }) + "\n" + describePosition(item)
            card.addView(
                createMessageView(
                    13,
                    metadata
                )
            )

            val imageView = ImageView(this)
            val mediaLabel = if (item.isVideo()) "真实视频缩略帧" else "真实照片"
            imageView.contentDescription = LanguageStrings.localize(LanguageText.app, mediaLabel)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            card.addView(imageView, LinearLayout.LayoutParams(-1, dp(150)))
            imageView.setOnClickListener(ClickListener(this@JourneyActivity, item, 0))

            val actionRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            card.addView(actionRow)
            val openLabel = if (item.isVideo()) "播放视频" else "查看图片"
            val openButton = Button(this).apply {
                text = openLabel
                minHeight = dp(48)
            }
            val shareButton = Button(this).apply {
                text = "系统分享"
                minHeight = dp(48)
            }
            actionRow.addView(openButton, LinearLayout.LayoutParams(0, -2, 1.0f))
            actionRow.addView(shareButton, LinearLayout.LayoutParams(0, -2, 1.0f))
            openButton.setOnClickListener(ClickListener(this@JourneyActivity, item, 1))
            shareButton.setOnClickListener(ClickListener(this@JourneyActivity, item, 2))

            // generation is read per card at dispatch, while version is fixed for the whole pass.
            val renderVersion = this@JourneyActivity.generation
            worker.execute(
                BackgroundTask(this@JourneyActivity, item, renderVersion, version, imageView, 0)
            )
        }
        updateSelectionLabel()
    }

    /**
     * Returns an unknown marker when either coordinate is missing, and a hidden marker when the
     * location box is unchecked. Otherwise it prints five decimals in the US locale; 31.2304,
     * 121.4737 with accuracy 7.6 becomes 31.23040, 121.47370 · ±8m.
     */
    fun describePosition(item: JourneyMediaItem): String {
        val store = item.latitude
        val user: Double? = item.longitude
        if (store == null || user == null) {
            return "位置未知"
        }
        if (!findViewById<CheckBox>(R.id.journey_watermark_location).isChecked) {
            return "位置已隐藏"
        }
        val format = Locale.US
        val accuracySuffix = item.accuracy?.let { accuracy -> " · ±${Math.round(accuracy)}m" } ?: ""
        // The array is spread into the format's varargs.
        return java.lang.String.format(format, "采集请求定位 %.5f, %.5f%s", *arrayOf(store, user, accuracySuffix))
    }

    /**
     * Any existing map is always paused, freed and removed first, so only one RouteMapView exists
     * at a time.
     */
    fun showPhotoPins(visible: Boolean) {
        val container = findViewById<FrameLayout>(R.id.route_map_container)
        // 0 is View.VISIBLE and 8 is View.GONE.
        container.visibility = if (visible) 0 else 8
        routeMapView?.let { mapView ->
            mapView.onPause()
            mapView.stopLoopingAndFree()
            routeMapView = null
        }
        container.removeAllViews()
        if (!visible) {
            return
        }
        val geotaggedItems = ArrayList<JourneyMediaItem>()
        for (item in filterEntries()) {
            if (item.latitude != null && item.longitude != null) {
                geotaggedItems.add(item)
            }
        }
        // The message is shown even when the screen is inactive, because the active check comes
        // after this branch.
        if (geotaggedItems.isEmpty()) {
            container.addView(
                createMessageView(
                    15,
                    "本会话没有可信媒体位置；不会用导入EXIF或后来的GPS补点。"
                )
            )
            return
        }
        if (!active || !isSessionValid) {
            return
        }

        val mapView = RouteMapView(this, null).also { routeMapView = it }
        container.addView(mapView, FrameLayout.LayoutParams(-1, -1))
        val pins = ArrayList<DoubleArray>()
        // Pins are built in the same order as geotaggedItems, which is also the list handed to the
        // click consumer.
        for (item in geotaggedItems) {
            pins.add(doubleArrayOf(item.latitude!!, item.longitude!!))
        }
        mapView.setPhotoPinClickListener(RouteSelectionConsumer(this@JourneyActivity, mapView, geotaggedItems))
        mapView.setPhotoPins(pins)
        mapView.fitPoints(dp(24), pins)
        // The map is resumed only while the activity is resumed; onResume resumes it later
        // otherwise.
        if (resumed) {
            mapView.onResume()
        }
        findViewById<TextView>(R.id.journey_route_hint).setText(R.string.journey_photo_pins_hint)
    }

    fun updateSelectionLabel() {
        val label = selectionView
        // The label combines a localized prefix, the selected count and the suffix text.
        Utils.showAppName(
            LanguageText.app,
            " 个素材 · 照片影片最多4张且须同一会话",
            StringBuilder().append(LanguageStrings.localize(LanguageText.app, "已选择 ")).append(selectedKeys.size),
            label!!
        )
    }

    fun recycleThumbnails() {
        for (bitmap in thumbnails) {
            // Already recycled bitmaps are skipped, so calling this twice is harmless.
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
        thumbnails.clear()
    }

    fun deletePendingFile() {
        // Does nothing when there is no pending file.
        val tempFile = pendingCameraFile ?: return
        try {
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", tempFile)
            // Revokes the URI grants given for the camera; a failure to build the URI is ignored
            // so the file is still released.
            revokeUriPermission(uri, NO_OP_FLAG or 2 or 1)
        } catch (ignored: RuntimeException) {
        }
        // The file is released through JourneyCache even when the revoke failed.
        deleteOwnedFile(tempFile)
        pendingCameraFile = null
    }

    fun deleteOwnedFile(file: File?) {
        if (file == null) {
            return
        }
        try {
            // Release goes through JourneyCache for this owner, and an IOException is ignored.
            JourneyCache(this).releaseFile(file, sessionId!!)
        } catch (ignored: IOException) {
        }
    }
}

// The media item's fields under the names this screen reads them by.
private val JourneyMediaItem.source: String get() = gestureId
/**
 * renderItems formats this value as a capture timestamp.
 */
private val JourneyMediaItem.durationMs: Long get() = recordedAt
private val JourneyMediaItem.importedAt: Long get() = captureSequence
private val JourneyMediaItem.sequenceNo: Long get() = sensorCounter
/**
 * renderItems divides this by 1000 and shows the result with a seconds unit.
 */
private val JourneyMediaItem.sizeBytes: Long get() = legacySequence
/**
 * Together with longitude, a non-null value makes the item appear as a map pin and in
 * describePosition.
 */
private val JourneyMediaItem.latitude: Double? get() = mediaSequence
private val JourneyMediaItem.longitude: Double? get() = selectedSequence
private val JourneyMediaItem.accuracy: Float? get() = mediaId
