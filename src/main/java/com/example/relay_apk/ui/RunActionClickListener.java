/*
 * Handles the clickable controls of the run screen through one listener, whose integer action code
 * is fixed at construction and selects a branch of onClick. Each branch reads and updates fields
 * of the owning RunActivity. It then calls one of its methods, builds an alert through
 * DialogBuilder, or sends a control intent to RunRecordingService. Branches that affect a live
 * recording first check that the run belongs to the user from AppSupport.currentUserKey, and some
 * also check that the activity's run key matches the one the service reports. Codes 20 and 21
 * share the same action, as do code 17 and any unlisted code, which open the run menu.
 */
package com.example.relay_apk.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import compat.ColorResolver;
import app.ui.dialog.DialogBuilder;
import app.device.HudSessionManager;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.plan.AdaptationRequest;
import app.relay.support.RelayHelpers;
import app.route.RouteRecord;
import app.achievements.AppSupport;
import app.journey.TextJoiner;
import app.workout.ActivityCatalog;
import app.workout.ActivityTypes;
import app.workout.CoachHelpers;
import app.workout.RouteControlTarget;

import com.example.relay_apk.run.RunRecordingService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;

public final class RunActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: codes 0 through 24 each have a case, and any other value
     * falls to the run menu.
     */
    public final int action;
    public final RunActivity activity;

    public RunActionClickListener(RunActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                RunActivity activity = this.activity;
                // Clears pending UI first, then shows the sign-in prompt only if
                // showAuthPromptIfNeeded decides one is needed.
                activity.clearPendingUi();
                activity.showAuthPromptIfNeeded();
                return;
            }
            case 1: {
                RunActivity activity = this.activity;
                String currentUserKey = AppSupport.currentUserKey(activity.planCache);
                RouteControlTarget snapshotActiveRecording = CoachHelpers.snapshotActiveRecording(currentUserKey);
                // With no active recording for this user there is nothing to adjust, so a long
                // toast (duration 1) is shown and no dialog opens.
                if (snapshotActiveRecording == null) {
                    Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "开始运动并选择本机路线后，可调整折返和圈数"), 1).show();
                    return;
                }
                String userKey = AppSupport.currentUserKey(activity.planCache);
                RouteRecord routeRecord = snapshotActiveRecording.guidance;
                // Lap mode puts progress in the title, e.g. completedLaps 2 and targetLaps 5 give
                // a title ending in 2 / 5. Locale.ROOT keeps those digits ASCII whatever the
                // device locale. Non-lap routes get a fixed title.
                String title = routeRecord.lapMode ? String.format(Locale.ROOT, LanguageStrings.localize(LanguageText.app, "调整本次路线 · 已完成 %1$d / 目标 %2$d 圈"), routeRecord.completedLaps, routeRecord.targetLaps) : LanguageStrings.localize(LanguageText.app, "调整本次路线 · 折返与继续");
                DialogBuilder builder = new DialogBuilder(activity);
                ((androidx.appcompat.app.e_2) builder.target).d = title;
                // The five options, in this order, go to DialogClickHandler2 with code 10,
                // together with the snapshot and the user key read above.
                builder.setItems(new String[]{LanguageStrings.localize(LanguageText.app, "再加一圈"), LanguageStrings.localize(LanguageText.app, "设置目标总圈数"), LanguageStrings.localize(LanguageText.app, "按实走轨迹折返"), LanguageStrings.localize(LanguageText.app, "继续原路线"), LanguageStrings.localize(LanguageText.app, "输入路线需求")}, new DialogClickHandler2(activity, snapshotActiveRecording, userKey, 10));
                builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
                builder.show();
                return;
            }
            case 2: {
                RunActivity activity = this.activity;
                // Manual speed steps are ignored during an indoor session. Otherwise each tap adds
                // 0.5 before clampFinite25 bounds the value, e.g. 10.0 becomes 10.5, and then the
                // labels refresh and the new settings are sent to the treadmill.
                if (activity.isIndoorSessionActive()) {
                    return;
                }
                activity.speedValue = CoachHelpers.clampFinite25(activity.speedValue + 0.5d);
                activity.updateSpeedLabels();
                activity.sendTreadmillSettings();
                return;
            }
            case 3: {
                RunActivity activity = this.activity;
                if (activity.isIndoorSessionActive()) {
                    return;
                }
                // Same pattern as the speed step, but applied to percentValue with clampFinite15:
                // 3.0 becomes 2.5 here, and 3.5 in code 4.
                activity.percentValue = CoachHelpers.clampFinite15(activity.percentValue + (-0.5d));
                activity.updateSpeedLabels();
                activity.sendTreadmillSettings();
                return;
            }
            case 4: {
                RunActivity activity = this.activity;
                if (activity.isIndoorSessionActive()) {
                    return;
                }
                activity.percentValue = CoachHelpers.clampFinite15(activity.percentValue + 0.5d);
                activity.updateSpeedLabels();
                activity.sendTreadmillSettings();
                return;
            }
            case 5:
                CoachHelpers.showBackgroundLocationGuide(this.activity);
                return;
            case 6: {
                RunActivity activity = this.activity;
                // The lock overlay is built only once and kept in loadingLayout, so later taps
                // skip construction and just show it again.
                if (activity.loadingLayout == null) {
                    activity.loadingLayout = new FrameLayout(activity);
                    activity.loadingLayout.setBackgroundColor(-436207616);
                    // The overlay is clickable and later gets a no-op click listener, so taps on
                    // the full-screen layer are consumed instead of reaching the controls
                    // underneath.
                    activity.loadingLayout.setClickable(true);
                    activity.loadingLayout.setContentDescription(activity.getString(2131825045));
                    FrameLayout frameLayout = new FrameLayout(activity);
                    // A 190 dp square, centred by gravity 17, stacks the progress ring and the
                    // text on top of each other, both filling it.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(activity.dp(190), activity.dp(190), 17);
                    activity.loadingLayout.addView(frameLayout, layoutParams);
                    activity.unlockProgressRing = new CircularProgressView(activity);
                    activity.unlockProgressRing.setTag("run_unlock_progress_ring");
                    frameLayout.addView(activity.unlockProgressRing, new FrameLayout.LayoutParams(-1, -1));
                    TextView textView = new TextView(activity);
                    textView.setText(activity.getString(2131825046));
                    textView.setTextColor(-1);
                    textView.setTextSize(18.0f);
                    textView.setGravity(17);
                    textView.setLineSpacing(0.0f, 1.3f);
                    frameLayout.addView(textView, new FrameLayout.LayoutParams(-1, -1, 17));
                    activity.loadingLayout.setOnClickListener(new NoOpClickListener());
                    activity.loadingLayout.setOnLongClickListener(new RunLongClickHandler(activity, 1));
                    // Long presses go to RunLongClickHandler with code 1. Raw touches go to
                    // RunRecordTouchListener, which is given the overlay's text view.
                    activity.loadingLayout.setOnTouchListener(new RunRecordTouchListener(activity, textView));
                    activity.addContentView(activity.loadingLayout, new ViewGroup.LayoutParams(-1, -1));
                }
                // prepareLockOverlay runs on every show, before the layer becomes visible (0), and
                // overlayShown records that the overlay is up.
                activity.prepareLockOverlay();
                activity.loadingLayout.setVisibility(0);
                activity.overlayShown = true;
                TextJoiner.showToast(activity, 2131825051, activity, 0);
                return;
            }
            case 7:
                this.activity.showDisplaySettings();
                return;
            case 8: {
                RunActivity activity = this.activity;
                // isReady and isLinked may throw. Any Throwable leaves linked false, while ready
                // keeps whatever value was reached, so a throw from isReady falls through to
                // openHudConnection below.
                HudSessionManager manager = HudSessionManager.instance.get(activity);
                boolean linked = false;
                boolean ready = false;
                try {
                    ready = manager.isReady();
                    if (ready) {
                        linked = manager.isLinked();
                    }
                } catch (Throwable th) {
                    linked = false;
                }
                // There are three outcomes. Linked shows one fixed message. Ready but not linked
                // shows the manager's status text. Not ready shows another message and then opens
                // the connection flow.
                String string = linked ? activity.getString(2131824842) : ready ? activity.hudStatusText(manager) : activity.getString(2131824843);
                Toast.makeText(activity, string, 0).show();
                if (ready) {
                    return;
                }
                activity.openHudConnection();
                return;
            }
            case 9: {
                RunActivity activity = this.activity;
                // Trainer controls open only when all of these hold: an indoor session, owned by
                // the current user, with a positive lastRunId equal to getRecordedRunStartMs for
                // that owner, and an active run key matching the service's run id. If any check
                // fails, the tap does nothing.
                if (activity.isIndoorSessionActive()) {
                    String owner = activity.ownerKey;
                    if (AppSupport.isCurrentUser(activity.planCache, owner)) {
                        long runId = activity.lastRunId;
                        if (runId <= 0) {
                            return;
                        }
                        if (runId == CoachHelpers.getRecordedRunStartMs(activity.ownerKey) && Objects.equals(activity.activeRunKey, RunRecordingService.findRunId(activity.ownerKey))) {
                            // The machine kind extra is rowing for indoor rowing and cycling for
                            // anything else.
                            activity.startActivity(new Intent(activity, TrainerControlActivity.class).putExtra("trainer_during_workout", true).putExtra("trainer_machine_kind", activity.isIndoorRowing() ? "rowing" : "cycling").putExtra("activity_owner", activity.ownerKey).putExtra("activity_session_id", activity.activeRunKey).putExtra("local_run_id", activity.lastRunId));
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 10: {
                RunActivity activity = this.activity;
                // Requires a pending session id and a running recording service. The confirm
                // button passes that id to RunDialogClickListener5 with code 1.
                String sessionId = activity.pendingSessionId;
                if (sessionId == null) {
                    return;
                }
                if (CoachHelpers.isServiceRunning()) {
                    DialogBuilder builder = new DialogBuilder(activity);
                    String title = activity.getString(2131824845);
                    androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.target;
                    params.d = title;
                    params.f = activity.getString(2131824846);
                    builder.setNegativeButton(activity.getString(2131824847), null);
                    builder.setPositiveButton(activity.getString(2131824848), new RunDialogClickListener5(activity, sessionId, 1));
                    builder.show();
                    return;
                }
                return;
            }
            case 11:
                this.activity.showSessionInfo();
                return;
            case 12: {
                RunActivity activity = this.activity;
                String currentUserKey = AppSupport.currentUserKey(activity.planCache);
                if (currentUserKey != null) {
                    String activityType = activity.activityType;
                    // A virtual pacer needs a signed-in user. The activity type is converted with
                    // ActivityTypes.fromFreeKey, and RunActivityTask code 18 is handed to the
                    // dialog.
                    GuideDialogs.showVirtualPacerDialog(activity, currentUserKey, ActivityTypes.fromFreeKey(activityType), new RunActivityTask(activity, 18));
                    return;
                }
                return;
            }
            case 13: {
                RunActivity activity = this.activity;
                // The control request bundles the run id, run owner, current user and run key, and
                // canControl decides whether this user may steer the run. A state of paused sends
                // RESUME; any other state sends PAUSE.
                AdaptationRequest request = CoachHelpers.createControlRequest(activity.lastRunId, activity.runOwner, AppSupport.currentUserKey(activity.planCache), activity.activeRunKey);
                if (activity.canControl(request)) {
                    activity.startService(activity.serviceIntent(request, "paused".equals(activity.runState) ? "fpsr.run.RESUME" : "fpsr.run.PAUSE"));
                }
                return;
            }
            case 14: {
                RunActivity activity = this.activity;
                // A manual lap requires all of these: a running-type activity in state running, a
                // known owner and run key, and an owner who is the current user. Otherwise a short
                // toast is shown and no lap is sent.
                if (!ActivityCatalog.isRunning(activity.activityType) || !"running".equals(activity.runState) || activity.runOwner == null || activity.activeRunKey == null || !AppSupport.isCurrentUser(activity.planCache, activity.runOwner)) {
                    TextJoiner.showToast(activity, 2131825099, activity, 0);
                    return;
                } else {
                    activity.startService(new Intent(activity, RunRecordingService.class).setAction("fpsr.run.MANUAL_LAP").putExtra("activity_owner", activity.runOwner).putExtra("activity_session_id", activity.activeRunKey));
                    return;
                }
            }
            case 15: {
                RunActivity activity = this.activity;
                String activityType = activity.activityType;
                String fromFreeKey = ActivityTypes.fromFreeKey(activityType);
                // Outdoor types get a two-option chooser whose first label has the localized
                // activity name spliced in. The chooser is skipped if the activity is finishing or
                // destroyed, since no dialog window can be shown for it then.
                if (RelayHelpers.isOutdoorActivity(fromFreeKey)) {
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    DialogBuilder builder = new DialogBuilder(activity);
                    String title = activity.getString(2131824984);
                    ((androidx.appcompat.app.e_2) builder.target).d = title;
                    builder.setItems(new String[]{activity.getString(2131824985) + ActivityTypes.localizedName(fromFreeKey, LanguageText.getLocaleTag(activity)) + activity.getString(2131824986), activity.getString(2131824987)}, new RunDialogClickListener5(activity, fromFreeKey, 0));
                    builder.setNegativeButton(activity.getString(2131824988), null);
                    builder.show();
                    return;
                }
                // Other types start recording at once, but only when hasRequiredPermissions
                // returns true; otherwise the tap does nothing here.
                if (activity.hasRequiredPermissions()) {
                    activity.startRecording();
                    return;
                }
                return;
            }
            case 16:
                this.activity.toggleMetricsPanel();
                return;
            case 17:
                this.activity.showRunMenu();
                return;
            case 18: {
                RunActivity activity = this.activity;
                RunNotice notice = activity.routeCache2;
                // The notice dialog appears only for an active notice during a live run that the
                // current user owns and whose key matches the service's. Every other case falls
                // through to showStatusDetails.
                if (notice != null && notice.active) {
                    if (CoachHelpers.isServiceRunning()) {
                        String owner = activity.runOwner;
                        if (owner != null && activity.activeRunKey != null && AppSupport.isCurrentUser(activity.planCache, owner) && activity.activeRunKey.equals(RunRecordingService.findRunId(activity.runOwner))) {
                            // An expiry time of zero or less means the notice never expires. An
                            // expiry that has passed is cleared before the dialog is built.
                            if (activity.noticeExpiresAt > 0 && SystemClock.elapsedRealtime() >= activity.noticeExpiresAt) {
                                activity.clearExpiredNotice();
                            }
                            DialogBuilder builder = new DialogBuilder(activity);
                            String title = activity.getString(2131824840);
                            androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.target;
                            params.d = title;
                            // The body is the notice text, followed by a blank line and the route
                            // status detail when routeStatus is present.
                            params.f = new StringBuilder().append((String) activity.routeCache2.text).append(activity.routeStatus == null ? "" : "\n\n" + activity.routeStatus.detail).toString();
                            builder.setPositiveButton(activity.getString(2131824841), null);
                            builder.show();
                            return;
                        }
                    }
                }
                activity.showStatusDetails();
                return;
            }
            case 19:
                this.activity.openHudConnection();
                return;
            case 20:
                this.activity.openFullscreenMap();
                return;
            case 21:
                this.activity.openFullscreenMap();
                return;
            case 22: {
                RunActivity activity = this.activity;
                if (activity.isIndoorSessionActive()) {
                    return;
                }
                activity.speedValue = CoachHelpers.clampFinite25(activity.speedValue + (-0.5d));
                activity.updateSpeedLabels();
                activity.sendTreadmillSettings();
                return;
            }
            case 23: {
                RunActivity activity = this.activity;
                // Finishing is offered only while running or paused, with no dialog showing, no
                // save in progress and no active session. Because the dialog is stored in
                // currentDialog below, a second tap cannot open a second finish dialog.
                if ("running".equals(activity.runState) || "paused".equals(activity.runState)) {
                    Dialog dialog = activity.currentDialog;
                    if ((dialog == null || !dialog.isShowing()) && activity.saveTask == null && activity.activeSession == null) {
                        AdaptationRequest adaptationRequest = CoachHelpers.createControlRequest(activity.lastRunId, activity.runOwner, AppSupport.currentUserKey(activity.planCache), activity.activeRunKey);
                        if (!activity.canControl(adaptationRequest)) {
                            TextJoiner.showToast(activity, 2131825103, activity, 0);
                            return;
                        }
                        EditText editText = new EditText(activity);
                        editText.setSingleLine(true);
                        // 16385 is the text input class with sentence capitalisation, and the
                        // length filter caps the name at 80 characters.
                        editText.setInputType(16385);
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
                        // The name field is prefilled with the activity label, a dot separator and
                        // the current time formatted in the app's locale. selectAll lets the first
                        // keystroke replace the whole suggestion.
                        editText.setText(GuideDialogs.getActivityLabel(activity, activity.activityType, activity.indoorMode) + " · " + DateTimeFormatter.ofPattern(activity.getString(2131825104), Locale.forLanguageTag(LanguageText.getLocaleTag(activity))).format(LocalDateTime.now()));
                        editText.selectAll();
                        // Padding is 24 dp converted to pixels horizontally and half that
                        // vertically, e.g. density 2.0 gives 48 px and 24 px.
                        int padding = (int) (activity.getResources().getDisplayMetrics().density * 24.0f);
                        int halfPadding = padding / 2;
                        editText.setPadding(padding, halfPadding, padding, halfPadding);
                        DialogBuilder builder = new DialogBuilder(activity);
                        String title = activity.getString(2131825105);
                        androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.target;
                        params.d = title;
                        // The short message is used when elapsed time is 0 to 59 s, or when
                        // distance is known, finite and under 100 m. So 45 s is short, 300 s with
                        // 80 m is short, and 300 s with no distance gets the regular message.
                        long elapsedSeconds = activity.elapsedSeconds;
                        double distance = activity.distanceMeters;
                        boolean hasDistance = activity.hasDistance;
                        // Very short sessions get a different message than regular ones.
                        params.f = elapsedSeconds >= 0 && elapsedSeconds < 60 || hasDistance && Double.isFinite(distance) && distance >= 0.0 && distance < 100.0
                                ? activity.getString(2131825106) : activity.getString(2131825107);
                        params.t = editText;
                        builder.setNegativeButton(activity.getString(2131825108), null);
                        // The neutral button gets RunDialogClick code 1 with the control request.
                        // The positive button starts without a listener, and PositiveButtonBinder
                        // code 3, attached on show, receives the dialog, the name field and the
                        // request.
                        builder.setNeutralButton(activity.getString(2131825109), new RunDialogClick(activity, adaptationRequest, 1));
                        builder.setPositiveButton(activity.getString(2131825110), null);
                        androidx.appcompat.app.i finishDialog = builder.buildDialog();
                        // The dialog is kept in currentDialog, which the guard above checks, and
                        // finishConfirmed is reset. DismissClearListener2 code 1 receives this
                        // dialog when it is dismissed.
                        activity.currentDialog = finishDialog;
                        activity.finishConfirmed = false;
                        finishDialog.setOnDismissListener(new DismissClearListener2(activity, finishDialog, 1));
                        finishDialog.setOnShowListener(new PositiveButtonBinder(activity, finishDialog, editText, adaptationRequest, 3));
                        finishDialog.show();
                        // This runs after show because an AlertDialog creates its buttons only
                        // when it is shown.
                        finishDialog.h(-3).setTextColor(ColorResolver.getColor(activity, 2131034227));
                        return;
                    }
                    return;
                }
                return;
            }
            case 24:
                this.activity.showFeelingCheck();
                return;
            default:
                // Any action code not matched above opens the run menu, the same as code 17.
                this.activity.showRunMenu();
                return;
        }
    }
}
