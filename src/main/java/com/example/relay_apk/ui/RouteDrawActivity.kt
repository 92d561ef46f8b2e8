/*
 * Lets the user draw a route draft on a map, by tapping points or tracing single-finger strokes,
 * and save it as a new stored route for the bound account and sport. The nested ViewModel keeps
 * the draft, the account, token and sport captured at first creation, the draw mode and the last
 * camera view. Its single-thread executor runs the load of an existing route and every save;
 * workers change ViewModel fields and call notifyUpdate, whose LiveData observer runs refreshUi on
 * the main thread. Map touches go through an overlay that routes them by draw mode to a tap, a
 * stroke or map movement. Each draft edit bumps its revision, and refreshUi redraws the waypoints
 * only when that revision differs from the one it last synced. The extension functions at the end
 * make the draft edits while holding the draft's monitor, the same lock the activity takes to read
 * it.
 */
package com.example.relay_apk.ui

import android.Manifest
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.WorkerThread
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.achievements.AppSupport
import app.coach.GuidePlan
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.intercom.RouteDraft
import app.journey.TextJoiner as LayoutHelpers
import app.route.Route
import app.route.RoutePoint
import app.route.RouteStore
import app.route.RouteUtils
import app.route.SportType
import app.route.StrokeRecorder
import app.util.EventStoreAdapter
import app.session.SessionManager
import app.ui.dialog.DialogBuilder
import app.workout.CoachHelpers
import com.example.relay_apk.ui.widget.RouteMapView
import org.osmdroid.util.GeoPoint
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.hypot

/**
 * Views, touch state and location requests live here and are rebuilt on recreation; the draft and
 * everything that must outlive recreation live in viewModel.
 */
class RouteDrawActivity : androidx.appcompat.app.l_2() {

    /** Keeps the draft, its session binding and the map view across activity recreation. */
    class RouteDrawViewModel : ViewModel() {
        /**
         * Starts as an empty draft for the bound account; a successful load swaps in the draft
         * read from the source. It stays null if constructing the draft failed, and then canEdit
         * is false and the UI shows only the message.
         */
        @Volatile @JvmField var route: RouteDraft? = null
        /**
         * Set by the first onCreate, so a recreated activity reuses the bound draft instead of
         * re-reading the intent and starting a second load.
         */
        @Volatile @JvmField var initialized = false
        /**
         * True from the start of a load until the load holding the latest ticket finishes. While
         * it is set, canEdit is false and exitWithConfirm only shows a toast.
         */
        @Volatile @JvmField var loading = false
        /**
         * Set for a source conflict, an unsupported sport, a rejected owner or a failed load, and
         * never cleared here, so editing stays off for this ViewModel.
         */
        @Volatile @JvmField var hasError = false
        /**
         * True when the intent names a stored route or a cached source. It switches the title,
         * turns off location lookup and, in onPause, delays saving the camera until the copy is
         * loaded and fitted.
         */
        @Volatile @JvmField var hasExistingRoute = false
        /**
         * Set after a successful load. refreshUi fits the camera once, when the draft has at least
         * two points and loading is off; restoring a saved view clears it instead.
         */
        @Volatile @JvmField var needsFit = false

        /** Session facts captured when this draft was bound. Re-checked on every act. */
        @Volatile @JvmField var accountId: String? = null
        /**
         * Normalized sport; null means no supported sport, which onCreate reports as an error.
         */
        @Volatile @JvmField var sport: String? = null
        @Volatile @JvmField var sourceToken: String? = null
        /**
         * The value carries nothing. Each notifyUpdate posts a fresh object so the observer fires,
         * and refreshUi reads the current fields itself, so several posts merged into one refresh
         * still show the latest state.
         */
        val messages = MutableLiveData(Any())

        // Last map view the user left, restored when the activity is recreated.
        @JvmField var savedLat = Double.NaN
        @JvmField var savedLng = Double.NaN
        @JvmField var savedZoom = 15.0

        /**
         * One thread, so the load and the saves run one at a time in submission order; onCleared
         * shuts it down.
         */
        @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()
        /** Load tickets: only the load holding the latest one may publish. */
        @JvmField val loader = java.util.concurrent.atomic.AtomicLong()
        /** Save tickets by draft revision, so one revision is stored once. */
        @JvmField val saveTickets = app.route.TicketSequencer()

        /**
         * Middle part of the status line built in refreshUi; workers and setStatus overwrite it.
         */
        @Volatile @JvmField var message: String? = "在地图上点击，依次添加路线点"

        /**
         * Set to the saved file name after a save, or to the chosen route id in viewSaved; once
         * non-null and the session is valid, the view-saved button is shown.
         */
        @Volatile @JvmField var ownerName: String? = null

        /**
         * One of the MODE constants. Any other value is handled as point mode by the touch
         * overlay.
         */
        @Volatile @JvmField var drawMode: String = MODE_POINT

        /** Set once a source route was read into the draft. */
        @Volatile @JvmField var sourceLoaded = false

        /** True while a queued save has not finished. */
        @Volatile @JvmField var saving = false

