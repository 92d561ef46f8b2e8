/*
 * Handles every tap on the finished-run screen, choosing its behaviour by the action code set at
 * construction. Each branch reads state held on SaveRunActivity, such as the loaded run, the
 * session checks, ownerNamespace and the saving and pending flags. A branch then opens another
 * screen, calls a method on the activity, or starts an asynchronous update or delete that reports
 * back through a callback. The longest branch handles the post-run check-in. It turns three button
 * groups into numbers, builds a JSON check-in and submits it through a queue while holding a
 * global sync lock. The resulting status decides the text, toast and control state shown
 * afterwards.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import app.achievements.AppSupport;
import app.backup.AppUtils;
import app.core.SyncLock;
import app.backup.OwnerPreferences;
import app.ble2.RunGrowthCallback;
import app.onboarding.OnboardingDrafts;
import app.plan.AgentStore;
import app.plan.PostRunCheckinJson;
import app.plan.PostRunFeedbackOutbox;
import app.plan.RunSubmission;
import app.plan.SafetyHoldStore;
import app.plan.SubmissionQueue;
import app.plan.TrainingPlanUtils;
import app.relay.Utils;
import app.session.Account;
import app.session.SessionManager;
import app.task.UploadTriggerCallback;
import app.ui.dialog.DialogBuilder;
import app.ui4.RunDataUtils;
import app.upload.RunUploads;
import app.workout.ActivityTypes;
import app.workout.CoachHelpers;
import app.workout.VirtualRunReport;

import com.example.relay_apk.R;
import com.example.relay_apk.analytics.Analytics;
import com.example.relay_apk.coach.PostRunFeedbackUploadWorker;
import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.sync.PendingRunUploader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond the activity and the action code. Codes 0, 12, 13 and 15 all
 * behave the same way and open sharing with a null argument. Any code not listed in the switch,
 * including negative values and values above 17, falls through to the delete-confirmation default.
 */
public final class SaveRunClickListener implements View.OnClickListener {
    public final SaveRunActivity activity;
    /**
     * Branch selector read on each click; it is final, so one listener always performs the same
     * action.
     */
    public final int action;

