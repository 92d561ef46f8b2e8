/*
 * A single click listener serves five screens by dispatching on the integer in fields: it checks
 * an activation code and submits an unbind request, confirms an unbind, asks the HUD session to
 * update a route, saves a sport mode, or opens the coach screen from a push. Each constructor
 * stores its arguments in the same five untyped slots plus fields, and onClick casts them back to
 * the types its branch expects. Which slot holds which value differs per constructor, so a
 * constructor and its onClick branch must be changed together. Only the general constructor can
 * produce codes 0 and 2.
 */
package com.example.relay_apk.ui

import app.achievements.AppSupport
import aiui.util.BindingSupport
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.relay_apk.R
import com.example.relay_apk.push.PushOpenActivity
import com.example.relay_apk.push.PushReceiveWorker
import app.device.CaptureStepTask
import app.device.HudSessionManager
import app.device.RouteMapState
import app.ui4.ConditionCheck
import app.ui4.ProgressSaver
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import app.intercom.RouteDraft
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONException
import org.json.JSONObject
import push.PushStateStore
import app.route.TimedLabel
import app.session.BindingRecord
import app.session.PostJsonCallback
import app.session.SessionManager
import app.task.ActionRunnable
import app.workout.CoachHelpers

/** Click handler shared by several screens; [fields] selects which action runs. */
class ActionClickListener2 : View.OnClickListener {

    /**
     * Branch selector read on every click: 0 activation submit, 1 unbind confirm, 2 route connect,
     * 3 sport select, and any other value opens from a push.
     */
    @JvmField val fields: Int
    @JvmField val activity: Any
    /**
     * These slots carry different types per branch; for example dialogView is an EditText for 0, a
     * RouteMapState for 2, the sport code for 3 and the push state store for 4.
     */
    @JvmField val dialogView: Any?
    @JvmField val context: Any?
    @JvmField val expected: Any?
    @JvmField val confirmation: Any?

    constructor(
        activity: AppCompatActivity,
        dialogView: Any?,
        context: String,
        expected: Any?,
        confirmation: Any?,
        fields: Int,
    ) {
        // The caller chooses the branch here, so its arguments must match the casts in the branch
        // it names; for code 2, expected carries the session token and context carries the user
        // key.
        this.fields = fields
        this.activity = activity
        this.dialogView = dialogView
        this.context = context
        this.expected = expected
        this.confirmation = confirmation
    }

    constructor(
        activity: PushOpenActivity,
        pushState: PushStateStore,
        payload: JSONObject,
        owner: String,
        data: JSONObject,
    ) {
        // Fixed to the push branch; the payload goes into expected and the owner into context,
        // matching the casts in the else branch.
        fields = 4
        this.activity = activity
        dialogView = pushState
        expected = payload
        context = owner
        confirmation = data
    }

    constructor(
        activity: MainShellActivity,
        userKey: String,
        sportCode: String,
        onSaved: ActionRunnable,
        hud: sheet.SheetDialog,
    ) {
        // Fixed to the sport branch; the user key goes into context and the sport code into
        // dialogView, the reverse of what the parameter names suggest.
        fields = 3
        this.activity = activity
        context = userKey
        dialogView = sportCode
        expected = onSaved
        confirmation = hud
    }

    constructor(
        check: ConditionCheck,
        dialog: AlertDialog,
        button: Button,
        saver: ProgressSaver,
        label: TimedLabel,
    ) {
        // Fixed to the unbind-confirm branch; the condition check occupies the activity slot.
        fields = 1
        activity = check
        expected = dialog
        dialogView = button
        context = saver
        confirmation = label
    }

    /**
     * The casts are unchecked until the click, so a slot holding the wrong type throws
     * ClassCastException here rather than at construction.
     */
    override fun onClick(view: View?) {
        when (fields) {
            0 -> handleActivationSubmit(
                activity as AiuiBindingActivity,
                dialogView as EditText,
                context as String,
                expected as AlertDialog,
                confirmation as BindingRecord,
            )
            1 -> handleUnbindConfirm(
                activity as ConditionCheck,
                expected as AlertDialog,
                dialogView as Button,
                context as ProgressSaver,
                confirmation as TimedLabel,
            )
            2 -> handleRouteConnect(
                activity as SettingsActivity,
                dialogView as RouteMapState?,
                confirmation as HudSessionManager,
                context as String,
                expected as String?,
            )
            3 -> handleSportSelect(
                activity as MainShellActivity,
                dialogView as String,
                context as String,
                expected as ActionRunnable,
                confirmation as sheet.SheetDialog,
            )
            else -> handlePushOpen(
                activity as PushOpenActivity,
                dialogView as PushStateStore,
                expected as JSONObject,
                context as String,
                confirmation as JSONObject,
            )
        }
    }

