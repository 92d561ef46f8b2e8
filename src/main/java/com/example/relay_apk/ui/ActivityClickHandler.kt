/*
 * Routes clicks from several screens through one View.OnClickListener, choosing the handler by the
 * integer action and casting host, subject and extra to the types that handler expects. Handlers
 * cover withdrawing a device unbind request, deleting a bike, answering plan-intake questions,
 * confirming full-route sharing, validating a duration, the sport-mode sheet, cycling workout
 * segment types, the activity intro dialog, opening history records, removing a sensor, copying an
 * invite code, submitting a ranking appeal and expanding an answer row. State lives in the host
 * objects, not here; each handler reads and writes fields of its host. Action 7 builds a dialog
 * whose coach button is a new handler with action 8, which is handed that same dialog and activity
 * type.
 */
package com.example.relay_apk.ui

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.u_2 as ConsentCallback
import sheet.SheetDialog
import app.plan.CoachContext
import app.coach.GuidePlan
import compat.ColorResolver
import com.example.relay_apk.R
import com.example.relay_apk.workouts.WorkoutStore
import app.view.InsetsHelper
import app.ui.dialog.DialogBuilder
import app.ui4.BindingResult
import app.ui4.FitnessDevicesFragment
import app.ui4.HistoryRecordAdapter
import app.ui4.LabelHolder
import app.ui4.LeaderboardFragment
import app.ui4.ResponseCallback
import app.ui4.RouteRecord
import app.ui4.RouteViewHolder
import app.ui4.RunDataUtils
import app.i18n.LanguageStrings
import app.i18n.LanguageText
import insets.InsetsListener
import app.journey.ActionClickListener
import app.journey.DialogActionListener
import app.journey.JourneySaveTask
import app.journey.TextJoiner
import okhttp3.HttpUrl.Companion.toHttpUrl
import app.achievements.AppSupport as OwnerKeys
import app.ble.SensorType
import app.session.Account
import app.session.ClientProfile
import app.session.SessionManager
import app.intercom.RouteDraft
import session.UnbindRequestTask
import app.task.ActionRunnable
import app.relay.Utils
import app.workout.ActivityCatalog
import app.workout.ActivityType
import app.workout.ActivityTypes
import app.workout.CoachHelpers
import app.workout.KnownActivityTypes
import java.util.UUID
import java.util.function.Consumer
import org.json.JSONException
import org.json.JSONObject

/**
 * Click listener shared by several screens; [action] selects which handler runs and the
 * other properties carry that handler's arguments.
 */
