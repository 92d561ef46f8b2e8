/*
 * Routes a click on the fitness devices screen to one of twenty-four numbered cases or a default,
 * chosen by the integer fixed at construction. The cases start or cancel sensor scans, clear
 * stored sensor selections, edit the wheel circumference, drive the HUD session, show information
 * dialogs and open other activities. The listener keeps no state beyond the fragment and the id,
 * and every case reads and changes the host fragment's fields directly. Branches that change
 * shared singletons (the watch session manager and its settings, the HUD session with its trip
 * state and retry gate) lock them first and update the UI after the lock is released. Cases that
 * need a precondition, such as no running recording, a logged-in account or a stored token, check
 * it first; when it fails they show a toast and return.
 */
package app.ui4

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.achievements.AppSupport
import app.ble.CscSensorManager
import app.ble.PendingGuard
import app.ble.PlanStore
import app.ble.ScanStartTask
import app.ble.SelectionStore
import app.ble.SensorUtil
import app.jaldaren.session.JaldaRenManager
import app.jaldaren.session.VersionedValue
import app.device.CaptureStepTask
import app.device.GlassAuthHelper
import app.device.HudSessionManager
import app.device.RetryGate
import app.device.TokenSession
import app.device.TripState
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.journey.DialogActionListener
import app.journey.TextJoiner
import app.onboarding.OnboardingDrafts
import app.plan.TrainingPlanUtils
import app.workout.CoachHelpers as RecordingHelper
import app.route.RouteUtils
import app.session.Account
import app.session.SessionManager
import compat.ColorResolver
import app.ui.dialog.DialogBuilder
import com.example.relay_apk.R
import com.example.relay_apk.ui.DialogClickHandler2
import com.example.relay_apk.ui.HuaweiHealthActivity
import com.example.relay_apk.ui.SportsPlatformsActivity
import com.example.relay_apk.ui.TrainerControlActivity
import com.garmin.android.connectiq.IQDevice
import com.qualerix.cxr.link.CXRLink
import tianditu.TiandituTileSource
import java.util.ArrayList

