/*
 * Runs the share-video screen. It checks that the requested owner is the current session user,
 * restores export settings, wires the screen's buttons to actions, and redraws the screen in
 * applyState from the MapExportViewModel's ExportState. Clicks and lifecycle callbacks feed into
 * the view model. applyState then shows or hides panels by stage, rebuilds the live
 * ShareVideoPreviewView when a settings key changes, and loads the finished file into a VideoView.
 * The fields lastPreviewKey, lastDeviceKey, videoFile and pendingPosition act as caches, so
 * repeated state updates skip rebuilds and reloads when nothing changed. The preference listener
 * is registered only between onStart and onStop.
 */
package com.example.relay_apk.ui

import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import com.example.relay_apk.R
import com.example.relay_apk.sharevideo.ShareVideoPreviewView
import com.google.android.material.button.MaterialButton

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.u_2
import androidx.lifecycle.ViewModelProvider
import app.achievements.AppSupport
import app.session.SessionManager
import app.plan.PosterEditorStore
import app.i18n.AppHolder
import app.i18n.LanguageStrings
import app.relay.Utils as TextHelpers
import app.relay.support.RelayHelpers as TimeFormat
import app.coach.LockFactory
import app.dispatch.ActionDispatcher
import app.journey.SeekBarListener
import app.journey.ToggleListener
import app.results.ActivityLauncher
import app.contract.CreateDocumentContract
import app.video.MapExportViewModel
import app.video.ExportState
import app.video.VideoRenderer

import java.io.File
import java.util.Locale
import kotlin.math.min

/**
 * The activity keeps no export logic of its own: settings, loading and rendering state live in the
 * view model, and this class turns that state into views.
 */
class ShareVideoActivity : androidx.appcompat.app.l_2() {
    companion object {
        /**
         * Names the SharedPreferences file whose changes restart playback through
         * preferenceListener.
         */
        private const val PREF_LOOP = "fpsr_session"
        /**
         * Reset value for pendingPosition, so a rebuilt preview starts from the beginning.
         */
        const val DEFAULT_POSITION = 0
    }

    lateinit var viewModel: MapExportViewModel
    lateinit var previewView: ShareVideoPreviewView
    lateinit var videoView: VideoView
    /**
     * The file currently loaded into videoView. applyState compares it with viewModel.tempFile so
     * the same finished video is not set twice.
     */
    @JvmField var videoFile: File? = null
    /**
     * Key of the settings the current preview renderer was built from. Setting it to null forces a
     * rebuild on the next applyState.
     */
    @JvmField var lastPreviewKey: String? = null
    /**
     * Key of the record id plus the encoded mapSession.Q() result, used to rebuild the device
     * checkboxes only when it changes.
     */
    var lastDeviceKey: String? = null
    lateinit var shareSession: PosterEditorStore
    /**
     * Preview position restored from saved state, stored as round(progress × 1000); for example,
     * progress 0.4 is stored as 400. It is passed to seekTo once after the next preview rebuild
     * and then reset.
     */
    var pendingPosition = DEFAULT_POSITION
    lateinit var preferences: SharedPreferences
    var controls: ShareRouteButton? = null
    lateinit var videoPicker: ActivityLauncher