    public SaveRunClickListener(SaveRunActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SaveRunActivity saveRunActivity = activity;
        switch (action) {
            case 0:
                int[] iArr = SaveRunActivity.STAGE_TITLE_IDS;
                saveRunActivity.openShare(null);
                return;
            case 1:
                int[] iArr2 = SaveRunActivity.STAGE_TITLE_IDS;
                saveRunActivity.loadRun();
                return;
            case 2:
                int[] iArr3 = SaveRunActivity.STAGE_TITLE_IDS;
                saveRunActivity.getClass();
                Account currentAccount = Account.current(new SessionManager(saveRunActivity));
                // The ranking screen needs an active session, a current account and that account
                // owning the run's namespace; failing any of these gives the same "not synced"
                // toast as an unsynced run.
                if (!saveRunActivity.isSessionActive() || currentAccount == null || !currentAccount.ownsNamespace(saveRunActivity.ownerNamespace)) {
                    Toast.makeText(saveRunActivity, saveRunActivity.getString(R.string.run_not_synced_for_ranking), 1).show();
                    return;
                }
                RunEntity runEntity = saveRunActivity.run;
                // A server id above zero is taken as proof the run reached the server, but runs in
                // the delete_pending or server_deleted sync state are refused even with an id.
                // ranking_sport carries the sport only when RunDataUtils recognises it, otherwise
                // null.
                if (runEntity != null && !"delete_pending".equals(runEntity.getSyncState()) && !"server_deleted".equals(saveRunActivity.run.getSyncState()) && saveRunActivity.run.getServerId() != null && saveRunActivity.run.getServerId() > 0) {
                    saveRunActivity.startActivity(new Intent(saveRunActivity, SubScreenActivity.class).putExtra("screen", "leaderboard").putExtra("ranking_run_id", saveRunActivity.run.getServerId()).putExtra("ranking_sport", RunDataUtils.isKnownSport(saveRunActivity.run.getSportType()) ? saveRunActivity.run.getSportType() : null));
                    return;
                } else {
                    Toast.makeText(saveRunActivity, saveRunActivity.getString(R.string.run_not_synced_for_ranking), 1).show();
                    return;
                }
            case 3:
                RunEntity runEntity2 = saveRunActivity.run;
                // GPX export needs a loaded run with at least one location point; a null or empty
                // point list only shows a toast.
                if (runEntity2 == null || !saveRunActivity.runLoaded || saveRunActivity.locationPoints == null || saveRunActivity.locationPoints.isEmpty()) {
                    Toast.makeText(saveRunActivity, saveRunActivity.getString(R.string.route_gpx_unavailable), 0).show();
                    return;
                } else {
                    // The document-creation picker proposes a file name made of the app name
                    // directly followed by the run's start time in epoch milliseconds and ".gpx",
                    // with no separator. The chosen document comes back to the activity's result
                    // handling under request code 1559.
                    saveRunActivity.startActivityForResult(new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("application/gpx+xml").putExtra("android.intent.extra.TITLE", saveRunActivity.getString(R.string.app_name) + runEntity2.getStartedAtEpochMs() + ".gpx"), 1559);
                    return;
                }
            case 4:
                int[] iArr4 = SaveRunActivity.STAGE_TITLE_IDS;
                final ScrollView scrollView = (ScrollView) saveRunActivity.findViewById(2131231923);
                final View findViewById = saveRunActivity.findViewById(2131231878);
                // Posting hands the scroll work to the view's message queue instead of running it
                // inside the click handler.
                scrollView.post(new ActivityAction3(scrollView, 28, findViewById));
                return;
            case 5:
                int[] iArr5 = SaveRunActivity.STAGE_TITLE_IDS;
                saveRunActivity.maybeShowStretchDialog();
                return;
            case 6:
                int[] iArr6 = SaveRunActivity.STAGE_TITLE_IDS;
                // The photo gallery opens only when the loaded run's local id matches localRunId
                // and it has a positive start time; otherwise the tap does nothing.
                if (saveRunActivity.isSessionActive() && saveRunActivity.run != null && saveRunActivity.run.getLocalId() == saveRunActivity.localRunId && saveRunActivity.run.getStartedAtEpochMs() > 0) {
                    saveRunActivity.startActivity(new Intent(saveRunActivity, RunPhotoGalleryActivity.class).putExtra("owner_namespace", saveRunActivity.ownerNamespace).putExtra("local_run_id", saveRunActivity.localRunId).putExtra("started_at_ms", saveRunActivity.run.getStartedAtEpochMs()));
                    return;
                }
                return;
            case 7:
                // z is true only for a guest or local namespace that also belongs to the current
                // session user; it gates both the upload enqueue and the onboarding updates below.
                boolean z = AppSupport.isGuestOrLocalUser(saveRunActivity.ownerNamespace) && AppSupport.isCurrentUser(new SessionManager(saveRunActivity), saveRunActivity.ownerNamespace);
                if (z && AppSupport.isUserKey(saveRunActivity.ownerNamespace)) {
                    // enqueueOnce is called only when the namespace is also a user key.
                    PendingRunUploader.enqueueOnce(saveRunActivity.getApplicationContext());
                }
                // The first-run onboarding task is marked only for a live run (isRunning) and
                // never when the screen was opened with the history_view extra.
                if (z && saveRunActivity.isRunning() && !saveRunActivity.getIntent().getBooleanExtra("history_view", false)) {
                    SharedPreferences.Editor edit = OwnerPreferences.getScopedPreferences(saveRunActivity, "fpsr_newbie").edit();
                    edit.putBoolean("t_run", true).apply();
                    // The count is taken after t_run is written, so this run can be the third
                    // completed task that triggers the dismissal timestamp.
                    if (OnboardingDrafts.countCompletedTasks(saveRunActivity) == 3) {
                        OwnerPreferences.getScopedPreferences(saveRunActivity, "fpsr_newbie").edit().putLong("dismissed_at", System.currentTimeMillis()).apply();
                    }
                    Analytics.logEvent(saveRunActivity, "first_run_complete", null);
                }
                // Each path through action 7 ends here: the main shell is started with fixed flags
                // and this screen is finished.
                Intent intent = new Intent(saveRunActivity, MainShellActivity.class);
                intent.setFlags(67108864);
                saveRunActivity.startActivity(intent);
                saveRunActivity.finish();
                return;
            case 8:
                int[] iArr7 = SaveRunActivity.STAGE_TITLE_IDS;
                if (saveRunActivity.isShareable()) {
                    // The route reader is closed whenever the run is shareable, even when no
                    // stored game report is found and nothing opens.
                    saveRunActivity.closeRouteReader();
                    RunEntity runEntity3 = saveRunActivity.run;
                    int i = IndoorGameResultActivity136.NO_ACTION;
                    VirtualRunReport findStoredGameReport = CoachHelpers.findStoredGameReport(saveRunActivity, runEntity3);
                    if (findStoredGameReport != null) {
                        saveRunActivity.startActivity(IndoorGameResultActivity136.createIntent(saveRunActivity, findStoredGameReport));
                        return;
                    }
                    return;
                }
                return;
            case 9:
                int[] iArr8 = SaveRunActivity.STAGE_TITLE_IDS;
                saveRunActivity.getOnBackPressedDispatcher().onBackPressed();
                return;
            case 10:
                int[] iArr9 = SaveRunActivity.STAGE_TITLE_IDS;
                saveRunActivity.refreshCoach();
                return;
            case 11:
                int[] iArr10 = SaveRunActivity.STAGE_TITLE_IDS;
                if (saveRunActivity.isCoachReady()) {
                    // The growth state comes from xpProgress, falling back to the target held by
                    // rewardResult; when both are absent it stays null and the tap opens
                    // GrowthActivity.
                    GrowthState growthState = saveRunActivity.xpProgress;
                    if (growthState == null) {
                        RunGrowthCallback runGrowthCallback = saveRunActivity.rewardResult;
                        growthState = runGrowthCallback != null ? (GrowthState) runGrowthCallback.target : null;
                    }
                    // Only a state that is present and not yet checked in today starts a new
                    // request; otherwise the tap opens GrowthActivity.
                    if (growthState != null && !growthState.checkedInToday) {
                        // rewardPending is set before the asynchronous call, so a second tap while
                        // it is true returns here instead of sending a duplicate request.
                        if (saveRunActivity.rewardPending || saveRunActivity.viewModel.isCheckedIn() || saveRunActivity.run == null || !saveRunActivity.isCoachReady()) {
                            return;
                        }
                        saveRunActivity.rewardPending = true;
                        // The incremented counter, together with the start time and server id read
                        // now, is handed to the callback, so it gets the values as they were at
                        // the moment of the tap.
                        final int i2 = saveRunActivity.requestCounter + 1;
                        saveRunActivity.requestCounter = i2;
                        final long startedAtEpochMs = saveRunActivity.run.getStartedAtEpochMs();
                        final Long serverId = saveRunActivity.run.getServerId();
                        saveRunActivity.updateCoachCard();
                        RunSyncDispatcher.deleteRun(saveRunActivity, saveRunActivity.localRunId, saveRunActivity.ownerNamespace, new SaveRunCallback3(saveRunActivity, i2, startedAtEpochMs, serverId, growthState));
                        return;
                    }
                    saveRunActivity.startActivity(new Intent(saveRunActivity, GrowthActivity.class));
                    return;
                }
                return;
            case 12:
                int[] iArr11 = SaveRunActivity.STAGE_TITLE_IDS;
                saveRunActivity.openShare(null);
                return;
            case 13:
                int[] iArr12 = SaveRunActivity.STAGE_TITLE_IDS;
                saveRunActivity.openShare(null);
                return;
            case 14: {
                RunEntity checkinRun = saveRunActivity.run;
                // The check-in is offered only for sports that support it and only when the
                // entitlement account is owned by the current session; otherwise the tap returns
                // with no message.
                if (checkinRun != null && ActivityTypes.supportsCheckin(checkinRun.getSportType())) {
                    Account checkinAccount = saveRunActivity.entitlements;
                    if (checkinAccount != null && checkinAccount.isOwnedBy(saveRunActivity.session)) {
                        RunEntity endedRun = saveRunActivity.run;
                        if (endedRun != null && endedRun.getEndedAtEpochMs() != null && saveRunActivity.isSessionActive()) {
                            int effortId = saveRunActivity.primaryButtonGroup.getCheckedButtonId();
                            int fatigueId = saveRunActivity.secondaryButtonGroup.getCheckedButtonId();
                            int bodyId = saveRunActivity.tertiaryButtonGroup.getCheckedButtonId();
                            // getCheckedButtonId returns -1 when nothing in a group is selected,
                            // so all three answers are required before anything is built.
                            if (effortId != -1 && fatigueId != -1 && bodyId != -1) {
                                // Effort maps easy, moderate and hard to 3, 6 and 8. Fatigue maps
                                // low and medium to 2 and 5, and high keeps this default of 8. An
                                // unrecognised id in any group returns with no message.
                                int fatigue = 8;
                                int effort;
                                if (effortId == R.id.rpeEasy) {
                                    effort = 3;
                                } else if (effortId == R.id.rpeModerate) {
                                    effort = 6;
                                } else {
                                    if (effortId != R.id.rpeHard) {
                                        return;
                                    }
                                    effort = 8;
                                }
                                if (fatigueId == R.id.fatigueLow) {
                                    fatigue = 2;
                                } else if (fatigueId == R.id.fatigueMedium) {
                                    fatigue = 5;
                                } else if (fatigueId != R.id.fatigueHigh) {
                                    return;
                                }
                                String bodyState;
                                if (bodyId == R.id.bodyOk) {
                                    bodyState = "ok";
                                } else if (bodyId == R.id.bodySore) {
                                    bodyState = "sore";
                                } else {
                                    if (bodyId != R.id.bodyPain) {
                                        return;
                                    }
                                    bodyState = "pain";
                                }
                                JSONObject checkin;
                                try {
                                    String clientRunKey = RunUploads.clientRunId(saveRunActivity.run.getLocalId(), saveRunActivity.run.getStartedAtEpochMs());
                                    Long endedAtEpochMs = saveRunActivity.run.getEndedAtEpochMs();
                                    long endedAt;
                                    // With no positive end time, the end is rebuilt from the start
                                    // and the duration. For example, a start of S and 1800 seconds
                                    // gives S + 1,800,000 ms, and a negative duration is clamped
                                    // to 0, so the end equals the start.
                                    if (endedAtEpochMs != null && endedAtEpochMs > 0L) {
                                        endedAt = endedAtEpochMs;
                                    } else {
                                        long runStartedAt = saveRunActivity.run.getStartedAtEpochMs();
                                        endedAt = Math.max(0L, saveRunActivity.run.getDurationSeconds()) * 1000L + runStartedAt;
                                    }
                                    checkin = PostRunCheckinJson.buildCheckinJson(saveRunActivity.userId, clientRunKey, endedAt, effort, fatigue, bodyState);
                                } catch (IllegalArgumentException | JSONException e) {
                                    Toast.makeText(saveRunActivity, saveRunActivity.getString(R.string.post_run_checkin_invalid), 0).show();
                                    return;
                                }
                                // The controls are disabled before submission and are enabled
                                // again only on the failure path below.
                                saveRunActivity.setControlsEnabled(false);
                                saveRunActivity.checkinStatusView.setText(saveRunActivity.getString(R.string.post_run_checkin_sending));
                                long accountId = saveRunActivity.userId;
                                String sportType = saveRunActivity.run.getSportType();
                                String activityKey = "activity_" + saveRunActivity.run.getStartedAtEpochMs();
                                Context applicationContext = saveRunActivity.getApplicationContext();
                                // Anything but a submission that was fully handled ends as status 4
                                int status = 4;
                                // If the owner is not active or the sync lock is already held,
                                // nothing is submitted and the status stays 4, which shows the
                                // retry message.
                                if (RunUploads.isActiveOwner(accountId, new SessionManager(applicationContext)) && SyncLock.tryAcquire()) {
                                    try {
                                        SubmissionQueue queue = new SubmissionQueue(new PostRunFeedbackOutbox(applicationContext));
                                        RunSubmission submission = RunSubmission.fromFeedback(accountId, checkin);
                                        JSONObject payload = submission.payload;
                                        Account account = Account.current(new SessionManager(applicationContext));
                                        // The session account must still match accountId, and the
                                        // fact store must accept the session record, before the
                                        // queue is touched; a false return leaves status 4.
                                        if (account != null && account.userId == accountId
                                                && AgentStore.factAuthorityStore(applicationContext).rememberSession(submission.runId, account.ownerKey, sportType, activityKey, accountId)) {
                                            // Results 1 and 2 continue to the follow-up work. Any
                                            // other result, for example 3, becomes the status
                                            // directly, and 3 shows the "queued" message.
                                            int submitted = queue.submit(submission);
                                            if (submitted == 1 || submitted == 2) {
                                                // The held-check-in lookup runs before the
                                                // accepted-plan cleanup, so it sees the payload as
                                                // submitted.
                                                boolean saved = new SafetyHoldStore(applicationContext).hasHeldCheckin(accountId, payload);
                                                if (SafetyHoldStore.accepted(payload)) {
                                                    SharedPreferences sharedPreferences = applicationContext.getApplicationContext().getSharedPreferences("fpsr_accepted_plan", 0);
                                                    PostRunFeedbackOutbox acceptedPlanStore = new PostRunFeedbackOutbox(sharedPreferences, 0);
                                                    if (accountId > 0L) {
                                                        try {
                                                            // For an account id of 42 the removed key is
                                                            // "accepted_plan_owner_42". commit writes
                                                            // synchronously, and any throwable is swallowed so
                                                            // the cleanup cannot abort the submission.
                                                            String ownerKey = "accepted_plan_owner_" + accountId;
                                                            acceptedPlanStore.prefs.edit().remove(ownerKey).commit();
                                                        } catch (Throwable ignored) {
                                                        }
                                                    }
                                                }
                                                // The upload worker is enqueued for both accepted
                                                // results, whether or not the check-in was found as
                                                // held.
                                                PostRunFeedbackUploadWorker.enqueue(applicationContext);
                                                // The status takes the submit result only when the
                                                // held check-in was found. Otherwise it stays 4 and
                                                // the UI reports failure, even though the worker was
                                                // already enqueued.
                                                if (saved) {
                                                    TrainingPlanUtils.syncPendingFeedback(applicationContext, new UploadTriggerCallback(applicationContext, 1));
                                                    status = submitted;
                                                }
                                            } else {
                                                status = submitted;
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.getMessage();
                                    } finally {
                                        // The lock is released in finally, so an exception thrown
                                        // anywhere in the submission cannot leave it held for the
                                        // next attempt.
                                        SyncLock.release();
                                    }
                                }
                                // Statuses 1 and 2 show "sent" and 3 shows "queued", with the
                                // controls left disabled in both cases. Every other value enables
                                // the controls again and shows the retry text.
                                if (status != 1 && status != 2) {
                                    if (status == 3) {
                                        saveRunActivity.checkinStatusView.setText(saveRunActivity.getString(R.string.post_run_checkin_saved));
                                        Toast.makeText(saveRunActivity, saveRunActivity.getString(R.string.post_run_checkin_queued), 0).show();
                                    } else {
                                        saveRunActivity.setControlsEnabled(true);
                                        saveRunActivity.checkinStatusView.setText(saveRunActivity.getString(R.string.post_run_checkin_retry));
                                        Toast.makeText(saveRunActivity, saveRunActivity.getString(R.string.post_run_checkin_failed), 0).show();
                                    }
                                } else {
                                    saveRunActivity.checkinStatusView.setText(saveRunActivity.getString(R.string.post_run_checkin_saved));
                                    Toast.makeText(saveRunActivity, saveRunActivity.getString(R.string.post_run_checkin_sent), 0).show();
                                }
                            } else {
                                Toast.makeText(saveRunActivity, saveRunActivity.getString(R.string.post_run_checkin_incomplete), 0).show();
                            }
                        } else {
                            Toast.makeText(saveRunActivity, saveRunActivity.getString(R.string.post_run_checkin_unavailable), 0).show();
                        }
                    }
                }
                return;
            }
            case 15:
                int[] iArr13 = SaveRunActivity.STAGE_TITLE_IDS;
                saveRunActivity.openShare(null);
                return;
            case 16:
                int[] iArr14 = SaveRunActivity.STAGE_TITLE_IDS;
                saveRunActivity.getClass();
                saveRunActivity.startActivity(new Intent(saveRunActivity, LoginActivity.class));
                return;
            case 17:
                RunEntity runEntity4 = saveRunActivity.run;
                // The saving flag blocks a second note save while one is still in flight;
                // updateActionButtons is called right after setting it so the buttons reflect the
                // in-flight state.
                if (runEntity4 != null && saveRunActivity.isSessionActive() && !saveRunActivity.saving) {
                    final String readText = Utils.readText(saveRunActivity.noteEditText);
                    // Notes longer than 500 characters are cut to their first 500 before being
                    // sent with the run's local id, namespace and start time.
                    final String substring = readText.length() > 500 ? readText.substring(0, 500) : readText;
                    saveRunActivity.saving = true;
                    saveRunActivity.updateActionButtons();
                    RunSyncDispatcher.updateRunRecord(saveRunActivity, runEntity4.getLocalId(), saveRunActivity.ownerNamespace, runEntity4.getStartedAtEpochMs(), substring, new SaveRunCallback(saveRunActivity, 0));
                    return;
                }
                return;
            default:
                RunEntity runEntity5 = saveRunActivity.run;
                // The delete confirmation appears only for a run with an end time, an active
                // session and no save in progress; otherwise the tap is ignored.
                if (runEntity5 != null && runEntity5.getEndedAtEpochMs() != null && saveRunActivity.isSessionActive() && !saveRunActivity.saving) {
                    DialogBuilder dialogBuilder = new DialogBuilder(saveRunActivity);
                    String title = saveRunActivity.getString(R.string.save_run_delete_title);
                    androidx.appcompat.app.e_2 alertParams = (androidx.appcompat.app.e_2) dialogBuilder.target;
                    alertParams.d = title;
                    alertParams.f = saveRunActivity.getString(R.string.save_run_delete_message);
                    dialogBuilder.setNegativeButton(saveRunActivity.getString(R.string.route_download_cancel), null);
                    // The discard action is handled by DialogActionHandler code 6, which receives
                    // the activity.
                    dialogBuilder.setPositiveButton(saveRunActivity.getString(R.string.save_run_discard), new DialogActionHandler(6, saveRunActivity));
                    dialogBuilder.show();
                    return;
                }
                return;
        }
    }
}
