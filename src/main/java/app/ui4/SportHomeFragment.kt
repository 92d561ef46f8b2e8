/*
 * Builds the sport home screen for the current sport mode: a greeting, stat labels and action
 * buttons, a growth/level card, a weather card, a today's-plan card for running, a route thumbnail
 * and a recent-workouts list. onViewCreated snapshots the sport mode, user key and account and
 * wires every button; onResume checks isActive() and then runs refresh(), applyState() and
 * loadRouteMap() in that order. Each asynchronous load increments its own generation counter and
 * hands it, with the viewGen token, to its callback, so a callback can compare what it captured
 * with the current values. The activity-scoped SessionViewModel feeds snapshots into applyState,
 * which chooses between bindLevel, loadGrowth and a placeholder. Route loads run one at a time on
 * a single-thread executor that lives until onDestroy.
 */
package app.ui4

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.u_2
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.achievements.AppSupport
import app.coach.GuidePlan
import androidx.core.graphics.drawable.DrawableCompat
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.journey.TextJoiner
import app.di.StorageLocationUtils
import app.intercom.CallbackDispatcher
import app.intercom.JsonResponseHandler
import app.plan.AgentStore
import app.plan.BodyBattery
import app.plan.PlanSession
import app.plan.WatchCache
import compat.ColorResolver
import androidx.core.content.ContextCompat
import app.route.RouteUtils
import app.session.Account
import app.session.CoachApiClient
import app.session.SessionManager
import app.backup.AppUtils
import app.workout.ActivityTypes
import app.workout.CoachHelpers
import app.workout.ActivityCatalog
import com.example.relay_apk.R
import com.example.relay_apk.ui.BodyBatteryRepository
import com.example.relay_apk.ui.GrowthState
import com.example.relay_apk.ui.RouteDraftSnapshot
import com.example.relay_apk.ui.DispatchRunnable
import com.example.relay_apk.ui.RunActivity
import com.example.relay_apk.ui.GuideDialogs
import com.example.relay_apk.ui.HomeStatsLoader
import com.example.relay_apk.ui.LevelUpDialogs
import com.example.relay_apk.ui.RunShareHelper
import com.example.relay_apk.ui.SessionViewModel
import com.example.relay_apk.ui.widget.RouteMapView
import java.io.File
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * 运动主页。
 *
 * 养成数据来自服务器 GET /me/growth，由 bindLevel() 填充；不可用时显示占位状态。
 */
class SportHomeFragment : androidx.fragment.app.u_2() {
    /**
     * Set in onCreateView and nulled in onDestroyView. Most methods dereference it with !!, so
     * they may only run while a view exists; isActive() checks it first.
     */
    @JvmField var rootView: View? = null
    /**
     * Assigned in onViewCreated. Before that, sportType is still null, so isActive() returns false
     * and the guarded methods return before reaching api or session.
     */
    lateinit var api: CoachApiClient
    lateinit var session: SessionManager
    /**
     * Plan last passed to bindPlan; bindSportUi clears it for non-running sports, and
     * onDestroyView clears it too.
     */
    @JvmField var currentPlan: PlanSession? = null

    /**
     * Owner id whose plan the card belongs to, or -1 for none. refresh compares it with the
     * signed-in owner id and blanks the card when the account changes.
     */
    @JvmField var planId: Long = -1L

    /**
     * sportType, owner and credentials are captured once per view. isActive() compares them with
     * live values, so switching sport mode or user elsewhere makes this view inactive until it is
     * recreated.
     */
    @JvmField var sportType: String? = null
    @JvmField var owner: String? = null
    @JvmField var credentials: Account? = null

    // 各异步请求的代数：视图或账号变化后递增，用于丢弃过期的回调
    @JvmField var statsGen: Long = 0
    @JvmField var bodyBatteryGen: Long = 0
    /**
     * Incremented in onViewCreated and onDestroyView and captured by callbacks as a view token, so
     * work started for an earlier view no longer matches.
     */
    @JvmField var viewGen: Long = 0
    @JvmField var weatherGen: Long = 0
    @JvmField var growthGen: Long = 0

    /**
     * Last level bound by bindLevel; showGrowthPlaceholder resets it to null. loadGrowth shows its
     * loading placeholder only while this is null, so a shown level stays up during a reload.
     */
    @JvmField var levelInfo: GrowthState? = null
    lateinit var viewModel: SessionViewModel
    /**
     * One worker thread, so route loads run one after another in submission order. It belongs to
     * the fragment rather than the view and is stopped only in onDestroy.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    @JvmField var routeGen: Long = 0
    /**
     * loadRouteMap reads previousRouteKey to decide whether the drawn preview can be kept; in this
     * class it is only ever cleared.
     */
    @JvmField var previousRouteKey: String? = null
    /**
     * Route path that is currently loading or shown. A repeat call for the same path returns
     * early; onResume's inactive branch and onDestroyView clear it so the next call loads again.
     */
    @JvmField var currentRouteKey: String? = null
    /**
     * lastRefreshTime (elapsedRealtime millis) and refreshing together drive the throttle in
     * refresh().
     */
    @JvmField var lastRefreshTime: Long = 0L
    @JvmField var refreshing: Boolean = false
    /**
     * The card attachCard last inserted. It is removed before a new one goes in, so the row holds
     * at most one such card.
     */
    @JvmField var injectedRow: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment returns the view and the container attaches
        // it itself.
        val view = inflater.inflate(2131427412, container, false)
        rootView = view
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Bumped before anything else, so tokens held by callbacks from an earlier view of this
        // fragment stop matching.
        viewGen++
        session = SessionManager(requireContext())
        sportType = CoachHelpers.getCurrentSportMode(requireContext())
        owner = AppSupport.currentUserKey(session)
        credentials = Account.fromSession(session)
        api = CoachApiClient.getInstance(session)
        // Activity scope shares the ViewModel with other fragments of the activity. Observing with
        // viewLifecycleOwner ends delivery at onDestroyView.
        viewModel = ViewModelProvider(requireActivity())[SessionViewModel::class]
        viewModel.stateLiveData.observe(viewLifecycleOwner, Observer { this.applyState(it) })

        // "Logged in" means a real account, not a guest. refresh, loadBodyBattery and bindPlan
        // repeat the same test.
        val loggedIn = session.isLoggedIn() && !session.isGuest()

        val miniMap = view.findViewById<RouteMapView>(R.id.routeMapPoints)
        miniMap.setThumbnailMode(true)

