/*
 * Delivers asynchronous results, such as BLE scan hits, network replies, sign-in outcomes,
 * intercom control messages and exported media, to the object that asked for them, choosing the
 * action by kind. Each branch casts target and payload to the types its kind expects, checks the
 * owner's live state and compares token with that owner's current generation counter, and only
 * then updates fields and redraws. Branches that start a new request first advance the owner's
 * counter (draftSeq, candidatesSeq) and give the new value to the callback, so any older task
 * still queued fails its check. Kinds 21 to 28 go to private helpers, and any value outside 0 to
 * 28 falls to the default branch.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.relay_apk.intercom.IntercomActivity;
import com.example.relay_apk.journey.JourneyActivity;
import com.example.relay_apk.journey.JourneyFilmActivity;
import com.example.relay_apk.sharevideo.ShareVideoPreviewView;
import com.example.relay_apk.ui.BikeActionTask;
import com.example.relay_apk.ui.BikesActivity;
import com.example.relay_apk.ui.BodyProfileWizardActivity;
import com.example.relay_apk.ui.CloudRouteLibraryActivity;
import com.example.relay_apk.ui.CoachPlanBuilderActivity;
import com.example.relay_apk.ui.CoachPlanCallback;
import com.example.relay_apk.ui.EditProfileActivity;
import com.example.relay_apk.ui.LoginActivity;
import com.example.relay_apk.ui.ProfileFetchCallback;
import com.example.relay_apk.ui.OnboardingSetupActivity;
import com.example.relay_apk.ui.PreWorkoutScheduleActivity;
import com.example.relay_apk.ui.DialogClickHandler2;
import com.example.relay_apk.ui.RunShareHelper;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.api.entity.auth.Scope;
import com.huawei.hms.support.feature.result.AbstractAuthAccount;

import app.vehicle.VehicleCodec;
import app.callbacks.ProfileResponseCallback;
import app.coach.MediaExporter;
import app.journey.ErrorToastTask;
import app.onboarding.BodyDraft;
import app.journey.JourneyMediaItem;
import app.journey.TextJoiner;
import hms.auth.relay.HealthAuthController;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.intercom.PendingRequest;
import app.intercom.RouteDraft;
import app.intercom.IntercomCallback;
import app.intercom.IntercomSession;
import app.intercom.CallbackDispatcher;
import app.intercom.ResponseCallback;
import app.achievements.WeeklyDraftHolder;
import app.plan.CalendarItemStyle;
import app.plan.PlanApi;
import app.plan.RequestCallback;
import app.plan.ScheduleJson;
import app.plan.TrainingPlanUtils;
import app.session.Account;
import app.session.CoachApiClient;
import app.workout.CoachHelpers;
import app.relay.Utils;
import app.ble2.FitnessMachineParser;
import app.ble2.ScannedDevice;
import app.ble2.TrainerGattClient;
import app.ui.dialog.DialogBuilder;
import json.JsonRequests;
import app.video.VideoRecord;
import app.video.VideoRenderer;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands a result back to its owner. The kind selects the action; the token is the
 * request generation the result belongs to, so results of stale requests are dropped.
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run. Values 0 to 28 have their own cases, and every other value is
     * handled by the default branch, which expects a WeeklyDraftHolder target.
     */
    public final int kind;
    /**
     * The owner of the result. Its runtime type depends on kind, and a mismatched pairing fails
     * with ClassCastException at the cast in run.
     */
    public final Object target;
    /**
     * Request generation captured when the task was created. Each branch compares it with a
     * counter on the owner, such as draftSeq, evidenceSeq, loadSeq or epoch, and drops the result
     * on mismatch.
     */
    public final long token;
    /**
     * Result data whose type also depends on kind: a device, a ScanResult, an error string or
     * exception, JSON, a Runnable, or a snapshot object that is compared by identity.
     */
    public final Object payload;

    /**
     * Stores the four values exactly as given, with no validation; the same kind may later be run
     * against whatever target was passed.
     */
    public DispatchTask(Object target, long token, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
        this.payload = payload;
    }

    /**
     * Same effect as the other constructor; only the argument order differs, with payload before
     * token.
     */
    public DispatchTask(Object target, Object payload, long token, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.token = token;
    }

    /**
     * Submits a plan draft built from the builder form. The task is ignored unless its token is
     * still the current draftSeq, the account is signed in, and the sport mode is unchanged. It
     * also does nothing while another request is pending, the evidence is not ready, or the form
     * is incomplete.
     */
    private void submitDraft() {
        CoachPlanBuilderActivity activity = (CoachPlanBuilderActivity) target;
        if (token != activity.draftSeq) {
            return;
        }
        Account account = activity.account;
        if (account == null || !account.isSignedIn(activity.sessionStore)) {
            return;
        }
        // payload holds the sport mode recorded when the task was queued. If the mode has changed
        // since then, the submit is dropped without any redraw.
        String domain = CoachHelpers.getCurrentSportMode(activity);
        if (!((String) payload).equals(domain)) {
            return;
        }
        // Inputs are collected before the checks so that validateBasics and the race checks read
        // the latest field values.
        activity.collectInputs();
        if (activity.hasPendingRequest() || !activity.isEvidenceReady() || !activity.isFormComplete()) {
            return;
        }
        // Each validation failure sends the user back to phase 2. Basic errors land on step 1, and
        // missing race details land on step 3 with an inline error text.
        if (!activity.validateBasics()) {
            activity.phase = 2;
            activity.step = 1;
            activity.render(false);
        } else if ("race".equals(activity.goalType) && activity.raceName.trim().isEmpty()) {
            activity.phase = 2;
            activity.step = 3;
            activity.errorText = "\u8bf7\u8f93\u5165\u6bd4\u8d5b\u540d\u79f0";
            activity.render(false);
        } else if ("race".equals(activity.goalType) && activity.raceDistance.trim().isEmpty()) {
            activity.phase = 2;
            activity.step = 3;
            activity.errorText = "\u8bf7\u8f93\u5165\u76ee\u6807\u8ddd\u79bb";
            activity.render(false);
        } else {
            JSONObject request;
            try {
                JSONObject answers = activity.buildAnswers();
                // validateAnswers returns null when the answers are acceptable; any other value is
                // shown as an error and the submit stops.
                String problem = PlanApi.validateAnswers(answers);
                if (problem != null) {
                    activity.showError(problem);
                    activity.phase = 2;
                    activity.render(false);
                    return;
                }
                JSONObject body = new JSONObject().put("answers", answers);
                body.put("domain", activity.domain).put("week_count", activity.weekCount);
                String weekStart = activity.weekStart;
                // week_start is sent only when a start week has been chosen; domain and week_count
                // are always included.
                if (weekStart != null) {
                    body.put("week_start", weekStart);
                }
                // The stabilized body is kept as lastDraftRequest and passed in on the next
                // submit, so repeated submits build on the previous request object.
                request = activity.lastDraftRequest = JsonRequests.stabilize(activity.lastDraftRequest, body);
            } catch (Exception e) {
                activity.showError("\u6bd4\u8d5b\u65e5\u671f\u6216\u8ddd\u79bb\u65e0\u6548\uff0c\u8bf7\u68c0\u67e5\u540e\u91cd\u8bd5");
                activity.phase = 2;
                activity.step = 3;
                activity.render(false);
                return;
            }
            // The old draft and error are cleared and phase 3 is drawn before the network call, so
            // the screen shows the new request state immediately.
            activity.draft = null;
            activity.phase = 3;
            activity.errorText = "";
            activity.render(false);
            // Advancing draftSeq makes this task's token stale. For example, with draftSeq at 4 a
            // task holding token 4 passes, the counter becomes 5, and the callback carries 5. A
            // second queued submit or a case 20 task still holding 4 is then dropped.
            long seq = activity.draftSeq += 1L;
            CoachApiClient client = CoachApiClient.from(activity.sessionStore);
            Account current = activity.account;
            // account was checked non-null and signed in above, and nothing in between replaces
            // it, so userId and token are read from the same account.
            long userId = current.userId;
            CoachPlanCallback callback = new CoachPlanCallback(activity, seq, 1);
            client.post("/coach/plan/drafts", request, userId, current.token, callback);
        }
    }

    /**
     * Records an evidence load failure. It applies only while evidenceSeq matches, the activity is
     * neither finishing nor destroyed, the account is still signed in, and the activity has not
     * been released.
     */
    private void onEvidenceError() {
        CoachPlanBuilderActivity activity = ((CoachPlanCallback) target).activity;
        if (token == activity.evidenceSeq && !activity.isFinishing() && !activity.isDestroyed()) {
            Account account = activity.account;
            if (account != null && account.isSignedIn(activity.sessionStore) && !activity.released) {
                // Loading is cleared whether or not the screen is redrawn, so a later return to
                // phase 1 shows the stored error instead of a spinner.
                activity.evidenceLoading = false;
                activity.evidenceError = "\u8bad\u7ec3\u4f9d\u636e\u6682\u4e0d\u53ef\u8bfb\u53d6\uff1a"
                        + CoachPlanBuilderActivity.describeError(activity, (String) payload);
                // Only phase 1 displays evidence, so other phases keep the new state without
                // redrawing.
                if (activity.phase == 1) {
                    activity.render(true);
                }
            }
        }
    }

    /**
     * Stores loaded evidence under the same guards as onEvidenceError. Only a payload whose source
     * field equals the expected value is kept.
     */
    private void onEvidenceLoaded() {
        CoachPlanBuilderActivity activity = ((CoachPlanCallback) target).activity;
        if (token == activity.evidenceSeq && !activity.isFinishing() && !activity.isDestroyed()) {
            Account account = activity.account;
            if (account != null && account.isSignedIn(activity.sessionStore) && !activity.released) {
                activity.evidenceLoading = false;
                // Only evidence taken from the server's own records for this domain is trusted
                String expectedSource = TextJoiner.join(new StringBuilder("server_trusted_"), activity.domain, "_records");
                JSONObject evidence = (JSONObject) payload;
                // optString returns an empty string when source is missing, so a payload without
                // it takes the rejection branch and evidence is cleared.
                if (expectedSource.equals(evidence.optString("source"))) {
                    activity.evidence = evidence;
                    activity.evidenceError = "";
                } else {
                    activity.evidence = null;
                    activity.evidenceError = "\u8bad\u7ec3\u4f9d\u636e\u6765\u6e90\u672a\u7ecf\u786e\u8ba4\uff0c\u8bf7\u91cd\u8bd5\u8bfb\u53d6\u3002";
                }
                if (activity.phase == 1) {
                    activity.render(true);
                }
            }
        }
    }

    /**
     * Handles a failed profile load. target is a CallbackDispatcher whose own target is the edit
     * screen, and payload is the retry button to restore.
     */
    private void onProfileLoadFailed() {
        CallbackDispatcher callback = (CallbackDispatcher) target;
        TextView retryButton = (TextView) payload;
        EditProfileActivity activity = (EditProfileActivity) callback.target;
        if (activity.isActive() && token == activity.loadToken) {
            activity.loading = false;
            // The button is enabled again and relabelled so the user can retry; the long toast
            // says the profile cannot be saved until it loads.
            retryButton.setEnabled(true);
            retryButton.setText(LanguageStrings.localize(LanguageText.CURRENT, "\u91cd\u8bd5\u52a0\u8f7d"));
            Toast.makeText(activity,
                    LanguageStrings.localize(LanguageText.CURRENT,
                    "\u8d44\u6599\u672a\u52a0\u8f7d\uff0c\u6682\u4e0d\u80fd\u4fdd\u5b58\u3002\u8bf7\u91cd\u8bd5\u52a0\u8f7d\u6216\u8fd4\u56de\u3002"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles a failed login for the current requestSeq only. It restores the login button's
     * enabled state and label, and shows the error text from payload inside a formatted string
     * resource.
     */
    private void onLoginFailed() {
        CallbackDispatcher callback = (CallbackDispatcher) target;
        LoginActivity activity = (LoginActivity) callback.target;
        if (activity.isActive() && token == activity.requestSeq) {
            activity.loginButton.setEnabled(true);
            activity.loginButton.setText(2131820605);
            Toast.makeText(activity, activity.getString(2131820599, (String) payload), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies a fetched onboarding profile only while the activity is active and requestCounter
     * still equals token; goalPending is cleared before postGoal runs.
     */
    private void onOnboardingLoaded() {
        ProfileFetchCallback callback = (ProfileFetchCallback) target;
        OnboardingSetupActivity activity = callback.activity;
        if (activity.isActive() && token == activity.requestCounter) {
            activity.goalPending = false;
            // The token is passed on so the goal reload can check the same request generation.
            activity.postGoal(token, (JSONObject) payload, false);
        }
    }

    /**
     * Starts a schedule-candidate request. payload is the plan object captured when the task was
     * queued and must still be the same instance as activity.plan, compared by reference.
     */
    private void requestScheduleCandidates() {
        PreWorkoutScheduleActivity activity = (PreWorkoutScheduleActivity) target;
        if (activity.isSessionActive(activity.account) && activity.plan == (CalendarItemStyle) payload
                && token == activity.candidatesSeq && activity.isSessionActive(activity.account)) {
            CalendarItemStyle plan = activity.plan;
            // At most one request runs at a time: nothing happens while requesting is true or a
            // pendingBody is waiting.
            if (plan != null && !activity.requesting && activity.pendingBody == null) {
                try {
                    // buildPlanRequest can throw IllegalArgumentException. Because candidatesSeq
                    // and requesting are changed only after it returns, a failure leaves them
                    // untouched and only shows the message.
                    JSONObject body = ScheduleJson.buildPlanRequest(plan, activity.sportType, activity.focusWeek,
                            activity.weekdaysEnabled, activity.startMinutes, activity.endMinutes, (String) plan.timezone);
                    Account account = activity.account;
                    // The advanced counter goes to the kind-8 CallbackDispatcher. Any
                    // confirmSchedule task queued with the old value now fails its token check.
                    long seq = activity.candidatesSeq += 1L;
                    activity.requesting = true;
                    // Old candidates are cleared so they cannot be confirmed while the new request
                    // is in flight.
                    activity.candidatePlan = null;
                    activity.statusText = "\u6b63\u5728\u6838\u5bf9\u8bfe\u7a0b\u65f6\u957f\u4e0e\u53ef\u7528\u65f6\u6bb5\u2026";
                    activity.render();
                    TrainingPlanUtils.postScheduleAction(activity.sessionContext, account, "/coach/plan/schedule/candidates", body,
                            new CallbackDispatcher(activity, account, seq, 8));
                } catch (IllegalArgumentException e) {
                    activity.statusText = e.getMessage();
                    activity.render();
                }
            }
        }
    }

    /**
     * Opens the confirmation dialog for schedule candidates. payload is the candidate object
     * captured at queue time and must still be activity.candidatePlan by reference.
     */
    private void confirmSchedule() {
        PreWorkoutScheduleActivity activity = (PreWorkoutScheduleActivity) target;
        RequestCallback expected = (RequestCallback) payload;
        if (activity.isSessionActive(activity.account) && activity.candidatePlan == expected
                && token == activity.candidatesSeq && activity.isSessionActive(activity.account)) {
            RequestCallback candidates = activity.candidatePlan;
            // Candidates must still be valid and match the current plan and date range
            if (candidates != null && ((Instant) candidates.target).isAfter(Instant.now())
                    && activity.pendingBody == null
                    && ScheduleJson.matchesPlan(activity.candidatePlan, activity.plan, activity.sportType, activity.focusWeek)) {
                // candidatePlan's target holds its expiry Instant, checked above, and its value
                // holds the list of bookings whose size is shown in the dialog message.
                RequestCallback confirmed = activity.candidatePlan;
                Account account = activity.account;
                // Title and message are written straight into the builder's params before the
                // buttons are added and the dialog is built.
                DialogBuilder builder = new DialogBuilder(activity);
                String title = LanguageStrings.localize(LanguageText.CURRENT, "\u786e\u8ba4\u8bad\u7ec3\u65f6\u95f4\uff1f");
                ((androidx.appcompat.app.e_2) builder.params).d = title;
                StringBuilder text = new StringBuilder()
                        .append(LanguageStrings.localize(LanguageText.CURRENT, "\u5c06\u4ee5\u4e0a "))
                        .append(((List) confirmed.value).size());
                String message = TextJoiner.appendLocalized(LanguageText.CURRENT,
                        " \u6b21\u9884\u7ea6\u5199\u5165\u8bad\u7ec3\u65e5\u5386\u3002\u9884\u7ea6\u4e0d\u4f1a\u63a5\u53d7\u8bfe\u7a0b\u6216\u542f\u52a8\u8fd0\u52a8\u3002",
                        text);
                ((androidx.appcompat.app.e_2) builder.params).f = message;
                builder.setNegativeButton(LanguageStrings.localize(LanguageText.CURRENT, "\u518d\u68c0\u67e5"), null);
                // The positive handler receives the account and candidate object captured here,
                // not values read again when the button is pressed.
                builder.setPositiveButton(LanguageStrings.localize(LanguageText.CURRENT, "\u786e\u8ba4\u9884\u7ea6"),
                        new DialogClickHandler2(activity, account, confirmed, 5));
                (activity.confirmDialog = builder.buildDialog()).show();
            }
        }
    }

    @Override
    public void run() {
        // Each case returns on its own, so there is no fall-through between kinds.
        switch (kind) {
            case 0: {
                // Kind 0: connects to the device only if the manager's session clock still accepts
                // this token.
                HeartRateBleManager manager = (HeartRateBleManager) target;
                if (manager.sessionClock.isCurrent(token)) {
                    manager.connectDevice((BluetoothDevice) payload);
                }
                return;
            }
            case 1: {
                // Kind 1: a BLE scan hit. It is used only while the client is open, the scan
                // generation matches, and this adapter is still the registered scan callback, so
                // hits from an earlier scan are ignored.
                ScanCallbackAdapter callback = (ScanCallbackAdapter) target;
                TrainerGattClient client = (TrainerGattClient) callback.target;
                if (!client.closed && token == client.scanGeneration && client.scanCallback == callback) {
                    ScanResult result = (ScanResult) payload;
                    if (result != null) {
                        BluetoothDevice device = result.getDevice();
                        String name;
                        // The name is taken from the advertised scan record first, then from the
                        // device, and finally from a fixed label chosen by machine kind, where 2
                        // gives the rower label.
                        if (result.getScanRecord() == null) {
                            name = null;
                        } else {
                            name = result.getScanRecord().getDeviceName();
                        }
                        if (name == null || name.isEmpty()) {
                            name = device.getName();
                        }
                        int machineType = client.machineKind;
                        if (name == null) {
                            name = machineType == 2 ? "Unnamed rower" : "Unnamed trainer";
                        }
                        // The device counts as a fitness machine when its advertised service list
                        // contains FitnessMachineParser.serviceUuidA; a missing scan record or
                        // service list counts as not advertised.
                        boolean advertisesFtms = result.getScanRecord() != null
                                && result.getScanRecord().getServiceUuids() != null
                                && result.getScanRecord().getServiceUuids().contains(new ParcelUuid(FitnessMachineParser.serviceUuidA));
                        // Locale.ROOT keeps the upper-casing independent of the phone's language,
                        // so model-name matching behaves the same everywhere.
                        String upperName = name.toUpperCase(Locale.ROOT);
                        // Trainers without the fitness machine service are matched by model name, never in rower mode
                        if (advertisesFtms || machineType != 2 && (upperName.contains("KICKR") || upperName.contains("ROLLR"))) {
                            // The device map is keyed by address and holds at most 40 entries.
                            // When it is full a new address is ignored, but an address already
                            // present is still refreshed with the latest name and RSSI.
                            Map devices = client.operationMap;
                            if (devices.size() < 40 || devices.containsKey(device.getAddress())) {
                                devices.put(device.getAddress(), new ScannedDevice(device.getAddress(), name, result.getRssi()));
                                // State is published after each accepted hit so listeners see the
                                // updated device list.
                                client.publishState();
                            }
                        }
                    }
                }
                return;
            }
            case 2: {
                // Kind 2: a failed sign-in finishes the current session with result 5, passing the
                // ApiException status code or 0 for any other exception.
                HealthAuthController controller = (HealthAuthController) target;
                if (controller.isCurrentSession(token)) {
                    Exception error = (Exception) payload;
                    controller.finish(5, error instanceof ApiException ? ((ApiException) error).getStatusCode() : 0);
                }
                return;
            }
            case 3: {
                // Kind 3: the sign-in succeeds with result 6 only when the account's authorized
                // scopes contain the required read scope. A null account, a null scope list, or a
                // missing scope all give 5.
                HealthAuthController controller = (HealthAuthController) target;
                if (controller.isCurrentSession(token)) {
                    AbstractAuthAccount account = (AuthAccount) payload;
                    controller.finish(account != null && account.getAuthorizedScopes() != null && account.getAuthorizedScopes()
                            .contains(new Scope("https://www.huawei.com/healthkit/extend/sport.read")) ? 6 : 5, 0);
                }
                return;
            }
            case 4: {
                // Kind 4: a room join reply. When the session is active and the join sequence
                // still matches, the room is stored and the session starts. Otherwise control
                // falls to the leave request below.
                IntercomCallback callback = (IntercomCallback) target;
                IntercomActivity activity = callback.activity;
                boolean active = activity.isSessionActive();
                RouteDraft room = (RouteDraft) payload;
                if (active && token == activity.getJoinSeq()) {
                    activity.setRequestPending(false);
                    activity.setRouteDraft(room);
                    activity.setRoomId((String) room.id);
                    IntercomActivity.startSession(activity);
                    return;
                }
                // A join that is no longer wanted is left again on the server
                Account account = activity.getAccount();
                // The leave is sent only for an account owned by the current session manager. No
                // callback is passed, so its outcome is not observed here.
                if (account != null && account.isOwnedBy(activity.getSessionManager())) {
                    CoachApiClient api = CoachApiClient.getInstance(activity.getSessionManager());
                    String path = TextJoiner.join(new StringBuilder("/intercom/rooms/"), (String) room.id, "/members/me");
                    api.delete(path, account.userId, account.token, null);
                }
                return;
            }
            case 5:
                // Kind 5 passes the token through unchanged to onConnectFailed.
                IntercomActivity.onConnectFailed(((IntercomCallback) target).activity, token, (String) payload);
                return;
            case 6: {
                CallbackDispatcher callback = (CallbackDispatcher) target;
                String error = (String) payload;
                // Only an error beginning with "HTTP 404" is treated as a vanished room. payload
                // must be a non-null string, because startsWith is called on it directly.
                boolean notFound = error.startsWith("HTTP 404");
                IntercomActivity activity = (IntercomActivity) callback.target;
                // Room state is cleared only for the current request. onConnectFailed still runs
                // in every case and does its own token check.
                if (notFound && activity.isSessionActive() && token == activity.getJoinSeq()) {
                    activity.setRouteDraft(null);
                    activity.setRoomId(null);
                }
                IntercomActivity.onConnectFailed(activity, token, error);
                return;
            }
            case 7: {
                // Kind 7: a 404 for the current join means the room has ended, so pending state
                // and room fields are cleared and a status is shown. Any other error, or a stale
                // token, goes to onConnectFailed.
                IntercomCallback callback = (IntercomCallback) target;
                String error = (String) payload;
                IntercomActivity activity = callback.activity;
                if (activity.isSessionActive() && token == activity.getJoinSeq() && error.startsWith("HTTP 404")) {
                    activity.setRequestPending(false);
                    activity.setRouteDraft(null);
                    activity.setRoomId(null);
                    activity.getStatusView().setText(LanguageStrings.localize(LanguageText.CURRENT,
                            "\u623f\u95f4\u5df2\u7ed3\u675f\uff0c\u97f3\u9891\u5df2\u5173\u95ed"));
                    activity.updateControls();
                } else {
                    IntercomActivity.onConnectFailed(activity, token, error);
                }
                return;
            }
            case 8: {
                // Kind 8: for the current epoch the session is reset and capture is reported
                // stopped. When networkCheck returns false, a fixed account-changed message
                // replaces the server error.
                IntercomSession session = (IntercomSession) target;
                String error = (String) payload;
                if (token == session.epoch) {
                    session.reset();
                    session.audioPlayer.onCaptureStopped(!session.networkCheck.getAsBoolean()
                            ? "\u8d26\u53f7\u5df2\u53d8\u5316\uff0c\u5bf9\u8bb2\u5df2\u505c\u6b62"
                            : error);
                }
                return;
            }
            case 9: {
                // Kind 9: one control message from the server, processed only while the session
                // accepts the token. Missing JSON keys, a wrong owner or room, and an unknown type
                // all end in the catch below, which posts a reconnect message with this token.
                String message = (String) payload;
                IntercomSession session = (IntercomSession) target;
                if (session.isCurrent(token)) {
                    try {
                        JSONObject object = new JSONObject(message);
                        String type = object.getString("type");
                        switch (type) {
                            case "ready": {
                                // A ready message must name the session owner and the session's
                                // room; otherwise it is rejected before any state changes.
                                if (object.getLong("user_id") != session.ownerId) {
                                    throw new IllegalArgumentException("wrong owner");
                                }
                                RouteDraft room = RouteDraft.parseRoom(session.ownerId, object.getJSONObject("room"));
                                if (!((String) room.id).equals(session.roomId)) {
                                    throw new IllegalArgumentException("wrong room");
                                }
                                session.pendingFloor = room;
                                PendingRequest floor = session.floorGuard;
                                // armed is set under the floorGuard lock because the grant branch
                                // reads armed, ready and pendingText under the same lock.
                                synchronized (floor) {
                                    floor.armed = true;
                                }
                                session.audioPlayer.onFloorGranted(session.pendingFloor);
                                break;
                            }
                            case "room": {
                                RouteDraft room = RouteDraft.parseRoom(session.ownerId, object.getJSONObject("room"));
                                if (!((String) room.id).equals(session.roomId)) {
                                    throw new IllegalArgumentException("wrong room");
                                }
                                session.pendingFloor = room;
                                // A changed savedRevision starts a new lease period, so the last
                                // sequence is reset to -1.
                                if (session.pendingFloor.savedRevision != session.lastLeaseId) {
                                    session.lastLeaseId = session.pendingFloor.savedRevision;
                                    session.lastSeq = -1L;
                                }
                                PendingRequest floor = session.floorGuard;
                                // A pendingId of 0 means no floor is held locally, and in that
                                // case the lease comparison is skipped.
                                long heldLease;
                                synchronized (floor) {
                                    heldLease = floor.pendingId;
                                }
                                // The floor held locally ends once the room shows another speaker or lease
                                if (heldLease != 0L) {
                                    if (session.pendingFloor.revision == session.ownerId) {
                                        long roomLease = session.pendingFloor.savedRevision;
                                        long currentLease;
                                        synchronized (floor) {
                                            currentLease = floor.pendingId;
                                        }
                                        if (roomLease != currentLease) {
                                            session.releaseFloor();
                                            session.audioPlayer.onCaptureStopped("\u672c\u6b21\u53d1\u8a00\u5df2\u7ed3\u675f");
                                        }
                                    } else {
                                        session.releaseFloor();
                                        session.audioPlayer.onCaptureStopped("\u672c\u6b21\u53d1\u8a00\u5df2\u7ed3\u675f");
                                    }
                                }
                                // Listeners are told of the new room state whether or not the
                                // local floor was released.
                                session.audioPlayer.onFloorChanged(session.pendingFloor);
                                break;
                            }
                            case "floor_granted": {
                                // Example of the remaining time: expires_in_ms 10000 arriving 3000
                                // ms after lastPingAt gives min(10000, 12000) - 250 = 9750 ms. If
                                // more than 15000 ms have passed since lastPingAt, the window term
                                // is negative and the grant is refused.
                                long leaseId = object.getLong("lease_id");
                                String requestId = object.getString("request_id");
                                long expiresInMs = object.getLong("expires_in_ms");
                                long now = SystemClock.elapsedRealtime();
                                // Lease time is capped by the 15 s request window and kept 250 ms short
                                long remaining = Math.min(expiresInMs, 15000L - Math.max(0L, now - session.lastPingAt)) - 250L;
                                boolean accepted = false;
                                // A grant longer than 15000 ms is refused outright, without
                                // touching the floor state.
                                if (expiresInMs <= 15000L) {
                                    PendingRequest floor = session.floorGuard;
                                    synchronized (floor) {
                                        // The grant is accepted only when the guard is armed and
                                        // ready, request_id equals the pending request, lease_id
                                        // is between 1 and 4294967295, and the remaining time is
                                        // between 1 and 15000 ms.
                                        if (floor.armed && floor.ready) {
                                            String pending = floor.pendingText;
                                            if (pending != null && pending.equals(requestId) && leaseId > 0L
                                                    && leaseId <= 4294967295L && remaining > 0L && remaining <= 15000L) {
                                                // Clearing pendingText stops a duplicate grant for
                                                // the same request from being accepted again. The
                                                // deadline uses the elapsedRealtime clock.
                                                floor.pendingText = null;
                                                floor.pendingId = leaseId;
                                                floor.deadline = now + remaining;
                                                accepted = true;
                                            }
                                        }
                                    }
                                }
                                if (accepted) {
                                    // lastPingAt is reset before capture starts, and the return
                                    // skips the release sent for refused grants.
                                    session.lastPingAt = 0L;
                                    session.audioPlayer.startCapture();
                                    return;
                                }
                                // A grant that is not wanted any more is handed back at once
                                session.sendJson(new JSONObject().put("type", "floor_release").put("lease_id", leaseId));
                                break;
                            }
                            case "floor_denied": {
                                // optString yields an empty string when request_id is missing.
                                // Because the pending value is read under the lock and
                                // equals(null) is false, a denial with no pending request is
                                // ignored.
                                String requestId = object.optString("request_id");
                                PendingRequest floor = session.floorGuard;
                                String pending;
                                synchronized (floor) {
                                    pending = floor.pendingText;
                                }
                                if (requestId.equals(pending)) {
                                    session.floorGuard.takePending();
                                    session.audioPlayer.onCaptureStopped("\u961f\u53cb\u6b63\u5728\u53d1\u8a00\uff0c\u8bf7\u677e\u5f00\u540e\u91cd\u8bd5");
                                }
                                break;
                            }
                            // pong needs no action; it is listed only so it does not reach the
                            // unknown-type branch.
                            case "pong":
                                break;
                            case "error":
                                session.postCommand(token, "\u5bf9\u8bb2\u8bf7\u6c42\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5");
                                break;
                            default:
                                throw new IllegalArgumentException("unknown control");
                        }
                    } catch (Exception e) {
                        session.postCommand(token, "\u5bf9\u8bb2\u6570\u636e\u4e0d\u53d7\u652f\u6301\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5");
                    }
                }
                return;
            }
            case 10: {
                // Kind 10: the audio frame and token are handed to the session's static handler,
                // which does its own checks.
                byte[] frame = (byte[]) payload;
                IntercomSession session = (IntercomSession) target;
                IntercomSession.handleAudioFrame(session, token, frame);
                return;
            }
            case 11: {
                // Kind 11: the loaded media list replaces allItems only while the journey screen
                // is active, its session is valid, and the generation matches.
                JourneyActivity activity = (JourneyActivity) target;
                List items = (List) payload;
                if (activity.active && activity.isSessionValid() && activity.getGeneration() == token) {
                    activity.allItems = items;
                    // Selections whose media key is no longer among the filtered entries are
                    // dropped, so the selection count never includes hidden items.
                    HashSet ids = new HashSet<>();
                    for (JourneyMediaItem item : activity.filterEntries()) {
                        ids.add(item.mediaKey);
                    }
                    activity.selectedKeys.retainAll(ids);
                    activity.updateSelectionLabel();
                    activity.renderItems();
                    // Photo pins follow the current checked state of the checkbox read from the
                    // layout.
                    activity.showPhotoPins(((CheckBox) activity.findViewById(2131231249)).isChecked());
                    activity.setStatus(activity.filterEntries().size() + " \u4e2a\u771f\u5b9e\u5a92\u4f53 \u00b7 \u4ec5\u4fdd\u5b58\u5728\u672c\u673a");
                }
                return;
            }
            case 12: {
                // Kind 12: a load error is shown with its message, or with a fixed fallback when
                // the exception has no message.
                JourneyActivity activity = (JourneyActivity) target;
                Throwable error = (Exception) payload;
                if (activity.active && activity.isSessionValid() && token == activity.getGeneration()) {
                    String message = error.getMessage();
                    activity.setStatus("\u65e0\u6cd5\u8bfb\u53d6\u65c5\u7a0b\uff1a"
                            .concat(message == null ? "\u5a92\u4f53\u6682\u4e0d\u53ef\u7528" : message));
                }
                return;
            }
            case 13: {
                // Kind 13: exports one media item. A video is written to a file after
                // prepareExport, and any other item is decoded to a bitmap from bytes. The result
                // goes to the main handler as a kind-3 JourneyPreviewTask carrying the same token.
                JourneyMediaItem item = (JourneyMediaItem) payload;
                JourneyActivity activity = (JourneyActivity) target;
                Handler handler = activity.mainHandler;
                File file = null;
                Bitmap bitmap = null;
                Exception error;
                try {
                    MediaExporter store = new MediaExporter(activity, 4);
                    if (item.isVideo()) {
                        String accountKey = activity.sessionId;
                        activity.prepareExport();
                        file = store.exportToFile(accountKey, item);
                    } else {
                        byte[] bytes = store.exportBytes(activity.sessionId, item);
                        // BitmapFactory.decodeByteArray returns null for bytes it cannot decode,
                        // so the preview task may receive a null bitmap.
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                    handler.post(new JourneyPreviewTask(activity, token, file, bitmap, item, 3));
                    return;
                } catch (Exception e) {
                    error = e;
                }
                // Nothing is handed over, so the loaded media is released here
                if (file != null) {
                    activity.deleteOwnedFile(file);
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
                // Failures are reported through a kind-2 ErrorToastTask on the main handler rather
                // than shown directly here.
                handler.post(new ErrorToastTask(activity, error, 2));
                return;
            }
            case 14: {
                // Kind 14: for the current sessionToken, rendering is always cleared. The save
                // button and status text change only when the screen is started, saving is
                // allowed, and the activity is active.
                JourneyFilmActivity activity = (JourneyFilmActivity) target;
                Throwable error = (Exception) payload;
                if (token == activity.sessionToken) {
                    activity.rendering = false;
                    if (activity.started && activity.canSave && activity.isActive()) {
                        activity.saveButton.setEnabled(true);
                        activity.statusView.setText(LanguageStrings.localize(LanguageText.CURRENT, "\u5f71\u7247\u672a\u751f\u6210\uff1a") + error.getMessage());
                    }
                }
                return;
            }
            case 15: {
                // Kind 15: a finished film replaces the preview. Playback is stopped before the
                // renderer is swapped, and progress resets to 0 before playback restarts at a 540
                // x 960 frame.
                JourneyFilmActivity activity = (JourneyFilmActivity) target;
                VideoRecord film = (VideoRecord) payload;
                if (activity.started && activity.isActive() && token == activity.sessionToken) {
                    activity.record = film;
                    ShareVideoPreviewView preview = activity.previewView;
                    int secondsPerPhoto = activity.durationSeconds;
                    androidx.appcompat.app.u_2 track = androidx.appcompat.app.u_2.B(film.mapStyle, null);
                    preview.stopPlayback();
                    preview.renderer = new VideoRenderer(film, "photos", secondsPerPhoto, null, track, "map");
                    preview.durationSeconds = secondsPerPhoto;
                    preview.frameWidth = 540;
                    preview.frameHeight = 960;
                    preview.progress = 0.0;
                    preview.invalidate();
                    preview.startPlayback();
                    // Sharing is enabled whenever a film exists, while saving still follows
                    // canSave.
                    activity.shareButton.setEnabled(true);
                    activity.saveButton.setEnabled(activity.canSave);
                    TextView statusView = activity.statusView;
                    StringBuilder builder = new StringBuilder()
                            .append(LanguageStrings.localize(LanguageText.CURRENT, "\u771f\u5b9e\u7167\u7247\u5f71\u7247 \u00b7 "))
                            .append(activity.photoPaths.size());
                    Utils.setLocalizedText(LanguageText.CURRENT,
                            "\u5f20 \u00b7 \u9ed8\u8ba4\u4e0d\u542b\u4f4d\u7f6e \u00b7 \u4e0d\u662f\u773c\u955c\u5f55\u50cf",
                            builder, statusView);
                }
                return;
            }
            case 16: {
                // Kind 16: a bike list error is formatted and followed by a fixed retry hint, for
                // the current loadSeq only; the existing cards are left in place.
                ResponseCallback callback = (ResponseCallback) target;
                String error = (String) payload;
                BikesActivity activity = (BikesActivity) callback.owner;
                if (activity.isActive() && token == activity.loadSeq) {
                    TextView statusText = activity.statusText;
                    StringBuilder builder = new StringBuilder().append(BikesActivity.formatError(error));
                    Utils.setLocalizedText(LanguageText.CURRENT,
                            " \u70b9\u51fb\u5237\u65b0\u91cd\u8bd5\uff1b\u5df2\u6709\u663e\u793a\u5185\u5bb9\u53ef\u80fd\u4e0d\u662f\u6700\u65b0\u72b6\u6001\u3002",
                            builder, statusText);
                }
                return;
            }
            case 17: {
                // Kind 17: the list container is emptied first, so repeated loads never stack
                // duplicate cards.
                ResponseCallback callback = (ResponseCallback) target;
                JSONArray bikes = (JSONArray) payload;
                BikesActivity activity = (BikesActivity) callback.owner;
                if (activity.isActive() && token == activity.loadSeq) {
                    activity.listContainer.removeAllViews();
                    TextView statusText = activity.statusText;
                    String status;
                    // The count in the status uses bikes.length(), so entries skipped below are
                    // still counted.
                    if (bikes.length() == 0) {
                        status = LanguageStrings.localize(LanguageText.CURRENT,
                                "\u8fd8\u6ca1\u6709\u7231\u8f66\u3002\u6dfb\u52a0\u540e\u53ef\u8bb0\u5f55\u91cc\u7a0b\u3001\u80ce\u538b\u4e0e\u7ef4\u62a4\u5386\u53f2\u3002");
                    } else {
                        StringBuilder builder = new StringBuilder().append(bikes.length());
                        status = TextJoiner.appendLocalized(LanguageText.CURRENT,
                                " \u8f86\u7231\u8f66 \u00b7 \u5df2\u4ece\u8d26\u53f7\u8bfb\u53d6", builder);
                    }
                    statusText.setText(status);
                    for (int index = 0; index < bikes.length(); index++) {
                        JSONObject bike = bikes.optJSONObject(index);
                        // Entries that are not objects, or whose id is missing or not positive,
                        // get no card; optLong returns 0 for a missing id.
                        if (bike != null && bike.optLong("id") > 0L) {
                            ViewGroup card = RunShareHelper.createCard(activity, activity.listContainer);
                            card.addView(RunShareHelper.makeTextLine(activity, 20, bike.optString("name", "\u7231\u8f66")));
                            String brand = BikesActivity.textField("brand", bike);
                            String model = BikesActivity.textField("model", bike);
                            // The second line shows a fixed placeholder when both brand and model
                            // are empty. Otherwise it shows them joined and trimmed, so a
                            // model-only bike shows just the model, followed by the mapped status
                            // label.
                            card.addView(RunShareHelper.makeTextLine(activity, 13,
                                    new StringBuilder()
                                    .append(brand.isEmpty() && model.isEmpty()
                                    ? "\u54c1\u724c\u4e0e\u578b\u53f7\u672a\u586b\u5199"
                                    : (brand + " " + model).trim()).append(" \u00b7 ")
                                    .append(BikesActivity.labelFor(bike.optString("status"), VehicleCodec.statuses,
                                    BikesActivity.STATUS_LABELS)).toString()));
                            card.addView(RunShareHelper.makeTextLine(activity, 17,
                                    BikesActivity.formatKm(bike.optLong("current_m"))
                                    + " km \u00b7 \u7d2f\u8ba1\u91cc\u7a0b"));
                            String notes = bike.optString("notes", "");
                            if (!notes.isEmpty()) {
                                card.addView(RunShareHelper.makeTextLine(activity, 13, notes));
                            }
                            // Each card gets two rows of two buttons. BikeActionTask kinds 0 to 3
                            // choose the action a button runs, and each button carries this bike's
                            // JSON object.
                            LinearLayout topRow = new LinearLayout(activity);
                            TextJoiner.addWeighted(0, -2, 1.0F, topRow,
                                    RunShareHelper.makeButton(activity, LanguageStrings.localize(LanguageText.CURRENT, "\u7f16\u8f91\u8d44\u6599"),
                                    new BikeActionTask(activity, bike, 0)));
                            TextJoiner.addWeighted(0, -2, 1.0F, topRow,
                                    RunShareHelper.makeButton(activity, LanguageStrings.localize(LanguageText.CURRENT, "\u8bb0\u5f55\u8f66\u80ce"),
                                    new BikeActionTask(activity, bike, 1)));
                            card.addView(topRow);
                            LinearLayout bottomRow = new LinearLayout(activity);
                            TextJoiner.addWeighted(0, -2, 1.0F, bottomRow,
                                    RunShareHelper.makeButton(activity, LanguageStrings.localize(LanguageText.CURRENT, "\u8f66\u80ce\u5386\u53f2"),
                                    new BikeActionTask(activity, bike, 2)));
                            TextJoiner.addWeighted(0, -2, 1.0F, bottomRow,
                                    RunShareHelper.makeButton(activity, LanguageStrings.localize(LanguageText.CURRENT, "\u5220\u9664\u7231\u8f66"),
                                    new BikeActionTask(activity, bike, 3)));
                            card.addView(bottomRow);
                        }
                    }
                }
                return;
            }
            case 18: {
                // Kind 18: for the current requestCounter, the profile is parsed against the
                // draft's user id. An IllegalArgumentException from parse shows an ownership
                // message, and loading is cleared on both paths.
                JSONObject data = (JSONObject) payload;
                ProfileResponseCallback callback = (ProfileResponseCallback) target;
                BodyProfileWizardActivity activity = callback.activity;
                if (activity.isActive() && token == activity.requestCounter) {
                    try {
                        activity.profile = BodyDraft.parse(activity.draft.userId, data);
                        activity.loading = false;
                        activity.statusText.setText(activity.localize("\u5df2\u8bfb\u53d6\u5f53\u524d\u8d26\u53f7\uff1b\u672a\u586b\u8d44\u6599\u4fdd\u6301\u672a\u77e5\u3002"));
                        activity.render();
                    } catch (IllegalArgumentException e) {
                        activity.loading = false;
                        activity.statusText.setText(activity.localize("\u8d26\u53f7\u8d44\u6599\u5f52\u5c5e\u672a\u786e\u8ba4\uff0c\u8bf7\u91cd\u65b0\u8bfb\u53d6\u3002"));
                        activity.render();
                    }
                }
                return;
            }
            case 19: {
                // Kind 19: while resumed, cloud-available and on the current generation, busy is
                // cleared. The error message, or a fallback, is shown with a fixed hint, and the
                // buttons are refreshed.
                CloudRouteLibraryActivity activity = (CloudRouteLibraryActivity) target;
                Throwable error = (Exception) payload;
                if (activity.resumed && activity.isCloudAvailable() && token == activity.generation) {
                    activity.busy = false;
                    String message = error.getMessage();
                    activity.statusView.setText(new StringBuilder()
                            .append(message == null
                            ? LanguageStrings.localize(LanguageText.CURRENT, "\u7f51\u7edc\u8fde\u63a5\u672a\u5b8c\u6210") : message)
                            .append(LanguageStrings.localize(LanguageText.CURRENT,
                            "\n\u64cd\u4f5c\u7ed3\u679c\u672a\u786e\u8ba4\u65f6\uff0c\u8bf7\u5148\u5237\u65b0\u5217\u8868\uff1b\u4e0a\u4f20\u53ef\u6cbf\u7528\u5f53\u524d\u9009\u62e9\u91cd\u8bd5\u3002\u672c\u5730\u6587\u4ef6\u4fdd\u7559\u3002"))
                            .toString());
                    activity.updateButtons();
                }
                return;
            }
            case 20: {
                // Kind 20: runs the queued Runnable only under the same guards as a draft submit.
                // Unlike submitDraft, it does not advance draftSeq.
                CoachPlanBuilderActivity activity = (CoachPlanBuilderActivity) target;
                if (token == activity.draftSeq && !activity.isFinishing() && !activity.isDestroyed() && !activity.released) {
                    Account account = activity.account;
                    if (account != null && account.isSignedIn(activity.sessionStore)
                            && activity.domain.equals(CoachHelpers.getCurrentSportMode(activity))) {
                        ((Runnable) payload).run();
                    }
                }
                return;
            }
            // Kinds 21 to 28 delegate to the private helpers above, each of which does its own
            // token and state checks.
            case 21:
                submitDraft();
                return;
            case 22:
                onEvidenceError();
                return;
            case 23:
                onEvidenceLoaded();
                return;
            case 24:
                onProfileLoadFailed();
                return;
            case 25:
                onLoginFailed();
                return;
            case 26:
                onOnboardingLoaded();
                return;
            case 27:
                requestScheduleCandidates();
                return;
            case 28:
                confirmSchedule();
                return;
            default: {
                // Any other kind: the calendar load failed. The holder's weekStart field carries
                // the schedule activity, and payload is the account checked for an active session.
                WeeklyDraftHolder callback = (WeeklyDraftHolder) target;
                PreWorkoutScheduleActivity activity = (PreWorkoutScheduleActivity) callback.weekStart;
                if (activity.isSessionActive((Account) payload) && token == activity.calendarSeq) {
                    // Clearing plan blocks requestScheduleCandidates, which needs a non-null plan,
                    // and makes the identity checks on queued plan snapshots fail until the
                    // calendar loads again.
                    activity.plan = null;
                    activity.statusText = "\u6b63\u5f0f\u65e5\u5386\u6682\u4e0d\u53ef\u8bfb\u53d6\uff0c\u8bf7\u8054\u7f51\u91cd\u8bd5\uff1b\u4e0d\u4f7f\u7528\u5c55\u793a\u7f13\u5b58\u786e\u8ba4\u9884\u7ea6\u3002";
                    activity.render();
                }
                return;
            }
        }
    }
}