    private fun handlePushOpen(settingsActivity: PushOpenActivity, pushState: PushStateStore, routeSnapshot: JSONObject, owner: String, routeId: JSONObject) {
        // Nothing opens unless the stored push state still matches the activity's current push
        // config and the worker agrees for this owner and payload.
        if (!pushState.bindingMatches(settingsActivity.pushConfig)) return
        if (PushReceiveWorker.shouldOpenCoach(
                settingsActivity.pushConfig,
                owner,
                routeSnapshot,
            )
        ) {
            settingsActivity.startActivity(
                Intent(
                    settingsActivity,
                    CompanionCoachActivity::class.java,
                ).putExtra("domain", routeId.optString("sport")),
            )
        }
    }

    private fun handleSportSelect(settingsActivity: MainShellActivity, activationSnapshot: String, userKey: String, onSaved: ActionRunnable, hud: sheet.SheetDialog) {
        // Only "indoor" is remapped, so "indoor" is saved as "rowing" while any other code, such
        // as "cycling", passes through unchanged.
        val code = if ("indoor" == activationSnapshot) "rowing" else activationSnapshot
        val normalizedInput = settingsActivity
        // Activation is true only when the activity is alive, userKey is still the signed-in user
        // and the recording check does not block; a user mismatch shows a toast instead.
        val activation = if (!normalizedInput.isFinishing && !settingsActivity.isDestroyed) {
            if (AppSupport.isCurrentUser(SessionManager(normalizedInput), userKey)) {
                !RunShareHelper.blockIfRecording(settingsActivity, userKey)
            } else {
                Toast.makeText(
                    settingsActivity,
                    settingsActivity.getString(R.string.session_user_mismatch),
                    Toast.LENGTH_SHORT,
                ).show()
                false
            }
        } else {
            false
        }
        var dismiss = activation
        // When the chosen mode equals the current one, nothing is saved but the sheet still
        // closes.
        if (activation && code != CoachHelpers.getCurrentSportMode(settingsActivity)) {
            if (CoachHelpers.saveSportMode(settingsActivity, userKey, code)) {
                onSaved.run()
            } else {
                Toast.makeText(
                    settingsActivity,
                    settingsActivity.getString(R.string.workout_sport_save_failed),
                    Toast.LENGTH_SHORT,
                ).show()
                // A failed save leaves the sheet open, while success runs the callback and then
                // dismisses.
                dismiss = false
            }
        }
        if (dismiss) hud.dismiss()
    }

    private fun handleRouteConnect(settingsActivity: SettingsActivity, expected: RouteMapState?, code: HudSessionManager, routeInput: String, dialogView: String?) {
        val session = SessionManager(settingsActivity)
        // Any stale state aborts silently: an inactive or closing activity, a missing or
        // unavailable captured route, or a changed user key or session token.
        if (!settingsActivity.active ||
            settingsActivity.isFinishing ||
            settingsActivity.isDestroyed ||
            expected == null ||
            !expected.available ||
            routeInput != AppSupport.currentUserKey(session) ||
            dialogView != session.token
        ) {
            return
        }
        val routeContext = code.getRouteSnapshot(routeInput)
        // The route captured when the dialog was built must equal the live snapshot in
        // availability, session, navigation, route id and expanded flag; any difference only
        // refreshes the status.
        if (routeContext == null ||
            !routeContext.available ||
            expected.activitySessionId != routeContext.activitySessionId ||
            expected.navigationId != routeContext.navigationId ||
            expected.routeId != routeContext.routeId ||
            expected.expanded != routeContext.expanded
        ) {
            settingsActivity.refreshStatus()
            return
        }
        val phone = expected.activitySessionId
        val activityId = expected.navigationId
        val refresh = expected.routeId
        // The update is only sent while the same user is still signed in.
        val message = synchronized(code) {
            // The user key is read again inside the lock through a session built from the
            // manager's own context, so a sign-out between the checks above and the submit is
            // still caught.
            if (routeInput != AppSupport.currentUserKey(SessionManager(code.context))) {
                false
            } else {
                val requested = code.routeStore.submitRouteUpdate(routeInput, phone, activityId, refresh)
                if (requested) {
                    // The capture step is posted to the main handler only when the route store
                    // accepted the update.
                    code.mainHandler.post(CaptureStepTask(code, 5))
                }
                requested
            }
        }
        settingsActivity.refreshStatus()
        // One of two fixed messages, success or state changed, is localized and then shown both in
        // the link label and as a toast.
        val msg = if (message) "已请求更新眼镜路线，请查看眼镜显示。" else "路线状态已变化，请重新操作。"
        val connected = LanguageStrings.localize(LanguageText.app, msg)
        settingsActivity.findViewById<TextView>(R.id.connect_link_id).text = connected
        Toast.makeText(settingsActivity, connected, Toast.LENGTH_SHORT).show()
    }