        /**
         * Runs on the executor. It reads either the cached GPX source, through the checked path,
         * or the stored route by id into a fresh draft, and publishes it only if this call still
         * holds the latest ticket and the session is unchanged. Every outcome sets the message and
         * posts an update; only the current load clears loading.
         */
        @WorkerThread
        fun loadExisting(context: Context, sourceId: String?, routeId: String?) {
            // Taking a new ticket makes any earlier load that is still running stale, so it
            // publishes nothing, not even the end of loading.
            val ticket = loader.incrementAndGet()
            try {
                // A null accountId throws here, and the RuntimeException branch reports it as a
                // damaged file.
                val source = RouteDraft(accountId!!)
                // A source id takes the cache file through routeSourceFile; otherwise the store is
                // opened with no sport and the route id is read.
                source.loadRoute(if (sourceId != null) {
                    FileInputStream(routeSourceFile(context, sourceId)).use { RouteUtils.parseGpx(it) }
                } else {
                    RouteStore.create(context, accountId, null).readRoute(routeId)
                })
                // When the session changed, the parsed draft is dropped and the empty draft stays;
                // finally still ends loading.
                if (!(ticket == loader.get()) || !isSessionValid(context)) return
                route = source
                needsFit = true
                message = "原路线只读，修改会保存成另一份草稿"
                notifyUpdate()
            } catch (_: IOException) {
                if (!(ticket == loader.get())) return
                hasError = true
                message = "路线文件已不可用，请重新下载"
                notifyUpdate()
            } catch (_: RuntimeException) {
                if (!(ticket == loader.get())) return
                hasError = true
                message = "路线文件已损坏，请重新下载"
                notifyUpdate()
            } finally {
                // finally also runs after the early returns above, so the current load always ends
                // loading and posts a second update.
                if ((ticket == loader.get())) {
                    loading = false
                    notifyUpdate()
                }
            }
        }

        /**
         * True only when the signed-in account, the session token and the selected sport still
         * match the ones this draft was opened with.
         */
        fun isSessionValid(context: Context): Boolean {
            // Re-read on every call, so signing out, a new token or switching the sport mode makes
            // this false at once, and with it canEdit.
            val session = SessionManager(context)
            return AppSupport.isCurrentUser(session, accountId)
                && sourceToken == session.getToken()
                && sport != null && sport == SportType.normalizeSport(CoachHelpers.getCurrentSportMode(context))
        }

        fun notifyUpdate() {
            // postValue may be called from the executor thread; the observer still runs on the
            // main thread.
            messages.postValue(Any())
        }

        override fun onCleared() {
            // shutdown lets tasks already queued finish and rejects new ones.
            executor.shutdown()
        }

        companion object {
            /** Resolves a source id to its GPX file in the cache, or throws IOException. */
            @Throws(IOException::class)
            fun routeSourceFile(context: Context, sourceId: String?): File {
                // The id must have the lowercase hex UUID shape, 8-4-4-4-12, so it cannot contain
                // path separators or dots; an id such as "../x" is rejected before any path is
                // built.
                if (sourceId == null || !sourceId.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"))) {
                    throw IOException("路线编辑来源无效，请重新下载")
                }
                val sourceDir = File(context.cacheDir, "route_edit_sources")
                val file = File(sourceDir, "$sourceId.gpx")
                // The directory and the file may not be symbolic links, the file's canonical
                // parent must be the directory itself, it must be a regular file without following
                // links, and its size must be from 1 byte to 10 * 1024 * 1024 = 10,485,760 bytes;
                // an empty file fails.
                if (Files.isSymbolicLink(sourceDir.toPath())
                    || Files.isSymbolicLink(file.toPath())
                    || file.canonicalFile.parentFile != sourceDir.canonicalFile
                    || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)
                    || file.length() <= 0
                    || file.length() > 10 * 1024 * 1024
                ) {
                    throw IOException("路线编辑来源不存在或已损坏，请重新下载")
                }
                return file
            }

