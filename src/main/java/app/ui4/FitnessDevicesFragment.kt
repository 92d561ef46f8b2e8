/*
 * Builds and drives the device management screen. onViewCreated first clears whatever the previous
 * view left behind, then builds cards for the phone, the qualerix glasses link, the
 * JaldaRenManager watch link, heart rate, ring, CSC and CPS sensors, platforms and brand guides,
 * and keeps the status views and buttons it updates later. Bluetooth work runs through
 * HeartRateBleManager sessions for the heart-rate broadcast and the ring, and a BleScanManager for
 * the combined search. Each flow stops the others first and waits for BLE permission under the
 * shared request code 94, with a pending flag naming the flow to resume. Integer generations are
 * bumped whenever a flow is cancelled, so listeners and runnables built with an older value stop
 * matching.
 */
package app.ui4

import android.Manifest
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.onboarding.OnboardingDrafts
import app.adapter.ListenerAdapter
import app.ble.ActionRunner
import app.ble.BleScanManager
import app.ble.ResetSensorTask
import app.ble.CscSensorManager
import app.ble.HeartRateBleManager
import app.ble.ScanStartTask
import app.ble.SelectionStore
import app.ble.SensorUtil
import app.jaldaren.session.JaldaRenManager
import app.device.TokenSession
import app.i18n.LanguageStrings.localize
import app.i18n.LanguageText
import app.journey.ActionClickListener
import app.journey.TextJoiner
import app.queue.KeyTask
import app.device.GlassAuthHelper
import app.device.HudSessionManager
import com.qualerix.cxr.link.utils.CxrDefs
import tianditu.TiandituTileSource
import app.session.CoachApiClient
import app.session.SessionManager
import app.task.StatusRefresher
import app.ui.dialog.DialogBuilder
import broadcast.MultiReceiver
import com.example.relay_apk.R
import com.example.relay_apk.run.RunRecordingService
import com.example.relay_apk.ui.ActionRunnable3
import com.example.relay_apk.ui.IndoorExhibitionRunnable
import com.example.relay_apk.ui.RunShareHelper
import push.PhoneSensorView
import push.RemotePushManager

class FitnessDevicesFragment : Fragment() {

    /**
     * When non-null, marks a pending selection whose owner isSelectionCurrent checks.
     * clearPendingState drops it, and updateQualerixStatus clears it as soon as those checks fail.
     */
    @JvmField var scanResult: TiandituTileSource? = null
    /**
     * Generation of the combined sensor search. It is bumped when a search starts, when the
     * heart-rate or ring flow takes over, and on view teardown, so a callback built with an older
     * value (such as the DialogBuilder in startSmartRingScan) no longer matches.
     */
    @JvmField var scanSession = 0
    /**
     * Generation of the ring flow and its picker. stopSmartRing, startSmartRingScan,
     * startSmartRingConnect and both teardowns bump it. The ring listeners, the picker choices and
     * its cancel listener capture it.
     */
    @JvmField var selectionSession = 0
    /**
     * Compared with SessionManager.getUserId() in isSelectionCurrent and isContinuityPending.
     * Together with pendingName (checked against the client epoch) and pendingAddress (checked
     * against the draft key), it identifies the session a pending dialog belongs to.
     */
    var selectionTimestamp = 0L
    var pendingName: String? = null
    var pendingAddress: String? = null
    /**
     * Set while startSmartRingScan waits for BLE permission. A result for request 94 then calls
     * startSmartRingScan again, or writes a refusal on the search card.
     */
    var cadenceSearchPending = false
    /**
     * Set while startSmartRingConnect waits for BLE permission. The permission result then resumes
     * startSmartRingConnect, or writes the refusal on the ring and heart-rate cards.
     */
    var smartRingSearchPending = false
    /**
     * Set while startHeartRateScan waits for permission. It is checked first among the flows that
     * share request code 94, and stopScans clears it.
     */
    var heartRateSearchPending = false
    /**
     * Holds the allowUnnamed argument across the permission request, so the resumed scan runs in
     * the mode the user first asked for.
     */
    var heartRateSearchFallback = false
    /**
     * The running heart-rate broadcast session. stopScans detaches its listeners before stopping
     * it. onStop treats a non-null value as an open test connection and reports it closed.
     */
    @JvmField var heartRateSession: HeartRateBleManager? = null
    /**
     * The running ring session. stopSmartRing detaches its listeners and stops it, while
     * startSmartRingScan, startSmartRingConnect and teardown only stop it.
     */
    @JvmField var smartRingSession: HeartRateBleManager? = null
    /**
     * Must be non-null for isContinuityPending to return true. Nothing in this class assigns it.
     */
    @JvmField var locationRequest: TokenSession? = null
    /**
     * Dialog closed by clearPendingState if it is still showing, so it never outlives a pause, a
     * stop or the view.
     */
    @JvmField var heartRateScanner: AlertDialog? = null
    var dialog: AlertDialog? = null
    /**
     * The heart-rate candidate picker. stopScans and the next showSourcePicker remove its cancel
     * and dismiss listeners before closing it.
     */
    @JvmField var pairingDialog: AlertDialog? = null
    /**
     * Heart-rate flow generation. stopScans bumps it on every call, and startHeartRateScan and the
     * heart-rate picker capture the value after that bump.
     */
    @JvmField var searchGeneration: Int = 0
    @JvmField var activeSearchKey: String? = null
    /**
     * The DeviceStateListener that startSelection installs as the manager callback when no
     * recording is running. It is cleared from the manager before it is replaced and whenever the
     * view is rebuilt or destroyed.
     */
    var garminListener: DeviceStateListener? = null
    /**
     * The combined search. refresh() is called on it before it is dropped, and
     * removeSensorSelection sends it a KeyTask naming the removed source.
     */
    @JvmField var cscSession: BleScanManager? = null
    /**
     * Candidate maps of the combined search, kept in insertion order. They are emptied at each new
     * search and on view teardown, so entries from an earlier search do not carry over.
     */
    @JvmField val cscCandidateMap = LinkedHashMap<String, Any>()
    @JvmField val cpsCandidates = LinkedHashMap<String, Any>()
    /**
     * In this class it carries only the retry runnables of retryGarminScan. Clearing it with
     * removeCallbacksAndMessages(null) cancels every pending retry and leaves uiHandler alone.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Epoch of the watch retry loop. startSelection takes ++cycleCounter as its epoch,
     * retryGarminScan stops once the two differ, and view creation and destruction bump it to end
     * any running loop.
     */
    @JvmField var cycleCounter = 0
    /**
     * Records the allowUnnamed argument of the latest heart-rate scan.
     */
    @JvmField var fallbackFlag = false
    /**
     * Reset when a heart-rate scan starts. lastPowerId on the next line is reset when a ring
     * connection starts.
     */
    @JvmField var lastHeartRateId = ""
    @JvmField var lastPowerId = ""
    /**
     * View references filled by onViewCreated and nulled by onDestroyView. The update methods
     * reach them through ?. or a null check, so calls after the view is gone change nothing.
     */
    var garminStatus: TextView? = null
    var garminActionBtn: TextView? = null
    var garminRemoveBtn: TextView? = null
    var qualerixStatus: TextView? = null
    var qualerixDismissBtn: TextView? = null
    var qualerixActionBtn: TextView? = null
    var qualerixRevokeBtn: TextView? = null
    @JvmField var qualerixContinuityStatus: TextView? = null
    @JvmField var heartRateSearchStatus: TextView? = null
    @JvmField var deviceListContainer: LinearLayout? = null
    @JvmField var heartRateStatus: TextView? = null
    @JvmField var heartRateRemoveBtn: TextView? = null
    @JvmField var heartRateFallbackBtn: TextView? = null
    var smartRingStatus: TextView? = null
    @JvmField var cadenceStatus: TextView? = null
    @JvmField var wheelSizeStatus: TextView? = null
    @JvmField var powerStatus: TextView? = null
    var powerSourceStatus: TextView? = null
    var wheelRemoveBtn: TextView? = null
    var cadenceRemoveBtn: TextView? = null
    var powerRemoveBtn: TextView? = null
    /**
     * Its status line is refreshed on every resume, since permissions can change while the app is
     * in the background.
     */
    var phoneSensorView: PhoneSensorView? = null
    @JvmField var appleWatchStatus: TextView? = null
    @JvmField var appleWatchActionBtn: TextView? = null
    /**
     * The application context the location receiver is registered on. A non-null value means
     * registered, which keeps onStart from registering twice and onStop and onDestroyView from
     * unregistering twice.
     */
    var appContext: Context? = null
    /**
     * Receives location mode and provider change broadcasts while the fragment is started.
     */
    val locationReceiver = MultiReceiver(5, this)
    /**
     * When true, both onViewCreated and onResume request the release status with canAutoScan set,
     * so a cached value is shown before the network refresh.
     */
    @JvmField var resumeScanPending = false
    /**
     * A separate main-thread handler for statusRefresher, so clearing mainHandler for the watch
     * retries does not cancel the refresher.
     */
    val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Posted 1.5 s after the view is built and after each resume. It is removed on stop and on
     * view teardown.
     */
    val statusRefresher = StatusRefresher(1, this)

    override fun onPause() {
        // A pending selection or scanner dialog does not survive leaving the foreground, and
        // isSelectionCurrent also requires isResumed.
        clearPendingState()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // All three BLE flows request with code 94, so the pending flags decide which flow
        // resumes. The heart-rate flag is checked first and every branch returns, so at most one
        // flow resumes per result. The heart-rate branch also needs a view.
        if (requestCode == 94 && heartRateSearchPending && isAdded && view != null) {
            // Read before the flags are cleared, because startHeartRateScan must resume in the
            // mode the request was made for.
            val showFallback = heartRateSearchFallback
            heartRateSearchFallback = false
            heartRateSearchPending = false

            // An empty grantResults, as after an interrupted request, counts as refused. Otherwise
            // every entry must be PERMISSION_GRANTED.
            var granted = (grantResults.isNotEmpty())
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false
                }
            }