    /**
     * Any change to any key in the preferences file restarts playback, since the listener ignores
     * both arguments.
     */
    val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        restartPlayback()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_video)
        viewModel = ViewModelProvider(this)[MapExportViewModel::class]
        // Both views are assigned before the owner check below, so onDestroy can still stop and
        // release them when that check finishes the activity early.
        previewView = findViewById(R.id.videoPreview)
        videoView = findViewById(R.id.completedVideo)
        preferences = getSharedPreferences(PREF_LOOP, MODE_PRIVATE)

        val userId = intent.getStringExtra("share_owner_namespace")
        // The screen opens only when the owner id passes both AppSupport checks; otherwise the
        // content is hidden and the activity finishes before shareSession or any listener is set.
        if (!AppSupport.isGuestOrLocalUser(userId) || !AppSupport.isCurrentUser(SessionManager(this), userId)) {
            findViewById<View>(android.R.id.content).visibility = View.INVISIBLE
            finish()
            return
        }
        shareSession = PosterEditorStore.fromIntent(this, userId, intent)
        // On a fresh start the extra is true. After recreation it takes the saved
        // "video_complete_route" value, which onSaveInstanceState fills from
        // ShareRouteButton.hasConfirmedCompleteRoute(intent), defaulting to true.
        intent.putExtra(
            "share_confirmed_complete_route",
            savedInstanceState == null || savedInstanceState.getBoolean("video_complete_route", true)
        )
        viewModel.mapId = shareSession.hiddenDevicesJson
        viewModel.offlineMap?.let {
            viewModel.mapSession = u_2.B(it.mapStyle, viewModel.mapId)
        }

        if (savedInstanceState != null) {
            pendingPosition = savedInstanceState.getInt("video_preview_position", DEFAULT_POSITION)
            // Saved settings are copied only when the view model holds no record, so values in a
            // view model that survived recreation are not overwritten.
            if (viewModel.offlineMap == null) {
                viewModel.exportMode = savedInstanceState.getString("video_template", "book")
                // Only 15 is kept; any other saved value, such as 10, becomes 8.
                viewModel.maxZoom = if (savedInstanceState.getInt("video_seconds", 8) == 15) 15 else 8
                viewModel.exportStarted = savedInstanceState.getBoolean("video_landscape", false)
                viewModel.mapType = savedInstanceState.getString("video_background", "map")
                // Without map background support the preview falls back to the GPS view
                if (!viewModel.isMapBackgroundEnabled) {
                    viewModel.mapType = "gps"
                }
            }
        }
        val seekBar = findViewById<SeekBar>(R.id.previewSeekBar)
        previewView.setPositionListener(ActionDispatcher(this, 15, seekBar))
        seekBar.setOnSeekBarChangeListener(SeekBarListener(3, this))
        setClickAction(R.id.previewToggleButton, ShareVideoAction(this, 2))
        setClickAction(R.id.previewRestartButton, viewModel::reportCompletion)
        // The result launcher is registered in onCreate because AndroidX requires registration
        // before the activity reaches STARTED; the returned Uri is handed to MessageSink.
        videoPicker = ActivityLauncher(registerForActivityResult(
            CreateDocumentContract("video/mp4"),
            androidx.activity.result.ActivityResultCallback<android.net.Uri?> { MessageSink(this, 0).onActivityResult(it) }
        ))
        findViewById<View>(R.id.shareVideoBack).setOnClickListener(ClickDispatcher(10, this))
        onBackPressedDispatcher.addCallback(this, androidx.fragment.app.C_2(this, 8))
        setClickAction(R.id.videoBookButton, ShareVideoAction(this, 4))
        setClickAction(R.id.videoFlashButton, ShareVideoAction(this, 5))
        setClickAction(R.id.videoPhotosButton, ShareVideoAction(this, 6))
        setClickAction(R.id.videoGpsButton, ShareVideoAction(this, 7))
        setClickAction(R.id.videoMapButton, ShareVideoAction(this, 8))
        setClickAction(R.id.videoDurationButton, ShareVideoAction(this, 10))
        setClickAction(R.id.videoDuration15Button, ShareVideoAction(this, 11))
        setClickAction(R.id.videoOrientationButton, ShareVideoAction(this, 12))
        setClickAction(R.id.videoOrientation16Button, ShareVideoAction(this, 13))
        setClickAction(R.id.videoExportButton, ShareVideoAction(this, 14))
        controls = ShareRouteButton(
            this,
            R.id.shareOriginalRouteButton,
            ActivityCondition(this, 5),
            SettingsConsumer(this, 5)
        )
        setClickAction(R.id.reselectVideoButton, viewModel::startPreviewLoad)
        setClickAction(R.id.saveVideoButton, ShareVideoAction(this, 0))
        setClickAction(R.id.shareVideoButton, ShareVideoAction(this, 1))
        setClickAction(R.id.publishVideoButton, ShareVideoAction(this, 3))
        // The observer is bound to this activity's lifecycle, so LiveData delivers states only
        // while the activity is started.
        viewModel.state.observe(this, LiveDataObserver(this, 4))
        // handleIntent runs last, after every listener and the observer are in place.
        viewModel.handleIntent(intent)
    }

    override fun onDestroy() {
        // controls is nullable because the early finish in onCreate returns before it is created.
        controls?.close()
        videoView.stopPlayback()
        previewView.releasePlayer()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The session user may have changed while the activity was in the background, so it is
        // checked again before anything is redrawn.
        ensureSessionValid()
        viewModel.cancelRequested = false
        // A finishing activity is not redrawn. The elvis return also skips the export-resume step
        // below if the state became null between the two reads.
        if (!isFinishing && viewModel.state.value != null) {
            applyState(viewModel.state.value ?: return)
        }
        if (viewModel.tempFile != null) {
            viewModel.exportVideo(LockFactory(29), MessageSink(this, 1))
        }
    }

    /**
     * Only primitive settings and the preview position are saved; the record itself is rebuilt
     * from the intent in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Progress is a fraction, stored in thousandths; for example, 0.257 becomes 257.
        outState.putInt("video_preview_position", Math.round(previewView.progress * 1000.0).toInt())
        outState.putString("video_template", viewModel.exportMode)
        outState.putInt("video_seconds", viewModel.maxZoom)
        outState.putBoolean("video_landscape", viewModel.exportStarted)
        outState.putString("video_background", viewModel.mapType)
        outState.putBoolean("video_complete_route", ShareRouteButton.hasConfirmedCompleteRoute(intent))
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    /**
     * Unregistering here pairs with the registration in onStart, so preference changes never
     * restart playback while the screen is not visible.
     */
    override fun onStop() {
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        // These steps are skipped during configuration changes, so a rotation does not interrupt
        // work held by the surviving view model.
        if (!isChangingConfigurations) {
            viewModel.cancelRequested = true
            if (viewModel.loadingPreview) {
                viewModel.reportCompletion()
            }
        }
        val state = viewModel.state.value
        // Stage 4 (saving) and stage 3 (loading) are the working stages in applyState; leaving the
        // screen for real also reports completion for them.
        if (!isChangingConfigurations && (state?.stage == 4 || state?.stage == 3)) {
            viewModel.reportCompletion()
        }
        previewView.stopPlayback()
        videoView.pause()
        super.onStop()
    }

    fun setClickAction(id: Int, runnable: Runnable) {
        findViewById<View>(id).setOnClickListener(ActionClickListener(9, runnable))
    }

    /**
     * Does nothing until a state exists. pendingPosition is reset so the rebuilt preview starts at
     * the beginning rather than at a restored position.
     */
    fun restartPlayback() {
        if (viewModel.state.value != null) {
            previewView.stopPlayback()
            pendingPosition = DEFAULT_POSITION
            viewModel.reportCompletion()
        }
    }

    /**
     * The stage numbers are read as 2 ready, 3 loading, 4 saving, 5 done and 6 failed, and every
     * panel's visibility below is derived from them.
     */
    fun applyState(state: ExportState) {
        ensureSessionValid()
        val ready = state.stage == 2
        val saving = state.stage == 4
        val loading = state.stage == 3
        val working = saving || loading
        val done = state.stage == 5
        val failed = state.stage == 6
        // The interactive preview needs both the ready stage and needsMapLoad(); when ready
        // without it, the method ends by calling startPreviewLoad.
        val showPreview = ready && viewModel.needsMapLoad()
        setViewVisible(R.id.videoSettingsPanel, ready)
        setViewVisible(R.id.videoExportButton, ready || failed)
        setViewVisible(R.id.videoPlayerFrame, showPreview || saving || done)
        setViewVisible(R.id.previewControls, showPreview)
        setViewVisible(
            R.id.previewRestartButton,
            ready && !showPreview && !viewModel.loadingPreview
        )
        setViewVisible(
            R.id.videoProgressBar,
            working || ready && viewModel.loadingPreview
        )
        setViewVisible(R.id.reselectVideoButton, working)
        setViewVisible(R.id.publishVideoButton, done)
        setViewVisible(R.id.shareVideoButton, done)
        // Saving is also offered after a failure, but only when a record is loaded.
        setViewVisible(R.id.saveVideoButton, done || failed && viewModel.offlineMap != null)
        // Publish and share stay visible but are disabled while the view model reports it is
        // saving.
        findViewById<View>(R.id.publishVideoButton).isEnabled = !viewModel.saving
        findViewById<View>(R.id.shareVideoButton).isEnabled = !viewModel.saving
        findViewById<TextView>(R.id.videoProgressTitle).text = LanguageStrings.translate(
            AppHolder.instance,
            if (loading) "加载真实地图" else if (saving) "正在生成" else if (done) "生成完成" else "分享视频"
        )
        findViewById<TextView>(R.id.videoProgressMessage).text =
            if (saving) "${state.progress}% · ${state.message}" else state.message
        findViewById<ProgressBar>(R.id.videoProgressBar).progress = state.progress
        // The bar is indeterminate while the real map loads or a preview loads; otherwise it shows
        // state.progress.
        findViewById<ProgressBar>(R.id.videoProgressBar).isIndeterminate =
            loading || ready && viewModel.loadingPreview
        if (failed) {
            findViewById<MaterialButton>(R.id.videoExportButton).text = LanguageStrings.translate(
                AppHolder.instance,
                if (viewModel.offlineMap == null) "重新读取" else "重新生成"
            )
        }
        // The screen is kept awake only while loading or exporting, so long work is not cut off by
        // the display sleeping.
        if (working) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // The preview player is freed whenever neither the preview nor an export is shown, and the
        // cleared key forces a fresh renderer next time.
        if (!saving && !showPreview) {
            previewView.releasePlayer()
            lastPreviewKey = null
        }

        val offlineMap = viewModel.offlineMap
        // The route button is updated before the null-record return, so it reflects the state even
        // with no record; it is enabled only when ready and not saving.
        controls?.updateButton(offlineMap?.hidden == true, ready && !viewModel.saving)
        // With no record nothing else is drawn; the preview, the finished-video setup and the
        // preview load below are also skipped.
        offlineMap ?: return
        findViewById<TextView>(R.id.videoDefaultInfo).text = if (offlineMap.hidden) {
            "完整轨迹 · 包含真实起终点，转发前请确认"
        } else {
            "已隐藏起终点附近 500 米 · 绕圈路线可能出现缺口"
        }
        if (ready) {
            // Joins the record id with the encoded device selection; the checkbox list is rebuilt
            // only when this string changes.
            val key = offlineMap.userId + RunShareHelper.encodeDevices(viewModel.mapSession.Q())
            if (key != lastDeviceKey) {
                lastDeviceKey = key
                val deviceList = findViewById<LinearLayout>(R.id.videoDeviceList)
                deviceList.removeAllViews()
                findViewById<TextView>(R.id.videoDeviceHint).text = LanguageStrings.translate(
                    AppHolder.instance,
                    if ((viewModel.mapSession.b as List<String>).isEmpty()) {
                        "本次设备来源未记录，预览与导出不显示设备"
                    } else {
                        "勾选要显示在视频里的设备"
                    }
                )
                (viewModel.mapSession.b as List<String>).forEach { device ->
                    val checkBox = CheckBox(this).apply {
                        text = device
                        setTextColor(getColor(R.color.m3_on_surface))
                        buttonTintList = ColorStateList.valueOf(getColor(R.color.m3_primary))
                        // This gives a 48 dp touch height; at density 3.0 that is 144 px.
                        minHeight = Math.round(48 * resources.displayMetrics.density)
                        tag = device
                        // A box starts checked when its device name appears in the mapSession.Q()
                        // result.
                        isChecked = device in viewModel.mapSession.Q()
                        setOnCheckedChangeListener(ToggleListener(this@ShareVideoActivity, device, 4))
                    }
                    // The layout params -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each box
                    // fills the row width.
                    deviceList.addView(
                        checkBox,
                        LinearLayout.LayoutParams(-1, -2)
                    )
                }
            }
            // NaN or infinite distances show the fallback text. Locale.US keeps a dot as the
            // decimal mark, so 12.3 becomes "12.30 km".
            val distance = if (offlineMap.distance.isFinite()) {
                String.format(Locale.US, "%.2f km", offlineMap.distance)
            } else {
                "距离未记录"
            }
            val recordInfo = findViewById<TextView>(R.id.videoRecordInfo)
            val info = StringBuilder()
                .append(LanguageStrings.translate(AppHolder.instance, "记录　")).append(offlineMap.videoTitle)
                .append(LanguageStrings.translate(AppHolder.instance, "\n数据　")).append(distance).append(" · ")
                .append(TimeFormat.formatClock(offlineMap.startTimeMillis))
                .append(LanguageStrings.translate(AppHolder.instance, "\n日期　")).append(offlineMap.dateText)
                .append(" · ").append(offlineMap.sportType).append("\n").append(offlineMap.endText).append("\n")
                .append(
                    LanguageStrings.translate(
                        AppHolder.instance,
                        if (offlineMap.hasElevationSpan()) "含真实海拔剖面" else "本场没有可用海拔"
                    )
                )
                .append(" · ").append(offlineMap.photos.size)
            // The photo count is the last part appended, so the localized suffix is placed after
            // the count.
            TextHelpers.setLocalizedText(AppHolder.instance, " 张本场照片", info, recordInfo)
            // The book template is disabled when the record has no segment break, and the photos
            // template is disabled when there are no photos.
            findViewById<View>(R.id.videoBookButton).isEnabled = offlineMap.hasSegmentBreak()
            findViewById<View>(R.id.videoPhotosButton).isEnabled = offlineMap.photos.isNotEmpty()
            findViewById<MaterialButton>(R.id.videoBookButton).text = LanguageStrings.translate(
                AppHolder.instance,
                if (offlineMap.hasSegmentBreak()) {
                    "路书重演\n轨迹逐渐亮起 · 可用海拔与照片路标"
                } else {
                    "路书重演\n这条记录没有可分享的轨迹"
                }
            )
            findViewById<MaterialButton>(R.id.videoPhotosButton).text = LanguageStrings.translate(
                AppHolder.instance,
                if (offlineMap.photos.isEmpty()) {
                    "照片集锦\n请返回分享制作，先添加本场照片"
                } else {
                    "照片集锦\n本场照片缓慢推近 · 叠加运动数据"
                }
            )
            styleTemplateButton(R.id.videoBookButton, "book" == viewModel.exportMode)
            styleTemplateButton(R.id.videoFlashButton, "flash" == viewModel.exportMode)
            styleTemplateButton(R.id.videoPhotosButton, "photos" == viewModel.exportMode)
            // The duration choice applies only to the book template, so its panel is hidden for
            // the other templates.
            setViewVisible(R.id.videoDurationPanel, "book" == viewModel.exportMode)
            setViewVisible(R.id.videoMapButton, false)
            styleTemplateButton(R.id.videoGpsButton, "gps" == viewModel.mapType)
            styleTemplateButton(R.id.videoMapButton, "map" == viewModel.mapType)
            findViewById<TextView>(R.id.videoBackgroundHint).text = if ("gps" == viewModel.mapType) {
                LanguageStrings.translate(
                    AppHolder.instance,
                    "只显示本次运动轨迹，不使用街道或公园底图。海拔和照片按本场记录显示。"
                )
            } else {
                LanguageStrings.translate(
                    AppHolder.instance,
                    "街道底图需要网络或已选离线地图，视频保留地图来源署名。海拔和照片按本场记录显示。"
                )
            }
            styleTemplateButton(R.id.videoDurationButton, 8 == viewModel.maxZoom)
            styleTemplateButton(R.id.videoDuration15Button, 15 == viewModel.maxZoom)
            styleTemplateButton(R.id.videoOrientationButton, !viewModel.exportStarted)
            styleTemplateButton(R.id.videoOrientation16Button, viewModel.exportStarted)
            // The export label includes the chosen length; with maxZoom 15 it shows the number 15
            // between the two translated parts.
            findViewById<MaterialButton>(R.id.videoExportButton).text =
                LanguageStrings.translate(AppHolder.instance, "开始生成 · ") + viewModel.maxZoom +
                    LanguageStrings.translate(AppHolder.instance, " 秒")
        }
        if (showPreview || saving || done) {
            val frame = findViewById<FrameLayout>(R.id.videoPlayerFrame)
            // The frame width leaves 40 dp of margin; for example, at density 2.0 on a 1080 px
            // wide screen the cap is 1000 px.
            val maxWidth = resources.displayMetrics.widthPixels -
                Math.round(40 * resources.displayMetrics.density)
            // The width is 378 dp in landscape and 236 dp in portrait, capped by maxWidth; at
            // density 2.0 portrait gives 472 px.
            val width = min(Math.round((if (viewModel.exportStarted) 378 else 236) * resources.displayMetrics.density), maxWidth)
            frame.layoutParams = frame.layoutParams.apply {
                this.width = width
                val videoWidth = if (viewModel.exportStarted) 960 else 540
                val videoHeight = if (viewModel.exportStarted) 540 else 960
                // The height keeps the export aspect ratio: portrait 472 px wide gives 960 × 472 /
                // 540 ≈ 839 px, and landscape 756 px wide gives 540 × 756 / 960 ≈ 425 px.
                height = Math.round((videoHeight * width).toFloat() / videoWidth)
            }
            if (showPreview || saving) {
                viewModel.prepareMap()
                // Rebuild the preview only when the record or an export setting changed
                val previewKey = offlineMap.userId + viewModel.exportMode +
                    viewModel.maxZoom + viewModel.exportStarted + viewModel.mapType +
                    System.identityHashCode(null) +
                    RunShareHelper.encodeDevices(viewModel.mapSession.Q())
                if (previewKey != lastPreviewKey) {
                    try {
                        val template = viewModel.exportMode
                        val seconds = viewModel.maxZoom
                        val landscape = viewModel.exportStarted
                        viewModel.prepareMap()
                        previewView.releasePlayer()
                        // The old player is released before a new renderer is attached, and the
                        // frame size matches the export orientation: 960 × 540 or 540 × 960.
                        previewView.renderer = VideoRenderer(
                            offlineMap,
                            template,
                            seconds,
                            null,
                            viewModel.mapSession,
                            viewModel.mapType
                        )
                        previewView.durationSeconds = seconds
                        previewView.frameWidth = if (landscape) 960 else 540
                        previewView.frameHeight = if (landscape) 540 else 960
                        previewView.progress = 0.0
                        previewView.invalidate()
                        previewView.notifyPositionChanged()
                        // The key is recorded only after the renderer is built, so a failed build
                        // is retried on the next state.
                        lastPreviewKey = previewKey
                        if (showPreview) {
                            // The restored position applies only to the interactive preview, not
                            // during an export, and it is used once.
                            previewView.seekTo(pendingPosition)
                            pendingPosition = DEFAULT_POSITION
                        }
                    } catch (_: RuntimeException) {
                        previewView.releasePlayer()
                        lastPreviewKey = null
                        viewModel.resetTempFile()
                        viewModel.state.value = ExportState(
                            6,
                            0,
                            "本场画面暂时无法绘制，请尝试数据速览或返回重新选择照片。"
                        )
                        return
                    } catch (_: OutOfMemoryError) {
                        previewView.releasePlayer()
                        lastPreviewKey = null
                        viewModel.resetTempFile()
                        viewModel.state.value = ExportState(
                            6,
                            0,
                            "本场画面暂时无法绘制，请尝试数据速览或返回重新选择照片。"
                        )
                        return
                    }
                }
                if (saving) {
                    previewView.stopPlayback()
                    // During export the preview frame follows export progress, clamped to 0..100;
                    // for example, 130 gives 1.0 and 45 gives 0.45.
                    previewView.progress = Math.max(0, Math.min(100, state.progress)) / 100.0
                    previewView.invalidate()
                    previewView.notifyPositionChanged()
                }
            }
        }
        previewView.visibility = if (showPreview || saving) View.VISIBLE else View.GONE
        videoView.visibility = if (done) View.VISIBLE else View.GONE
        val tempFile = viewModel.tempFile
        // The finished file is attached only when it differs from the one already loaded, so
        // repeated done states do not restart the player.
        if (done && tempFile != null && tempFile != videoFile) {
            videoFile = tempFile
            videoView.setMediaController(MediaController(this).apply { setAnchorView(videoView) })
            videoView.setOnPreparedListener(LoopingPreparedListener(this@ShareVideoActivity))
            videoView.setOnErrorListener(PreviewErrorListener(this@ShareVideoActivity))
            videoView.setVideoURI(Uri.fromFile(tempFile))
        }
        // Ready without a loaded preview starts the preview load; on a later ready state
        // needsMapLoad() decides whether the preview is shown.
        if (ready && !showPreview) {
            viewModel.startPreviewLoad()
        }
    }

    /**
     * Selected buttons get the primary stroke, a fixed tint and the selected flag; the others get
     * the outline stroke and the surface colour.
     */
    fun styleTemplateButton(id: Int, selected: Boolean) {
        val button = findViewById<MaterialButton>(id)
        button.strokeColor = ColorStateList.valueOf(
            getColor(if (selected) R.color.m3_primary else R.color.m3_outline)
        )
        button.backgroundTintList = ColorStateList.valueOf(
            if (selected) 0x29FF5A1F else getColor(R.color.m3_surface)
        )
        button.isSelected = selected
    }

    fun setViewVisible(id: Int, visible: Boolean) {
        findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * With no record this does nothing; once a record exists, its recordId must still be the
     * current user, or the temp file is reset and the activity finishes.
     */
    fun ensureSessionValid() {
        val record = viewModel.offlineMap ?: return
        if (!AppSupport.isCurrentUser(SessionManager(this), record.recordId)) {
            viewModel.resetTempFile()
            finish()
        }
    }

    fun onBackgroundChanged(value: String) {
        val state = viewModel.state.value
        // Ignored when the value is already active, while saving, or outside the ready stage.
        if (value == viewModel.mapType || viewModel.saving || state?.stage != 2) return
        previewView.releasePlayer()
        lastPreviewKey = null
        pendingPosition = DEFAULT_POSITION
        "map" == value
        val current = viewModel.state.value
        // After resetting the preview, the only background stored here is "gps", and only when a
        // valid map exists and "gps" is not already set.
        if (current != null && current.stage == 2 && viewModel.hasValidMap() && !viewModel.saving &&
            "gps" != viewModel.mapType
        ) {
            viewModel.mapType = "gps"
            viewModel.reportCompletion()
        }
    }

    fun showToast(message: String) {
        // Callbacks can arrive after destruction, so the toast is shown only while the activity
        // still exists.
        if (!isDestroyed) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }
}