    private fun handleUnbindConfirm(check: ConditionCheck, dialog: AlertDialog, collect_name: Button, successMessage: ProgressSaver, bind: TimedLabel) {
        // When the check fails the dialog just closes; otherwise the button is disabled first so
        // it cannot fire again.
        val asBoolean = check.getAsBoolean()
        if (!asBoolean) {
            dialog.dismiss()
        } else {
            collect_name.isEnabled = false
            dialog.dismiss()
            // The label text is parsed with toLong, which throws NumberFormatException for
            // non-numeric text.
            successMessage.accept(bind.label.toLong())
        }
    }

    private fun handleActivationSubmit(settingsActivity: AiuiBindingActivity, collect_name: EditText, name: String, successMessage: AlertDialog, binding: BindingRecord) {
        val input = collect_name.text.toString()
        // The typed code must be a valid activation code, then match the expected one after both
        // are normalized; either failure marks the field with an error and keeps the dialog open.
        if (!BindingSupport.isValidActivationCode(input)) {
            collect_name.error = "请输入完整的 8 位 AIUI ID"
            collect_name.requestFocus()
            return
        }
        val expectedCode = BindingSupport.normalizeCode(name)
        if (!BindingSupport.isValidActivationCode(expectedCode)
            || expectedCode != BindingSupport.normalizeCode(input)
        ) {
            collect_name.error = "与当前 AIUI ID 不一致"
            collect_name.requestFocus()
            return
        }
        // From here the dialog is closed and the keyboard hidden before the loading check, so a
        // click while a request is pending closes the dialog without sending anything.
        successMessage.dismiss()
        settingsActivity.currentFocus?.let { focus ->
            val inputManager = settingsActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            inputManager?.hideSoftInputFromWindow(focus.windowToken, 0)
        }
        val bindingId = binding.accountId
        if (settingsActivity.loading) return
        settingsActivity.setLoading("正在提交解绑申请…", true)
        val ownerState = settingsActivity
        // Each submit raises the generation, for example from 7 to 8, and the new value is handed
        // to the listener together with the user key, binding id and expected code.
        ownerState.generation += 1L
        val requestSeq = ownerState.generation
        val currentUserKey = settingsActivity.auth.getUserId()
        val bindingService = settingsActivity.bindingService
        val listener = RouteDraft(
            1,
            requestSeq,
            currentUserKey,
            settingsActivity,
            bindingId,
            name,
        )
        val ownerSession = bindingService.currentOwner()
        if (ownerSession == null) {
            // A missing owner is reported through the same listener callback used for request
            // failures.
            listener.onError("authenticated owner unavailable")
            return
        }
        var body: JSONObject? = null
        var draftFailure: IllegalArgumentException? = null
        // The expected code is normalized and validated again for the body; an invalid code is
        // captured as draftFailure, while a JSONException is rethrown as IllegalStateException,
        // which this catch does not handle.
        try {
            val normalizedCode = BindingSupport.normalizeCode(name)
            if (!BindingSupport.isValidActivationCode(normalizedCode)) {
                throw IllegalArgumentException("expected AIUI ID must be 8 alphanumeric characters")
            }
            body = JSONObject()
            try {
                body.put("expected_aiui_id", normalizedCode)
            } catch (error: JSONException) {
                throw IllegalStateException("could not build unbind request", error)
            }
        } catch (error: IllegalArgumentException) {
            draftFailure = error
        }
        if (draftFailure != null) {
            listener.onError("bad request: " + draftFailure.message)
            return
        }
        // The URL becomes baseUrl/coach/device-bindings/{bindingId}/unbind-requests, with the
        // binding id added as an encoded path segment; toHttpUrl throws IllegalArgumentException
        // for a malformed base URL outside the try above.
        val requestBuilder = (bindingService.baseUrl + "/coach/device-bindings").toHttpUrl().newBuilder()
        requestBuilder.addPathSegment(bindingId)
        requestBuilder.addPathSegment("unbind-requests")
        val httpRequest = requestBuilder.build()
        // The body is non-null here because draftFailure is null only when the body was built.
        bindingService.ensureInstallationCredential(ownerSession, PostJsonCallback(bindingService, httpRequest, ownerSession, body!!, listener))
    }
}