class ActivityClickHandler(
    val host: Any?,
    val subject: Any?,
    val extra: Any?,
    val action: Int
) : View.OnClickListener {
    /**
     * The casts are unchecked, so pairing an action with arguments of other types throws
     * ClassCastException at click time, not at construction. Action 12 can return early from
     * inside the when, ending the whole click.
     */
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                // Action 0 withdraws an unbind request. The confirmation dialog is dismissed
                // first, even when a load is already running and nothing else happens.
                val activity = host as AiuiBindingActivity
                (subject as AlertDialog).dismiss()
                if (!activity.loading) {
                    activity.setLoading("正在撤回解绑申请…", true)
                    // The pre-increment gives this request a serial newer than any earlier one, so
                    // a request already in flight now holds a serial below activity.generation.
                    // The variable named generation holds the user id.
                    val serial = ++activity.generation
                    val generation = activity.auth.getUserId()
                    val client = activity.bindingService
                    val binding = extra as ClientProfile
                    val callback = RouteDraft(1, serial, generation, activity, binding.accessToken, binding.deviceId)
                    val owner = client.currentOwner()
                    // With no authenticated owner the callback gets an error at once and no URL is
                    // built or sent.
                    if (owner == null) {
                        callback.onError("authenticated owner unavailable")
                    } else {
                        val baseUrl = client.baseUrl + "/coach/device-bindings/unbind-requests"
                        // addPathSegment percent-encodes the account id, so it stays one segment;
                        // for example an id containing "/" does not add a level. toHttpUrl throws
                        // IllegalArgumentException if baseUrl is not a valid HTTP URL.
                        val requestUrl = baseUrl.toHttpUrl().newBuilder().addPathSegment(binding.accountId).build()
                        // The unbind task is passed to ensureInstallationCredential with the
                        // owner, rather than being run here.
                        client.ensureInstallationCredential(owner, UnbindRequestTask(client, requestUrl, owner, callback))
                    }
                }
            }
            1 -> {
                // Action 1 deletes a bike, and only when checkSession returns true.
                val activity = host as BikesActivity
                if (activity.checkSession()) {
                    val deleteDialog = subject as AlertDialog
                    // Turning the positive button off before the request keeps further taps from
                    // sending a second delete while the dialog stays open.
                    deleteDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                    val client = activity.apiClient
                    // optLong yields 0 when "id" is absent, so such a record produces the path
                    // "/me/bikes/0".
                    val path = "/me/bikes/" + (extra as JSONObject).optLong("id")
                    val account = activity.account
                    val userId = account.userId
                    client.delete(path, userId, account.token, ConsentCallback(activity, 6, deleteDialog))
                }
            }
            2 -> {
                // Action 2 records the chosen answer under its question text and moves on.
                val question = subject as String
                val answer = extra as String
                val answers = host as PlanIntakeActivity
                // A failed put is swallowed, and the step still advances.
                try {
                    answers.answers.put(question, answer)
                } catch (ignored: Exception) {
                }
                // step is raised before the comparison: with 5 questions and step 4, the new step
                // 5 reaches the length and plan generation starts; otherwise the next step is
                // rendered.
                if (++answers.step >= answers.questions.length()) {
                    answers.startPlanGeneration()
                } else {
                    answers.renderStep()
                }
            }
            3 -> {
                // Action 3 toggles full-route sharing. When canShowButton is false the click does
                // nothing.
                val togglePrivacyButton = host as ShareRouteButton
                val block = subject as Consumer<Boolean>
                val confirmActivity = extra as AppCompatActivity
                if (togglePrivacyButton.canShowButton()) {
                    // Hiding the full route needs no confirmation: the block is told false at
                    // once.
                    if (togglePrivacyButton.routeShown) {
                        block.accept(false)
                    } else {
                        val builder = DialogBuilder(confirmActivity)
                        builder.setTitle(LanguageStrings.localize(LanguageText.app, "分享完整轨迹？"))
                        builder.setMessage(LanguageStrings.localize(LanguageText.app, "导出的图片和视频会显示真实起终点，可能暴露住址或常去地点。视频地图服务会收到完整轨迹范围。\n\n仅应用于本次分享；公开链接仍隐藏起终点附近 500 米。"))
                        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "保持隐藏"), null)
                        // Only the positive button reaches the block, through DialogActionListener
                        // with code 13; the negative button has no listener of its own.
                        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "确认显示完整轨迹"), DialogActionListener(togglePrivacyButton, 13, block))
                        // The built dialog is kept on the button object, and a
                        // DismissClearListener with code 3 is attached before showing.
                        togglePrivacyButton.dialog = builder.buildDialog()
                        togglePrivacyButton.dialog.setOnDismissListener(DismissClearListener(3, togglePrivacyButton))
                        togglePrivacyButton.dialog.show()
                    }
                }
            }
            4 -> {
                // Action 4 validates a workout duration typed in minutes.
                val durationText = host as EditText
                val durationDialog = subject as AlertDialog
                val runnable = extra as JourneySaveTask
                try {
                    val rawText = durationText.text.toString()
                    // Parse failures and out-of-range values become the same
                    // IllegalArgumentException, so one catch handles both. The trim drops spaces
                    // and control characters, so " 45 " gives 45.
                    val minutes = try {
                        Integer.parseInt(rawText.trim { it <= ' ' })
                    } catch (parseError: RuntimeException) {
                        throw IllegalArgumentException("请输入 1–180 分钟的整数")
                    }
                    // 1 and 180 are accepted; 0, 181 and "abc" set the field error and leave the
                    // dialog open.
                    if (minutes < 1 || minutes > 180) {
                        throw IllegalArgumentException("请输入 1–180 分钟的整数")
                    }
                    // The dialog closes only after validation passes, and before the minutes are
                    // handed to onSelected.
                    durationDialog.dismiss()
                    runnable.onSelected(minutes)
                } catch (err: IllegalArgumentException) {
                    durationText.error = err.message
                }
            }
            5 -> {
                // Action 5 opens the sport-mode sheet. One ActionRunnable with code 23 is built up
                // front and shared by every enabled mode button.
                val activity = host as MainShellActivity
                val saveDraft = ActionRunnable(activity, subject as TextView, extra as MainShellRunnable, 23)
                // Nothing opens for an activity that is finishing or destroyed.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val key = OwnerKeys.currentUserKey(SessionManager(activity))
                    // The toast path runs when the key is not guest or local, so only guest or
                    // local users reach the sheet; blockIfRecording returning true also stops it.
                    if (!OwnerKeys.isGuestOrLocalUser(key)) {
                        Toast.makeText(activity, activity.getString(R.string.shell_save_guest_only), Toast.LENGTH_SHORT).show()
                    } else if (!RunShareHelper.blockIfRecording(activity, key)) {
                        val sheet = SheetDialog(activity)
                        val body = activity.layoutInflater.inflate(R.layout.shell_sport_sheet, null)
                        sheet.setContentView(body)
                        // The close control dismisses the sheet through DialogDismissListener with
                        // code 1.
                        body.findViewById<View>(R.id.shell_sport_close).setOnClickListener(DialogDismissListener(sheet, 1))

                        // One button per entry of KnownActivityTypes, in the same order.
                        val modeIds = intArrayOf(
                            R.id.shell_sport_running,
                            R.id.shell_sport_cycling,
                            R.id.shell_sport_hiking,
                            R.id.shell_sport_walking,
                            R.id.shell_sport_citywalk,
                            R.id.shell_sport_indoor
                        )
                        val sportModes = CoachHelpers.getCurrentSportMode(activity)
                        // Legacy modes map onto buttons: rowing selects indoor and mountaineering
                        // selects hiking. Known values stay as they are, and anything else gives
                        // null, so no button is selected.
                        val currentMode = when {
                            "rowing" == sportModes -> "indoor"
                            "mountaineering" == sportModes -> "hiking"
                            KnownActivityTypes.values.contains(sportModes) -> sportModes
                            else -> null
                        }
                        var modeIndex = 0
                        // The loop reads the first six entries of KnownActivityTypes.values,
                        // pairing entry i with modeIds[i], so that list must hold at least six
                        // entries in the button order.
                        while (modeIndex < 6) {
                            val mode = KnownActivityTypes.values[modeIndex] as String
                            val button = body.findViewById<View>(modeIds[modeIndex])
                            // Running, cycling and indoor are always enabled; every other mode
                            // needs a GuidePlan template.
                            val enabled = ("running" == mode
                                || "cycling" == mode
                                || "indoor" == mode
                                || GuidePlan.hasTemplate(mode))
                            // Selection requires enabled, so a current mode without a template
                            // shows no selected button.
                            val selected = enabled && mode == currentMode
                            button.isEnabled = enabled
                            button.isFocusable = enabled
                            button.isSelected = selected
                            // Disabled buttons are dimmed to 42% opacity and taken out of focus
                            // order.
                            button.alpha = if (enabled) 1.0f else 0.42f
                            // The spoken description combines a status string with the mode label.
                            // Citywalk uses the musical-walk name in place of the shared sport
                            // label.
                            button.contentDescription = activity.getString(
                                if (enabled) {
                                    if (selected) R.string.shell_sport_status_current else R.string.shell_sport_option_enabled
                                } else {
                                    R.string.shell_sport_option_disabled
                                },
                                if ("citywalk" == mode) {
                                    activity.getString(R.string.musical_walk_name)
                                } else {
                                    RunShareHelper.sportTypeLabel(activity, mode)
                                }
                            )
                            // Accent marks the current mode, primary marks enabled modes and
                            // secondary marks disabled ones.
                            val titleColor = if (selected) {
                                activity.getColor(R.color.accent)
                            } else if (enabled) {
                                activity.getColor(R.color.text_primary)
                            } else {
                                activity.getColor(R.color.text_secondary)
                            }
                            // The button layout must contain children tagged "mode-icon",
                            // "mode-name" and "mode-en"; a missing tag makes the lookup null and
                            // the call throws.
                            button.findViewWithTag<ImageView>("mode-icon").imageTintList = ColorStateList.valueOf(titleColor)
                            button.findViewWithTag<TextView>("mode-name").setTextColor(titleColor)
                            // The English caption takes the title colour only when selected and
                            // stays tertiary otherwise.
                            button.findViewWithTag<TextView>("mode-en").setTextColor(
                                if (selected) titleColor else activity.getColor(R.color.text_tertiary)
                            )
                            // Disabled buttons get no listener, so tapping them does nothing.
                            if (enabled) {
                                button.setOnClickListener(ActionClickListener2(activity, key, mode, saveDraft, sheet))
                            }
                            modeIndex++
                        }

                        // Insets are applied to the sheet body with 16 dp converted to pixels for
                        // this activity.
                        InsetsHelper.setOnApplyInsets(body, InsetsListener(RunShareHelper.dpToPx(activity, 16), activity))
                        sheet.setOnShowListener(DialogShowListener2(sheet, body, 3))
                        sheet.show()
                    }
                }
            }
            6 -> {
                // Action 6 advances a workout segment to the next of the nine types and shows its
                // label in the extra TextView.
                val segment = subject as WorkoutStore.Segment
                val currentType = segment.type
                // SEGMENT_TYPE_KEYS and SEGMENT_TYPE_LABELS hold nine entries each.
                var index = 0
                while (true) {
                    // An unknown current type falls back to index 0, so it moves to the type at
                    // index 1.
                    if (index >= 9) {
                        index = 0
                        break
                    }
                    if (WorkoutBuilderActivity.SEGMENT_TYPE_KEYS[index] == currentType) {
                        break
                    }
                    index++
                }
                // The modulo wraps the last type around: index 8 gives (8 + 1) % 9 = 0.
                val next = (index + 1) % 9
                val nextType = WorkoutBuilderActivity.SEGMENT_TYPE_KEYS[next]
                segment.type = nextType
                // The label index comes from a second search for nextType. With unique keys it
                // equals next; with a duplicate key the first match wins.
                var labelIndex = 0
                while (true) {
                    if (labelIndex >= 9) {
                        labelIndex = 0
                        break
                    }
                    if (WorkoutBuilderActivity.SEGMENT_TYPE_KEYS[labelIndex] == nextType) {
                        break
                    }
                    labelIndex++
                }
                val label = WorkoutBuilderActivity.SEGMENT_TYPE_LABELS[labelIndex]
                (extra as TextView).text = label
            }
            7 -> {
                // Action 7 builds the activity intro dialog in code, with no layout file.
                val picker = host as WorkoutPickerActivity
                val dialog = Dialog(picker)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                val container = LinearLayout(picker)
                container.orientation = LinearLayout.VERTICAL
                container.setPadding(picker.dp(24f), picker.dp(26f), picker.dp(24f), picker.dp(20f))
                val background = GradientDrawable()
                // The opaque dark fill with 26 dp corners is the visible card. The window
                // background is made transparent below so only this rounded shape shows.
                background.setColor(0xFF1C1C1E.toInt())
                background.cornerRadius = picker.dp(26f).toFloat()
                container.background = background

                val title = TextView(picker)
                val meta = subject as ActivityType
                val icon = meta.emoji
                val indoor = picker.indoorMode
                val activityKey = meta.key
                // The title is the emoji, two spaces, then the label for this key in the picker's
                // current indoor mode.
                title.text = "$icon  " + GuideDialogs.getActivityLabel(picker, activityKey, indoor)
                title.setTextColor(ColorResolver.resolve(picker, R.color.text_primary))
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                title.setTypeface(null, Typeface.BOLD)
                container.addView(title)

                val subtitle = TextView(picker)
                subtitle.text = GuideDialogs.getActivityTip(picker, activityKey, picker.indoorMode)
                subtitle.setTextColor(ColorResolver.resolve(picker, R.color.accent))
                subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                val subtitleParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                subtitleParams.topMargin = picker.dp(4f)
                container.addView(subtitle, subtitleParams)

                val bodyText = TextView(picker)
                // When a localized plan exists, its three fields fill the "outdoor_intro" text.
                // Otherwise the generic guide text for the key and indoor mode is used.
                val localizedPlan = GuidePlan.localized(
                    ActivityTypes.fromFreeKey(activityKey),
                    LanguageText.resolveLanguage(picker)
                )
                val guideText = if (localizedPlan == null) {
                    GuideDialogs.getGuideText(picker, activityKey, picker.indoorMode)
                } else {
                    picker.localizedText(
                        "outdoor_intro",
                        localizedPlan.data as String,
                        localizedPlan.extra as String,
                        localizedPlan.tag as String
                    )
                }
                bodyText.text = guideText
                bodyText.setTextColor(ColorResolver.resolve(picker, R.color.text_secondary))
                bodyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                bodyText.setLineSpacing(picker.dp(4f).toFloat(), 1.0f)
                val bodyParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                bodyParams.topMargin = picker.dp(16f)
                container.addView(bodyText, bodyParams)

                val buttons = LinearLayout(picker)
                buttons.orientation = LinearLayout.HORIZONTAL
                val buttonsParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                buttonsParams.topMargin = picker.dp(24f)

                val coachButton = picker.buildChoiceButton(picker.localizedText("ask_ai"), false)
                // The coach button reuses this class with action 8, passing the same dialog so
                // that handler can dismiss it.
                coachButton.setOnClickListener(ActivityClickHandler(picker, dialog, meta, 8))
                val coachParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                coachParams.rightMargin = picker.dp(10f)
                // The coach button is added only for running or template-backed types. Otherwise
                // the start button, weighted 1, fills the row by itself.
                if (ActivityCatalog.isRunning(activityKey) || GuidePlan.hasTemplate(ActivityTypes.fromFreeKey(activityKey))) {
                    buttons.addView(coachButton, coachParams)
                }

                val okButton = picker.buildChoiceButton(picker.localizedText("start_this"), true)
                // The start button is wired to the dialog and the Runnable passed as extra,
                // through ActionClickListener with code 23.
                okButton.setOnClickListener(ActionClickListener(dialog, 23, extra as Runnable))
                buttons.addView(okButton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

                container.addView(buttons, buttonsParams)
                dialog.setContentView(container)
                // window can be null before the dialog is attached, so sizing is skipped in that
                // case.
                if (dialog.window != null) {
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    // The card takes 88% of the screen width: 1080 px gives 950 after truncation.
                    val targetWidth = (picker.resources.displayMetrics.widthPixels * 0.88).toInt()
                    dialog.window!!.setLayout(targetWidth, LinearLayout.LayoutParams.WRAP_CONTENT)
                }
                dialog.show()
            }
            8 -> {
                val picker = host as WorkoutPickerActivity
                // Action 8 dismisses the intro dialog in both outcomes, and only a valid session
                // goes on to open the chat.
                val sessionValid = picker.isSessionValid()
                val startDialog = subject as Dialog
                if (!sessionValid) {
                    startDialog.dismiss()
                } else {
                    startDialog.dismiss()
                    val activityType = extra as ActivityType
                    val activityKey = activityType.key
                    val coreType = ActivityTypes.fromFreeKey(activityKey)
                    // The plan may be null; describe() is then skipped and null is passed, and the
                    // outdoor context is built from the same plan value.
                    val workoutPlan = ConsentCallback.G(picker, OwnerKeys.currentUserKey(SessionManager(picker)), coreType)
                    val nextIntent = SubScreenActivity.createChatIntent(
                        picker,
                        coreType,
                        workoutPlan?.describe(),
                        "before",
                        null,
                        CoachContext.buildOutdoorContext(coreType, workoutPlan)
                    )
                    // The chat opens with a localized intro prompt naming the activity in the
                    // current indoor mode.
                    nextIntent.putExtra("chat_prompt", picker.localizedText("intro_prompt", GuideDialogs.getActivityLabel(picker, activityType.key, picker.indoorMode)))
                    picker.startActivity(nextIntent)
                }
            }
            9 -> {
                // Action 9 opens a history record, but only if the row still shows the record that
                // was clicked.
                val recordAdapter = host as HistoryRecordAdapter
                val viewHolder = subject as RouteViewHolder
                val boundRecord = viewHolder.expandPanel
                val recordGroup = extra as RouteRecord
                val recordRoot = recordAdapter.host
                // Three checks must hold: expandPanel is the same RouteRecord instance (===), the
                // fragment accepts the holder's bound id, title, distance and routeInfo as
                // current, and duration equals the current session token. Otherwise the list is
                // refreshed instead of opened.
                if (boundRecord === recordGroup
                    && recordRoot.isCurrentRequest(viewHolder.boundId, viewHolder.title, viewHolder.distance, viewHolder.routeInfo)
                    && viewHolder.duration == SessionManager(recordRoot.requireContext()).token
                ) {
                    // The record's startTime, steps and name are used as the local run id, the
                    // expected start time and the owner namespace.
                    val localRunId = recordGroup.startTime
                    val createdAt = recordGroup.steps
                    val responseOwnerNamespace = recordGroup.name
                    // A positive local id wins and opens SaveRunActivity in history view.
                    // Otherwise a positive remote id from endTime with non-null routeInfo opens
                    // RunDetailActivity, and anything else does nothing.
                    if (localRunId > 0L) {
                        recordRoot.startActivity(Intent(recordRoot.requireContext(), SaveRunActivity::class.java)
                            .putExtra("local_run_id", localRunId)
                            .putExtra("local_owner_namespace", responseOwnerNamespace)
                            .putExtra("expected_run_started_at_ms", createdAt)
                            .putExtra("history_view", true))
                    } else {
                        val remoteRunId = recordGroup.endTime
                        if (remoteRunId > 0L && viewHolder.routeInfo != null) {
                            recordRoot.startActivity(Intent(recordRoot.requireContext(), RunDetailActivity::class.java)
                                .putExtra("run_id", remoteRunId)
                                .putExtra("expected_run_started_at_ms", createdAt)
                                .putExtra("expected_run_owner_namespace", responseOwnerNamespace))
                        }
                    }
                } else {
                    recordRoot.refresh(true)
                }
            }
            10 -> {
                val builder = host as DialogBuilder
                // Action 10 removes a sensor selection from the fragment held by the builder's
                // target.
                val sensorName = (subject as SensorType).name
                val rawDescription = extra as String
                // The preference is everything before the last '|', so "a|b|c" gives "a|b". The
                // description must contain '|'.
                val preference = rawDescription.substring(0, rawDescription.lastIndexOf('|'))
                (builder.target as FitnessDevicesFragment).removeSensorSelection(sensorName, preference)
            }
            11 -> {
                // Action 11 copies the invite code only while the account is still the current
                // session, then shows a toast.
                val dialogInputLayout = host as ResponseCallback
                val sessionAccount = subject as Account
                val inviteCode = extra as String
                if (dialogInputLayout.owner.isCurrentSession(sessionAccount)) {
                    (dialogInputLayout.owner.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("invite", inviteCode))
                    val context = dialogInputLayout.owner.requireContext()
                    TextJoiner.showToast(LanguageText.app, "已复制", context, 0)
                }
            }
            12 -> {
                // Action 12 submits a ranking appeal for a run. It needs a ready fragment with its
                // report input and dialog present.
                val fragment = host as LeaderboardFragment
                val bindingResult = subject as BindingResult
                val sport = extra as String?
                if (fragment.isReady() && fragment.reportInput != null && fragment.reportDialog != null) {
                    // The draft label for this run must already be in drafts.
                    val label = fragment.drafts.get(bindingResult.runId) as LabelHolder
                    val sanitized = Utils.readText(fragment.reportInput)
                    // A new UUID is issued only when the sanitized text changes or none exists
                    // yet, so resubmitting unchanged text reuses the same id.
                    if (sanitized != label.secondary || label.primary == null) {
                        label.primary = UUID.randomUUID().toString()
                        label.secondary = sanitized
                    }
                    // The raw typed text is kept apart from the sanitized text used for the
                    // request.
                    label.text = fragment.reportInput.text.toString()
                    val requestJson: JSONObject
                    // Build errors are written into the counter view, and the method returns
                    // before the button is disabled or anything is sent.
                    try {
                        requestJson = RunDataUtils.buildAppealRequest(sanitized, label.primary)
                    } catch (exception: IllegalArgumentException) {
                        fragment.reportCounter.text = exception.message
                        return
                    } catch (exception: JSONException) {
                        fragment.reportCounter.text = exception.message
                        return
                    }
                    // The epoch and session are captured before the request and given to
                    // ReportCallback along with the run id, body and sport.
                    val recordedToken = fragment.epoch
                    val currentSession = fragment.session
                    val targetRunId = bindingResult.runId
                    fragment.reportCounter.text = LanguageStrings.localize(LanguageText.app, "正在提交并核对申诉…")
                    // The submit button is turned off while the appeal is in flight.
                    fragment.reportDialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
                    val appealHolder = fragment.client
                    val pathBuilder = StringBuilder("/runs/").append(targetRunId).append("/ranking-appeals")
                    // A null sport adds no query. A known sport gives, for run 42,
                    // "/runs/42/ranking-appeals?sport=" followed by the sport value.
                    val sportQuery = if (sport == null) {
                        ""
                    } else {
                        if (!RunDataUtils.isKnownSport(sport)) {
                            throw IllegalArgumentException("未知记录项目")
                        }
                        "?sport=$sport"
                    }
                    val path = pathBuilder.append(sportQuery).toString()
                    val appealCallback = ReportCallback(fragment, targetRunId, requestJson, currentSession, recordedToken, sport)
                    (appealHolder.target as LeaderboardFragment).client.post(path, requestJson, currentSession.userId, currentSession.token, appealCallback)
                }
            }
            else -> {
                // Expands or collapses an answer under its question row.
                val answerView = host as TextView
                // The fallback action toggles an answer row. GONE and INVISIBLE both count as
                // hidden, so either one leads to showing the answer.
                val questionView = subject as TextView
                val labels = extra as Array<String?>
                val shouldShow = answerView.visibility != View.VISIBLE
                answerView.visibility = if (shouldShow) View.VISIBLE else View.GONE
                // The question keeps labels[0] and gains an up triangle when expanded or a down
                // triangle when collapsed.
                questionView.text = labels[0] + if (shouldShow) "  \u25b4" else "  \u25be"
                val suffix = if (shouldShow) "，收起答案" else "，展开答案"
                // The spoken description pairs the question with a localized hint for the next
                // toggle action.
                questionView.contentDescription = labels[0] + LanguageStrings.localize(LanguageText.app, suffix)
            }
        }
    }
}