            /** Copies the checked cache source to a temp file of its own, which the reader deletes. */
            @JvmStatic
            @Throws(IOException::class)
            fun copySourceToTempFile(context: Context, sourceId: String?): File {
                val source = routeSourceFile(context, sourceId)
                // createTempFile picks a unique name in cacheDir, outside the sources directory,
                // and creates the file empty.
                val copy = File.createTempFile("route_edit_", ".gpx", context.cacheDir)
                try {
                    // REPLACE_EXISTING is needed because createTempFile has already created the
                    // target file.
                    Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING)
                } catch (e: IOException) {
                    // The partial copy is removed before rethrowing, so a failed copy leaves no
                    // temp file behind.
                    copy.delete()
                    throw e
                }
                return copy
            }
        }
    }

    lateinit var viewModel: RouteDrawViewModel
    lateinit var mapView: RouteMapView
    private lateinit var nameInput: EditText
    private lateinit var statusText: TextView
    private lateinit var undoButton: Button
    private lateinit var clearButton: Button
    private lateinit var saveButton: Button
    private lateinit var viewSavedButton: Button
    private lateinit var pointModeButton: Button
    private lateinit var fingerModeButton: Button
    private lateinit var moveModeButton: Button
    /**
     * Built in onCreate with 6dp converted to pixels; finger mode feeds it samples, and pause,
     * mode changes and session loss cancel it.
     */
    @JvmField var strokeRecorder: StrokeRecorder? = null
    /** Set when a finger stroke was dropped; the rest of that gesture is ignored. */
    @JvmField var strokeCancelled = false
    /**
     * True only while the current finger-mode gesture, made with one pointer, can still become a
     * stroke.
     */
    private var pendingDraw: Boolean = false
    /**
     * The open viewSaved picker, kept so a second one is not opened while it shows and so onPause
     * can dismiss it.
     */
    @JvmField var dialog: androidx.appcompat.app.i? = null
    /**
     * Set while refreshUi writes the draft's name into the field, so the watcher does not write it
     * back as an edit.
     */
    @JvmField var suppressTextWatch = false
    /**
     * Set in onResume and cleared in onPause; startLocating does nothing while it is false.
     */
    @JvmField var resumed = false
    private var permissionRequested = false
    /**
     * Incremented for each location request and on every pause; each request passes its value to
     * the callback adapter.
     */
    @JvmField var requestId: Long = 0
    @JvmField var locationHelper: GuidePlan? = null
    /**
     * Location progress or failure text, appended to the status line only while a new draft is
     * empty and the map has no content.
     */
    @JvmField var statusMessage = "正在获取手机定位…"
    /**
     * One granted permission, fine or coarse, is enough to start locating.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) {
            startLocating()
        } else {
            statusMessage = "定位权限未开启，无法确定地图起点"
            refreshUi()
        }
    }
    /**
     * Long.MIN_VALUE means refreshUi has not synced the map yet, which selects the restore of the
     * saved view.
     */
    private var lastSyncedVersion = Long.MIN_VALUE

    /** The drawing tool in use: "point", "finger" or "move". */
    fun getDrawTool(): String = viewModel.drawMode

    /** The draft being drawn, or null while none is bound. */
    fun getDraft(): RouteDraft? = viewModel.route

    /** True when the screen position of the given coordinate lies within 18dp of the touch. */
    fun isNearPoint(x: Float, y: Float, lat: Double, lng: Double): Boolean {
        // With dpToPx giving 36 px for 18dp, a touch at (100, 100) against a point drawn at (120,
        // 130) is 36.06 px away, so the result is false.
        val point = toScreenPoint(lat, lng)
        return hypot((point.x - x).toDouble(), (point.y - y).toDouble()) <= RunShareHelper.dpToPx(this, 18)
    }

    /**
     * Requests one location fix for an empty new draft. Each call takes a fresh token, so a fix
     * from an earlier request can be told apart after a pause or a repeated call.
     */
    fun startLocating() {
        // Only locate for a new, still-empty draft while the screen is in front.
        if (!resumed || !viewModel.isSessionValid(this) || viewModel.hasExistingRoute || mapView.hasContent
            || viewModel.route == null || viewModel.route!!.pointCount() > 0) return
        val token = ++requestId
        statusMessage = "正在获取手机定位…"
        refreshUi()
        // A fix centres the empty map there; without one only the reason is shown.
        locationHelper!!.requestLocation(EventStoreAdapter(this, token, 3))
    }

    /**
     * Intent extras override the session defaults, but only the first creation binds them; a
     * recreated activity keeps the bound draft and only rebuilds the views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        locationHelper = GuidePlan(this)
        viewModel = ViewModelProvider(this)[RouteDrawViewModel::class.java]
        // Falls back to the current sport mode when the extra is missing or does not normalize;
        // still null after both means an error below.
        var intentSport = SportType.normalizeSport(intent.getStringExtra("sport"))
        if (intentSport == null) {
            intentSport = SportType.normalizeSport(CoachHelpers.getCurrentSportMode(this))
        }
        var intentOwner = intent.getStringExtra("owner")
        if (intentOwner == null) {
            intentOwner = AppSupport.currentUserKey(SessionManager(this))
        }
        // When the extra is present its value is used as given, even null; isSessionValid then
        // compares that value with the session token.
        val sourceToken = if (intent.hasExtra("source_token")) intent.getStringExtra("source_token") else SessionManager(this).getToken()
        val owner = intentOwner
        val sport = intentSport
        // The worker gets the application context and a local copy of the ViewModel, so the queued
        // task holds no reference to this activity.
        val context = applicationContext
        val existingRouteId = intent.getStringExtra("route_id")
        val sourceId = intent.getStringExtra("full_route_source")
        if (!viewModel.initialized) {
            viewModel.initialized = true
            viewModel.accountId = owner
            viewModel.sport = sport
            viewModel.sourceToken = sourceToken
            // Set even for the conflict case, so the title and the location checks treat the
            // screen as editing a copy.
            viewModel.hasExistingRoute = existingRouteId != null || sourceId != null
            // Both a stored route and a cached source were given; neither is read.
            if (existingRouteId != null && sourceId != null) {
                viewModel.hasError = true
                viewModel.message = "路线编辑来源冲突，请重新打开"
                viewModel.notifyUpdate()
            } else if (viewModel.sport == null) {
                viewModel.hasError = true
                viewModel.message = "请先选择支持的运动，再编辑该运动的路线"
                viewModel.notifyUpdate()
            } else {
                // The draft constructor rejects an owner with IllegalArgumentException, and its
                // message becomes the status.
                val draft = try {
                    RouteDraft(owner)
                } catch (e: IllegalArgumentException) {
                    viewModel.hasError = true
                    viewModel.message = e.message
                    viewModel.notifyUpdate()
                    null
                }
                if (draft != null) {
                    viewModel.route = draft
                    if (viewModel.hasExistingRoute) {
                        viewModel.loading = true
                        viewModel.message = "正在读取原路线，修改将另存副本"
                        viewModel.notifyUpdate()
                        val model = viewModel
                        model.executor.execute {
                            model.loadExisting(context, sourceId, existingRouteId)
                        }
                    } else {
                        viewModel.notifyUpdate()
                    }
                }
            }
        }

        // The title depends on hasExistingRoute, which the first creation has already set.
        val root = RunShareHelper.buildTrainerLayout(
            this,
            LanguageStrings.localize(LanguageText.app, if (viewModel.hasExistingRoute) "编辑 路线副本" else "地图点绘路线")
        )
        // The layout helper keeps the back button in the root's tag; the back button and the
        // system back both go through exitWithConfirm.
        val backButton = root.tag as ButtonTextPair
        backButton.button.setOnClickListener { exitWithConfirm() }

        root.addView(RunShareHelper.makeTextLine(
            this,
            13,
            LanguageStrings.localize(LanguageText.app, "点绘可点击起点闭环；手绘可用手指连续画线。双指缩放请切到移动地图。相邻点直接连接，不沿道路自动规划，最多 2000 点。")
        ))
        nameInput = EditText(this).apply {
            isSingleLine = true
            hint = LanguageStrings.localize(LanguageText.app, "命名你的路线")
            tag = "route_draw_name"
            contentDescription = LanguageStrings.localize(LanguageText.app, "路线名称")
            // Names are cut at 120 characters as they are typed.
            filters = arrayOf(InputFilter.LengthFilter(120))
        }
        root.addView(nameInput, LinearLayout.LayoutParams(
            -1, -2
        ))

        mapView = RouteMapView(this, null)
        // Auto fit is off, so the camera moves only through refreshUi's restore, fit or keep
        // logic.
        mapView.setAutoFit(false)
        mapView.setEditingZoomEnabled(true)
        root.addView(mapView, LinearLayout.LayoutParams(
            -1, 0, 1f
        ))
        strokeRecorder = StrokeRecorder(RunShareHelper.dpToPx(this, 6).toFloat())

        // Point and finger modes return true for every event; move mode returns null, the mode in
        // which the map is dragged and zoomed, after dropping any pending stroke.
        mapView.setInteractionOverlay(object : MapInteractionOverlay {
            override fun dispatchTouchEvent(event: MotionEvent): Boolean? {
                when (viewModel.drawMode) {
                    MODE_FINGER -> return handleFingerEvent(event)
                    MODE_MOVE -> {
                        debouncer!!.reset()
                        pendingDraw = false
                        return null
                    }
                    else -> {
                        // Only the first finger going down adds a point, so a drag or pinch in
                        // point mode adds at most one point.
                        if (event.actionMasked == MotionEvent.ACTION_DOWN && event.pointerCount == 1) {
                            addMapPoint(event.x, event.y)
                        }
                        return true
                    }
                }
            }
        })

        val modeRow = LinearLayout(this)
        pointModeButton = RunShareHelper.makeButton(
            this,
            LanguageStrings.localize(LanguageText.app, "点绘"),
            { setDrawMode(MODE_POINT) }
        ).apply { tag = "route_draw_point_mode" }
        fingerModeButton = RunShareHelper.makeButton(
            this,
            LanguageStrings.localize(LanguageText.app, "手绘"),
            { setDrawMode(MODE_FINGER) }
        ).apply { tag = "route_draw_finger_mode" }
        moveModeButton = RunShareHelper.makeButton(
            this,
            LanguageStrings.localize(LanguageText.app, "移动地图"),
            { setDrawMode(MODE_MOVE) }
        ).apply { tag = "route_draw_move_mode" }
        // Width 0 with weight 1 gives each of the three buttons an equal share of the row.
        LayoutHelpers.addWeighted(0, -2, 1f, modeRow, pointModeButton)
        LayoutHelpers.addWeighted(0, -2, 1f, modeRow, fingerModeButton)
        LayoutHelpers.addWeighted(0, -2, 1f, modeRow, moveModeButton)
        root.addView(modeRow)

        val actions = LinearLayout(this)
        undoButton = RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, "撤销最后一点"), {
            // Only a real change calls setStatus, and with it refreshUi; pressing undo on an empty
            // draft refreshes nothing.
            val changed = viewModel.route!!.undoLast()
            if (changed) {
                setStatus("已撤销最后一个点")
            }
        })
        clearButton = RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, "清空点绘"), {
            val changed = viewModel.route!!.clear()
            if (changed) {
                setStatus("点绘已清空")
            }
        })
        LayoutHelpers.addWeighted(0, -2, 1f, actions, undoButton)
        LayoutHelpers.addWeighted(0, -2, 1f, actions, clearButton)
        root.addView(actions)

        statusText = RunShareHelper.makeTextLine(this, 13, "")
        root.addView(statusText)
        saveButton = RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, "保存"), { save() })
            .apply { tag = "route_draw_save" }
        root.addView(saveButton)
        viewSavedButton = RunShareHelper.makeButton(
            this,
            LanguageStrings.localize(LanguageText.app, "查看刚保存的路线"),
            { viewSaved() }
        )
        root.addView(viewSavedButton)

        // Every change in the field is passed to setRouteName, which bumps the revision when the
        // name differs, so renaming counts as an unsaved change and triggers a map re-sync.
        nameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Text set by refreshUi is not a user edit.
                if (suppressTextWatch) return
                viewModel.route!!.setRouteName(s.toString())
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                exitWithConfirm()
            }
        })
        // The LiveData holds a value from its creation, so the observer also fires once the
        // activity starts, including after recreation.
        viewModel.messages.observe(this) { ignored -> refreshUi() }
        refreshUi()
    }

    override fun onDestroy() {
        if (::mapView.isInitialized) mapView.destroyMap()
        super.onDestroy()
    }

    override fun onPause() {
        // A stroke that is still being drawn is dropped rather than committed when the screen
        // leaves.
        strokeRecorder?.cancel()
        pendingDraw = false
        dialog?.dismiss()
        // A location callback still in flight sees a new request id and is ignored.
        resumed = false
        requestId++
        locationHelper?.stopLocationUpdates()
        // Keep the map view for recreation, unless a copy is still loading or waiting to be fitted.
        if (::mapView.isInitialized) {
            val center = mapView.getCameraState()
            // For a copy, the view is saved only after loading ended and the fit was done, so a
            // recreation does not restore a view taken before the route was fitted.
            if (center != null && mapView.hasContent && (!viewModel.hasExistingRoute || (!viewModel.loading && !viewModel.needsFit))) {
                viewModel.savedLat = center[0]
                viewModel.savedLng = center[1]
                viewModel.savedZoom = center[2]
            }
            mapView.pauseMap()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        if (::mapView.isInitialized) mapView.resumeMap()
        refreshUi()
        // The permission is asked at most once per activity instance; the flag is not in the
        // ViewModel, so a recreated activity may ask again.
        if (!viewModel.hasExistingRoute && locationHelper != null && !mapView.hasContent) {
            if (locationHelper!!.hasLocationPermission()) {
                startLocating()
            } else if (!permissionRequested) {
                permissionRequested = true
                permissionLauncher.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ))
            } else {
                statusMessage = "定位权限未开启，无法确定地图起点"
                refreshUi()
            }
        }
    }

    /**
     * Ignored while editing is off. Otherwise it drops any pending stroke, switches the mode,
     * shows the hint for that mode and redraws the map.
     */
    fun setDrawMode(mode: String) {
        if (!canEdit()) return
        // Drop a pending stroke so it is not carried into the next mode.
        strokeRecorder?.cancel()
        pendingDraw = false
        viewModel.drawMode = mode
        setStatus(
            if (MODE_FINGER == mode) "用单指画线，抬起后添加；中断或多指触摸会取消这一笔"
            else if (MODE_MOVE == mode) "拖动或双指缩放地图，不添加路线点"
            else "点击添加路线点，点击当前段起点可闭环"
        )
        mapView.invalidateMap()
    }

    fun setStatus(message: String?) {
        viewModel.message = message
        refreshUi()
    }

    /**
     * Finger-mode gestures: a one-finger down arms a stroke, each move adds a sample, and the up
     * adds the last sample and commits the stroke. A second finger, a move with more than one
     * pointer or a cancel disarms it; a second finger or a cancel also resets the recorder, so
     * that gesture adds nothing.
     */
    private fun handleFingerEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pendingDraw = event.pointerCount == 1
                return true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                pendingDraw = false
                debouncer?.reset()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!pendingDraw) return true
                if (event.pointerCount != 1) {
                    pendingDraw = false
                    return true
                }
                debouncer?.addPoint(event.x, event.y)
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (!pendingDraw) return true
                pendingDraw = false
                if (event.pointerCount != 1) return true
                debouncer?.addPoint(event.x, event.y)
                // Null when no sample was accepted, for example when every sample was off the
                // map's coordinate range.
                val points = debouncer?.stroke()
                if (points != null) {
                    addStroke(points.toTypedArray())
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                pendingDraw = false
                debouncer?.reset()
                return true
            }
            else -> return true
        }
    }

    /**
     * An IllegalStateException's own message is shown; an IllegalArgumentException is reported as
     * the 2000-point limit.
     */
    private fun addStroke(points: Array<DoubleArray?>) {
        if (!canEdit()) return
        val route = viewModel.route ?: return
        try {
            // Monitors are reentrant, so appendStroke taking the same lock again does not block.
            val result = synchronized(route) {
                route.appendStroke(points)
            }
            setStatus(
                if (result.droppedPoints > 0) "已添加 ${result.addedPoints} 点，丢弃 ${result.droppedPoints} 个无效点"
                else "已添加路线点"
            )
        } catch (error: IllegalStateException) {
            setStatus(error.message)
        } catch (e: IllegalArgumentException) {
            setStatus("路线已满，最多保存 2000 点")
        }
    }

    private fun addMapPoint(x: Float, y: Float) {
        if (!canEdit()) return
        val route = viewModel.route ?: return
        val added = synchronized(route) {
            // The x coordinate is converted to longitude and the y coordinate to latitude,
            // matching appendTap's parameter order.
            route.appendTap(mapView.fromScreenX(x), mapView.fromScreenY(y))
        }
        setStatus(if (added) "已添加路线点" else "路线已满，最多保存 2000 点")
    }

    /** The finger recorder under the name the touch handling uses. */
    private val debouncer: StrokeRecorder? get() = strokeRecorder

    /** A finger sample at x/y, kept at the map position under it; the first one starts the stroke. */
    private fun StrokeRecorder.addPoint(x: Float, y: Float) {
        // The result is read as {latitude, longitude}; an inactive recorder starts a new stroke at
        // this sample, and an active one appends to it.
        val at = mapView.screenToLatLng(x, y)
        // A sample off the map's coordinate range is skipped. The draft enforces the point cap.
        try {
            if (active) addPoint(at[0], at[1], x, y, false) else begin(0L, Int.MAX_VALUE, at[0], at[1], x, y)
        } catch (_: IllegalArgumentException) {
        }
    }

    /**
     * Takes a snapshot and its revision on the main thread and queues the write. saving keeps the
     * save button off until the worker finishes.
     */
    private fun save() {
        if (!canEdit()) return
        val route = viewModel.route ?: return
        // Disabled at once so a second tap cannot queue a second save; a failed snapshot's
        // refreshUi enables it again.
        saveButton.isEnabled = false
        // Snapshot on the main thread; the write runs on the executor.
        val snapshot = try {
            synchronized(route, { route.snapshot() })
        } catch (e: RuntimeException) {
            // No name, too few points or a changed account: nothing is written.
            setStatus(e.message)
            return
        }
        // Edits from this screen run on the main thread, so the draft cannot change between the
        // snapshot and this read.
        val snapshotRevision = synchronized(route, { route.getRevision() })
        val context = applicationContext
        viewModel.saving = true
        setStatus("正在保存路线…")
        viewModel.executor.execute {
            doSave(context, snapshot, snapshotRevision)
        }
    }

    /**
     * Runs on the executor. Every outcome sets a message, and finally clears saving and posts once
     * more so the save button can come back.
     */
    @WorkerThread
    private fun doSave(context: Context, route: Route?, snapshotRevision: Long) {
        try {
            val file = saveRouteToDisk(context, route, snapshotRevision)
            // The draft changed after the snapshot; nothing was written and the draft stays
            // unsaved.
            if (file == null) {
                viewModel.message = "路线已变化，请重新保存最新草稿"
                viewModel.notifyUpdate()
                return
            }
            viewModel.message = "已保存: ${file.name}"
            viewModel.ownerName = file.name
            viewModel.notifyUpdate()
        } catch (e: IOException) {
            viewModel.message = "保存失败，请确认存储可用后重试"
            viewModel.notifyUpdate()
        } catch (e: RuntimeException) {
            viewModel.message = "保存失败，请重试"
            viewModel.notifyUpdate()
        } finally {
            viewModel.saving = false
            viewModel.notifyUpdate()
        }
    }

    /**
     * Lists the routes of the current user key and this sport. Picking one only records its id and
     * sets a status; no route is loaded into the draft. A listing error returns silently.
     */
    private fun viewSaved() {
        if (dialog != null && dialog!!.isShowing) return
        val owner = AppSupport.currentUserKey(SessionManager(this))
        val saved = try {
            RouteStore.create(applicationContext, owner, viewModel.sport).listRoutes(false)
        } catch (e: IOException) {
            null
        } ?: return
        if (saved.isEmpty()) {
            setStatus("还没有可查看的路线草稿")
            return
        }
        val names = arrayOfNulls<String>(saved.size)
        for (i in names.indices) names[i] = saved[i]!!.name
        dialog = DialogBuilder(this)
            .setTitle(LanguageStrings.localize(LanguageText.app, "选择路线"))
            .setItems(names) { _, which ->
                viewModel.ownerName = saved[which]!!.id
                dialog = null
                setStatus("已打开所选草稿，可单独重命名或导出")
            }
            .setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null)
            .show()
    }

    /**
     * While loading, it shows a toast and stays. A draft whose revision differs from its saved
     * revision needs confirmation before finish; otherwise it finishes at once.
     */
    fun exitWithConfirm() {
        if (viewModel.loading) {
            Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "正在保存或读取路线，请稍候"), Toast.LENGTH_SHORT).show()
            return
        }
        val route = viewModel.route
        if (route != null && synchronized(route, { route.getRevision() != route.getSavedRevision() })) {
            DialogBuilder(this)
                .setTitle(LanguageStrings.localize(LanguageText.app, "放弃未保存的点绘修改？"))
                .setMessage(LanguageStrings.localize(LanguageText.app, "未保存草稿仅在本次页面中保留，退出后不会成为路线文件。"))
                .setNegativeButton(LanguageStrings.localize(LanguageText.app, "继续编辑"), null)
                .setPositiveButton(LanguageStrings.localize(LanguageText.app, "放弃修改"), { view, ignored -> finish() })
                .show()
            return
        }
        finish()
    }

    /** Screen position of a route coordinate on the current map projection. */
    fun toScreenPoint(lat: Double, lng: Double): Point {
        // Route coordinates go through the view's toMapCoords first, then osmdroid's projection
        // turns them into pixels.
        val view = mapView
        view.ensureMapView()
        val converted = view.toMapCoords(lat, lng)
        return view.osmMapView.projection.toPixels(GeoPoint(converted[0], converted[1]), null)
    }

    /**
     * Enables the controls from canEdit and the point count, builds the status line, keeps the
     * name field in step with the draft and, only when the revision changed, redraws the waypoints
     * and chooses the camera move. It does nothing before onCreate has built the map.
     */
    fun refreshUi() {
        if (!::mapView.isInitialized) return
        val valid = viewModel.isSessionValid(this)
        val editable = canEdit()
        nameInput.isEnabled = editable
        // route!! is reached only when canEdit, which requires a non-null route, is true.
        undoButton.isEnabled = editable && viewModel.route!!.pointCount() > 0
        pointModeButton.isEnabled = editable
        fingerModeButton.isEnabled = editable
        moveModeButton.isEnabled = editable
        pointModeButton.text = LanguageStrings.localize(LanguageText.app, if (MODE_POINT == viewModel.drawMode) "● 点绘" else "点绘")
        fingerModeButton.text = LanguageStrings.localize(LanguageText.app, if (MODE_FINGER == viewModel.drawMode) "● 手绘" else "手绘")
        moveModeButton.text = LanguageStrings.localize(LanguageText.app, if (MODE_MOVE == viewModel.drawMode) "● 移动地图" else "移动地图")
        clearButton.isEnabled = editable && viewModel.route!!.pointCount() > 0
        // A save needs at least two points and no save already running.
        saveButton.isEnabled = editable && !viewModel.saving && viewModel.route!!.pointCount() >= 2
        viewSavedButton.visibility = if (valid && viewModel.ownerName != null) View.VISIBLE else View.GONE
        if (!valid) {
            // Session changed: drop the pending stroke and show no route.
            strokeRecorder?.cancel()
            statusText.text = LanguageStrings.localize(LanguageText.app, "账号或运动已改变，请重新打开；草稿不会跨账号或运动保存")
            // Showing no waypoints clears the map, and lastSyncedVersion is left as is, so a valid
            // session does not redraw until the revision changes.
            mapView.setWaypoints(emptyList())
            return
        }
        val route = viewModel.route ?: run {
            statusText.text = viewModel.message
            return
        }
        val routeName = nameInput.text.toString()
        // The field is rewritten only when it differs, so the cursor is not reset on every refresh
        // while typing.
        if (routeName != synchronized(route) { route.getRouteName() }) {
            suppressTextWatch = true
            nameInput.setText(synchronized(route) { route.getRouteName() })
            nameInput.setSelection(nameInput.length())
            suppressTextWatch = false
        }
        // With 5 points and message m on a new draft whose map is empty, this yields 5 / 2000
        // points, then m, then the location status; once any point exists, the location part is
        // dropped.
        statusText.text = String.format(
            Locale.CHINA,
            LanguageStrings.localize(LanguageText.app, "%d / %d 点 · %s%s"),
            route.pointCount(),
            2000,
            viewModel.message,
            if (!viewModel.hasExistingRoute && !mapView.hasContent && route.pointCount() == 0) " · $statusMessage" else ""
        )
        val currentVersion = synchronized(route, { route.getRevision() })
        // The same revision means the waypoints on the map are current, so a status-only refresh
        // leaves the camera alone.
        if (lastSyncedVersion == currentVersion) return
        // The camera is read before setWaypoints, so the view can be put back afterwards.
        val lastMapView = mapView.getCameraState()
        val initialized = lastSyncedVersion != Long.MIN_VALUE
        val waypoints = ArrayList<DoubleArray>()
        val pointsSnapshot = synchronized(route) {
            // A copy taken under the lock, so the loop below does not iterate the draft's list
            // while it may change.
            ArrayList<RoutePoint>(route.points as ArrayList<RoutePoint>).let { Collections.unmodifiableList(it) }
        }
        for (point in pointsSnapshot) {
            // The segment index travels as a third double, so the map can tell one drawn run from
            // the next.
            waypoints.add(doubleArrayOf(point.latitude, point.longitude, point.segmentIndex.toDouble()))
        }
        mapView.setWaypoints(waypoints)
        // A lone point is also shown as a pin, because it forms no line yet.
        mapView.setSelectionPins(if (waypoints.size == 1) listOf(waypoints[0]) else emptyList())
        // First sync restores the saved view; later a loaded route is fitted once, otherwise the current view is kept.
        if (viewModel.savedLat.isFinite() && !initialized) {
            mapView.moveTo(viewModel.savedLat, viewModel.savedLng, viewModel.savedZoom)
            viewModel.needsFit = false
        } else if (viewModel.needsFit && waypoints.size >= 2 && !viewModel.loading) {
            viewModel.needsFit = false
            mapView.fitPoints(RunShareHelper.dpToPx(this, 30), waypoints)
        } else if (initialized && lastMapView != null) {
            mapView.moveTo(lastMapView[0], lastMapView[1], lastMapView[2])
        }
        // Recorded after the camera move, so the next refresh with the same revision skips all of
        // this.
        lastSyncedVersion = synchronized(route, { route.getRevision() })
        mapView.invalidateMap()
    }

    /** The draft differs from what was last saved. */
    fun hasUnsavedChanges(): Boolean {
        val route = viewModel.route ?: return false
        return synchronized(route, { route.getRevision() != route.getSavedRevision() })
    }

    /**
     * All four conditions are re-checked on each call, so a session change also disables editing
     * without any event.
     */
    fun canEdit(): Boolean {
        return viewModel.route != null && !viewModel.loading && !viewModel.hasError && viewModel.isSessionValid(this)
    }

    /**
     * Writes the snapshot as a new route of this account and sport, unless the draft changed after
     * it was taken (then null). The draft then counts as saved at that revision.
     */
    @WorkerThread
    private fun saveRouteToDisk(context: Context, route: Route?, snapshotRevision: Long): File? {
        val live = viewModel.route ?: return null
        // Null when the live draft moved past the snapshot's revision, for example after a rename
        // typed while the save was queued.
        if (route == null || synchronized(live) { live.revision } != snapshotRevision) return null
        val store = RouteStore.create(context, viewModel.accountId, viewModel.sport)
        val id = store.saveNew(route)
        // The revision is checked again after the write; an edit made during the write leaves the
        // draft unsaved even though the file now exists.
        synchronized(live) { if (live.revision == snapshotRevision) live.savedRevision = snapshotRevision }
        return store.routeFile(id)
    }

    companion object {
        const val DEFAULT_MODE = 0
        /**
         * These strings are compared in the touch overlay and refreshUi, so they must match what
         * setDrawMode stores.
         */
        private const val MODE_POINT = "point"
        private const val MODE_FINGER = "finger"
        private const val MODE_MOVE = "move"
    }
}

