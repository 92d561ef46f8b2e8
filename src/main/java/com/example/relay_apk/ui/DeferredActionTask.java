/*
 * Carries up to six untyped values and a mode number, and when run casts them back according to
 * the mode and performs one deferred step. Mode 0 reports an unconfirmed save in a bike dialog.
 * Mode 1 runs a gated action only if the activity, account and entitlement still allow it. Modes 2
 * and 3 finish voice coach network calls, and any other mode completes a reminder broadcast at
 * most once. The two typed constructors fix the mode at 2 or 3 and put each argument in the slot
 * that branch reads, so slot order and casts must stay in step.
 */
package com.example.relay_apk.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.relay_apk.run.WorkoutScheduleReminderReceiver;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import app.entitlement.AiEntitlements;
import app.entitlement.EntitlementResult;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.ActionClickListener;
import app.journey.TextJoiner;
import app.plan.PosterEditorStore;
import app.session.Account;
import app.session.SessionManager;
import app.workout.RelayCallback;
import app.workout.RunStartParams;
import app.workout.SpeechRequest;
import app.workout.TranscribeCallback;
import app.workout.VoiceCoachSession;
import app.workout.WorkoutAppointments;

// Runs one of several deferred UI and callback actions, selected by mode.
public final class DeferredActionTask implements Runnable {
    /**
     * Selects the branch in run and fixes which concrete type each slot below must hold; a
     * mismatch fails with ClassCastException when the task runs.
     */
    public final int mode;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    public final Object quaternary;
    /**
     * Declared Serializable so it can hold either a String (modes 0 to 3) or the PosterEditorStore
     * array read by the default branch.
     */
    public final Serializable text;
    public final Object extra;

    /**
     * General constructor: the caller must order the arguments to match the casts made by the
     * chosen mode's branch.
     */
    public DeferredActionTask(Object primary, Object secondary, Object tertiary, Object quaternary, Serializable text, Object extra, int mode) {
        this.mode = mode;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.quaternary = quaternary;
        this.text = text;
        this.extra = extra;
    }
    /**
     * Mode 3 layout: the renderer goes in the quaternary slot and the audio string in extra,
     * unlike the mode 2 constructor.
     */
    public DeferredActionTask(RelayCallback callback, okhttp3.Call token, SpeechRequest request, String text, RideProgressRenderer context, String audio) {
        this.mode = 3;
        this.primary = callback;
        this.secondary = token;
        this.tertiary = request;
        this.text = text;
        this.quaternary = context;
        this.extra = audio;
    }
    /**
     * Mode 2 layout: start parameters in tertiary, the speech request in quaternary and the
     * renderer in extra.
     */
    public DeferredActionTask(TranscribeCallback callback, okhttp3.Call token, String transcript, RunStartParams start, SpeechRequest request, RideProgressRenderer context) {
        this.mode = 2;
        this.primary = callback;
        this.secondary = token;
        this.text = transcript;
        this.tertiary = start;
        this.quaternary = request;
        this.extra = context;
    }