/** Dispatches clicks on the fitness devices screen to the fragment action selected by [actionId]. */
class ActionClickListener3(
    val fragment: FitnessDevicesFragment,
    val actionId: Int
) : View.OnClickListener {

    /**
     * Tears down this app's watch connection without touching the pairing itself. Host-side
     * cleanup runs first, then the manager and settings are reset under their locks, and the
     * status refresh and toast run after the locks are released.
     */
    private fun forgetGarminDevices(view: View) {
        val host = this.fragment
        // The counter increment and the clearing of the fragment's main handler happen before any
        // lock is taken. Any fragment work queued earlier is therefore removed before the manager
        // is torn down.
        host.cycleCounter++
        host.mainHandler.removeCallbacksAndMessages(null as Any?)
        val manager = JaldaRenManager.getInstance(host.requireContext())
        // The manager lock covers the whole teardown, and the settings lock is nested inside it.
        // Other code that takes both locks must take them in the same order, or the two can
        // deadlock.
        synchronized(manager) {
            val settings: PlanStore = manager.settings
            synchronized(settings) {
                // These three settings fields change together under the settings lock, so any
                // reader that also locks settings sees them consistent with each other.
                settings.ready = false
                settings.sequence += 1L
                settings.store = null
            }
            // Each of the three session ids goes back to -1 when the devices are forgotten.
            manager.sessionStamp = -1L
            manager.sessionId = -1L
            manager.pendingSessionId = -1L
            // Marks the selection as removed and drops the stored primary device id and name.
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            manager.appContext.getSharedPreferences("fpsr_garmin", 0)
                .edit()
                .putBoolean("selection_removed", true)
                .remove("primary_device_id")
                .remove("primary_device_name")
                .apply()
            manager.needsRetry = false
            manager.handler.removeCallbacksAndMessages(null as Any?)
            // The copy is taken before devices.clear() below, so the disconnect callbacks and
            // status notifications can still iterate the devices that were connected.
            val devices = ArrayList(manager.devices)
            settings.bumpSequence()
            try {
                // An exception from unregistering is caught, so the list is still cleared and
                // listeners are still notified.
                manager.jaldaRen.unregisterAllForEvents()
            } catch (e: Exception) {
                e.message
            }
            manager.devices.clear()
            // When no callback is set, the devices are only reported to the device listeners
            // below.
            val callback = manager.callback
            if (callback != null) {
                for (iQDevice in devices as ArrayList<IQDevice>) {
                    callback.onDeviceDisconnected(iQDevice)
                }
            }
            // One listener snapshot is taken and reused, so every device's disconnect status is
            // reported against the same snapshot.
            val snapshot: VersionedValue = manager.deviceListeners.snapshot()
            for (iQDevice in devices as ArrayList<IQDevice>) {
                manager.notifyDeviceStatus(iQDevice, false, snapshot)
            }
        }
        // Runs after the manager lock is released, so the status UI reflects the cleared device
        // list.
        host.updateGarminStatus()
        TextJoiner.showToast(LanguageText.app, "\u5df2\u79fb\u9664\u672c\u5e94\u7528\u624b\u8868\u8fde\u63a5\uff1bGarmin Connect \u914d\u5bf9\u4fdd\u7559", host.requireContext(), 0)
    }

    /**
     * Dispatches on the actionId fixed at construction. Any id without a case falls through to the
     * ring connect.
     */
    override fun onClick(view: View) {
        // Stays null unless case 21 finds a logged-in account. It is declared outside the when so
        // that case can test it after the lookup.
        var intent: Intent? = null
        when (this.actionId) {
            0 -> {
                // Cases 0 and 1 differ only in the flag passed to startHeartRateScan.
                this.fragment.startHeartRateScan(false)
                return
            }

            1 -> {
                this.fragment.startHeartRateScan(true)
                return
            }

            // Removes the heart rate selection. The steps stop scans and pending searches, queue
            // ScanStartTask mode 2 on the CSC session, stop the smart ring session, clear the
            // stored HEART_RATE selection and reset the status widgets.
            2 -> {
                val host = this.fragment
                host.stopScans()
                host.heartRateFallbackBtn?.visibility = View.GONE
                host.cadenceSearchPending = false
                host.smartRingSearchPending = false
                host.dismissDialog()
                val scan = host.cscSession
                if (scan != null) {
                    // The task runs through the session's runOnMain, and nothing is queued when no
                    // CSC session exists.
                    scan.runOnMain(ScanStartTask(scan, 2))
                }
                host.selectionSession++
                val ring = host.smartRingSession
                if (ring != null) {
                    ring.requestScanStop()
                    // The field is set to null after the stop request, so the fragment no longer
                    // holds a ring session that has been asked to stop.
                    host.smartRingSession = null
                }
                // Clears the stored selection under the key HEART_RATE with a null third argument.
                SelectionStore.clearSelection(host.requireContext(), "HEART_RATE", null as String?)
                host.activeSearchKey = null
                val statusView = host.heartRateStatus
                // Text and color change only when the status view exists. The color call reads the
                // field again with a safe call.
                if (statusView != null) {
                    statusView.text = LanguageStrings.localize(
                        LanguageText.app,
                        "\u5df2\u79fb\u9664 \u00b7 \u70b9\u51fb\u641c\u7d22\u53ef\u91cd\u65b0\u9009\u62e9\u4e00\u679a\u5fc3\u7387\u8bbe\u5907"
                    )
                    host.heartRateStatus?.setTextColor(ColorResolver.resolve(host.requireContext(), R.color.fpsr_color_chart_generic))
                }
                host.heartRateRemoveBtn?.visibility = View.GONE
                // The ring status line is updated even when the heart rate status view is absent.
                host.setSmartRingStatus(
                    R.color.fpsr_color_chart_generic,
                    "\u6212\u6307\u63a5\u5165\u5df2\u7ed3\u675f \u00b7 \u672a\u4fdd\u7559\u4e3b\u5fc3\u7387\u8bbe\u5907"
                )
                return
            }

            // Opens a dialog to edit the wheel circumference, but only when no recording service
            // is running and a usable wheel sensor is stored.
            3 -> {
                val host = this.fragment
                if (RecordingHelper.isServiceRunning()) {
                    TextJoiner.showToast(
                        LanguageText.app,
                        "\u8bf7\u7ed3\u675f\u5f53\u524d\u9a91\u884c\u540e\u8c03\u6574\u8f6e\u5468\u957f",
                        host.requireContext(),
                        0
                    )
                    return
                }
                // Blocks editing unless a wheel address is stored, or else a CSC address is stored
                // with no separate cadence address. Example: wheel null with cadence set is
                // blocked. Wheel, cadence and CSC all null is blocked. Wheel null, cadence null
                // and CSC set is allowed. Any stored wheel address is allowed.
                if (SensorUtil.getWheelAddress(host.requireContext()) == null &&
                    (SensorUtil.getCadenceAddress(host.requireContext()) != null || SensorUtil.getCscAddress(host.requireContext()) == null)
                ) {
                    TextJoiner.showToast(LanguageText.app, "\u8bf7\u5148\u4e00\u952e\u641c\u7d22\u5e76\u9a8c\u8bc1\u8f6e\u901f\u8ba1", host.requireContext(), 0)
                    return
                }
                val input: TextView = EditText(host.requireContext())
                // 2 is InputType.TYPE_CLASS_NUMBER, so the field accepts digits only.
                input.inputType = 2
                // Prefilled only when a circumference is stored; otherwise the field starts empty
                // and shows the hint.
                val integer = CscSensorManager.loadWheelCircumference(host.requireContext())
                if (integer != null) {
                    input.text = integer.toString()
                }
                input.hint = LanguageStrings.localize(LanguageText.app, "\u4f8b\u5982\u6309\u8f6e\u80ce\u5b9e\u6d4b\u5468\u957f\u586b\u5199\uff0c\u5355\u4f4d mm")
                // 20 dp is converted to pixels and applied as left and right padding only.
                val padding = host.dpToPx(20f)
                val layout = LinearLayout(host.requireContext())
                layout.setPadding(padding, 0, padding, 0)
                layout.addView(input)
                val dialogBuilder = DialogBuilder(host.requireContext())
                (dialogBuilder.target as androidx.appcompat.app.e_2).d =
                    LanguageStrings.localize(LanguageText.app, "\u8bbe\u7f6e\u672c\u8f66\u8f6e\u5468\u957f")
                val message = LanguageStrings.localize(
                    LanguageText.app,
                    "\u8bf7\u6309\u8f66\u8f6e\u5b9e\u9645\u6eda\u52a8\u4e00\u5708\u6d4b\u91cf\uff1b\u4e0d\u586b\u65f6\u4ecd\u53ef\u8bfb\u53d6\u8e0f\u9891\uff0c\u4f46\u4e0d\u4f1a\u8ba1\u7b97\u4f20\u611f\u5668\u8f6e\u901f\u3002\u8303\u56f4 500\u20134000 mm\u3002"
                )
                val params = dialogBuilder.target as androidx.appcompat.app.e_2
                params.f = message
                params.t = layout
                // Saving is handled by DialogActionListener, which receives the host, code 18 and
                // the input field, and reads the entered text when the button is pressed.
                dialogBuilder.setPositiveButton(
                    LanguageStrings.localize(LanguageText.app, "\u4fdd\u5b58"),
                    DialogActionListener(
                        host,
                        18,
                        input
                    )
                )
                dialogBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u53d6\u6d88"), null as DialogInterface.OnClickListener?)
                dialogBuilder.show()
                return
            }

            4 -> {
                // Cases 4 and 5 differ only in the flag passed to removeCscSelection.
                this.fragment.removeCscSelection(true)
                return
            }

            5 -> {
                this.fragment.removeCscSelection(false)
                return
            }

            6 -> {
                val host = this.fragment
                // The stored CPS address is passed as it is, and it may be null when no power
                // sensor was saved.
                host.removeSensorSelection("CPS", SensorUtil.getCpsAddress(host.requireContext()))
                return
            }

            7 -> {
                // Takes one of three paths. With no token it starts authorization. With a token
                // while the HUD is suspended it builds a diagnostic snapshot and offers a refresh.
                // Otherwise it reconnects or requests a HUD refresh.
                val host = this.fragment
                if (!GlassAuthHelper.hasToken(host.requireContext())) {
                    GlassAuthHelper.startAuthorization(host.requireActivity(), false)
                    // The status panel is refreshed only when the fragment has one.
                    val panel = host.qualerixStatus
                    if (panel != null) {
                        host.updateQualerixStatus()
                    }
                } else {
                    val hudSession = HudSessionManager.getInstance(host.requireContext())
                    if (hudSession.hudState.isSuspended()) {
                        // Returns without a toast when the HUD is not connected, the fragment is
                        // detached or there is no status panel.
                        if (!hudSession.isConnected() || !host.isAdded || host.qualerixStatus == null) {
                            return
                        }
                        // heartRateScanner holds the diagnostic dialog assigned below. While that
                        // dialog is showing, further clicks are ignored, so only one diagnostic
                        // dialog is open at a time.
                        if (host.heartRateScanner?.isShowing == true) {
                            return
                        }
                        // A snapshot is only built when link, authorization and trip data all agree.
                        val tokenSession: TokenSession? = synchronized(hudSession) {
                            val session = SessionManager(hudSession.context)
                            // Each missing prerequisite (link, address, non-blank address, user
                            // key) makes the locked block return null, and that null leads to the
                            // not-ready toast below.
                            val link: CXRLink = hudSession.link ?: return@synchronized null
                            val address = hudSession.deviceAddress ?: return@synchronized null
                            if (address.isBlank()) return@synchronized null
                            val tripId = hudSession.dataStore.tripId
                            val routeId = hudSession.dataStore.routeId
                            val userKey = AppSupport.currentUserKey(session) ?: return@synchronized null
                            val elapsedRealtime = SystemClock.elapsedRealtime()
                            // With both ids null, the state matches only if no trip is stored and
                            // no fresh payload exists. Otherwise both ids must be non-null, tripId
                            // must equal userKey, and data must be available. Example: tripId set
                            // but routeId null gives false.
                            val matched = if (tripId == null && routeId == null) {
                                !hudSession.dataStore.hasTrip() && hudSession.dataStore.getPayloadIfFresh(elapsedRealtime) == null
                            } else {
                                tripId != null && routeId != null && tripId == userKey && hudSession.isDataAvailable(elapsedRealtime)
                            }
                            val isMatch = if (matched) 1 else 0
                            // The suspended state is checked again here because the check above
                            // ran before the lock was taken. The session token, client epoch and
                            // stored cxr_token must also equal the HUD's last user id, last device
                            // id and device address.
                            if (hudSession.featureEnabled && hudSession.hudState.isSuspended() && isMatch != 0 &&
                                session.getToken() == hudSession.lastUserId &&
                                session.clientEpoch() == hudSession.lastDeviceId &&
                                GlassAuthHelper.getPrefs(hudSession.context).getString("cxr_token", null as String?) == address
                            ) {
                                val sessionEpoch = hudSession.sessionEpoch
                                val tripState: TripState = hudSession.dataStore
                                // The trip version is read under the trip state lock. The guard's
                                // epoch and armed flag are read together under the guard lock, so
                                // the PendingGuard copy holds one consistent pair.
                                val version = synchronized(tripState) {
                                    tripState.version
                                }
                                val token = session.getToken()
                                val clientEpoch = session.clientEpoch()
                                val guard: RetryGate = hudSession.hudState
                                val guardState = synchronized(guard) {
                                    val epoch = guard.epoch
                                    val armed = guard.armed
                                    PendingGuard().also {
                                        it.counter = epoch
                                        it.active = armed
                                    }
                                }
                                // The snapshot keeps the same elapsedRealtime value used for the
                                // freshness checks above, so later comparisons refer to the moment
                                // of this check.
                                TokenSession(
                                    link,
                                    sessionEpoch,
                                    tripId,
                                    routeId,
                                    userKey,
                                    version, token, clientEpoch, address,
                                    guardState,
                                    elapsedRealtime
                                )
                            } else {
                                null
                            }
                        }
                        // Any failed prerequisite gives the same long toast; the user is not told
                        // which check failed.
                        if (tokenSession == null) {
                            Toast.makeText(host.requireContext(), R.string.hud_diag_not_ready, Toast.LENGTH_LONG).show()
                            return
                        }
                        val session = SessionManager(host.requireContext())
                        // The snapshot and the session's user id, client epoch and draft key are
                        // stored on the fragment before the dialog is built.
                        host.locationRequest = tokenSession
                        host.selectionTimestamp = session.userId
                        host.pendingName = session.clientEpoch()
                        host.pendingAddress = OnboardingDrafts.getUserDraftKey(session)
                        val dialogBuilder = DialogBuilder(host.requireContext())
                        dialogBuilder.setTitle(R.string.hud_diag_title)
                        val params = dialogBuilder.target as androidx.appcompat.app.e_2
                        params.f = params.a.getText(R.string.hud_diag_refresh_hint)
                        dialogBuilder.setNeutralButton(R.string.realtime_close, null as DialogInterface.OnClickListener?)
                        // The send button passes the snapshot and the HUD session to
                        // DialogClickHandler2 with code 14.
                        dialogBuilder.setPositiveButton(R.string.hud_diag_send_refresh, DialogClickHandler2(host, tokenSession, hudSession, 14))
                        val dialog = dialogBuilder.buildDialog()
                        // Stored before show() so the isShowing check above can see it.
                        // DialogDismissListener with code 1 receives the host and this dialog when
                        // it is dismissed.
                        host.heartRateScanner = dialog
                        dialog.setOnDismissListener(DialogDismissListener(host, dialog, 1))
                        dialog.show()
                        return
                    }
                    // When the HUD is not ready, the status text is changed and authorization is
                    // checked again instead of a refresh being attempted.
                    if (!hudSession.isReady()) {
                        host.qualerixStatus?.text = LanguageStrings.localize(LanguageText.app, "\u6b63\u5728\u91cd\u8fde\u773c\u955c\u2026")
                        GlassAuthHelper.checkAuthorization(host.requireActivity())
                        return
                    }
                    // The result of tryRefreshHud picks one of two toast texts; nothing else
                    // depends on it.
                    val refreshHud = hudSession.tryRefreshHud()
                    val context: Context = host.requireContext()
                    val text = if (refreshHud) {
                        "\u5df2\u8bf7\u6c42\u773c\u955c\u663e\u793a\uff0c\u8bf7\u67e5\u770b\u773c\u955c"
                    } else {
                        "\u63a8\u9001\u672a\u53d1\u8d77\uff0c\u8bf7\u68c0\u67e5\u773c\u955c\u8fde\u63a5"
                    }
                    TextJoiner.showToast(LanguageText.app, text, context, 0)
                }
                return
            }

            // Only asks for confirmation. The positive button's ConfirmDialogClickListener, code
            // 1, carries out the action, and cancel has no listener.
            8 -> {
                val host = this.fragment
                val dialogBuilder = DialogBuilder(host.requireContext())
                (dialogBuilder.target as androidx.appcompat.app.e_2).d =
                    LanguageStrings.localize(LanguageText.app, "\u89e3\u9664 Qualerix \u6388\u6743")
                (dialogBuilder.target as androidx.appcompat.app.e_2).f =
                    LanguageStrings.localize(
                        LanguageText.app,
                        "\u5c06\u65ad\u5f00\u773c\u955c\u5e76\u6e05\u9664\u672c\u673a\u6388\u6743\uff0c\u4e0b\u6b21\u9700\u5728\u624b\u673a\u4e0a\u91cd\u65b0\u6388\u6743\u3002"
                    )
                dialogBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "\u53d6\u6d88"), null as DialogInterface.OnClickListener?)
                dialogBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "\u89e3\u9664\u6388\u6743"), ConfirmDialogClickListener(host, 1))
                dialogBuilder.show()
                return
            }

            9 -> {
                val host = this.fragment
                val hudSession = HudSessionManager.getInstance(host.requireContext())
                // Read before the reset below, so the toast reflects the HUD state from before
                // this click.
                val suspended = hudSession.hudState.isSuspended()
                // The request fields, streaming and HUD state are cleared together under the HUD
                // session lock. CaptureStepTask step 4 is posted and runs later on the handler's
                // thread, after the lock is released.
                synchronized(hudSession) {
                    hudSession.activeRequest = null
                    hudSession.stopStreaming()
                    hudSession.hudState.reset()
                    hudSession.lastRequest = null
                    hudSession.handler.post(CaptureStepTask(hudSession, 4))
                }
                host.updateQualerixStatus()
                // A suspended HUD gives the resource-string toast. Otherwise a text toast is shown
                // with duration flag 1.
                if (suspended) {
                    Toast.makeText(host.requireContext(), R.string.hud_feature_resumed, Toast.LENGTH_LONG).show()
                    return
                } else {
                    TextJoiner.showToast(
                        LanguageText.app,
                        "\u773c\u955c\u663e\u793a\u5df2\u505c\u6b62\uff0c\u624b\u673a\u8fd0\u52a8\u8bb0\u5f55\u7ee7\u7eed\uff1b\u70b9\u91cd\u63a8 HUD \u53ef\u6062\u590d",
                        host.requireContext(),
                        1
                    )
                    return
                }
            }

            10 -> {
                // Opens the background location guide from the hosting activity rather than from
                // the fragment.
                RecordingHelper.showBackgroundLocationGuide(this.fragment.requireActivity())
                return
            }

            11 -> {
                // Cases 11, 12, 14 and 15 all use showHeartRateDialog with a title and message;
                // case 15 takes both from string resources.
                this.fragment.showHeartRateDialog(
                    "Garmin",
                    "\u5148\u6309\u624b\u8868\u578b\u53f7\u7684\u5b98\u65b9\u624b\u518c\u5f00\u542f\u84dd\u7259\u5fc3\u7387\u5e7f\u64ad\u5e76\u4fdd\u6301\u4f69\u6234\uff0c\u518d\u70b9\u63a5\u6536\u5fc3\u7387\u5e7f\u64ad\u3002\n\n\u5e76\u975e\u6240\u6709 Garmin \u578b\u53f7\u90fd\u652f\u6301\u84dd\u7259\u5fc3\u7387\u5e7f\u64ad\uff1b\u53ea\u6709 ANT+ \u7684\u5e7f\u64ad\u65e0\u6cd5\u5728\u6b64\u63a5\u6536\u3002Garmin Connect \u914d\u5bf9\u53ca Connect IQ \u8868\u7aef\u5e94\u7528\u662f\u72ec\u7acb\u8fde\u63a5\u65b9\u5f0f\uff0c\u4e0d\u80fd\u8bc1\u660e\u5fc3\u7387\u5e7f\u64ad\u5df2\u7ecf\u63a5\u901a\u3002"
                )
                return
            }

            12 -> {
                this.fragment.showHeartRateDialog(
                    "\u5c0f\u7c73",
                    "\u5148\u5728\u8bbe\u5907\u4e0a\u5f00\u542f Share HR\uff08\u5fc3\u7387\u5e7f\u64ad\uff09\uff0c\u4fdd\u6301\u4f69\u6234\uff0c\u518d\u70b9\u51fb\u63a5\u6536\u5fc3\u7387\u5e7f\u64ad\u3002\n\n\u5e76\u975e\u6240\u6709\u5c0f\u7c73\u624b\u8868/\u624b\u73af\u90fd\u652f\u6301\uff1b\u5e7f\u64ad\u671f\u95f4\u9700\u4fdd\u6301\u84dd\u7259\u8fde\u63a5\u6761\u4ef6\u3002\u5c0f\u7c73\u8fd0\u52a8\u5065\u5eb7 SDK / \u4e91\u670d\u52a1\u662f\u53e6\u4e00\u6761\u9700\u5ba1\u6838\u7684\u63a5\u5165\u8def\u5f84\uff0c\u672c\u7248\u5c1a\u672a\u96c6\u6210\u3002"
                )
                return
            }

            13 -> {
                val host = this.fragment
                // Opens the activity directly without any precondition check.
                host.startActivity(Intent(host.requireContext(), HuaweiHealthActivity::class.java))
                return
            }

            14 -> {
                this.fragment.showHeartRateDialog(
                    "iGPSPORT",
                    "\u5524\u9192\u5e76\u4f69\u6234\u652f\u6301\u84dd\u7259\u5e7f\u64ad\u7684\u5fc3\u7387\u8bbe\u5907\uff0c\u518d\u626b\u63cf\u3002\u7801\u8868\u80fd\u591f\u63a5\u6536\u5fc3\u7387\uff0c\u4e0d\u4ee3\u8868\u5b83\u4f1a\u628a\u5fc3\u7387\u6216\u901f\u5ea6\u8f6c\u53d1\u7ed9\u624b\u673a\u3002\n\niGPSPORT \u63d0\u4f9b\u7ecf\u5ba1\u6838\u7684\u8fd0\u52a8\u8bb0\u5f55\u4e91\u540c\u6b65\u5e73\u53f0\uff0c\u672c\u7248\u5c1a\u672a\u63a5\u5165\uff1b\u9a91\u884c\u901f\u5ea6\u76ee\u524d\u6765\u81ea\u624b\u673a GPS\uff0c\u4e0d\u4f1a\u5192\u5145\u7801\u8868\u6570\u636e\u3002"
                )
                return
            }

            15 -> {
                this.fragment.showHeartRateDialog(
                    this.fragment.getString(R.string.ring_dialog_title),
                    this.fragment.getString(R.string.ring_dialog_message)
                )
                return
            }

            16 -> {
                // Refreshes the status with the flag set to false.
                this.fragment.refreshAppleWatchStatus(false)
                return
            }

            17 -> {
                val host = this.fragment
                // Until a status result exists, only a toast is shown and no dialog opens.
                if (host.scanResult == null) {
                    TextJoiner.showToast(LanguageText.app, "\u6b63\u5728\u83b7\u53d6 Apple \u5ba1\u6838\u72b6\u6001", host.requireContext(), 0)
                    return
                }
                val dialogBuilder = DialogBuilder(host.requireContext())
                (dialogBuilder.target as androidx.appcompat.app.e_2).d =
                    LanguageStrings.localize(LanguageText.app, "Apple Watch \u5ba1\u6838\u72b6\u6001")
                val status = host.scanResult!!
                // Builds the message line by line. Empty version and build strings are left out,
                // and so are timestamps for which formatTime returns null. When the result is
                // marked closed, a note is appended, and a closing note always follows.
                val builder = StringBuilder()
                builder.append(TiandituTileSource.describeStatus(status.listener as String))
                val client = status.client as String
                if (!client.isEmpty()) {
                    builder.append("\n\u7248\u672c\uff1a").append(client)
                }
                val permission = status.permission as String
                if (!permission.isEmpty()) {
                    builder.append("\n\u6784\u5efa\uff1a").append(permission)
                }
                val submitted = TiandituTileSource.formatTime(status.activeCalls as String)
                if (submitted != null) {
                    builder.append("\n\u63d0\u4ea4\uff1a").append(submitted)
                }
                val queried = TiandituTileSource.formatTime(status.executor as String)
                if (queried != null) {
                    builder.append("\n\u67e5\u8be2\uff1a").append(queried)
                }
                if (status.closed) {
                    builder.append("\n\nApple \u6682\u65f6\u4e0d\u53ef\u8fbe\uff0c\u5f53\u524d\u663e\u793a\u4e0a\u6b21\u6210\u529f\u67e5\u8be2\u7684\u72b6\u6001\u3002")
                }
                val message = builder.append("\n\nApple Watch App \u968f iPhone App \u4e00\u8d77\u5ba1\u6838\uff0c\u6ca1\u6709\u72ec\u7acb\u5ba1\u6838\u5355\u3002")
                    .toString()
                (dialogBuilder.target as androidx.appcompat.app.e_2).f = message
                dialogBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "\u77e5\u9053\u4e86"), null as DialogInterface.OnClickListener?)
                dialogBuilder.show()
                return
            }

            18 -> {
                // Starts the selection flow with no preconditions.
                this.fragment.startSelection()
                return
            }

            19 -> {
                // Passes the clicked view, which forgetGarminDevices receives but does not read.
                forgetGarminDevices(view)
                return
            }

            20 -> {
                // Rowing mode is entered only when no recording is running or paused and no route
                // is active for the current user key. Both blocks show the same toast.
                val host = this.fragment
                val currentUserKey = AppSupport.currentUserKey(SessionManager(host.requireContext()))
                if (RecordingHelper.isServiceRunning() ||
                    RecordingHelper.isRecordingPaused()
                ) {
                    TextJoiner.showToast(
                        LanguageText.app,
                        "\u8bf7\u5148\u7ed3\u675f\u5f53\u524d\u8fd0\u52a8\u6216\u5bfc\u822a\uff0c\u518d\u63a5\u5165\u5212\u8239\u673a",
                        host.requireContext(),
                        0
                    )
                    return
                }
                if (RouteUtils.getActiveRoute(currentUserKey) != null) {
                    TextJoiner.showToast(
                        LanguageText.app,
                        "\u8bf7\u5148\u7ed3\u675f\u5f53\u524d\u8fd0\u52a8\u6216\u5bfc\u822a\uff0c\u518d\u63a5\u5165\u5212\u8239\u673a",
                        host.requireContext(),
                        0
                    )
                    return
                }
                // saveSportMode returning false, for example with no usable user key, leads to the
                // login toast instead of opening the trainer screen.
                if (RecordingHelper.saveSportMode(host.requireContext(), currentUserKey, "rowing")) {
                    host.startActivity(
                        Intent(host.requireContext(), TrainerControlActivity::class.java)
                            .putExtra("trainer_machine_kind", "rowing")
                    )
                    return
                }
                TextJoiner.showToast(
                    LanguageText.app,
                    "\u8bf7\u5148\u767b\u5f55\u6216\u4f7f\u7528\u6e38\u5ba2\u6a21\u5f0f",
                    host.requireContext(),
                    0
                )
                return
            }

            21 -> {
                val host = this.fragment
                val context = host.requireContext()
                // Without an account, intent stays null and only the login toast is shown.
                val account = Account.fromSession(SessionManager(context))
                if (account != null) {
                    intent = Intent(context, SportsPlatformsActivity::class.java)
                        .putExtra("fpsr.fit.open_picker", true)
                        .putExtra("fpsr.fit.owner", account.owner)
                        .putExtra(
                            "fpsr.fit.login_authority",
                            TrainingPlanUtils.sha256Hex(account.authority)
                        )
                }
                if (intent == null) {
                    TextJoiner.showToast(
                        LanguageText.app,
                        "\u8bf7\u5148\u767b\u5f55\u672c\u4eba\u8d26\u53f7\u518d\u5bfc\u5165 FIT",
                        host.requireContext(),
                        1
                    )
                    return
                }
                host.startActivity(intent)
                return
            }

            22 -> {
                val host = this.fragment
                // Opens the platforms screen without the picker extras that case 21 adds.
                host.startActivity(Intent(host.requireContext(), SportsPlatformsActivity::class.java))
                return
            }

            23 -> {
                // Case 23 starts a smart ring scan, while every id without a case falls through to
                // startSmartRingConnect.
                this.fragment.startSmartRingScan()
                return
            }

            else -> {
                this.fragment.startSmartRingConnect()
                return
            }
        }
    }
}