/** Ends the stroke: its points as {latitude, longitude}, or null when none was started. */
private fun StrokeRecorder.stroke(): List<DoubleArray?>? =
    if (!active) null else points.map { doubleArrayOf(it.latitude, it.longitude) }.also { cancel() }

private fun StrokeRecorder.reset() = cancel()

/** How many points a stroke added, and how many of its entries were no valid point. */
private class StrokeResult(val addedPoints: Int, val droppedPoints: Int)

/** Adds a finger stroke as the draft's next run; entries that are no valid point are dropped. */
private fun RouteDraft.appendStroke(points: Array<DoubleArray?>): StrokeResult = synchronized(this) {
    // Null entries and entries that validatePoint rejects are dropped. With 10 entries, 1 of them
    // null and 2 rejected, valid holds 7 and droppedPoints is 3; addedPoints comes from
    // mergeStroke and may be less than 7.
    val valid = points.filterNotNull().filter { runCatching { RouteDraft.validatePoint(it) }.isSuccess }
    StrokeResult(mergeStroke(revision, valid, false), points.size - valid.size)
}

/** Adds a tapped point (longitude from the map's x axis, latitude from its y); false when the draft is full. */
private fun RouteDraft.appendTap(longitude: Double, latitude: Double): Boolean = synchronized(this) {
    // The cap check comes first, so a full draft reports false without trying the point.
    if (pointCount() >= 2000) return@synchronized false
    // A tap on the last point (within 0.2 m) adds nothing.
    try { addPoint(latitude, longitude) } catch (_: IllegalArgumentException) {}
    // True also when addPoint rejected the tap, so the caller reports success either way.
    true
}