            // Also rechecks the current grants with hasBlePermissions before restarting the scan.
            if (granted && hasBlePermissions()) {
                startHeartRateScan(showFallback)
            } else {
                // On refusal the error text and colour go to the heart-rate card and the fallback
                // search button is shown. All of this happens only while heartRateStatus still
                // exists.
                heartRateStatus?.let {
                    it.text = localize(LanguageText.app, "\u84dd\u7259\u626b\u63cf/\u8fde\u63a5\u6743\u9650\u672a\u6388\u6743 \u00b7 \u65e0\u6cd5\u63a5\u6536\u5fc3\u7387\u5e7f\u64ad")
                    it.setTextColor(ContextCompat.getColor(requireContext(), R.color.rowing_error))
                    heartRateFallbackBtn?.visibility = View.VISIBLE
                }
            }
            return
        }

        // Only hasBlePermissions decides here; grantResults is not inspected. A refusal is written
        // to both the heart-rate status and the ring card status.
        if (requestCode == 94 && smartRingSearchPending && isAdded) {
            smartRingSearchPending = false
            if (hasBlePermissions()) {
                startSmartRingConnect()
            } else {
                heartRateStatus?.let {
                    it.text = localize(LanguageText.app, "\u84dd\u7259\u626b\u63cf/\u8fde\u63a5\u6743\u9650\u672a\u6388\u6743 \u00b7 \u65e0\u6cd5\u641c\u7d22\u6212\u6307")
                }
                setSmartRingStatus(R.color.rowing_error, "\u84dd\u7259\u626b\u63cf/\u8fde\u63a5\u6743\u9650\u672a\u6388\u6743 \u00b7 \u65e0\u6cd5\u641c\u7d22\u6212\u6307")
            }
            return
        }

        // The combined search resumes through startSmartRingScan. A refusal is shown on the search
        // card's status line.
        if (requestCode == 94 && cadenceSearchPending && isAdded) {
            cadenceSearchPending = false
            if (hasBlePermissions()) {
                startSmartRingScan()
            } else {
                heartRateSearchStatus?.let {
                    it.text = localize(LanguageText.app, "\u84dd\u7259\u626b\u63cf/\u8fde\u63a5\u6743\u9650\u672a\u6388\u6743 \u00b7 \u65e0\u6cd5\u81ea\u52a8\u8fde\u63a5")
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflates with attachToRoot false, so the fragment attaches the view. onViewCreated then
        // fills layout_content.
        return inflater.inflate(R.layout.fragment_device_list_scroll, group, false)
    }

    override fun onResume() {
        super.onResume()
        // Without a view there are no cards to update, so nothing else runs.
        if (view == null) return

        phoneSensorView?.let {
            it.statusText.text = RemotePushManager.describeStatus(it.context)
        }

        // While a recording runs, the screen gives up any test heart-rate connection and hides the
        // fallback button, leaving the heart-rate connection to the recording service.
        if (RunRecordingService.isServiceRunning()) {
            stopScans()
            heartRateFallbackBtn?.visibility = View.GONE
            heartRateStatus?.text = localize(LanguageText.app, "\u8bad\u7ec3\u4e2d \u00b7 \u5fc3\u7387\u8fde\u63a5\u7531\u5f55\u5236\u670d\u52a1\u7ba1\u7406")
        }

        updateQualerixStatus()
        // Removed before the new post, so repeated resumes do not queue a second copy.
        uiHandler.removeCallbacks(statusRefresher)
        if (qualerixStatus != null) {
            // qualerixStatus is null when the view is destroyed, so no refresh is scheduled without a
            // card.
            uiHandler.postDelayed(statusRefresher, 1500)
        }
        updateGarminStatus()
        // Same release status refresh as at the end of onViewCreated, repeated on each resume
        // while the flag stays set.
        if (resumeScanPending) {
            refreshAppleWatchStatus(true)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registers once, on the application context and with RECEIVER_NOT_EXPORTED. Storing
        // appContext records the registration for onStop and onDestroyView.
        if (appContext == null) {
            val context = requireContext().applicationContext
            val filter = IntentFilter(LocationManager.MODE_CHANGED_ACTION)
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
            ContextCompat.registerReceiver(context, locationReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            appContext = context
        }
    }

    override fun onStop() {
        // Mirrors onStart: the pending selection, the refresher and the receiver registration are
        // released here.
        clearPendingState()
        uiHandler.removeCallbacks(statusRefresher)

        appContext?.let {
            it.unregisterReceiver(locationReceiver)
            appContext = null
        }

        // showHeartRateStatus runs stopScans, so an open test connection or pending permission
        // flow is closed and the card says it was closed.
        if (heartRateSession != null || heartRateSearchPending || heartRateSearchFallback) {
            showHeartRateStatus("\u5e7f\u64ad\u6d4b\u8bd5\u8fde\u63a5\u5df2\u5173\u95ed \u00b7 \u56de\u5230\u6b64\u9875\u53ef\u91cd\u65b0\u63a5\u6536")
        }

        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The fragment can build a new view while its fields still hold the previous one. The
        // teardown done by onDestroyView is therefore repeated here first: pending state,
        // refresher, watch retries, listener, scans, dialogs, sessions and candidates.
        clearPendingState()
        uiHandler.removeCallbacks(statusRefresher)

        // The new epoch plus clearing mainHandler stops any watch retry loop started for the old
        // view.
        cycleCounter++
        mainHandler.removeCallbacksAndMessages(null)

        // The old listener is removed from the manager before the reference is dropped, so the
        // manager no longer calls into the discarded view.
        garminListener?.let { JaldaRenManager.getInstance(requireContext()).clearCallback(it) }
        garminListener = null
        qualerixRevokeBtn = null
        qualerixActionBtn = null
        qualerixStatus = null
        qualerixContinuityStatus = null
        qualerixDismissBtn = null
        stopScans()
        heartRateFallbackBtn = null
        dismissDialog()
        smartRingStatus = null
        cscSession?.let {
            it.refresh()
            cscSession = null
        }
        smartRingSession?.let {
            it.requestScanStop()
            smartRingSession = null
        }
        // Both generations move on, so callbacks of the old ring flow and combined search no
        // longer match.
        selectionSession++
        scanSession++

        cscCandidateMap.clear()
        cpsCandidates.clear()

        activeSearchKey = null
        heartRateSearchStatus = null
        deviceListContainer = null

        // These ids must exist in fragment_device_list_scroll; the !! throws right away otherwise.
        val title = view.findViewById<TextView>(R.id.txt_title)!!
        val contentLayout = view.findViewById<LinearLayout>(R.id.layout_content)!!
        val backBtn = view.findViewById<View>(R.id.btn_back)!!

        backBtn.visibility = View.GONE
        // The content list is rebuilt from scratch on every view creation, so no card is added
        // twice.
        contentLayout.removeAllViews()
        title.text = localize(LanguageText.app, "\u624b\u673a\u3001\u773c\u955c\u3001\u624b\u8868\u4e0e\u4f20\u611f\u5668\u6309\u6570\u636e\u6765\u6e90\u5206\u522b\u7ba1\u7406\uff1b\u5386\u53f2\u8bb0\u5f55\u5728\u5e73\u53f0\u5165\u53e3\u5bfc\u5165")

        addSectionTitle(contentLayout, "\u6d88\u606f\u4e0e\u63d0\u9192")
        phoneSensorView = PhoneSensorView(requireContext())
        contentLayout.addView(phoneSensorView)

        addSectionTitle(contentLayout, "\u624b\u673a\u4e0e\u773c\u955c")

        contentLayout.addView(createDeviceCard(
            "\ud83d\udcf1 \u624b\u673a GPS",
            "\u4e3b\u6570\u636e\u6e90 \u00b7 \u7cfb\u7edf\u4f4d\u7f6e\u670d\u52a1",
            "\u8bad\u7ec3\u5f00\u59cb\u65f6\u68c0\u67e5\u6743\u9650\u4e0e\u5b9a\u4f4d",
            ContextCompat.getColor(requireContext(), R.color.rowing_success), null, null
        ))

        // Its status and action views are found through the tags createDeviceCard sets. The extra
        // buttons added below carry other tags or none, so those lookups find only the card's own
        // views.
        val qualerixCard = createDeviceCard(
            "\ud83d\udc53 Rokid AI Glasses",
            "\u624b\u673a\u8fde\u63a5\u773c\u955c\u663e\u793a\u8fd0\u52a8\u6307\u6807\uff1b\u773c\u955c\u7aef\u65e0\u9700\u5b89\u88c5\u8fd0\u52a8\u5927\u5e08 APK",
            "\u672a\u6388\u6743",
            ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary),
            "\u5f00\u59cb\u6388\u6743",
            ActionClickListener3(this, 7)
        )
        contentLayout.addView(qualerixCard)
        qualerixStatus = qualerixCard.findViewWithTag("device_status_tag")
        qualerixActionBtn = qualerixCard.findViewWithTag("device_action_btn")

        qualerixRevokeBtn = createActionButton(localize(LanguageText.app, "\u89e3\u9664\u6388\u6743"), ActionClickListener3(this, 8))
        qualerixCard.addView(qualerixRevokeBtn)

        qualerixDismissBtn = createActionButton(localize(LanguageText.app, "\u505c\u6b62 HUD \u663e\u793a"), ActionClickListener3(this, 9)).apply {
            tag = "qualerix_dismiss_hud"
            contentDescription = localize(LanguageText.app, "\u4e3b\u52a8\u505c\u6b62\u773c\u955c HUD\uff0c\u4fdd\u7559\u624b\u673a\u8fd0\u52a8\u8bb0\u5f55")
            qualerixCard.addView(this)
        }

        qualerixContinuityStatus = TextView(requireContext()).apply {
            tag = "qualerix_continuity_status"
            textSize = 13f
            setTextColor(ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary))
        }
        qualerixCard.addView(qualerixContinuityStatus)

        qualerixCard.addView(createActionButton(localize(LanguageText.app, "\u540e\u53f0\u4e0e\u9501\u5c4f\u68c0\u67e5"), ActionClickListener3(this, 10)).apply {
            tag = "qualerix_continuity_guide"
            contentDescription = localize(LanguageText.app, "\u68c0\u67e5\u773c\u955c\u540e\u53f0\u4e0e\u9501\u5c4f\u7684\u5b9e\u9645\u6743\u9650\u548c\u7535\u6c60\u8bbe\u7f6e")
        })

        // The status is drawn now and redrawn by statusRefresher 1.5 s later.
        updateQualerixStatus()
        uiHandler.postDelayed(statusRefresher, 1500)

        addSectionTitle(contentLayout, "\u8fd0\u52a8\u624b\u8868")
        val garminPrefs = requireContext().getSharedPreferences("fpsr_garmin", Context.MODE_PRIVATE)
        // A tethered_mode flag left set while no recording runs is cleared, and the manager
        // instance that is already running is shut down and dropped.
        if (garminPrefs.getBoolean("tethered_mode", false) && !RunRecordingService.isServiceRunning()) {
            val context = requireContext()
            // The recording check is repeated under the class lock, so a recording that started in
            // the meantime keeps its manager.
            synchronized(JaldaRenManager::class.java) {
                if (!RunRecordingService.isServiceRunning()) {
                    context.getSharedPreferences("fpsr_garmin", Context.MODE_PRIVATE).edit().putBoolean("tethered_mode", false).apply()
                    val running = JaldaRenManager.instance
                    if (running != null) {
                        // Errors from the shutdown calls are caught, so the ready and initializing
                        // flags and the instance field are still reset.
                        try {
                            running.settings.bumpSequence()
                            try {
                                running.jaldaRen.unregisterAllForEvents()
                                running.jaldaRen.shutdown(running.appContext)
                            } catch (e: Exception) {
                                e.message
                            }
                            running.ready = false
                            running.initializing = false
                        } catch (e: Throwable) {
                        }
                        JaldaRenManager.instance = null
                    }
                }
            }
        }

        // The card counts as connected only when a device reports connected and has a name. A
        // stored primary name alone selects the paired-but-not-connected text.
        val garminMgr = JaldaRenManager.getInstance(requireContext())
        val primaryName = garminMgr.getConnectedDeviceName()
        val isGarminActive = (garminMgr.hasConnectedDevice() && primaryName != null)
        val storedName = garminMgr.primaryDeviceName

        val garminCard = createDeviceCard(
            "\u231a Garmin \u624b\u8868 \u00b7 Connect IQ",
            "\u624b\u8868\u8fde\u63a5\uff1a\u5148\u5728 Garmin Connect \u914d\u5bf9\u5e76\u5b89\u88c5\u8868\u7aef\u5e94\u7528\uff1b\u652f\u6301\u84dd\u7259\u5fc3\u7387\u5e7f\u64ad\u7684\u578b\u53f7\u4e5f\u53ef\u7528\u4e0b\u65b9\u300c\u63a5\u6536\u5fc3\u7387\u5e7f\u64ad\u300d\u76f4\u63a5\u63a5\u5165\u5fc3\u7387",
            if (isGarminActive) "\u5df2\u8fde\u63a5 \u00b7 $primaryName" else if (storedName != null) "\u5df2\u914d\u5bf9 \u00b7 Garmin Connect \u672a\u8fde\u63a5 \u2014\u2014 \u5728 Garmin Connect \u91cc\u8fde\u4e0a\u624b\u8868\u540e\u91cd\u626b" else "\u672a\u8fde\u63a5 \u00b7 \u5728 Garmin Connect \u914d\u5bf9\u540e\u70b9\u51fb\u4e0b\u65b9\u4e00\u952e\u641c\u7d22",
            ContextCompat.getColor(requireContext(), if (isGarminActive) R.color.rowing_success else R.color.rowing_text_secondary),
            "\u4ec5\u91cd\u626b\u624b\u8868",
            ActionClickListener3(this, 18)
        )
        contentLayout.addView(garminCard)
        garminStatus = garminCard.findViewWithTag("device_status_tag")
        garminActionBtn = garminCard.findViewWithTag("device_action_btn")

        // Removal is offered when the watch is connected or a primary name is stored.
        garminRemoveBtn = createRemoveButton(localize(LanguageText.app, "\u79fb\u9664\u624b\u8868\u8fde\u63a5"), ActionClickListener3(this, 19)).apply {
            tag = "device_remove_garmin"
            visibility = if (isGarminActive || storedName != null) View.VISIBLE else View.GONE
            garminCard.addView(this)
        }

        addSectionTitle(contentLayout, "\u5ba4\u5185\u8fd0\u52a8\u5668\u68b0")
        contentLayout.addView(RunShareHelper.buildMetricCard(requireContext(), "kingsmith", "\u91d1\u53f2\u5bc6\u65af \u00b7 \u5212\u8239\u673a", "\u53c2\u8003\u54c1\u724c\uff0c\u5b9e\u9645\u8fde\u63a5\u4e0e\u63a7\u5236\u4ee5\u8bbe\u5907\u80fd\u529b\u4e3a\u51c6\u3002"))
        contentLayout.addView(createDeviceCard(
            "\u5212\u8239\u673a \u00b7 \u624b\u673a\u84dd\u7259\u63a5\u5165",
            "\u6807\u51c6 FTMS \u5212\u8239\u673a \u00b7 \u5212\u9891 / 500 \u7c73\u914d\u901f / \u8ddd\u79bb / \u529f\u7387\uff1b\u53ea\u5f00\u653e\u8bbe\u5907\u58f0\u660e\u5e76\u786e\u8ba4\u7684\u963b\u529b\u6216\u529f\u7387\u63a7\u5236\uff0c\u4e0d\u4f7f\u7528\u9a91\u884c\u5761\u5ea6",
            "\u8fdb\u5165\u63a7\u5236\u9875\u4e3b\u52a8\u641c\u7d22\uff1b\u7f3a\u6d4b\u663e\u793a \u2014\uff0c\u4e0d\u4f1a\u81ea\u52a8\u7ed1\u5b9a\u5468\u56f4\u8bbe\u5907",
            ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary), "\u63a5\u5165\u5212\u8239\u673a", ActionClickListener3(this, 20)
        ))

        addSectionTitle(contentLayout, "\u72ec\u7acb\u5b9e\u65f6\u4f20\u611f\u5668")
        // Its status view becomes heartRateSearchStatus, and deviceListContainer is added beneath
        // it; startSmartRingScan clears that container's rows.
        val heartRateCard = createDeviceCard(
            "\ud83d\udd0e \u4e00\u952e\u641c\u7d22\u5e76\u8fde\u63a5\u8fd0\u52a8\u786c\u4ef6",
            "\u81ea\u52a8\u6838\u9a8c\u9644\u8fd1\u6807\u51c6\u5fc3\u7387\u8bbe\u5907\u3001\u901f\u5ea6\u8ba1\u3001\u8e0f\u9891\u8ba1\u548c\u529f\u7387\u8ba1\uff1b\u5fc3\u7387\u53ea\u9009\u4e00\u679a\uff0c\u6536\u5230\u6709\u6548\u6570\u636e\u540e\u4fdd\u5b58\u6765\u6e90\uff0c\u79bb\u5f00\u6b64\u9875\u4f1a\u5173\u95ed\u6d4b\u8bd5\u8fde\u63a5\u3002\u6212\u6307\u8bf7\u4f7f\u7528\u72ec\u7acb\u63a5\u5165\u5165\u53e3",
            "\u5c1a\u672a\u641c\u7d22 \u00b7 \u53ea\u6709\u6536\u5230\u6709\u6548\u6570\u636e\u624d\u7b97\u5b9e\u65f6\u8fde\u63a5",
            ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary),
            "\u641c\u7d22\u5e76\u8fde\u63a5",
            ActionClickListener3(this, 23)
        )
        contentLayout.addView(heartRateCard)
        heartRateSearchStatus = heartRateCard.findViewWithTag("device_status_tag")
        deviceListContainer = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        heartRateCard.addView(deviceListContainer)

        val smartRingCard = createDeviceCard(
            "Smart Ring \u6212\u6307\u63a5\u5165",
            "\u672c\u6b3e LuckRing \u6212\u6307 \u00b7 F618 \u534f\u8bae\u3002\u4f69\u6234\u5e76\u5524\u9192\u540e\u4e3b\u52a8\u641c\u7d22\u3002\u626b\u63cf\u53d1\u73b0\u3001\u84dd\u7259\u914d\u5bf9\u3001\u5e94\u7528\u521d\u59cb\u5316\u4e0e\u9996\u4e2a\u6709\u6548\u5fc3\u7387\u5206\u5f00\u6838\u9a8c\uff1b\u4ec5\u6709\u6548\u5fc3\u7387\u53ef\u6210\u4e3a\u8bad\u7ec3\u6765\u6e90\u3002\u8840\u6c27\u3001HRV\u3001\u76ae\u6e29\u7b49\u6682\u672a\u9a8c\u8bc1",
            "\u5c1a\u672a\u63a5\u5165 \u00b7 \u8bf7\u4e3b\u52a8\u641c\u7d22\u672c\u6b3e\u6212\u6307",
            ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary),
            null, null
        )
        // The tags on this card and its button let them be found without keeping a reference to
        // the card itself.
        smartRingCard.tag = "device_smart_ring_card"
        smartRingStatus = smartRingCard.findViewWithTag("device_status_tag")
        // The button is styled by hand: a 48 dp minimum height for touch, 12 dp corners with a 1
        // dp outline, full width and a 12 dp top margin. -1 and -2 stand for MATCH_PARENT and
        // WRAP_CONTENT.
        val ringAction = createActionButton(localize(LanguageText.app, "\u641c\u7d22\u5e76\u8fde\u63a5\u6212\u6307"), ActionClickListener3(this, 24))
        ringAction.tag = "device_smart_ring_action"
        ringAction.contentDescription = localize(LanguageText.app, "\u641c\u7d22\u5e76\u8fde\u63a5\u4f69\u6234\u7684 Smart Ring \u6212\u6307")
        ringAction.gravity = Gravity.CENTER
        ringAction.minHeight = dpToPx(48f)
        ringAction.minimumHeight = dpToPx(48f)
        ringAction.setPadding(dpToPx(12f), dpToPx(8f), dpToPx(12f), dpToPx(8f))
        ringAction.isFocusable = true
        val ringBackground = GradientDrawable()
        ringBackground.shape = GradientDrawable.RECTANGLE
        ringBackground.cornerRadius = dpToPx(12f).toFloat()
        ringBackground.setStroke(dpToPx(1f), ContextCompat.getColor(requireContext(), R.color.rowing_button_bg))
        ringAction.background = ringBackground
        val ringParams = LinearLayout.LayoutParams(-1, -2)
        ringParams.topMargin = dpToPx(12f)
        smartRingCard.addView(ringAction, ringParams)
        contentLayout.addView(smartRingCard)

        // Status priority: a running recording first, then the text for no saved source, then the
        // saved source name.
        val savedHeartRateName = SensorUtil.getHrsName(requireContext())
        val liveRecording = RunRecordingService.isServiceRunning()
        val broadcastCard = createDeviceCard(
            "\ud83d\udc93 \u5fc3\u7387\u8bbe\u5907 \u00b7 \u4ec5\u4e00\u4e2a\u6765\u6e90",
            "\u9002\u7528\u4e8e\u624b\u8868 / \u624b\u73af / \u5fc3\u7387\u5e26\u3002\u5728\u624b\u8868\u4e0a\u5f00\u542f\u84dd\u7259\u5fc3\u7387\u5e7f\u64ad\uff0c\u6216\u4f69\u6234\u5e76\u5524\u9192\u5fc3\u7387\u5e26\uff0c\u518d\u70b9\u63a5\u6536\u3002\u4ec5\u652f\u6301\u6807\u51c6\u84dd\u7259\u5fc3\u7387\uff0c\u53ea\u6709 ANT+ \u7684\u5e7f\u64ad\u65e0\u6cd5\u63a5\u6536\u3002\u6212\u6307\u4ece\u72ec\u7acb\u5165\u53e3\u63a5\u5165\uff0c\u5171\u4eab\u540c\u4e00\u4e2a\u4e3b\u5fc3\u7387\u6765\u6e90\u3002",
            if (liveRecording) "\u8bad\u7ec3\u4e2d \u00b7 \u5fc3\u7387\u8fde\u63a5\u7531\u5f55\u5236\u670d\u52a1\u7ba1\u7406"
                else if (savedHeartRateName.isEmpty()) "\u672a\u9a8c\u8bc1\u4e3b\u6e90"
                else "\u4e3b\u6e90 $savedHeartRateName \u00b7 \u5f53\u524d\u672a\u8fde\u63a5",
            ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary),
            null, null
        )
        broadcastCard.tag = "device_heart_rate_card"
        contentLayout.addView(broadcastCard)
        heartRateStatus = broadcastCard.findViewWithTag("device_status_tag")
        val heartRateAction = createActionButton(localize(LanguageText.app, "\u63a5\u6536\u5fc3\u7387\u5e7f\u64ad"), ActionClickListener3(this, 0))
        heartRateAction.tag = "device_heart_rate_action"
        heartRateAction.contentDescription = localize(LanguageText.app, "\u63a5\u6536\u624b\u8868\u6216\u5fc3\u7387\u5e26\u7684\u84dd\u7259\u5fc3\u7387\u5e7f\u64ad")
        heartRateAction.gravity = Gravity.CENTER
        heartRateAction.minHeight = dpToPx(48f)
        heartRateAction.minimumHeight = dpToPx(48f)
        heartRateAction.setPadding(dpToPx(12f), dpToPx(8f), dpToPx(12f), dpToPx(8f))
        heartRateAction.isFocusable = true
        val heartRateBackground = GradientDrawable()
        heartRateBackground.shape = GradientDrawable.RECTANGLE
        heartRateBackground.cornerRadius = dpToPx(12f).toFloat()
        heartRateBackground.setStroke(dpToPx(1f), ContextCompat.getColor(requireContext(), R.color.rowing_button_bg))
        heartRateAction.background = heartRateBackground
        val heartRateParams = LinearLayout.LayoutParams(-1, -2)
        heartRateParams.topMargin = dpToPx(12f)
        broadcastCard.addView(heartRateAction, heartRateParams)
        // Hidden at first. showHeartRateStatus and a refused permission show it; stopScans and
        // recording hide it.
        heartRateFallbackBtn = createActionButton(localize(LanguageText.app, "\u641c\u7d22\u9644\u8fd1\u5e7f\u64ad\u8bbe\u5907"), ActionClickListener3(this, 1)).apply {
            tag = "device_heart_rate_fallback"
            contentDescription = localize(LanguageText.app, "\u641c\u7d22\u672a\u663e\u793a\u7684\u9644\u8fd1\u8bbe\u5907\uff0c\u624b\u9009\u540e\u6838\u9a8c\u662f\u5426\u652f\u6301\u84dd\u7259\u5fc3\u7387\u5e7f\u64ad")
            minHeight = dpToPx(48f)
            minimumHeight = dpToPx(48f)
            isFocusable = true
            visibility = View.GONE
            broadcastCard.addView(this)
        }
        // Shown only when a heart-rate address is saved; the same rule is applied again after each
        // heart-rate or ring flow ends.
        heartRateRemoveBtn = createRemoveButton(localize(LanguageText.app, "\u79fb\u9664\u5fc3\u7387\u8bbe\u5907"), ActionClickListener3(this, 2)).apply {
            tag = "device_remove_heart_rate"
            visibility = if (SensorUtil.getHrsAddress(requireContext()) == null) View.GONE else View.VISIBLE
            broadcastCard.addView(this)
        }

        // The legacy CSC name is used only when both the wheel and cadence names are empty.
        // Example: wheel "W1" and cadence empty give W1 for the wheel side and the waiting
        // placeholder for the cadence side.
        val wheel = SensorUtil.getWheelName(requireContext())
        val cadence = SensorUtil.getCadenceName(requireContext())
        val cscStatus = if (wheel.isEmpty() && cadence.isEmpty()) {
            if (SensorUtil.getCscName(requireContext()).isEmpty()) "\u672a\u9a8c\u8bc1\u6765\u6e90" else "\u65e7\u7248\u6765\u6e90 ${SensorUtil.getCscName(requireContext())} \u00b7 \u5f53\u524d\u672a\u8fde\u63a5"
        } else {
            "\u8f6e\u901f ${wheel.ifEmpty { "\u5f85\u8fde\u63a5" }} \u00b7 \u8e0f\u9891 ${cadence.ifEmpty { "\u5f85\u8fde\u63a5" }} \u00b7 \u5f53\u524d\u672a\u8fde\u63a5"
        }

        val cscCard = createDeviceCard(
            "\ud83d\udeb4 \u9a91\u884c\u901f\u5ea6 / \u8e0f\u9891 \u00b7 BLE CSC",
            "\u517c\u5bb9\u5b9e\u9645\u63d0\u4f9b\u6807\u51c6 CSC \u670d\u52a1\u7684 Garmin \u53ca\u5176\u4ed6\u4f20\u611f\u5668\uff1b\u8f6e\u901f\u9700\u8bbe\u7f6e\u672c\u8f66\u8f6e\u5468\u957f",
            if (liveRecording) "\u8bad\u7ec3\u4e2d \u00b7 \u7531\u5f55\u5236\u670d\u52a1\u8fde\u63a5" else cscStatus,
            ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary),
            null, null
        )
        contentLayout.addView(cscCard)
        cadenceStatus = cscCard.findViewWithTag("device_status_tag")

        // A stored circumference such as 2105 gives a localized label, then 2105, then a localized
        // suffix, joined by TextJoiner.appendLocalized. A null value selects the not-set text
        // instead.
        wheelSizeStatus = createStatusView().apply {
            val mm = CscSensorManager.loadWheelCircumference(requireContext())
            text = if (mm == null) {
                localize(LanguageText.app, "\u8f6e\u5468\u957f\u672a\u8bbe\u7f6e \u00b7 \u4ec5\u53ef\u8ba1\u7b97\u8e0f\u9891")
            } else {
                TextJoiner.appendLocalized(
                    LanguageText.app,
                    " mm \u00b7 \u8f6e\u901f\u5f85\u8fde\u63a5",
                    StringBuilder().append(localize(LanguageText.app, "\u8f6e\u5468\u957f ")).append(mm)
                )
            }
        }
        cscCard.addView(wheelSizeStatus)
        cscCard.addView(createActionButton(localize(LanguageText.app, "\u8bbe\u7f6e\u8f6e\u5468\u957f\uff08mm\uff09"), ActionClickListener3(this, 3)))

        // The wheel and cadence remove buttons get no visibility here; updateSensorControls below
        // sets it.
        wheelRemoveBtn = createRemoveButton(localize(LanguageText.app, "\u79fb\u9664\u8f6e\u901f\u8bbe\u5907"), ActionClickListener3(this, 4)).apply {
            tag = "device_remove_wheel"
        }
        cadenceRemoveBtn = createRemoveButton(localize(LanguageText.app, "\u79fb\u9664\u8e0f\u9891\u8bbe\u5907"), ActionClickListener3(this, 5)).apply {
            tag = "device_remove_cadence"
        }
        cscCard.addView(wheelRemoveBtn)
        cscCard.addView(cadenceRemoveBtn)

        val powerCard = createDeviceCard(
            "\u26a1 \u9a91\u884c\u529f\u7387 \u00b7 BLE CPS",
            "\u517c\u5bb9\u5b9e\u9645\u63d0\u4f9b\u6807\u51c6 CPS \u670d\u52a1\u7684 Garmin \u53ca\u5176\u4ed6\u529f\u7387\u8ba1\uff1b\u5206\u5e03\u5f0f\u5355\u4fa7\u529f\u7387\u4e0d\u7b97\u6574\u8f66\u5747\u529f\u7387",
            if (liveRecording) "\u8bad\u7ec3\u4e2d \u00b7 \u7531\u5f55\u5236\u670d\u52a1\u8fde\u63a5"
                else {
                    // The saved CPS name is read twice, once for the empty test and once for the
                    // text.
                    if (SensorUtil.getCpsName(requireContext()).isEmpty()) "\u672a\u9a8c\u8bc1\u4e3b\u6e90" else "\u4e3b\u6e90 ${SensorUtil.getCpsName(requireContext())} \u00b7 \u5f53\u524d\u672a\u8fde\u63a5"
                },
            ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary),
            null, null
        )
        contentLayout.addView(powerCard)
        powerStatus = powerCard.findViewWithTag("device_status_tag")

        // Reset to this same text by removeSensorSelection once no power source remains.
        powerSourceStatus = createStatusView().apply {
            text = localize(LanguageText.app, "\u529f\u7387\u5f85\u8fde\u63a5 \u00b7 \u65e0\u6821\u51c6\u5199\u5165")
            powerCard.addView(this)
        }

        powerRemoveBtn = createRemoveButton(localize(LanguageText.app, "\u79fb\u9664\u529f\u7387\u8bbe\u5907"), ActionClickListener3(this, 6)).apply {
            tag = "device_remove_power"
            powerCard.addView(this)
        }
        // Runs only after every remove button and wheelSizeStatus exists, since it writes to them.
        updateSensorControls()

        addSectionTitle(contentLayout, "\u5386\u53f2\u8bb0\u5f55\u4e0e\u5e73\u53f0")
        contentLayout.addView(createDeviceCard(
            "Garmin FIT \u6587\u4ef6",
            "\u9009\u62e9\u672c\u4eba\u5bfc\u51fa\u7684\u5355\u6b21 FIT\uff0c\u6838\u5bf9\u9884\u89c8\u540e\u4fdd\u5b58\u5230\u672c\u4eba\u8d26\u53f7",
            "\u6587\u4ef6\u63a5\u5165\u72ec\u7acb\u4e8e Connect IQ \u4e0e\u4e91\u8d26\u53f7\u6388\u6743\uff1b\u4e0d\u4f1a\u81ea\u52a8\u5f00\u7ec3",
            ContextCompat.getColor(requireContext(), R.color.text_primary),
            "\u5bfc\u5165 Garmin FIT",
            ActionClickListener3(this, 21)
        ))
        contentLayout.addView(createDeviceCard(
            "\u8fd0\u52a8\u5e73\u53f0\u4e0e\u6587\u4ef6\u5bfc\u5165",
            getString(R.string.watch_card_compact_subtitle),
            "\u67e5\u770b\u6388\u6743\u72b6\u6001\uff0c\u6216\u9884\u89c8\u5e76\u5bfc\u5165 FIT / TCX / GPX \u00b7 \u4e0d\u7b49\u4e8e\u5b9e\u65f6\u8bbe\u5907\u8fde\u63a5",
            ContextCompat.getColor(requireContext(), R.color.text_primary),
            "\u7ba1\u7406\u5e73\u53f0",
            ActionClickListener3(this, 22)
        ))

        // A bold clickable text view that receives no text here.
        val btnIgpsport = TextView(requireContext()).apply {
            textSize = 14f
            setTypeface(null, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.rowing_brown))
            setPadding(dpToPx(12f), dpToPx(12f), dpToPx(12f), dpToPx(20f))
            isClickable = true
            isFocusable = true
        }
        contentLayout.addView(btnIgpsport)

        // The tag lets the brand guide list be found by tag. Each guide card gets its own click
        // code.
        val brandGuides = LinearLayout(requireContext()).apply {
            tag = "device_brand_guides"
            orientation = LinearLayout.VERTICAL
            addView(createDeviceCard("\u231a Garmin \u5fc3\u7387\u5e7f\u64ad", "\u4ec5\u652f\u6301\u63d0\u4f9b\u84dd\u7259\u5fc3\u7387\u5e7f\u64ad\u7684\u578b\u53f7\uff1b\u6309\u672c\u673a\u578b\u624b\u518c\u5f00\u542f\u5e7f\u64ad\u5e76\u4fdd\u6301\u4f69\u6234", "\u5b9e\u65f6\u5fc3\u7387\u53ef\u76f4\u63a5\u63a5\u6536\uff1b\u53ea\u6709 ANT+ \u7684\u578b\u53f7\u4e0d\u9002\u7528", ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary), "\u8fde\u63a5\u6307\u5357", ActionClickListener3(this@FitnessDevicesFragment, 11)))
            addView(createDeviceCard("\u231a \u5c0f\u7c73\u8bbe\u5907", "Smart Band 10 / 10 Pro\u3001Watch S4 41mm \u7b49\u5b98\u65b9\u5e7f\u64ad\u5019\u9009", "\u5f00\u542f\u8bbe\u5907 Share HR \u540e\u4f7f\u7528\u4e0a\u65b9\u626b\u63cf\uff1b\u5065\u5eb7 SDK \u9700\u53e6\u884c\u5f00\u901a", ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary), "\u8fde\u63a5\u6307\u5357", ActionClickListener3(this@FitnessDevicesFragment, 12)))
            addView(createDeviceCard(getString(R.string.huawei_watch_name), getString(R.string.huawei_watch_subtitle), getString(R.string.huawei_watch_status), ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary), getString(R.string.watch_guide_action), ActionClickListener3(this@FitnessDevicesFragment, 13)))
            addView(createDeviceCard("\ud83d\udeb4 iGPSPORT \u8bbe\u5907", "HR70 / HR50 \u7b49\u5fc3\u7387\u8bbe\u5907\uff1b\u7801\u8868\u8fd0\u52a8\u8bb0\u5f55\u6709\u5b98\u65b9 OAuth2 \u5e73\u53f0", "\u5fc3\u7387\u8d70 BLE\uff1b\u7801\u8868\u4e91\u540c\u6b65\u5f85\u5f00\u901a\uff0c\u672a\u63a5\u5165\u5b9e\u65f6\u7801\u8868 SDK", ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary), "\u8fde\u63a5\u6307\u5357", ActionClickListener3(this@FitnessDevicesFragment, 14)))
            addView(createDeviceCard(getString(R.string.suunto_watch_name), "${getString(R.string.suunto_watch_subtitle)}\u3002${getString(R.string.suunto_watch_detail)}", getString(R.string.suunto_watch_status), ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary), getString(R.string.suunto_watch_connect), ActionClickListener3(this@FitnessDevicesFragment, 15)))

            // The card and its refresh button get listeners with different codes. Its status and
            // button are kept for refreshAppleWatchStatus.
            val appleCard = createDeviceCard("\u231a Apple Watch", "AISmartRun Watch App \u00b7 \u4e0e iPhone \u7248\u5171\u7528\u540c\u4e00 Apple \u5ba1\u6838\u5355", "\u6b63\u5728\u83b7\u53d6 Apple \u5ba1\u6838\u72b6\u6001\u2026", ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary), "\u5237\u65b0", ActionClickListener3(this@FitnessDevicesFragment, 16))
            addView(appleCard)
            appleWatchStatus = appleCard.findViewWithTag("device_status_tag")
            appleWatchActionBtn = appleCard.findViewWithTag("device_action_btn")
            appleCard.setOnClickListener(ActionClickListener3(this@FitnessDevicesFragment, 17))
        }
        contentLayout.addView(brandGuides)

        // The runnable is run once right away and is also passed to the button's click listener.
        val toggleBrandGuides = com.huawei.hihealth.i(this, btnIgpsport, brandGuides, 14)
        btnIgpsport.setOnClickListener(ActionClickListener(this, 29, toggleBrandGuides))
        toggleBrandGuides.run()

        if (resumeScanPending) refreshAppleWatchStatus(true)
    }

    /**
     * Adds a bold section heading with 12 dp of padding above and below.
     */
    fun addSectionTitle(container: LinearLayout, title: String) {
        val text = TextView(requireContext()).apply {
            text = title
            textSize = 15f
            setTypeface(null, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.rowing_brown))
            setPadding(0, dpToPx(12f), 0, dpToPx(12f))
        }
        container.addView(text)
    }

    /**
     * Rounds dp times screen density to whole pixels. For example, 48 dp at density 2.75 gives
     * 132, and 12 dp at density 2.625 gives 31.5, which rounds to 32.
     */
    fun dpToPx(dp: Float): Int {
        return Math.round(dp * resources.displayMetrics.density)
    }

    /**
     * Builds a full-width card: a header with an optional brand logo, a description, and a row
     * holding the status and an optional pill-shaped button. statusColorId goes straight to
     * setTextColor, so callers pass a resolved color int, not a resource id. The tags set here are
     * what callers use with findViewWithTag.
     */
    fun createDeviceCard(title: String, desc: String, status: String, statusColorId: Int, actionText: String?, action: View.OnClickListener?): LinearLayout {
        val box = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16f), dpToPx(16f), dpToPx(16f), dpToPx(16f))
            setBackgroundResource(R.drawable.fitness_bg_card)
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = dpToPx(12f)
            }
        }

        val titleText = TextView(requireContext()).apply {
            text = title
            textSize = 15f
            setTypeface(null, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
        }
        // The first matching rule picks the logo key. The huawei and suunto titles must equal
        // their string resources exactly, the other rules only need a substring in the title, and
        // when nothing matches the key is null.
        val logoKey = when {
            title.contains("Qualerix") -> "qualerix"
            title.contains("Garmin") -> "garmin"
            title.contains("\u5c0f\u7c73") -> "xiaomi"
            title == getString(R.string.huawei_watch_name) -> "huawei"
            title == getString(R.string.suunto_watch_name) -> "suunto"
            title.contains("Apple Watch") -> "apple"
            else -> null
        }
        box.addView(RunShareHelper.buildBrandHeader(requireContext(), logoKey, titleText), LinearLayout.LayoutParams(-1, -2))

        val descText = TextView(requireContext()).apply {
            text = desc
            textSize = 11f
            setTextColor(ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary))
            setLineSpacing(0f, 1.5f)
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(2f) }
        }
        box.addView(descText)

        val bottomLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(12f) }
        }

        val statusText = TextView(requireContext()).apply {
            text = status
            tag = "device_status_tag"
            textSize = 12f
            setTextColor(statusColorId)
            typeface = Typeface.MONOSPACE
            // Width 0 with weight 1 gives the status all the row space the button leaves.
            layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        }
        bottomLayout.addView(statusText)

        // Without both a label and a listener the card has no button, so a lookup of
        // device_action_btn on it returns null.
        if (actionText != null && action != null) {
            val btn = TextView(requireContext()).apply {
                text = actionText
                tag = "device_action_btn"
                textSize = 13f
                setTypeface(null, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
                setPaddingRelative(dpToPx(14f), dpToPx(8f), dpToPx(14f), dpToPx(8f))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    // A radius far larger than the button height gives fully rounded ends.
                    cornerRadius = dpToPx(999f).toFloat()
                    setStroke(dpToPx(1f), ContextCompat.getColor(requireContext(), R.color.rowing_button_bg))
                }
                setOnClickListener(action)
            }
            bottomLayout.addView(btn)
        }

        box.addView(bottomLayout)
        return box
    }

    /**
     * The base for the plain status lines and, through createActionButton, for the text buttons.
     */
    fun createStatusView(): TextView {
        return TextView(requireContext()).apply {
            textSize = 12f
            setTextColor(ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary))
            setPadding(0, dpToPx(8f), 0, 0)
        }
    }

    /**
     * Starts from createStatusView and overrides its colour and padding. No tag is set, so these
     * buttons never match a device_action_btn lookup.
     */
    fun createActionButton(text: String, action: View.OnClickListener): TextView {
        return createStatusView().apply {
            this.text = text
            setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary))
            setPadding(0, dpToPx(12f), 0, dpToPx(4f))
            setOnClickListener(action)
        }
    }

    /**
     * Remove buttons use the error colour, a 48 dp minimum height, and their label as the content
     * description read by accessibility services.
     */
    fun createRemoveButton(text: String, action: View.OnClickListener): TextView {
        val button = createActionButton(text, action)
        button.setTextColor(ContextCompat.getColor(requireContext(), R.color.rowing_error))
        button.minHeight = dpToPx(48f)
        button.minimumHeight = dpToPx(48f)
        button.gravity = Gravity.CENTER_VERTICAL
        button.isClickable = true
        button.isFocusable = true
        button.contentDescription = text
        return button
    }

    /**
     * The cadence case uses only the cadence address. When no matching address is stored, null is
     * passed and removeSensorSelection does nothing. The wheel cases here match the ones in which
     * updateSensorControls shows the wheel remove button.
     */
    fun removeCscSelection(wheel: Boolean) {
        val address = if (wheel) {
            SensorUtil.getWheelAddress(requireContext())
        } else {
            SensorUtil.getCadenceAddress(requireContext())
        }
        // Without a dedicated wheel or cadence address, the wheel entry falls back to the legacy CSC address.
        removeSensorSelection(
            "CSC",
            if (address == null && wheel && SensorUtil.getCadenceAddress(requireContext()) == null) SensorUtil.getCscAddress(requireContext()) else address
        )
    }

    /**
     * Removes one stored source. It tells the running combined search, clears the source from
     * SelectionStore, refreshes the remove buttons, then rewrites the CSC or CPS status from the
     * names that remain.
     */
    fun removeSensorSelection(type: String, address: String?) {
        if (address == null) return
        // The capacity is exact: address A1 with type CSC gives A1|CSC, 2 + 1 + 3 = 6 characters.
        val newString = buildString(address.length + type.length + 1) {
            append(address)
            append("|")
            append(type)
        }
        // Sent only when a combined search exists; SelectionStore is cleared either way.
        cscSession?.let { it.runOnMain(KeyTask(it, 3, newString)) }

        SelectionStore.clearSelection(requireContext(), type, address)
        updateSensorControls()
        // The CSC status lists what remains. Two empty names give the removed text; otherwise each
        // side shows its name or the not-selected word.
        if ("CSC" == type && cadenceStatus != null) {
            val wheelName = SensorUtil.getWheelName(requireContext())
            val cadenceName = SensorUtil.getCadenceName(requireContext())
            cadenceStatus?.text = if (wheelName.isEmpty() && cadenceName.isEmpty()) {
                localize(LanguageText.app, "\u5df2\u79fb\u9664 \u00b7 \u672a\u9009\u62e9\u901f\u5ea6/\u8e0f\u9891\u6765\u6e90")
            } else {
                StringBuilder().append(localize(LanguageText.app, "\u5df2\u4fdd\u5b58 \u00b7 \u8f6e\u901f "))
                    .append(if (wheelName.isEmpty()) localize(LanguageText.app, "\u672a\u9009\u62e9") else wheelName)
                    .append(localize(LanguageText.app, " \u00b7 \u8e0f\u9891 "))
                    .append(if (cadenceName.isEmpty()) localize(LanguageText.app, "\u672a\u9009\u62e9") else cadenceName)
                    .toString()
            }
            cadenceStatus?.setTextColor(ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary))
        }
        if ("CPS" == type && powerStatus != null) {
            val powerName = SensorUtil.getCpsName(requireContext())
            powerStatus?.text = if (powerName.isEmpty()) localize(LanguageText.app, "\u5df2\u79fb\u9664 \u00b7 \u672a\u9009\u62e9\u529f\u7387\u6765\u6e90") else localize(LanguageText.app, "\u5df2\u4fdd\u5b58 \u00b7 ") + powerName
            powerStatus?.setTextColor(ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary))
            // The power source line goes back to its waiting text only when no power name remains.
            if (powerName.isEmpty()) powerSourceStatus?.text = localize(LanguageText.app, "\u529f\u7387\u5f85\u8fde\u63a5 \u00b7 \u65e0\u6821\u51c6\u5199\u5165")
        }
    }

    /**
     * Ends the heart-rate flow and writes a closing status: the given text, plus a line with the
     * saved primary source when one is saved. The remove button follows the saved address. The
     * fallback button appears only while a view exists and no recording runs.
     */
    fun showHeartRateStatus(status: String) {
        stopScans()
        heartRateStatus?.let {
            // isAdded guards the requireContext calls, which throw once the fragment is detached.
            if (isAdded) {
                val savedName = SensorUtil.getHrsName(requireContext())
                TextJoiner.setJoinedText(
                    StringBuilder(status),
                    if (savedName.isEmpty()) "" else TextJoiner.appendLocalized(
                        LanguageText.app,
                        " \u00b7 \u5f53\u524d\u672a\u8fde\u63a5",
                        StringBuilder().append(localize(LanguageText.app, "\n\u4e3b\u6e90 ")).append(savedName)
                    ),
                    it
                )
                it.setTextColor(ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary))
            }
        }
        heartRateRemoveBtn?.let {
            if (isAdded) it.visibility = if (SensorUtil.getHrsAddress(requireContext()) == null) View.GONE else View.VISIBLE
        }

        heartRateFallbackBtn?.let {
            if (isAdded && view != null && !RunRecordingService.isServiceRunning()) {
                it.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Cancels the ring flow: the pending permission flag, the generation, the picker and the
     * session, with listeners detached before the stop so late callbacks find none. It then shows
     * the message on the ring card and resets the heart-rate card to its saved-source text.
     */
    fun stopSmartRing(message: String) {
        smartRingSearchPending = false
        selectionSession++
        dismissDialog()
        smartRingSession?.let {
            it.statusListener = null
            it.bondHelper = null
            it.requestScanStop()
            smartRingSession = null
        }
        setSmartRingStatus(R.color.rowing_text_secondary, message)
        heartRateStatus?.let {
            val savedName = SensorUtil.getHrsName(requireContext())
            it.text = if (savedName.isEmpty()) {
                localize(LanguageText.app, "\u672a\u9a8c\u8bc1\u4e3b\u6e90")
            } else {
                TextJoiner.appendLocalized(
                    LanguageText.app,
                    " \u00b7 \u5f53\u524d\u672a\u8fde\u63a5",
                    StringBuilder().append(localize(LanguageText.app, "\u4e3b\u6e90 ")).append(savedName)
                )
            }
            it.setTextColor(ContextCompat.getColor(requireContext(), R.color.rowing_text_secondary))
        }
        heartRateRemoveBtn?.let {
            it.visibility = if (SensorUtil.getHrsAddress(requireContext()) == null) View.GONE else View.VISIBLE
        }
    }

    /**
     * Loads release status from an unauthenticated route. Nothing happens once the fragment is
     * detached or the status view is gone.
     */
    fun refreshAppleWatchStatus(canAutoScan: Boolean) {
        if (!(isAdded) || appleWatchStatus == null) return

        // The button shows the progress text until a callback replaces it.
        appleWatchActionBtn?.text = localize(LanguageText.app, "\u5237\u65b0\u4e2d\u2026")
        val apiClient = CoachApiClient.getInstance(SessionManager(requireContext()))

        // With canAutoScan, a cached response from fpsr_api_cache is handed to the callback at
        // once, flagged true, before a refresh starts. Otherwise a single get uses the second
        // callback variant.
        if (canAutoScan) {
            val context = requireContext()
            val callback = RouteStatusCallback(this, 0)
            val cached = context.applicationContext.getSharedPreferences("fpsr_api_cache", Context.MODE_PRIVATE)
                .getString("/release-status/apple-watch", null)
            if (cached != null) {
                callback.onStatus(cached, true)
            }
            val applicationContext = context.applicationContext
            apiClient.refreshUnauthenticated(
                "/release-status/apple-watch",
                androidx.appcompat.app.u_2(18, applicationContext, callback, false)
            )
            return
        }
        apiClient.getUnauthenticated("/release-status/apple-watch", RouteStatusCallback(this, 1))
    }

    /**
     * Starts a new watch selection. It opens a selection revision unless a heart-rate address is
     * already saved, resets the manager's stored primary device and in-memory state, takes a new
     * retry epoch, makes sure the manager is initialized, and begins polling through
     * retryGarminScan.
     */
    fun startSelection() {
        val garminMgr = JaldaRenManager.getInstance(requireContext())
        val context = requireContext()
        // A saved heart-rate address keeps its selection; otherwise a new selection revision starts.
        val currentSelectionId = synchronized(SelectionStore.lock) {
            val prefs = context.applicationContext.getSharedPreferences("smart_sport_hrs", Context.MODE_PRIVATE)
            val address = prefs.getString("address", null)
            if (!address.isNullOrBlank()) {
                -1L
            } else {
                // The revision grows by one per new selection, and once the stored value reaches
                // Long.MAX_VALUE it becomes 0 rather than overflowing. Example: a stored 41 gives
                // 42, which is written to selection_revision and garmin_candidate_revision and
                // published to SelectionStore.revision.
                var revision = 0L
                val previous = prefs.getLong("selection_revision", 0L)
                if (previous < Long.MAX_VALUE) {
                    revision = previous + 1L
                }
                val holder = SelectionStore.revision
                // The holder is updated under its own lock while SelectionStore.lock is still
                // held.
                synchronized(holder) {
                    holder.value = revision
                }
                // Marks selection as enabled and awaiting a primary source, and drops the previous
                // primary's revision and kind.
                prefs.edit().putBoolean("selection_disabled", false).putBoolean("awaiting_primary", true)
                    .putLong("selection_revision", revision).putLong("garmin_candidate_revision", revision)
                    .remove("primary_revision").remove("primary_kind").apply()
                SensorUtil.flushPending()
                revision
            }
        }

        // Under the manager's lock, the stored primary device is cleared, the settings become
        // ready with a new sequence and no store, event registrations are dropped and the device
        // list is emptied.
        synchronized(garminMgr) {
            garminMgr.appContext.getSharedPreferences("fpsr_garmin", Context.MODE_PRIVATE).edit()
                .putBoolean("selection_removed", false)
                .remove("primary_device_id")
                .remove("primary_device_name")
                .apply()

            synchronized(garminMgr.settings) {
                garminMgr.settings.ready = true
                garminMgr.settings.sequence += 1
                garminMgr.settings.store = null
            }

            garminMgr.settings.bumpSequence()
            // A failure to unregister is caught, so the device list and session ids below are
            // still reset.
            try {
                garminMgr.jaldaRen.unregisterAllForEvents()
            } catch (e: Exception) {
                e.message
            }
            garminMgr.devices.clear()
            // Carries the revision opened above, or -1 when a saved heart-rate address kept the
            // existing selection.
            garminMgr.pendingSessionId = currentSelectionId
            garminMgr.sessionId = -1
            garminMgr.sessionStamp = -1
        }

        // A new epoch plus clearing mainHandler ends any retry loop from an earlier call.
        val myEpoch = ++cycleCounter
        mainHandler.removeCallbacksAndMessages(null)
        garminStatus?.text = localize(LanguageText.app, "\u8fde\u63a5\u4e2d\u2026(\u786e\u8ba4\u624b\u8868\u5df2\u5728 Garmin Connect \u8fde\u4e0a)")

        // During a recording the existing manager callback is left in place. Otherwise this
        // fragment's listener replaces the previous one before initialization.
        if (RunRecordingService.isServiceRunning()) {
            if (!garminMgr.ready) {
                garminMgr.initialize()
            }
            retryGarminScan(0, myEpoch)
        } else {
            garminListener?.let { garminMgr.clearCallback(it) }
            val listener = DeviceStateListener(this, myEpoch)
            garminListener = listener

            synchronized(garminMgr) {
                garminMgr.callback = listener
            }

            if (!garminMgr.ready) {
                garminMgr.initialize()
            }
            retryGarminScan(0, myEpoch)
        }
    }

    /**
     * One polling step of the watch search. It stops silently when the fragment is detached or a
     * newer epoch exists, and updates the card as soon as a device is connected.
     */
    fun retryGarminScan(attempt: Int, myRequestEpoch: Int) {
        if (!(isAdded) || myRequestEpoch != cycleCounter) return

        val garminMgr = JaldaRenManager.getInstance(requireContext())
        if (garminMgr.hasConnectedDevice()) {
            updateGarminStatus()
            return
        }

        // Devices are refreshed only on a ready manager; any error is ignored, so polling
        // continues.
        if (garminMgr.ready) {
            try {
                garminMgr.refreshDevices()
            } catch (e: Throwable) {
            }
        }

        // Attempt 8 or higher ends polling with a final status update. Below that, a runnable
        // carrying the attempt and epoch is posted on mainHandler 1.5 s later, where the next
        // startSelection or view change can cancel it.
        if (attempt >= 8) {
            updateGarminStatus()
            return
        }
        mainHandler.postDelayed(IndoorExhibitionRunnable(this, attempt, myRequestEpoch, 1), 1500L)
    }

    /**
     * Redraws the watch card from the manager. The text is chosen in order: connected with a name,
     * manager not enabled, primary name stored, and otherwise not connected.
     */
    fun updateGarminStatus() {
        if (!(isAdded) || garminStatus == null) return

        val garminMgr = JaldaRenManager.getInstance(requireContext())
        val primaryName = garminMgr.getConnectedDeviceName()
        val isGarminActive = garminMgr.hasConnectedDevice() && primaryName != null
        val storedName = garminMgr.primaryDeviceName

        garminStatus?.text = when {
            isGarminActive -> "${localize(LanguageText.app, "\u5df2\u8fde\u63a5 \u00b7 ")}$primaryName"
            garminMgr.isEnabled.not() -> localize(LanguageText.app, "\u5df2\u79fb\u9664 \u00b7 \u70b9\u51fb\u91cd\u626b\u624b\u8868\u53ef\u91cd\u65b0\u8fde\u63a5")
            storedName != null -> localize(LanguageText.app, "\u5df2\u914d\u5bf9 \u00b7 Garmin Connect \u672a\u8fde\u63a5 \u2014\u2014 \u5728 Garmin Connect \u91cc\u8fde\u4e0a\u624b\u8868\u540e\u91cd\u626b")
            else -> localize(LanguageText.app, "\u672a\u8fde\u63a5 \u00b7 \u786e\u8ba4\u624b\u8868\u5728 Garmin Connect \u5df2\u8fde\u540e\u91cd\u8bd5")
        }
        garminStatus?.setTextColor(ContextCompat.getColor(requireContext(), if (isGarminActive) R.color.rowing_success else R.color.rowing_text_secondary))
        garminActionBtn?.text = localize(LanguageText.app, "\u4ec5\u91cd\u626b\u624b\u8868")
        garminRemoveBtn?.visibility = if (isGarminActive || storedName != null) View.VISIBLE else View.GONE
        // The toast appears on every call while connected, including each resume.
        if (isGarminActive) {
            Toast.makeText(requireContext(), "${localize(LanguageText.app, "\u5df2\u8fde\u63a5\u624b\u8868 \u00b7 ")}$primaryName", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Redraws the glasses card. It needs both views and an attached fragment. Ready means a token
     * exists and the session manager is ready, and the HUD counts as running only when it is also
     * ready.
     */
    fun updateQualerixStatus() {
        if (qualerixStatus == null) return
        if (qualerixActionBtn == null) return
        if (!isAdded) return

        val hasQualerixToken = GlassAuthHelper.hasToken(requireContext())
        val sessionMgr = HudSessionManager.getInstance(requireContext())
        val isReady = hasQualerixToken && sessionMgr.isReady()
        val isService = isReady && sessionMgr.isHudRunning()

        // A pending selection whose session checks no longer pass is dropped here, on every status
        // refresh.
        if (scanResult != null && !isSelectionCurrent()) {
            clearPendingState()
        }

        qualerixStatus?.text = sessionMgr.getStatusText()
        qualerixContinuityStatus?.text = RunRecordingService.buildLocationStatusReport(requireContext())

        // Colour by state: running HUD, then ready, then neither.
        val statusColor = when {
            isService -> R.color.rowing_success
            isReady -> R.color.text_primary
            else -> R.color.rowing_text_secondary
        }
        qualerixStatus?.setTextColor(ContextCompat.getColor(requireContext(), statusColor))

        // Label priority: no token, then an unavailable session, then ready, then the reconnect
        // label.
        qualerixActionBtn?.text = when {
            hasQualerixToken.not() -> localize(LanguageText.app, "\u5f00\u59cb\u6388\u6743")
            sessionMgr.link?.getCXRSessionState() == CxrDefs.CXRSessionState.SessionUnavailable -> getString(R.string.qualerix_error_no_session_short)
            isReady -> localize(LanguageText.app, "\u91cd\u63a8 HUD")
            else -> localize(LanguageText.app, "\u91cd\u8fde")
        }
        // Revoke follows the token alone, and dismiss needs the full ready state.
        qualerixRevokeBtn?.visibility = if (hasQualerixToken) View.VISIBLE else View.GONE
        qualerixDismissBtn?.visibility = if (isReady) View.VISIBLE else View.GONE
    }

    fun updateSensorControls() {
        if (!(isAdded)) return

        val wheelAddr = SensorUtil.getWheelAddress(requireContext())
        val cadenceAddr = SensorUtil.getCadenceAddress(requireContext())
        val cscAddr = SensorUtil.getCscAddress(requireContext())

        // Wheel removal is offered for a wheel address, or for a legacy CSC address when there is
        // no cadence address. Example: wheel null, cadence null, CSC set shows it; wheel null with
        // cadence set hides it.
        wheelRemoveBtn?.visibility = if (wheelAddr == null && (cadenceAddr != null || cscAddr == null)) View.GONE else View.VISIBLE
        cadenceRemoveBtn?.visibility = if (cadenceAddr == null) View.GONE else View.VISIBLE
        powerRemoveBtn?.visibility = if (SensorUtil.getCpsAddress(requireContext()) == null) View.GONE else View.VISIBLE

        // The wheel size line is rewritten only when neither a wheel nor a legacy CSC address is
        // stored; otherwise it keeps its text.
        if (wheelAddr == null && cscAddr == null) {
            wheelSizeStatus?.text = localize(LanguageText.app, "\u8f6e\u5468\u957f\u672a\u8bbe\u7f6e \u00b7 \u4ec5\u53ef\u8ba1\u7b97\u5df2\u8fde\u63a5\u8e0f\u9891")
        }
    }

    /**
     * True only while the fragment is resumed with a view, scanResult is set, and the saved user
     * id, client epoch and draft key equal selectionTimestamp, pendingName and pendingAddress.
     */
    fun isSelectionCurrent(): Boolean {
        if (!(isAdded) || !(isResumed) || view == null || scanResult == null) return false
        val session = SessionManager(requireContext())
        return session.getUserId() == selectionTimestamp &&
               session.getClientEpoch() == pendingName &&
               OnboardingDrafts.getUserDraftKey(session) == pendingAddress
    }

    /**
     * The same checks for the glasses continuity dialog: locationRequest still holds the session
     * the dialog was opened for, and the saved user id, client epoch and session revision still
     * match.
     */
    fun isContinuityPending(): Boolean {
        // Unlike isSelectionCurrent, the fragment does not have to be resumed here.
        if (!(isAdded) || view == null || locationRequest == null) return false
        val session = SessionManager(requireContext())
        return session.getUserId() == selectionTimestamp &&
               session.getClientEpoch() == pendingName &&
               OnboardingDrafts.getUserDraftKey(session) == pendingAddress
    }

    /**
     * Starts the heart-rate broadcast test. During a recording it only shows a message. Otherwise
     * it stops every other flow, waits for BLE permission if needed, and then opens a new
     * HeartRateBleManager session.
     */
    fun startHeartRateScan(allowUnnamed: Boolean) {
        if (RunRecordingService.isServiceRunning()) {
            val context = requireContext()
            TextJoiner.showMessage(LanguageText.app, "\u8bad\u7ec3\u4e2d\u7531\u5f55\u5236\u670d\u52a1\u7ba1\u7406\u5fc3\u7387\uff1b\u7ed3\u675f\u8bad\u7ec3\u540e\u518d\u641c\u7d22\u5e7f\u64ad", context, 1)
            return
        }
        // Order matters: stopScans clears the pending flags and bumps searchGeneration, so the
        // flags are set again only after it.
        stopScans()
        stopSmartRing("\u6212\u6307\u63a5\u5165\u5df2\u505c\u6b62 \u00b7 \u53ef\u4ece\u4e13\u7528\u5165\u53e3\u91cd\u65b0\u641c\u7d22")
        cadenceSearchPending = false
        // Ends the combined search as well, so only one Bluetooth flow runs at a time.
        scanSession++
        cscSession?.let {
            it.refresh()
            cscSession = null
        }
        activeSearchKey = null
        heartRateSearchStatus?.text = localize(LanguageText.app, "\u81ea\u52a8\u641c\u7d22\u5df2\u505c\u6b62 \u00b7 \u6b63\u5728\u5355\u72ec\u63a5\u6536\u5fc3\u7387\u5e7f\u64ad")
        fallbackFlag = allowUnnamed
        heartRateFallbackBtn?.visibility = View.GONE

        if (!hasBlePermissions()) {
            heartRateSearchPending = true
            heartRateSearchFallback = allowUnnamed
            heartRateStatus?.text = localize(LanguageText.app, "\u7b49\u5f85\u84dd\u7259\u626b\u63cf/\u8fde\u63a5\u6388\u6743 \u00b7 \u5c1a\u672a\u5f00\u59cb\u641c\u7d22\u5fc3\u7387\u5e7f\u64ad")
            // API level S and above needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older levels need
            // ACCESS_FINE_LOCATION. These are the same sets hasBlePermissions checks.
            requestPermissions(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                94
            )
            return
        }

        SelectionStore.reenableSelection(requireContext())
        // Already bumped by stopScans above, so these listeners carry a value newer than any
        // earlier picker or session.
        val generation = searchGeneration
        lastHeartRateId = ""
        val session = HeartRateBleManager(requireContext())
        heartRateSession = session
        // The status listener and the bond helper get separate DeviceStatusListener variants
        // sharing the same generation.
        session.listen(DeviceStatusListener(this, generation, 0))
        val bondListener = DeviceStatusListener(this, generation, 1)
        session.bondHelper = ListenerAdapter(1, bondListener)
        session.runOnMainThread(ResetSensorTask(session, allowUnnamed))
    }

    /**
     * Starts the combined sensor search. During a recording it only shows a message. It ends the
     * heart-rate and ring flows, waits for permission if needed, clears old candidates and rows,
     * starts a BleScanManager under a new scanSession, and then begins the watch selection.
     */
    fun startSmartRingScan() {
        if (RunRecordingService.isServiceRunning()) {
            val context = requireContext()
            TextJoiner.showMessage(LanguageText.app, "\u8bad\u7ec3\u4e2d\u7531\u5f55\u5236\u670d\u52a1\u7ba1\u7406\u5df2\u9a8c\u8bc1\u8bbe\u5907\uff1b\u7ed3\u675f\u540e\u53ef\u91cd\u65b0\u641c\u7d22", context, 1)
            return
        }
        stopScans()
        smartRingSearchPending = false
        stopSmartRing("\u6212\u6307\u63a5\u5165\u5df2\u505c\u6b62 \u00b7 \u53ef\u4ece\u4e13\u7528\u5165\u53e3\u91cd\u65b0\u641c\u7d22")

        if (!hasBlePermissions()) {
            cadenceSearchPending = true
            requestPermissions(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                94
            )
            return
        }

        // The ring flow is cleared again here, with a new selectionSession, even though
        // stopSmartRing above already did so.
        cadenceSearchPending = false
        smartRingSearchPending = false
        dismissDialog()
        SelectionStore.reenableSelection(requireContext())
        selectionSession++
        smartRingSession?.let {
            it.requestScanStop()
            smartRingSession = null
        }
        setSmartRingStatus(R.color.rowing_text_secondary, "\u6212\u6307\u63a5\u5165\u5df2\u505c\u6b62 \u00b7 \u53ef\u4ece\u4e13\u7528\u5165\u53e3\u91cd\u65b0\u641c\u7d22")
        cscSession?.refresh()
        cscCandidateMap.clear()
        cpsCandidates.clear()
        activeSearchKey = null
        deviceListContainer?.removeAllViews()
        // Incremented before use, so the DialogBuilder callback carries the current search's
        // generation.
        val generation = ++scanSession
        val manager = BleScanManager(requireContext(), DialogBuilder(this, generation, 12))
        cscSession = manager
        manager.runOnMain(ScanStartTask(manager, 0))
        startSelection()
    }

    /**
     * Starts the ring connection. During a recording it only shows a message. It ends the
     * heart-rate flow and the combined search, waits for permission if needed, and then opens a
     * HeartRateBleManager session under a new selectionSession.
     */
    fun startSmartRingConnect() {
        if (RunRecordingService.isServiceRunning()) {
            val context = requireContext()
            TextJoiner.showMessage(LanguageText.app, "\u8bad\u7ec3\u4e2d\u7531\u5f55\u5236\u670d\u52a1\u7ba1\u7406\u5fc3\u7387\uff1b\u7ed3\u675f\u8bad\u7ec3\u540e\u518d\u63a5\u5165\u6212\u6307", context, 1)
            return
        }
        stopScans()
        cadenceSearchPending = false
        scanSession++
        cscSession?.let {
            it.refresh()
            cscSession = null
        }

        if (hasBlePermissions().not()) {
            smartRingSearchPending = true
            cadenceSearchPending = false
            setSmartRingStatus(R.color.rowing_text_secondary, "\u7b49\u5f85\u84dd\u7259\u626b\u63cf/\u8fde\u63a5\u6388\u6743 \u00b7 \u5c1a\u672a\u5f00\u59cb\u641c\u7d22\u6212\u6307")
            requestPermissions(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                94
            )
            return
        }

        smartRingSearchPending = false
        dismissDialog()
        SelectionStore.reenableSelection(requireContext())

        cscSession?.let { it.runOnMain(ScanStartTask(it, 2)) }
        activeSearchKey = null

        smartRingSession?.requestScanStop()

        // Incremented before the listeners are built, so callbacks from any earlier ring session
        // no longer match.
        val myEpoch = ++selectionSession
        lastPowerId = ""

        val session = HeartRateBleManager(requireContext())
        smartRingSession = session
        session.listen(DeviceStatusListener(this, myEpoch, 2))
        val bondListener = DeviceStatusListener(this, myEpoch, 3)
        session.bondHelper = ListenerAdapter(1, bondListener)
        session.runOnMainThread(ActionRunner(0, session))
    }

    /**
     * The search window ended with devices seen but none chosen (SELECT_DEVICE): the heart-rate or
     * ring candidates of that search are listed so the user picks their own device.
     */
    fun showSourcePicker(session: HeartRateBleManager?, ring: Boolean) {
        if (session == null || !isAdded) return
        // Each scanResults value is a pair whose second item is the candidate. The list follows
        // the map's iteration order, and the labels are the candidate names.
        val candidates = session.scanResults.values.map { it.second }
        if (candidates.isEmpty()) return
        val builder = DialogBuilder(requireContext())
        builder.setTitle(if (ring) R.string.device_pick_ring else R.string.device_pick_heart_rate)
        val labels = candidates.map { it.name as CharSequence }.toTypedArray()
        // The ring picker replaces the previous ring dialog and captures selectionSession. Its
        // cancel goes to CancelImportListener.
        if (ring) {
            dismissDialog()
            builder.setItems(labels, DialogChoiceListener2(this, selectionSession, candidates, 2))
            val picker = builder.buildDialog()
            picker.setOnCancelListener(CancelImportListener(this, selectionSession))
            dialog = picker
            picker.show()
            return
        }
        // An older heart-rate picker is closed with its listeners removed, so closing it does not
        // run the cancel handling for the new search.
        pairingDialog?.let {
            it.setOnCancelListener(null)
            it.setOnDismissListener(null)
            it.dismiss()
        }
        // The heart-rate picker captures searchGeneration. It adds cancel and search-again
        // buttons, and a dismiss listener that receives the dialog itself.
        val generation = searchGeneration
        builder.setItems(labels, SourcePickListener(this, generation, session, candidates))
        builder.setNegativeButton(R.string.cancel, DialogChoiceListener2(this, generation, session, 0))
        builder.setNeutralButton(R.string.device_pick_search_again, DialogChoiceListener2(this, generation, session, 1))
        val picker = builder.buildDialog()
        picker.setOnCancelListener(HeartRateCancelListener(this, generation, session))
        picker.setOnDismissListener(DialogDismissListener(this, picker, 0))
        pairingDialog = picker
        picker.show()
    }

    /**
     * Writes only while attached, because the colour lookup needs requireContext.
     */
    fun setSmartRingStatus(colorRes: Int, message: String) {
        if (isAdded) {
            smartRingStatus?.let {
                it.text = message
                it.setTextColor(ContextCompat.getColor(requireContext(), colorRes))
            }
        }
    }

    /**
     * Ends the heart-rate flow. It clears both pending flags, bumps searchGeneration, closes the
     * picker without running its listeners, hides the fallback button, and stops the session after
     * detaching its listeners.
     */
    fun stopScans() {
        heartRateSearchPending = false
        heartRateSearchFallback = false
        searchGeneration++

        pairingDialog?.let {
            it.setOnCancelListener(null)
            it.setOnDismissListener(null)
            it.dismiss()
            pairingDialog = null
        }

        heartRateFallbackBtn?.visibility = View.GONE

        heartRateSession?.let {
            it.statusListener = null
            it.bondHelper = null
            it.requestScanStop()
            heartRateSession = null
        }
    }

    fun clearPendingState() {
        scanResult = null
        pendingName = null
        pendingAddress = null
        // The field is emptied before dismiss, so it is already null while the dialog closes.
        val scanner = heartRateScanner
        heartRateScanner = null
        if (scanner != null && scanner.isShowing) {
            scanner.dismiss()
        }
    }

    /**
     * The cancel listener is removed first, so closing the ring picker from code does not run the
     * handling meant for a user cancel.
     */
    fun dismissDialog() {
        dialog?.let {
            it.setOnCancelListener(null)
            it.dismiss()
            dialog = null
        }
    }

    /**
     * Checks the same permission set that the three flows request under code 94.
     */
    fun hasBlePermissions(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Releases everything onViewCreated and the scans set up: pending state, refresher, receiver,
     * watch retries and listener, the heart-rate, ring and combined flows with their generations,
     * and finally the view references.
     */
    override fun onDestroyView() {
        clearPendingState()
        uiHandler.removeCallbacks(statusRefresher)

        appContext?.let {
            it.unregisterReceiver(locationReceiver)
            appContext = null
        }
        uiHandler.removeCallbacks(statusRefresher)

        cycleCounter++
        mainHandler.removeCallbacksAndMessages(null)

        // clearCallback needs requireContext, so it runs only while attached; the field is dropped
        // either way.
        if (garminListener != null && isAdded) {
            JaldaRenManager.getInstance(requireContext()).clearCallback(garminListener!!)
        }
        garminListener = null

        stopScans()
        heartRateFallbackBtn = null
        scanSession++
        cadenceSearchPending = false
        smartRingSearchPending = false
        dismissDialog()

        selectionSession++
        smartRingSession?.let {
            it.requestScanStop()
            smartRingSession = null
        }

        cscSession?.let {
            it.refresh()
            cscSession = null
        }
        cscCandidateMap.clear()
        cpsCandidates.clear()
        activeSearchKey = null
        heartRateSearchStatus = null
        deviceListContainer = null

        // Nulled so later updates through these fields do nothing.
        qualerixRevokeBtn = null
        qualerixActionBtn = null
        qualerixStatus = null
        qualerixDismissBtn = null
        qualerixContinuityStatus = null
        garminActionBtn = null
        garminStatus = null
        garminRemoveBtn = null
        powerRemoveBtn = null
        cadenceRemoveBtn = null
        wheelRemoveBtn = null
        heartRateRemoveBtn = null
        smartRingStatus = null
        heartRateStatus = null
        cadenceStatus = null
        wheelSizeStatus = null
        powerStatus = null
        powerSourceStatus = null
        appleWatchStatus = null
        appleWatchActionBtn = null

        super.onDestroyView()
    }

    /**
     * Shows an information dialog. The title gets a localized suffix, and the message has one
     * fixed phrase replaced before a localized paragraph is appended. The positive button is wired
     * to ConfirmDialogClickListener, and the negative button only closes.
     */
    fun showHeartRateDialog(title: String, message: String) {
        val builder = DialogBuilder(requireContext())
        builder.setTitle(TextJoiner.appendLocalized(LanguageText.app, " \u00b7 \u5fc3\u7387\u4e0e\u8fd0\u52a8\u6570\u636e", StringBuilder(title)))
        builder.setMessage(
            TextJoiner.appendLocalized(
                LanguageText.app,
                "\n\n\u70b9\u51fb\u63a5\u6536\u540e\u5148\u641c\u7d22\u84dd\u7259\u5fc3\u7387\u5019\u9009\uff0c\u624b\u9009\u540e\u6838\u9a8c\uff1b\u53ea\u6709\u6536\u5230\u6709\u6548\u5fc3\u7387\u624d\u663e\u793a\u5b9e\u65f6\u8fde\u63a5\u3002\u672a\u627e\u5230\u65f6\u53ef\u518d\u641c\u7d22\u9644\u8fd1\u5e7f\u64ad\u8bbe\u5907\uff0c\u5217\u8868\u4e2d\u7684\u8bbe\u5907\u4ecd\u9700\u6838\u9a8c\u3002Android 9\u201311 \u8fd8\u9700\u5f00\u542f\u7cfb\u7edf\u4f4d\u7f6e\u670d\u52a1\u3002",
                StringBuilder().append(message.replace("\u4e00\u952e\u641c\u7d22", "\u63a5\u6536\u5fc3\u7387\u5e7f\u64ad"))
            )
        )
        builder.setNegativeButton(localize(LanguageText.app, "\u77e5\u9053\u4e86"), null)
        builder.setPositiveButton(localize(LanguageText.app, "\u63a5\u6536\u5fc3\u7387\u5e7f\u64ad"), ConfirmDialogClickListener(this, 0))
        builder.show()
    }

    companion object {
        @JvmStatic
        fun postStatus(fragment: FitnessDevicesFragment, msg: String) {
            // Callable from any thread: a new main-looper Handler posts the work, with the
            // fragment and message, to the UI thread.
            Handler(Looper.getMainLooper()).post(ActionRunnable3(fragment, 27, msg))
        }
    }
}