        // The hour is bucketed as 5–10, 11–13, 14–17 and 18–21; the else string covers 22–23 and
        // 0–4. For example, 13:59 reads hour 13 and picks the second string, and 04:30 falls
        // through to the else string.
        view.findViewById<TextView>(R.id.greetingText).text = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
            in 5..10 -> getString(2131821069)
            in 11..13 -> getString(2131821070)
            in 14..17 -> getString(2131821071)
            in 18..21 -> getString(2131821072)
            else -> getString(2131821068)
        }

        // Each button gets a listener built with this fragment and its own integer code, so one
        // listener class serves several buttons.
        view.findViewById<View>(2131231822).setOnClickListener(ItemClickListener(this, 3, session))
        view.findViewById<View>(2131231157).setOnClickListener(MainMenuClickListener(this, 0))
        view.findViewById<View>(2131231117).setOnClickListener(MainMenuClickListener(this, 1))
        val loginButton = view.findViewById<View>(2131231158)
        // The label and the accessibility description both switch on loggedIn, so they always
        // describe the same action.
        view.findViewById<TextView>(R.id.loginActionText).text =
            getString(if (loggedIn) 2131821074 else 2131821075)
        loginButton.contentDescription =
            if (loggedIn) getString(2131821076) else getString(2131821077)
        loginButton.setOnClickListener(MainMenuClickListener(this, 2))

        view.findViewById<View>(R.id.recentFeedbackButton).setOnClickListener(MainMenuClickListener(this, 3))
        view.findViewById<View>(R.id.exerciseTypeFixedButton).setOnClickListener(MainMenuClickListener(this, 4))
        view.findViewById<View>(2131231140).setOnClickListener(MainMenuClickListener(this, 5))
        view.findViewById<View>(2131231139).setOnClickListener(MainMenuClickListener(this, 6))
        view.findViewById<View>(2131231141).setOnClickListener(MainMenuClickListener(this, 7))

        view.findViewById<View>(R.id.startRunButton).setOnClickListener(MainMenuClickListener(this, 8))
        // The ?. lets this view, and the one at the end of the block, be missing from the layout.
        // The other lookups assume their view exists.
        view.findViewById<View>(2131231113)?.setOnClickListener(MainMenuClickListener(this, 10))
        view.findViewById<View>(2131231148).setOnClickListener(MainMenuClickListener(this, 12))
        view.findViewById<View>(2131231147).setOnClickListener(MainMenuClickListener(this, 13))
        view.findViewById<View>(2131231144).setOnClickListener(MainMenuClickListener(this, 14))
        view.findViewById<View>(2131231146).setOnClickListener(MainMenuClickListener(this, 15))
        view.findViewById<View>(2131231145).setOnClickListener(MainMenuClickListener(this, 16))
        view.findViewById<View>(2131231152)?.setOnClickListener(MainMenuClickListener(this, 17))

        // Runs after the listeners are set. It overwrites texts and visibilities for the current
        // sport, including the 2131231117 label and description.
        bindSportUi()

        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.runHomeSwipeRefresh)
        // The swipe layout is optional; without it there is no pull-to-refresh.
        if (swipe != null) {
            swipe.setColorSchemeColors(ColorResolver.colorOf(requireContext(), 2131034137))
            swipe.setProgressBackgroundColorSchemeColor(ColorResolver.colorOf(requireContext(), 2131034160))
            swipe.setOnRefreshListener(RefreshListener(this, swipe))
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume can run with no view, and every later step needs rootView.
        if (rootView == null) return

        // Inactive means detached, or the sport mode, user or account no longer matches the
        // snapshot. No network call is made; the body battery and route areas are hidden or reset
        // instead.
        if (!isActive()) {
            // Bumping the generation makes an in-flight body-battery result stale before the cards
            // are hidden.
            bodyBatteryGen++
            rootView!!.findViewById<View>(R.id.bodyBatteryCard).visibility = View.GONE
            rootView!!.findViewById<View>(R.id.bodyBatteryOfflineNotice).visibility = View.GONE
            // The routeGen bump plus the cleared key make a pending route load stale and let the
            // next loadRouteMap start from scratch.
            routeGen++
            currentRouteKey = null
            val miniMap = rootView!!.findViewById<RouteMapView>(R.id.routeMapPoints)
            if (miniMap != null) {
                miniMap.setWaypoints(emptyList())
                miniMap.visibility = View.GONE
            }
            val empty = rootView!!.findViewById<TextView>(R.id.routeEmptyText)
            if (empty != null) {
                empty.text = getString(2131821079)
                empty.visibility = View.VISIBLE
            }
            val hint = rootView!!.findViewById<TextView>(2131231147)
            if (hint != null) hint.text = getString(2131821080)
            return
        }

        // Order matters here: the session is expired first, the UI is rebound if the sport has a
        // guide template, then refresh and the current snapshot are applied, and the route map
        // loads last.
        viewModel.expireSession()
        // Rebinding rewrites the guide-plan texts, because the stored plan used by bindSportUi may
        // have changed while the screen was away.
        if (GuidePlan.hasTemplate(sportType)) bindSportUi()
        refresh(false)
        applyState(viewModel.sessionState)
        LevelUpDialogs.show2(N(), viewModel)
        loadRouteMap()
    }

    override fun onDestroy() {
        // shutdownNow drops queued route loads and interrupts a running one. Any execute after
        // this point would be rejected, so loadRouteMap must not run after onDestroy.
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Every generation counter is bumped, so any callback still outstanding holds old values.
        // The throttle flag and plan state are reset, so the next view's first refresh is not
        // throttled.
        currentRouteKey = null
        previousRouteKey = null
        refreshing = false
        statsGen++
        bodyBatteryGen++
        viewGen++
        weatherGen++
        growthGen++
        routeGen++
        currentPlan = null
        planId = -1L
        injectedRow = null
        rootView = null
        super.onDestroyView()
    }

    fun addDivider(layout: LinearLayout) {
        // A 1 dp line with a 10 dp top margin. showWeatherPlaceholder puts it under the weather
        // row.
        val divider = View(requireContext())
        divider.setBackgroundColor(ColorResolver.colorOf(requireContext(), 2131034235))
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1.0f))
        params.topMargin = dp(10.0f)
        layout.addView(divider, params)
    }

    /**
     * Handles a snapshot only while the view exists and the fragment is added. Kind 5 always shows
     * a placeholder. Kinds 2 and 3 bind the level, and kind 4 reloads growth; both need an active
     * view and an eligible state. Any other kind is ignored.
     */
    fun applyState(state: RouteDraftSnapshot?) {
        if (rootView != null && isAdded && state != null) {
            val kind = state.index
            if (kind == 5) {
                // Bumped before the placeholder goes up, so a /me/growth response still in flight
                // cannot overwrite it.
                growthGen++
                showGrowthPlaceholder(
                    getString(2131821105), getString(2131821106),
                    getString(2131821107), getString(2131821108)
                )
                return
            }
            if (isActive() && viewModel.isEligible(state)) {
                if (kind != 2 && kind != 3) {
                    if (kind == 4) {
                        loadGrowth()
                    }
                } else {
                    // Only kind 2 invalidates an in-flight growth request. With kind 3 the level
                    // is bound while a pending response stays valid; for example, index 3 leaves
                    // growthGen unchanged.
                    if (kind == 2) {
                        growthGen++
                    }
                    bindLevel(state.state)
                    LevelUpDialogs.show2(N(), viewModel)
                }
            }
        }
    }

    /**
     * Exposed to Java as postUpdate. It hands all arguments to a RecordingButtonsUpdater on the UI
     * thread, and does nothing once the fragment has no activity.
     */
    @JvmName("postUpdate")
    fun postStatusUpdate(
        generation: Long,
        viewToken: Long,
        title: String?,
        message: String?,
        view: View?,
        colorRes: Int?,
        visible: Boolean,
        enabled: Boolean?
    ) {
        val host = activity ?: return
        host.runOnUiThread(RecordingButtonsUpdater(this, view, generation, viewToken, title, message, colorRes, enabled, visible))
    }

    /**
     * Rounds value × density to the nearest pixel; for example, 1 dp at density 2.75 gives 2.75,
     * which rounds to 3 px.
     */
    @JvmName("dpToPx")
    fun dp(value: Float): Int = Math.round(value * resources.displayMetrics.density)

    /**
     * Stats and body battery reload on every active call. Only growth, weather, /me and the plan
     * sit behind the throttle below.
     */
    fun refresh(force: Boolean) {
        if (!isActive()) return
        loadBodyBattery()
        if (isActive()) {
            // A fresh generation per call; the loader's listener also gets the view, sport and
            // owner captured at this moment.
            val gen = ++statsGen
            val usr = owner
            val sport = sportType
            val view = rootView
            HomeStatsLoader.load(requireContext(), usr, sport, ResultListener(this, gen, view, sport, usr))
        }

        // 节流：普通刷新 30 秒内只请求一次，强制刷新 1 秒内只请求一次
        val now = SystemClock.elapsedRealtime()
        // The throttle applies only while refreshing is set. For example, with the last refresh at
        // 100000 ms and now at 120000 ms, a normal call sees 20000 < 30000 and returns, while a
        // forced call sees 20000 ≥ 1000 and goes on.
        if (refreshing && now - lastRefreshTime < (if (force) 1000 else 30000)) return
        refreshing = true
        lastRefreshTime = now
        loadGrowth()
        // Weather, /me and the plan need a real account. Guests and logged-out users fall through
        // to the placeholder at the end.
        if (session.isLoggedIn() && !session.isGuest()) {
            // The view token and a fresh weatherGen travel with the weather handler.
            val viewToken = viewGen
            val gen = ++weatherGen
            val location = StorageLocationUtils.getBestLastLocation(context)
            val coords = if (location == null) null else doubleArrayOf(location.latitude, location.longitude)
            if (coords == null) {
                showWeatherPlaceholder(getString(2131821124))
            } else {
                // %.2f keeps two decimals, and Locale.US forces a dot as the decimal separator; a
                // latitude of 31.2304 is sent as 31.23.
                val path = String.format(Locale.US, "/nutrition/weather?lat=%.2f&lng=%.2f", coords[0], coords[1])
                val account = credentials
                // Without cached credentials no weather request is sent, and whatever card is
                // already attached stays.
                if (account != null) {
                    api.getWithOwnerResult(path, account.ownerId, account.ownerKey, JsonResponseHandler(this, viewToken, gen))
                }
            }
            // For sports other than running, the work ends here after weather; /me and the plan
            // are requested only for running.
            if (!isRunningSport()) return
            val account = credentials
            if (account != null && isActive()) {
                val appContext = requireContext().applicationContext
                api.getWithContext(
                    requireContext(), "/me", account.ownerId, account.ownerKey,
                    ActionCallback(this, account, appContext, 2)
                )
            }
            // Captured before the plan request, so its callback can tell whether the view changed
            // in the meantime.
            val planViewToken = viewGen
            if (isRunningSport()) {
                // Reads the account fresh from the session rather than from the cached
                // credentials, so ownerId reflects the current login.
                val me = Account.fromSession(session)
                if (me == null) {
                    planId = -1L
                    bindPlan(null, null)
                } else {
                    val ownerId = me.ownerId
                    // 账号隔离：user_id 变了就清掉 currentPlan + UI，等新数据灌入。
                    if (planId != ownerId) {
                        planId = ownerId
                        bindPlan(null, null)
                    }

                    // 叠加身体电量（本地缓存，≤15 分钟），作为查询参数传给今日计划
                    val watchCache = WatchCache(requireContext())
                    val nowMillis = System.currentTimeMillis()
                    var cachedBattery: BodyBattery? = null
                    if (ownerId > 0L && nowMillis > 0L) {
                        val stored: String? = try {
                            // The cache entry is per owner. Any exception while reading it counts
                            // as no cached value.
                            watchCache.cache.prefs.getString("body_battery_owner_$ownerId", null)
                        } catch (e: Throwable) {
                            null
                        }
                        if (stored != null && stored.trim().isNotEmpty()) {
                            // 缓存格式：电量|记录时间（毫秒）
                            try {
                                val parts = stored.split("|")
                                if (parts.size != 2) {
                                    watchCache.clearBodyBatteryOwner(ownerId)
                                } else {
                                    val value = parts[0].toInt()
                                    val savedAt = parts[1].toLong()
                                    // An entry is used only if the value is 1–100, the timestamp
                                    // is positive, no more than 60 s in the future, and at most
                                    // 900000 ms (15 min) old; anything else is deleted. For
                                    // example, a value saved 10 min ago is 600000 ms old and is
                                    // kept, while one saved 16 min ago is 960000 ms old and is
                                    // cleared.
                                    if (value >= 1 && value <= 100 && savedAt > 0L) {
                                        if (savedAt > nowMillis + 60000L) {
                                            watchCache.clearBodyBatteryOwner(ownerId)
                                        } else if (Math.max(0L, nowMillis - savedAt) > 900000L) {
                                            watchCache.clearBodyBatteryOwner(ownerId)
                                        } else {
                                            cachedBattery = BodyBattery(value)
                                        }
                                    } else {
                                        watchCache.clearBodyBatteryOwner(ownerId)
                                    }
                                }
                            } catch (e: NumberFormatException) {
                                // A non-numeric part throws from toInt or toLong and deletes the
                                // entry as well.
                                watchCache.clearBodyBatteryOwner(ownerId)
                            }
                        }
                    }
                    // 0 means no usable battery value, and the plan is then requested without the
                    // query parameter.
                    var batteryValue = 0
                    if (cachedBattery != null) batteryValue = cachedBattery.value
                    val path = if (batteryValue > 0) {
                        TextJoiner.concatIntString(batteryValue, "/coach/plan/today?body_battery=")
                    } else {
                        "/coach/plan/today"
                    }

                    // The dispatcher gets the account read above, the view token and code 19 for
                    // handling the plan response.
                    api.navigateWithOwnerPayload(
                        path,
                        ownerId,
                        CallbackDispatcher(this, me, planViewToken, 19)
                    )
                }
            }
            return
        }
        // Bumped so a weather response started while logged in cannot replace the placeholder.
        weatherGen++
        showWeatherPlaceholder(getString(2131821104))
    }

    fun loadBodyBattery() {
        if (!isActive()) return
        // All values are captured before the launch, so the background load works on this snapshot
        // even if the fields change. The callback carries gen and token to check whether its
        // result is stale.
        val gen = ++bodyBatteryGen
        val token = viewGen
        val usr = owner
        val sport = sportType
        val view = rootView
        val account = credentials
        val loggedIn = session.isLoggedIn() && !session.isGuest()
        val context = requireContext()
        val callback = RunSaveCallback(this, view, gen, token, usr, sport, loggedIn, account)
        // A new IO scope is created on each call and is not tied to the fragment's lifecycle;
        // staleness is handled through the generation values in the callback.
        CoroutineScope(Dispatchers.IO).launch { BodyBatteryRepository.load(usr, callback, context) }
    }

    fun loadGrowth() {
        if (!isActive()) return
        // When the ViewModel reports a check-in, the snapshot it already holds is applied instead
        // of sending a request.
        if (viewModel.isCheckedIn()) {
            applyState(viewModel.sessionState)
            return
        }
        // mutationCount is captured together with the generation and the view token, so the growth
        // callback can detect ViewModel changes made while it was waiting.
        val stateVersion = viewModel.mutationCount
        val gen = ++growthGen
        val token = viewGen
        val account = credentials
        // Without credentials no request is made and a sign-in style placeholder stays.
        if (account == null) {
            showGrowthPlaceholder(
                getString(2131821109), getString(2131821110),
                getString(2131821107), getString(2131821111)
            )
            return
        }
        if (levelInfo == null) {
            showGrowthPlaceholder(
                getString(2131821112), getString(2131821113),
                getString(2131821114), getString(2131821115)
            )
        }
        // The response goes to JsonResponseCallback with code 1, together with the captured token,
        // generation and state version.
        api.getWithOwnerKey(
            "/me/growth", account.ownerId, account.ownerKey,
            JsonResponseCallback(this, token, gen, stateVersion, 1)
        )
    }

    fun attachCard(card: LinearLayout) {
        // The card goes into this row, or nowhere if the row is missing.
        val row = rootView!!.findViewById<LinearLayout>(2131231114) ?: return
        // The previous card is removed only if it is still a child of this row.
        injectedRow?.let { if (it.parent === row) row.removeView(it) }
        injectedRow = card
        val anchor = rootView!!.findViewById<View>(2131231163)
        // The card goes directly after the anchor, or at the end if there is no anchor. For
        // example, an anchor at index 2 of 5 children gives index 3. coerceAtMost keeps the index
        // within childCount.
        val insertIndex = if (anchor != null) (row.indexOfChild(anchor) + 1) else row.childCount
        row.addView(card, insertIndex.coerceAtMost(row.childCount))
    }

    fun isActive(): Boolean {
        if (!(isAdded && rootView != null && context != null)) return false
        // A fresh SessionManager is used, so the comparison is against the current login rather
        // than the one captured in onViewCreated.
        val current = SessionManager(requireContext())
        // All of these must hold: same sport mode, non-null owner equal to the current user key,
        // and either no cached credentials or credentials that match the current session. For
        // example, signing into another account elsewhere changes the user key, so onResume takes
        // the inactive branch.
        return sportType != null && sportType == CoachHelpers.getCurrentSportMode(requireContext())
                && owner != null && owner == AppSupport.currentUserKey(current)
                && (credentials == null || credentials!!.matches(current))
    }

    /** Brings the recording screen of the run in progress back instead of starting a new run. */
    fun resumeActiveRun() {
        // REORDER_TO_FRONT moves an existing RunActivity in the task to the front, and SINGLE_TOP
        // keeps a top instance from being created again.
        S(Intent(requireContext(), RunActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    /**
     * Also requires isActive(), so plan-related work stops on a stale view even when the sport is
     * running.
     */
    fun isRunningSport(): Boolean = "running" == sportType && isActive()

    fun loadRouteMap() {
        if (!isActive()) return
        val editHint = rootView!!.findViewById<TextView>(2131231147)
        val preview = rootView!!.findViewById<RouteMapView>(R.id.routeMapPoints)
        val empty = rootView!!.findViewById<TextView>(R.id.routeEmptyText)
        // All three views are required; without them nothing changes and no generation is used.
        if (editHint == null || preview == null || empty == null) return

        val myGen = ++routeGen

        val routePath = RouteUtils.getSelectedRoute(requireContext(), sportType)
        // 同一路线已在加载或显示，不重复加载
        if (routePath != null && routePath == currentRouteKey) {
            // Undoes this call's increment, so the load already running for this path still holds
            // the current generation.
            routeGen--
            return
        }
        // When the same route is still drawn and visible, the preview and texts are kept while it
        // reloads instead of being blanked.
        val sameRoute = routePath != null && routePath == previousRouteKey &&
                preview.visibility == View.VISIBLE
        if (!sameRoute) {
            previousRouteKey = null
            preview.setWaypoints(emptyList())
            preview.visibility = View.GONE
            empty.visibility = View.VISIBLE
        }

        // With no selected route, the view shows the empty-state texts and loads nothing.
        if (routePath == null) {
            currentRouteKey = null
            editHint.text = getString(2131821081)
            empty.text = getString(2131821082)
            return
        }
        currentRouteKey = routePath
        if (!sameRoute) {
            editHint.text = getString(2131821083)
            empty.text = getString(2131821031)
        }

        val token = viewGen
        val usr = owner
        val sport = sportType
        File(requireContext().noBackupFilesDir, "local_routes")
        val planDir = requireContext().applicationContext
        // The task gets the application context, the owner, the path, the sport, the view token
        // and its generation, along with the three views it updates.
        executor.execute(RouteLoadTask2(this, planDir, usr, routePath, sport, token, myGen, preview, empty, editHint))
    }

    fun bindPlan(plan: PlanSession?, agent: AgentStore?) {
        // Only running shows the plan card; for other sports bindSportUi fills that card instead.
        if (!isRunningSport()) return
        currentPlan = plan
        val titleView = rootView!!.findViewById<TextView>(R.id.lastWorkoutTitle)
        val metaView = rootView!!.findViewById<TextView>(R.id.lastWorkoutMeta)
        val chevron = rootView!!.findViewById<TextView>(R.id.lastWorkoutChevron)
        if (titleView == null || metaView == null || chevron == null) return

        // A null plan shows the placeholder card. Its second line depends on whether a real
        // account is signed in.
        if (plan == null) {
            titleView.text = getString(2131821092)
            metaView.text =
                if (session.isLoggedIn() && !session.isGuest()) {
                    LanguageStrings.localize(LanguageText.app, "暂无 AI 训练计划 · 查看教练建议")
                } else {
                    getString(2131821141)
                }
            chevron.text = "›"
            rootView!!.findViewById<View>(R.id.lastWorkoutCard).contentDescription =
                LanguageStrings.localize(LanguageText.app, "查看今日训练建议")
            return
        }

        // Uses the trimmed description when it is not blank, otherwise the notes. For example, a
        // description of "  " with notes "5 km easy" gives a summary equal to the notes, so the
        // title comes from targetLine(plan) rather than the description.
        val summary = plan.description?.takeIf { it.trim().isNotEmpty() }?.trim() ?: plan.notes
        // The title and the target read in the app's language (the target described anew).
        val title = if (summary == plan.notes) CoachPlanFragment.targetLine(plan) else LanguageStrings.localize(LanguageText.app, summary)
        titleView.text = title

        val metaParts = StringBuilder()
        // The target line joins the meta only when the title came from the description, that is,
        // when notes exist and differ from the summary.
        if (!plan.notes.isNullOrBlank() && plan.notes != summary) {
            metaParts.append(CoachPlanFragment.targetLine(plan).trim())
        }
        // The agent summary takes precedence over plan.rationale; only one of them is shown.
        val agentSummary = (agent?.store as String?)?.takeIf { it.trim().isNotEmpty() }
        if (!agentSummary.isNullOrBlank()) {
            if (metaParts.isNotEmpty()) metaParts.append(" · ")
            metaParts.append(agentSummary.trim())
        } else if (!plan.rationale.isNullOrBlank()) {
            if (metaParts.isNotEmpty()) metaParts.append(" · ")
            metaParts.append(plan.rationale.trim())
        }
        // If no target, agent summary or rationale was added, a generic localized prompt is shown
        // instead of an empty line.
        metaView.text =
            metaParts.toString().ifEmpty { LanguageStrings.localize(LanguageText.app, "查看今天的训练安排") }
        // An accepted plan takes precedence over the rest kind; anything else asks for
        // confirmation. The action text is used only in the card's content description.
        val action = LanguageStrings.localize(LanguageText.app, when {
            "accepted".equals(plan.status) -> "继续今日训练"
            "rest".equals(plan.kind) -> "查看恢复安排"
            else -> "查看并确认"
        })
        chevron.text = "›"
        rootView!!.findViewById<View>(R.id.lastWorkoutCard).contentDescription = "$title · $action"
    }

    /**
     * Rewrites texts, visibilities and layout of the home screen for sportType. It runs from
     * onViewCreated and again from onResume when the sport has a guide template.
     */
    fun bindSportUi() {
        val sportLabel = RunShareHelper.sportTypeLabel(requireContext(), sportType)
        val running = "running" == sportType
        val cycling = "cycling" == sportType
        val rowing = "rowing" == sportType
        // Index-aligned with the two string arrays below: labelIds[i] gets labels[i], so all three
        // arrays must stay six long and in the same order.
        val labelIds = intArrayOf(
            R.id.weekRunsLabel,
            R.id.weekDistanceLabel,
            R.id.weekDurationLabel,
            R.id.currentLevelLabel,
            R.id.totalRunsLabel,
            R.id.totalDistanceLabel
        )
        val labels = if (rowing) intArrayOf(
            R.string.rowing_stat_training,
            R.string.rowing_stat_distance,
            R.string.rowing_stat_time,
            R.string.rowing_stat_physical_ability,
            R.string.rowing_stat_status,
            R.string.rowing_stat_sessions
        ) else intArrayOf(
            R.string.sport_stat_distance,
            R.string.sport_stat_duration,
            R.string.sport_stat_elevation,
            R.string.sport_stat_kcal,
            R.string.sport_stat_best_distance,
            R.string.sport_stat_pb
        )
        for (i in labelIds.indices) {
            rootView!!.findViewById<TextView>(labelIds[i]).setText(labels[i])
        }
        val recordActionIds = intArrayOf(
            2131231158,
            2131231149,
            2131231147,
            2131231146,
            2131231145,
            2131231148
        )
        // Rowing hides these record actions and the container of 2131231144; every other sport
        // shows them.
        for (id in recordActionIds) {
            rootView!!.findViewById<View>(id).visibility =
                if (rowing) View.GONE else View.VISIBLE
        }
        (rootView!!.findViewById<View>(2131231144).parent as View).visibility =
            if (rowing) View.GONE else View.VISIBLE

        rootView!!.findViewById<TextView>(2131231126)
            .setText(getString(2131820934, sportLabel, getString(if (rowing) 2131820936 else 2131820935)))
        rootView!!.findViewById<TextView>(2131231156).setText(getString(2131820949, sportLabel))

        val sportName = rootView!!.findViewById<TextView>(R.id.sportNameText)
        // The shown text is "FIRST " followed by the sport's caption; any sport not listed,
        // running included, reads "RUNNING".
        TextJoiner.appendAndSet(
            StringBuilder("FIRST "),
            when (sportType) {
                "trail_running" -> "TRAIL RUNNING"
                "citywalk" -> "URBAN WALK"
                "hiking" -> "HIKING"
                "rowing" -> "ROWING"
                "mountaineering" -> "MOUNTAIN HIKE"
                "cycling" -> "CYCLING"
                else -> "RUNNING"
            },
            sportName
        )

        rootView!!.findViewById<TextView>(2131231125).setText(getString(2131820933, sportLabel))
        rootView!!.findViewById<TextView>(2131231117).setText(getString(2131820932, sportLabel))
        rootView!!.findViewById<View>(2131231117).contentDescription = getString(2131820931, sportLabel)
        rootView!!.findViewById<View>(2131231157).contentDescription =
            getString(2131820950, sportLabel, getString(if (rowing) 2131820952 else 2131820951))
        rootView!!.findViewById<TextView>(2131231155).setText(getString(2131820946, sportLabel))
        rootView!!.findViewById<View>(2131231139).visibility = if (cycling) View.VISIBLE else View.GONE
        rootView!!.findViewById<View>(2131231141).visibility = if (cycling) View.VISIBLE else View.GONE
        // Only for non-"zh" languages: a font scale above 1.3 stacks the three buttons vertically
        // at full width with 8 dp gaps above the second and third. Otherwise they share the width
        // with weight 1, with 8 dp after the first and before the third. Each button is at least
        // 44 dp tall.
        if (!"zh".equals(LanguageText.resolveLanguage(requireContext()))) {
            val buttonRow = rootView!!.findViewById<LinearLayout>(2131231142)
            // 字体放大时按钮改为纵向排列
            val accessible = resources.configuration.fontScale > 1.3f
            buttonRow.orientation =
                if (accessible) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            val ids = intArrayOf(2131231139, 2131231140, 2131231141)
            for (i in ids.indices) {
                val button = rootView!!.findViewById<View>(ids[i])
                val params = LinearLayout.LayoutParams(
                    if (accessible) LinearLayout.LayoutParams.MATCH_PARENT else 0,
                    if (accessible) LinearLayout.LayoutParams.WRAP_CONTENT else LinearLayout.LayoutParams.MATCH_PARENT,
                    if (accessible) 0f else 1f
                )
                if (accessible) {
                    if (i > 0) params.topMargin = dp(8.0f)
                } else {
                    if (i == 0) params.marginEnd = dp(8.0f)
                    if (i == 2) params.marginStart = dp(8.0f)
                }
                button.minimumHeight = dp(44.0f)
                button.layoutParams = params
            }
        }
        // Cycling centers this row with no side padding; other sports align it to the start with
        // 16 dp padding on each side.
        val actionRow = rootView!!.findViewById<LinearLayout>(2131231140)
        actionRow.gravity = if (cycling) Gravity.CENTER else (Gravity.START or Gravity.CENTER_VERTICAL)
        actionRow.setPadding(
            if (cycling) 0 else dp(16.0f),
            0,
            if (cycling) 0 else dp(16.0f),
            0
        )
        rootView!!.findViewById<TextView>(R.id.plannedWorkoutTitle).setText(getString(2131820942, sportLabel))
        rootView!!.findViewById<TextView>(R.id.plannedWorkoutGoaltext)
            .setText(getString(if (rowing) 2131821087 else 2131821088))
        rootView!!.findViewById<TextView>(R.id.saveRunButtonText).setText(
            when {
                running -> getString(2131821089)
                cycling -> getString(2131821090)
                else -> GuideDialogs.getSportTypeName(requireContext(), sportType)
            }
        )
        rootView!!.findViewById<TextView>(2131231113)
            .setText(getString(2131820941, sportLabel))
        // When the sport has a localized guide plan, its texts replace the generic planned-workout
        // title, goal and button labels set just above.
        val guidePlan = GuidePlan.localized(sportType, LanguageText.resolveLanguage(requireContext()))
        if (guidePlan != null) {
            rootView!!.findViewById<TextView>(R.id.plannedWorkoutTitle).setText(guidePlan.owner as String)
            rootView!!.findViewById<TextView>(R.id.plannedWorkoutGoaltext)
                .setText(LanguageStrings.localize(LanguageText.app, "先规划，再探索"))
            rootView!!.findViewById<TextView>(R.id.saveRunButtonText).setText(guidePlan.target as String)
            rootView!!.findViewById<TextView>(2131231113)
                .setText(LanguageStrings.localize(LanguageText.app, "▷  练前规划与准备"))
        }

        if (running) {
            // Running shows the plan placeholder until refresh delivers today's plan.
            bindPlan(null, null)
        } else {
            currentPlan = null
            rootView!!.findViewById<TextView>(R.id.lastWorkoutTitle)
                .setText(getString(if (rowing) 2131821091 else 2131821092))
            rootView!!.findViewById<TextView>(R.id.lastWorkoutMeta).setText(
                if (rowing) getString(2131821093)
                else getString(2131820945, sportLabel)
            )
            if (guidePlan != null) {
                // The planned-card meta shows plan.describe() when a stored plan is returned, and
                // a setup prompt when it is null.
                val plan = u_2.G(requireContext(), owner, sportType)
                TextJoiner.appendAndSet(
                    StringBuilder().append(sportLabel).append(" · "),
                    LanguageStrings.localize(LanguageText.app, "本次目标"),
                    rootView!!.findViewById(R.id.lastWorkoutTitle)
                )
                rootView!!.findViewById<TextView>(R.id.lastWorkoutMeta).setText(
                    if (plan == null) {
                        LanguageStrings.localize(LanguageText.app, "先设置距离与时长，再确认路线和体力")
                    } else {
                        plan.describe()
                    }
                )
            }
            rootView!!.findViewById<TextView>(R.id.lastWorkoutChevron).setText("›")
            rootView!!.findViewById<View>(R.id.lastWorkoutCard).contentDescription =
                getString(2131820926, sportLabel)
        }

        // The footer is made visible here with listener code 9; bindRecentWorkouts later decides
        // whether it stays.
        rootView!!.findViewById<TextView>(2131231153).apply {
            text = getString(2131820943, sportLabel)
            visibility = View.VISIBLE
            setOnClickListener(MainMenuClickListener(this@SportHomeFragment, 9))
        }
    }

    /**
     * Exposed to Java as showEmptyState. It clears levelInfo, so the next loadGrowth shows its
     * loading placeholder again. It resets the badge, zeroes the progress bar, re-enables the
     * action button and removes its icon.
     */
    @JvmName("showEmptyState")
    fun showGrowthPlaceholder(title: String, detail: String, actionText: String, actionDescription: String) {
        levelInfo = null
        val feedButton = rootView!!.findViewById<TextView>(R.id.exerciseTypeFixedButton)
        feedButton.isEnabled = true
        feedButton.setCompoundDrawables(null, null, null, null)
        val badge = rootView!!.findViewById<TextView>(2131231128)
        badge.text = "—"
        badge.setBackgroundResource(2131165329)
        badge.setTextColor(ColorResolver.colorOf(requireContext(), 2131034137))
        rootView!!.findViewById<ProgressBar>(2131231131).progress = 0
        rootView!!.findViewById<TextView>(2131231134).text = title
        rootView!!.findViewById<TextView>(2131231130).text = detail
        feedButton.text = actionText
        feedButton.contentDescription = actionDescription
        rootView!!.findViewById<View>(R.id.recentFeedbackButton).contentDescription = actionDescription
    }

    /**
     * Stores info and fills the badge, progress, title and an "<xp> XP · " detail line. The detail
     * ends with the max-level string when nextXp is null, and with xpToNext otherwise.
     */
    fun bindLevel(info: GrowthState) {
        levelInfo = info
        val badge = rootView!!.findViewById<TextView>(2131231128)
        badge.text = "Lv." + info.level
        badge.setBackgroundResource(2131165328)
        badge.setTextColor(ColorResolver.colorOf(requireContext(), 2131034160))
        rootView!!.findViewById<ProgressBar>(2131231131).progress = info.progressPercent
        val titleView = rootView!!.findViewById<TextView>(2131231134)
        val title = LanguageStrings.localize(LanguageText.app, info.title)
        titleView.text = title
        val detailView = rootView!!.findViewById<TextView>(2131231130)
        val xp = info.totalXp
        TextJoiner.appendAndSet(
            StringBuilder().append(xp).append(" XP · "),
            if (info.nextXp == null) getString(2131821120) else getString(2131821294, info.xpToNext),
            detailView
        )
        val feedButton = rootView!!.findViewById<TextView>(R.id.exerciseTypeFixedButton)
        // The button is disabled while the ViewModel reports a check-in. That case wins over
        // canClaim for the label; otherwise the label shows the streak when today is unclaimed,
        // and a done text when it is claimed.
        feedButton.isEnabled = !viewModel.isCheckedIn()
        val busy = viewModel.isCheckedIn()
        val count = info.streak
        val canClaim = !info.checkedInToday
        feedButton.text = if (busy) {
            getString(2131821121)
        } else if (canClaim) {
            getString(2131820928, count)
        } else {
            getString(2131821122)
        }
        var icon: Drawable? = ContextCompat.getDrawable(requireContext(), if (canClaim) 2131165475 else 2131165457)
        if (icon != null) {
            // mutate() gives this drawable its own state, so the tint and bounds do not carry over
            // to other uses of the same resource.
            icon = icon.mutate()
            DrawableCompat.setTint(icon, ColorResolver.colorOf(requireContext(), 2131034137))
            // The icon is 16 dp square with 6 dp padding to the text; compound drawables need
            // explicit bounds to be drawn.
            val size = Math.round(resources.displayMetrics.density * 16.0f)
            icon.setBounds(0, 0, size, size)
        }
        feedButton.setCompoundDrawables(icon, null, null, null)
        feedButton.compoundDrawablePadding = Math.round(resources.displayMetrics.density * 6.0f)
        feedButton.contentDescription = if (canClaim) getString(2131820927, count) else getString(2131821123)
        rootView!!.findViewById<View>(R.id.recentFeedbackButton).contentDescription =
            getString(2131820938, info.level, title, xp)
    }

    /**
     * Rebuilds the list from scratch. An empty array shows the footer text; otherwise the footer
     * is hidden even when every item turns out to be for another sport and is skipped.
     */
    fun bindRecentWorkouts(workouts: JSONArray) {
        val row = rootView!!.findViewById<LinearLayout>(R.id.nextPlanListContainer)
        row.removeAllViews()
        val footer = rootView!!.findViewById<TextView>(2131231153)
        if (workouts.length() == 0) {
            footer.text =
                getString(2131820930, RunShareHelper.sportTypeLabel(requireContext(), sportType))
            footer.visibility = View.VISIBLE
            return
        }
        footer.visibility = View.GONE
        val inflater = LayoutInflater.from(requireContext())
        val colorIds = intArrayOf(2131034137, 2131034938, 2131034937)
        for (i in 0 until workouts.length()) {
            val s = workouts.optJSONObject(i) ?: continue
            // The item is inflated before the sport check, so skipped items are inflated but never
            // added.
            val itemView = inflater.inflate(2131427428, row, false)
            val workoutType = s.optString("workout_type", "")
            val itemSport = ActivityTypes.resolveType(s.optString("sport_type", ""), workoutType)
            if (sportType != itemSport) continue
            val isRunning = ActivityTypes.isRunningType(itemSport)
            // A null or blank record_name falls back to the sport label.
            var note = if (s.isNull("record_name")) "" else s.optString("record_name", "")
            val titleView = itemView.findViewById<TextView>(R.id.nextPlanItemTitle)
            if (note.trim().isEmpty()) {
                note = RunShareHelper.sportTypeLabel(requireContext(), itemSport)
            }
            titleView.text = note

            val subtitle = itemView.findViewById<TextView>(R.id.nextPlanItemSubtitle)
            val startedAt = s.optString("started_at")
            val dayText = try {
                val instant = AppUtils.parseInstant(startedAt)
                if (instant == null) {
                    getString(2131821143)
                } else {
                    // Whole days since the start time, by integer division of elapsed millis. For
                    // example, 30 h gives 1 and the second string; a start time in the future
                    // gives a negative value and takes the <= 0 branch.
                    val days = (System.currentTimeMillis() - instant.toEpochMilli()) / 86400000L
                    if (days <= 0L) {
                        getString(2131821144)
                    } else if (days == 1L) {
                        getString(2131821145)
                    } else if (days <= 6L) {
                        val weekdays = arrayOf(
                            getString(2131821287), getString(2131821288), getString(2131821289),
                            getString(2131821290), getString(2131821291), getString(2131821292),
                            getString(2131821293)
                        )
                        getString(
                            2131821286,
                            weekdays[instant.atZone(ZoneId.systemDefault()).dayOfWeek.value % 7]
                        )
                    } else {
                        // Older than 6 days shows month/day in the device zone. A parse failure,
                        // caught below, shows the same fallback string as a null instant.
                        DateTimeFormatter.ofPattern("M/d").withZone(ZoneId.systemDefault()).format(instant)
                    }
                }
            } catch (e: Exception) {
                getString(2131821143)
            }
            val durationS = s.optInt("duration_s", 0)
            // Formats seconds as m:ss, or h:mm:ss from an hour up. For example, 305 s gives
            // "5:05", and 3725 s gives 62 minutes and 5 seconds, shown as "1:02:05". Zero or
            // missing shows a dash.
            val durationText = if (durationS <= 0) {
                "—"
            } else {
                val minutes = durationS / 60
                val seconds = durationS % 60
                if (minutes >= 60) {
                    String.format(Locale.getDefault(), "%d:%02d:%02d", minutes / 60, minutes % 60, seconds)
                } else {
                    String.format(Locale.getDefault(), "%d:%02d", minutes, seconds)
                }
            }
            TextJoiner.appendAndSet(StringBuilder().append(dayText).append(" · "), durationText, subtitle)

            val distanceM = s.optInt("distance_m", 0)
            val distanceView = itemView.findViewById<TextView>(2131231650)
            // Rowing with a null distance shows a dash. For other sports a missing distance reads
            // as 0 and shows "0.00 km".
            distanceView.text =
                if ("rowing" == itemSport && s.isNull("distance_m")) "—"
                else String.format(Locale.getDefault(), "%.2f km", distanceM / 1000.0)

            val paceS = s.optInt("avg_pace_s", 0)
            val paceView = itemView.findViewById<TextView>(2131231651)
            var paceText = "—"
            if ("rowing" == itemSport) {
                if (distanceM > 0 && s.optInt("duration_s", 0) > 0) {
                    // Rowing pace is the time per 500 m, rounded to whole seconds. For example,
                    // 1200 s over 5000 m gives 120 s, shown as "2:00/500m".
                    val per500 = Math.round(s.optInt("duration_s", 0) * 500.0 / distanceM).toInt()
                    paceText = String.format(Locale.getDefault(), "%d:%02d", per500 / 60, per500 % 60) + "/500m"
                }
            } else if (!isRunning) {
                // Sports other than rowing and running show average speed, formatted with
                // Locale.US so the decimal point is always a dot.
                paceText = String.format(
                    Locale.US, "%.1f km/h",
                    ActivityCatalog.speedKmh(distanceM.toDouble(), s.optInt("duration_s", 0).toLong())
                )
            } else if (paceS > 0) {
                // Running pace comes straight from avg_pace_s; for example, 330 gives "5:30/km".
                paceText = String.format(Locale.getDefault(), "%d:%02d", paceS / 60, paceS % 60) + "/km"
            } else {
                paceText = "—:—"
            }
            paceView.text = paceText

            itemView.findViewById<View>(R.id.nextPlanAccent).setBackgroundColor(
                ColorResolver.colorOf(requireContext(), colorIds[i % colorIds.size])
            )
            val localId = s.optLong("local_id", 0L)
            val ownerNamespace = s.optString("owner_namespace", "")
            // A tap passes the record's local_id and owner_namespace, with code 3, to ClickAction.
            itemView.setOnClickListener(ClickAction(this, localId, ownerNamespace, 3))
            row.addView(itemView)
        }
    }

    /**
     * Exposed to Java as postIfAttached. It wraps the runnable with the token and the current view
     * in a DispatchRunnable (code 18) on the UI thread, and drops it if the fragment is not added
     * or has no activity.
     */
    @JvmName("postIfAttached")
    fun runOnUiIfCurrent(runnable: Runnable, token: Long) {
        val host = activity
        val view = rootView
        if (isAdded && host != null) {
            host.runOnUiThread(DispatchRunnable(this, token, view, runnable, 18))
        }
    }

    /**
     * Exposed to Java as showMessageCard. It builds a card with a dash value, a fixed label and
     * the message, adds a divider and replaces any earlier card through attachCard; it does
     * nothing when inactive.
     */
    @JvmName("showMessageCard")
    fun showWeatherPlaceholder(message: String) {
        if (!isActive()) return
        val card = LinearLayout(requireContext())
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(0, dp(10.0f), 0, dp(8.0f))
        card.addView(buildWeatherRow("—", getString(2131821127), message))
        addDivider(card)
        attachCard(card)
    }

    /**
     * Exposed to Java as createInfoRow. It lays out a 30 dp icon, a column with a 25 sp bold value
     * over a 10 sp label, and a detail text that takes the remaining width after a 14 dp margin.
     * The fixed ids let the parts be found by id later.
     */
    @JvmName("createInfoRow")
    fun buildWeatherRow(value: String, label: String, detail: String): LinearLayout {
        val row = LinearLayout(requireContext())
        row.id = 2131231164
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.minimumHeight = dp(64.0f)
        // A value of "—" uses a separate description prefix instead of prefixing the dash as if it
        // were a reading.
        row.contentDescription = getString(R.string.home_weather_description,
            if ("—" == value) getString(2131821128) else getString(2131821129) + value, label, detail)
        val icon = ImageView(requireContext())
        icon.id = 2131231167
        icon.setImageResource(2131165478)
        icon.setColorFilter(ColorResolver.colorOf(requireContext(), 2131034137))
        // The icon is skipped by accessibility services, because the row's content description
        // already covers it.
        icon.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        row.addView(icon, LinearLayout.LayoutParams(dp(30.0f), dp(30.0f)))
        val textColumn = LinearLayout(requireContext())
        textColumn.orientation = LinearLayout.VERTICAL
        val columnParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        columnParams.leftMargin = dp(10.0f)
        row.addView(textColumn, columnParams)
        val valueView = TextView(requireContext())
        valueView.id = 2131231168
        valueView.text = value
        valueView.textSize = 25.0f
        valueView.setTypeface(null, Typeface.BOLD)
        valueView.setTextColor(ColorResolver.colorOf(requireContext(), 2131034925))
        textColumn.addView(valueView)
        val labelView = TextView(requireContext())
        labelView.id = 2131231165
        labelView.text = label
        labelView.textSize = 10.0f
        labelView.setTextColor(ColorResolver.colorOf(requireContext(), 2131034926))
        textColumn.addView(labelView)
        val detailView = TextView(requireContext())
        detailView.id = 2131231166
        detailView.text = detail
        detailView.textSize = 10.0f
        detailView.setTextColor(ColorResolver.colorOf(requireContext(), 2131034927))
        val detailParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
        detailParams.leftMargin = dp(14.0f)
        row.addView(detailView, detailParams)
        return row
    }

    /**
     * Parses an ISO-8601 time with an offset, converts it to the device zone and formats it as
     * MM-dd HH:mm; a +00:00 time on a device at +08:00 is shown 8 hours later. Null or unparseable
     * input returns the fallback string.
     */
    fun formatTime(iso: String?): String {
        try {
            return OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
                .format(
                    DateTimeFormatter.ofPattern("MM-dd HH:mm")
                )
        } catch (e: Exception) {
            return getString(2131821130)
        }
    }
}