/** Drops the last drawn point; false when there is none. */
private fun RouteDraft.undoLast(): Boolean = synchronized(this) {
    // The points list is edited in place; bumping the revision afterwards makes refreshUi redraw
    // and marks the draft unsaved.
    val list = points as ArrayList<*>
    if (list.isEmpty()) return@synchronized false
    list.removeAt(list.size - 1)
    revision++
    true
}

/** Drops every drawn point; false when there were none. */
private fun RouteDraft.clear(): Boolean = synchronized(this) {
    // Same pattern as undoLast: an empty list changes nothing and keeps the revision.
    val list = points as ArrayList<*>
    if (list.isEmpty()) return@synchronized false
    list.clear()
    revision++
    true
}

private fun RouteDraft.getRouteName(): String = synchronized(this) { name as String }

private fun RouteDraft.setRouteName(value: String) = synchronized(this) {
    // An unchanged name keeps the revision, so writing the same text back does not mark the draft
    // unsaved.
    if (value != name) {
        name = value
        revision++
    }
}

/**
 * Read under the draft's lock, like every revision read from the activity.
 */
private fun RouteDraft.getRevision(): Long = synchronized(this) { revision }

private fun RouteDraft.getSavedRevision(): Long = synchronized(this) { savedRevision }

/** The route to write, checked against the account the draft was opened for. */
private fun RouteDraft.snapshot(): Route = synchronized(this) { toRoute(userId as String) }