    @Override
    public final void run() {
        switch (this.mode) {
        case 0:
            {
                    RideProgressRenderer context = (RideProgressRenderer) this.primary;
                    AlertDialog dialog = (AlertDialog) this.secondary;
                    LinearLayout layout = (LinearLayout) this.tertiary;
                    final TextView errorView = (TextView) this.quaternary;
                    String message = (String) this.text;
                    final JSONObject draft = (JSONObject) this.extra;
                    BikesActivity activity = (BikesActivity) context.activity;
                    String[] statusValues = BikesActivity.STATUS_LABELS;
                    // Nothing is shown if the session check fails or the dialog has already been
                    // closed.
                    if (activity.checkSession() && dialog.isShowing()) {
                        // Re-enables the dialog's controls before the error text is written.
                        BikesActivity.setDialogBusy(dialog, layout, false);
                        StringBuilder append = new StringBuilder().append(BikesActivity.errorMessage(message));
                        String string;
                        // A null draft marks an add and a non-null one an edit, and each case gets
                        // its own guidance after the error message.
                        if (draft == null) {
                            string = LanguageStrings.localize(LanguageText.app, " 添加结果未确认。请先关闭并刷新列表核对，避免重复添加。");
                        } else {
                            string = LanguageStrings.localize(LanguageText.app, " 修改未确认，可核对后重试。");
                        }
                        TextJoiner.appendAndSet(append, string, errorView);
                        // For an unconfirmed add, the positive button (-1) is disabled so the same
                        // item cannot be submitted twice, and the negative button (-2) becomes a
                        // close-and-refresh action.
                        if (draft == null) {
                            dialog.getButton(-1).setEnabled(false);
                            dialog.getButton(-2).setText(LanguageStrings.localize(LanguageText.app, "关闭并刷新"));
                            dialog.getButton(-2).setOnClickListener(new ActionClickListener(context, 2, dialog));
                        }
                    }
                    return;
            }
        case 1:
            {
                    Activity activity = (Activity) this.primary;
                    // Skips everything once the activity is finishing or destroyed.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        Account account = (Account) this.secondary;
                        SessionManager sessionManager = (SessionManager) this.tertiary;
                        // The account must still be active for this session manager, and
                        // activities of the checked lifecycle type must also have a state at or
                        // past STARTED, so a stopped screen does not run the action.
                        if (account.isActiveFor(sessionManager) && (!(activity instanceof androidx.lifecycle.u_2)
                                || ((androidx.lifecycle.u_2) activity).g().c.compareTo(androidx.lifecycle.p_2.STARTED) >= 0)) {
                            EntitlementResult result = (EntitlementResult) this.quaternary;
                            // Both the earlier result and a fresh AiEntitlements check for the
                            // text key must allow the action; if either refuses, the permission
                            // dialog shows the earlier result's reason.
                            if (result.allowed && AiEntitlements.isAllowed(sessionManager, (String) this.text)) {
                                ((Runnable) this.extra).run();
                            } else {
                                RunShareHelper.showPermissionDialog(activity, result.reason);
                            }
                        }
                    }
                    return;
            }
        case 2:
            {
                    VoiceCoachSession session = ((TranscribeCallback) this.primary).controller;
                    // Clears the pending call only if it is still the one this callback was made
                    // for, so a newer call started meanwhile stays tracked.
                    if (session.pendingCall == (okhttp3.Call) this.secondary) {
                        session.pendingCall = null;
                    }
                    String text = (String) this.text;
                    SpeechRequest request = (SpeechRequest) this.quaternary;
                    // The transcript is sent even if the pending call was replaced; only the
                    // bookkeeping above depends on the match.
                    VoiceCoachSession.sendTranscript(session, text, (RunStartParams) this.tertiary, request, (RideProgressRenderer) this.extra);
                    return;
            }
        case 3:
            {
                    VoiceCoachSession session = (VoiceCoachSession) ((RelayCallback) this.primary).target;
                    if (session.pendingCall == (okhttp3.Call) this.secondary) {
                        session.pendingCall = null;
                    }
                    SpeechRequest request = (SpeechRequest) this.tertiary;
                    String text = (String) this.text;
                    // A request that is no longer current ends its session instead of recording a
                    // result.
                    if (!session.isSessionCurrent(request)) {
                        session.endSession(request);
                    } else if (session.sessionStore.recordResult(request, request.owner, request.token, text)) {
                        RideProgressRenderer context = (RideProgressRenderer) this.quaternary;
                        // With a renderer, the text is also posted to the run activity's UI thread
                        // through a mode 5 DispatchTask.
                        if (context != null) {
                            ((RunActivity) context.activity).runOnUiThread(new DispatchTask(context, (SpeechRequest) context.holder, text, (String) context.boundsOrPayload, 5));
                        }
                        // Checked again because the request may have stopped being current while
                        // the result was recorded and dispatched.
                        if (!session.isSessionCurrent(request)) {
                            session.endSession(request);
                            return;
                        }
                        String audio = (String) this.extra;
                        // With an empty audio string, speech is requested for the text; otherwise
                        // the Base64 audio is played directly.
                        if (audio.isEmpty()) {
                            session.requestTts(text, request);
                        } else {
                            VoiceCoachSession.playBase64Audio(session, audio, request);
                        }
                    }
                    return;
            }
        default:
            {
                    int flags = WorkoutScheduleReminderReceiver.NO_FLAGS;
                    // Only the first task to flip the shared flag from false to true does the
                    // work, so the appointment is marked and the broadcast finished at most once.
                    if (((AtomicBoolean) this.primary).compareAndSet(false, true)) {
                        WorkoutAppointments.markAppointmentHandled((Context) this.secondary, (Intent) this.tertiary, (Account) this.quaternary);

                        // The store arrives through a one-element array and may be null, in which
                        // case activation is skipped.
                        PosterEditorStore store = ((PosterEditorStore[]) this.text)[0];
                        if (store != null) {
                            store.activate();
                        }
                        ((BroadcastReceiver.PendingResult) this.extra).finish();
                    }
                    return;
            }
        }
    }
}
