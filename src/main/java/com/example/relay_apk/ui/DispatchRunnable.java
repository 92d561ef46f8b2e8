/*
 * Carries a piece of deferred UI work that background tasks and callbacks post back. Each instance
 * holds a numeric kind, a long generation stamp and three untyped slots whose meaning depends on
 * the kind. run() switches on kind and casts the slots to the types that branch expects. Most
 * branches compare generation with a sequence or version counter on the owning object, and drop a
 * result that arrives after a newer request began. All four constructors fill the same five final
 * fields, so a slot value of the wrong type for its kind makes the cast in run() throw
 * ClassCastException.
 */
package com.example.relay_apk.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import app.achievements.AppSupport;
import app.coach.CoachErrorHandler;
import app.achievements.WeeklyDraftHolder;
import app.ble2.ControlTask;
import app.ble2.DeviceSnapshot;
import app.ble2.TrainerGattClient;
import app.compat.PermissionChecker;
import app.journey.TextJoiner;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.intercom.CallbackDispatcher;
import app.intercom.RouteDraft;
import app.plan.AdaptationRequest;
import app.plan.AgentStore;
import app.plan.CoachAdvisory;
import app.plan.CoachContext;
import app.plan.CoachProposal;
import app.plan.DispatchingCallback;
import app.plan.JourneyStep;
import app.plan.PendingCoachChat;
import app.plan.PlanReply;
import app.plan.PlanSession;
import app.plan.RequestCallback;
import app.plan.TrainingPlanUtils;
import app.recap.RouteMapView2;
import app.route.LocationSession;
import app.route.RouteUtils;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.ui.dialog.DialogBuilder;
import app.ui4.CodeLabel;
import app.ui4.CoachChatFragment;
import app.ui4.CoachPlanFragment;
import app.ui4.MainThreadTask;
import app.ui4.NutritionFragment;
import app.ui4.ProfileFragment;
import app.ui4.AiAccessFragment;
import app.ui4.SportHomeFragment;
import app.ui4.SportsOverviewFragment;
import app.ui4.WaterLogFragment;
import app.relay.support.RelayHelpers;
import app.workout.RowerController;
import app.video.ExportState;
import app.video.FileConsumer;
import app.video.MapExportViewModel;
import training.TrainingPlan;

import com.example.relay_apk.ui.widget.RouteMapView;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;

/**
 * Deferred UI callback; {@code kind} selects which screen-specific action runs,
 * usually only while {@code generation} still matches the owner's current request.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch of run(). Kinds 0 to 21 have their own case, and any other value falls to
     * the default, which posts a MainThreadTask.
     */
    public final int kind;
    /**
     * Stamp taken when the work was scheduled and checked against the owner's current counter.
     * Cases 5 and 10 instead use it as a reply id or item id.
     */
    public final long generation;
    /**
     * Object the work acts on. This is usually the owning fragment, view model, session or
     * controller, or a callback wrapper that holds one.
     */
    public final Object target;
    public final Object payload;
    public final Object extra;

    /**
     * The overloads differ only in argument order. The overload a caller picks decides which
     * argument lands in target, payload and extra.
     */
    public DispatchRunnable(long generation, Object client, Object request, Object callback, int feature) {
        kind = feature;
        this.generation = generation;
        target = client;
        payload = request;
        extra = callback;
    }

    /**
     * The fragment parameter type only selects this overload; the value is stored as a plain
     * Object in target.
     */
    public DispatchRunnable(androidx.fragment.app.u_2 fragment, Object chatClient, long sessionEpoch, Object request, int feature) {
        kind = feature;
        target = fragment;
        payload = chatClient;
        generation = sessionEpoch;
        extra = request;
    }

    public DispatchRunnable(Object sessionToken, long generation, Object result, Object applySync, int feature) {
        kind = feature;
        target = sessionToken;
        this.generation = generation;
        payload = result;
        extra = applySync;
    }

    public DispatchRunnable(Object target, Object payload, Object extra, long generation, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.generation = generation;
    }

    /**
     * Most branches touch views or call LiveData.setValue, which must run on the main thread, so
     * this Runnable has to be posted there.
     */
    @Override public final void run() {
        switch (kind) {
            case 0 -> {
    RunRequest request = (RunRequest) target;
    // A version mismatch or an invalid session drops the result silently.
    if (generation != request.requestVersion || !request.isSessionValid()) return;
    JourneyStep session = (JourneyStep) payload;
    long startedElapsedMs = request.startedAtMs;
    long stepId = session.id;
    MutableLiveData state = request.stateData;
    // The first ready result records its step id in startedAtMs. A later result with a different
    // id means the record changed, so an error state is published instead. Example: startedAtMs 0
    // and step id 42 is accepted and stores 42; a later run with id 43 publishes the error.
    if (startedElapsedMs > 0 && startedElapsedMs != stepId) {
        state.setValue(new ActionRequest("error", null, "运动记录已变化，请重新打开", 2));
        return;
    }
    request.startedAtMs = stepId;
    state.setValue(new ActionRequest("ready", session, null, 4));
    // The optional follow-up runs only after the ready state has been published.
    Runnable after = (Runnable) extra;
    if (after != null) after.run();
            }
            case 1 -> {
    @SuppressWarnings("unchecked")
    List<android.location.Address> addresses = (List<android.location.Address>) extra;
    LocationSession session = (LocationSession) target;
    Context appContext = session.appContext;
    long generation = session.generation;
    // A session whose generation has moved on has started a newer lookup, so this result is
    // dropped without reporting.
    if (this.generation != generation) return;
    // A session that is no longer current is reset instead of being given a result.
    if (!session.isCurrent()) {
        session.reset();
        return;
    }
    // Freshness is judged against the monotonic elapsed-realtime clock in nanoseconds. A stale fix
    // still reports null under this generation, so the session gets an answer.
    long now = SystemClock.elapsedRealtimeNanos();
    Location location = (Location) payload;
    if (!LocationSession.isFreshFix(location, now)) {
        session.onResult(this.generation, null);
        return;
    }
    try {
        // Matches the geocoded addresses against the region catalog. No match yields a null
        // adaptation rather than an error.
        NamePair match = RouteUtils.matchRegionFromAddresses(
                RouteUtils.loadRegionCatalog(appContext), addresses);
        AdaptationRequest adaptation;
        if (match == null) {
            adaptation = null;
        } else {
            String accountKey = session.accountKey;
            String routeKey = session.routeKey;
            long expectedVersion = session.expectedVersion;
            if (PermissionChecker.checkSelfPermission(appContext,
                    "android.permission.ACCESS_FINE_LOCATION") == 0) {
                float accuracy = location.getAccuracy();
                int accuracyOrder = accuracy > 1000.0F ? 1 : accuracy == 1000.0F ? 0 : -1;
            }
            // The request bundles the matched region with the session's account key, route key and
            // expected version, plus the fix itself.
            adaptation = new AdaptationRequest(match, accountKey, routeKey,
                    expectedVersion, location);
        }
        session.onResult(this.generation, adaptation);
    } catch (Exception ignored) {
        session.onResult(this.generation, null);
    }
            }
            case 2 -> {
    long seq = generation;
    RowerController controller = (RowerController) target;
    DeviceSnapshot snapshot = (DeviceSnapshot) payload;
    String deviceId = (String) extra;
    // The snapshot is dropped unless it belongs to the controller's current session sequence and a
    // GATT client exists.
    if (seq != controller.sessionSeq) return;
    TrainerGattClient gatt = controller.session;
    if (gatt == null) return;
    DeviceSnapshot current = gatt.snapshot;
    // It must also still be the client's latest snapshot, compared by lastUpdateMs.
    if (current == null || snapshot.lastUpdateMs != current.lastUpdateMs) return;
    // A session that no longer belongs to this device id resets the controller.
    if (!controller.isSessionFor(deviceId)) {
        controller.reset();
        return;
    }
    controller.state = snapshot;
    // On disconnect the waiting flags are cleared and the status set to disconnected. settings is
    // invoked only when it is a Kotlin no-argument function.
    if (!snapshot.connected) {
        controller.awaitingConnect = false;
        controller.waitingForData = false;
        controller.automaticControlStatus = "disconnected";
        if (controller.settings instanceof kotlin.jvm.functions.Function0) ((kotlin.jvm.functions.Function0<?>) controller.settings).invoke();
    }
    // One ControlTask is queued when the device is ready and streaming, not bonded, with null rssi
    // and no pending commands. awaitingConnect stops the next snapshot from queueing another one.
    // In every other case any pending action is flushed instead.
    if (snapshot.ready && snapshot.streaming && !snapshot.bonded
            && snapshot.rssi == null && !snapshot.hasPendingCommands
            && !controller.awaitingConnect) {
        controller.awaitingConnect = true;
        gatt = controller.session;
        if (gatt != null) gatt.runOnMainThread(new ControlTask(gatt, 0));
    } else {
        controller.flushPendingAction();
    }
            }
            case 3 -> {
    MapExportViewModel viewModel = (MapExportViewModel) target;
    // The file goes to the consumer only while the export request is current and the map is still
    // valid.
    if (!viewModel.isCurrentRequest(generation) || !viewModel.hasValidMap()) return;
    ((FileConsumer) payload).accept((File) extra);
            }
            case 4 -> {
    MapExportViewModel viewModel = (MapExportViewModel) target;
    Uri uri = (Uri) payload;
    MessageSink callback = (MessageSink) extra;
    // saving is cleared before the currency check, so even a stale completion releases the flag.
    viewModel.saving = false;
    if (!viewModel.isCurrentRequest(generation)) return;
    // A null uri chooses the saved-to-album message, otherwise a plain saved message. The same
    // text goes into the new ExportState and to the callback.
    String message = uri == null ? "视频已保存到相册" : "视频已保存";
    viewModel.state.setValue(new ExportState(5, 100, message));
    callback.onMessage(message);
            }
            case 5 -> {
    CoachChatFragment fragment = (CoachChatFragment) target;
    String prompt = (String) payload;
    // Here generation is the reply id being retried. A value of zero or less means there is no
    // reply id, so the pending-chat lookup passes null.
    long replyId = generation;
    TextView retryButton = (TextView) extra;
    // Ignores the tap while a send is in flight, or when the chat session is missing, no longer
    // matches the client, or is inactive.
    if (fragment.sending) return;
    Account token = fragment.chatSession;
    if (token == null || !token.matches(fragment.chatClient)
            || !fragment.isSessionActive()) return;
    AgentStore store = fragment.chatStore;
    Account store1 = fragment.chatSession;
    PendingCoachChat pendingMessage = replyId > 0
            ? store.findPendingChat(store1.id, store1.key, fragment.coachRequest, prompt, replyId)
            : store.findPendingChat(store1.id, store1.key, fragment.coachRequest, prompt, null);
    JSONObject request;
    // Reuses the stored payload of a pending chat when one exists, or else builds a fresh one.
    // persona is added only for a brand-new question, with no reply id and no pending entry. A
    // JSON or argument failure is reported as the question plus workout context exceeding 2000
    // characters.
    try {
        request = pendingMessage == null
                ? TrainingPlanUtils.buildCoachPayload(replyId, fragment.sportType,
                prompt, fragment.outdoorContext) : pendingMessage.payloadJson();
        if (replyId <= 0 && pendingMessage == null)
            request.put("persona", fragment.selectedTone);
    } catch (JSONException | IllegalArgumentException exception) {
        Context context = fragment.O();
        TextJoiner.toast(LanguageText.app, "问题加上本次运动上下文超过2000字，请缩短问题后发送。",
                context, 1);
        return;
    }
    // A new pending entry with a random UUID is saved before sending. If saving fails nothing is
    // sent, so every sent question has a stored record.
    if (pendingMessage == null) {
        Account account = fragment.chatSession;
        pendingMessage = new PendingCoachChat(account.id, account.key, UUID.randomUUID()
                .toString(), prompt, fragment.coachRequest, request, RelayHelpers.currentLocaleTag());
        if (!fragment.chatStore.savePendingChat(pendingMessage)) {
            Context context = fragment.O();
            TextJoiner.toast(LanguageText.app, "问题未能保存，暂未发送。", context, 0);
            return;
        }
    }
    // The retry button is disabled and relabelled as retrying before the send starts.
    retryButton.setEnabled(false);
    retryButton.setText(LanguageStrings.localize(LanguageText.app,
                "正在重试…"));
    // replyEpoch is bumped and sending is set before resendPending, so further taps stop at the
    // sending check above.
    fragment.replyEpoch++;
    fragment.sending = true;
    fragment.addTypingIndicator();
    fragment.resendPending(request, prompt, fragment.sessionEpoch, pendingMessage);
            }
            case 6 -> {
    DispatchingCallback enhancedCallback = (DispatchingCallback) target;
    CoachChatFragment fragment = (CoachChatFragment) enhancedCallback.context;
    // Only the newest memory request may update the label.
    if (generation != fragment.memoryEpoch) return;
    CoachChatFragment.setMemoryLabel((TextView) payload, (String) extra);
            }
            case 7 -> {
    JSONObject result = (JSONObject) extra;
    CoachChatFragment fragment = (CoachChatFragment) ((CallbackDispatcher) target).target;
    CoachProposal proposal = (CoachProposal) payload;
    String type = proposal.domain;
    // The proposal's draft key is released first, whatever the outcome.
    fragment.draftKeys.remove(proposal.proposalId);
    PlanReply reply;
    String requestedId;
    boolean refining;
    try {
        String snapshotType = WeeklyDraftHolder.extractDomain(result);
        // The result must be trusted for the proposal's domain and carry no conflicting domain.
        // When it names a domain, that domain must be the proposal's own. Any failure here, or
        // while parsing, shows a retry row instead of a draft.
        if (!WeeklyDraftHolder.isServerTrusted(type, result)
                || WeeklyDraftHolder.hasConflictingDomain(type, result)
                || (snapshotType != null && !type.equals(snapshotType)))
            throw new IllegalArgumentException("草稿运动类型不一致");
        reply = TrainingPlanUtils.parseTrainingDraft(result);
        requestedId = proposal.copyParameters()
                .optString("draft_id", "");
        // For a plan.refine operation, the confirmed plan id must equal the requested draft_id.
        // Example: requesting "d1" and getting back "d2" throws and falls through to the retry
        // row.
        refining = "plan.refine".equals(proposal.operation);
    } catch (Exception preferenceFailure) {
        CoachChatFragment.addRetryRow(fragment, proposal, generation, "草稿结果尚未核对，请重新读取或重试同一项操作。");
        return;
    }
    String confirmed = reply.planId;
    try {
        if (refining && !requestedId.equals(confirmed)) {
            throw new IllegalArgumentException("草稿编号不一致");
        }
        // On success a system message is added and the plan builder opens with the confirmed draft
        // id.
        fragment.addSystemMessage("草稿已保存，接下来核对七天安排；采用与预约仍由你确认。");
        fragment.S(fragment.buildPlanBuilderIntent()
                .putExtra("chat_plan_draft_id", confirmed));
        // Returning here keeps a successful draft from reaching the retry row below.
        return;
    } catch (Exception preferenceFailure) {
    }
    CoachChatFragment.addRetryRow(fragment, proposal, generation, "草稿结果尚未核对，请重新读取或重试同一项操作。");
            }
            case 8 -> {
    CoachChatFragment fragment1 = (CoachChatFragment) ((CallbackDispatcher) target).target;
    CoachProposal pending = (CoachProposal) payload;
    // The draft key is released before the error is inspected.
    fragment1.draftKeys.remove(pending.proposalId);
    String errors = (String) extra;
    // Errors not handled by handleCommon are sorted here. Expired, invalid or epoch-changed errors
    // drop the cached draft and ask the user to restate their conditions. Any other error shows
    // the invite offer when quota is exceeded, then a retry row.
    if (!CoachErrorHandler.handleCommon(fragment1.k(), errors)) {
        if (errors.contains("chat_proposal_expired")
                || errors.contains("chat_proposal_invalid")
                || errors.contains("epoch_changed")) {
            fragment1.draftCache.remove(pending.proposalId);
            fragment1.addSystemMessage("这项建议已过期或账号状态已变化，请重新说出条件，再核对新建议。");
        } else {
            if (CoachErrorHandler.isQuotaExceeded(errors)) CoachErrorHandler.showInviteOffer(fragment1.k());
            CoachChatFragment.addRetryRow(fragment1, pending, generation,
                    "请求结果尚未确认，草稿没有被当作正式计划。可核对并重试同一操作。");
        }
    }
            }
            case 9 -> {
    WeeklyDraftHolder holder = (WeeklyDraftHolder) target;
    String snapshotType = (String) payload;
    JSONObject snapshot = (JSONObject) extra;
    // The holder, snapshot and type go into an object that is passed to the chat fragment's
    // runOnUi together with generation.
    com.huawei.hihealth.i strings = new com.huawei.hihealth.i(13, holder, snapshot, snapshotType);
    ((CoachChatFragment) holder.weekStart).runOnUi(strings, generation);
    return;
            }
            case 10 -> {
    RouteDraft fragment = (RouteDraft) target;
    // generation is the reported item's id here. The item moves from failedIds to renderedIds, the
    // button shows the reported state and is disabled, and the dialog is dismissed only if it is
    // still showing.
    long itemId = generation;
    TextView itemView = (TextView) payload;
    AlertDialog dialog = (AlertDialog) extra;
    ((CoachChatFragment) fragment.points).failedIds.remove(itemId);
    ((CoachChatFragment) fragment.points).renderedIds.add(itemId);
    itemView.setText(LanguageStrings.localize(LanguageText.app, "已举报"));
    itemView.setEnabled(false);
    if (dialog.isShowing()) dialog.dismiss();
    TextJoiner.toast(LanguageText.app, "已提交举报，我们会审核",
            ((CoachChatFragment) fragment.points).O(), 0);
            }
            case 11 -> {
    WaterLogFragment fragment = (WaterLogFragment) target;
    // The wrapped work runs only while s() holds and isCurrent accepts this generation and
    // account.
    if (fragment.s()
            && fragment.isCurrent(generation, (Account) payload))
        ((Runnable) extra).run();
            }
            case 12 -> {
    ProfileFragment fragment = (ProfileFragment) ((WeeklyDraftHolder) target).weekStart;
    // Only the latest growth request updates the menu header.
    if (generation != fragment.growthSeq) return;
    GrowthState summary = (GrowthState) extra;
    // A null nextXp marks the top level, which uses a hint without next-level numbers.
    String level = "Lv." + summary.level + " " + LanguageStrings.localize(LanguageText.app, summary.title);
    String nextHint = summary.nextXp == null
            ? fragment.q(2131821175)
            : fragment.r(2131820939, summary.level + 1, summary.xpToNext);
    // The level line, the next-level hint and the total XP fill the title, the body and the
    // settings item's content description.
    View widget = (View) payload;
    ((TextView) widget.findViewById(com.example.relay_apk.R.id.menu_growth_title)).setText(level);
    ((TextView) widget.findViewById(com.example.relay_apk.R.id.menu_growth_body)).setText(
            fragment.r(2131820940, nextHint, summary.totalXp));
    widget.findViewById(com.example.relay_apk.R.id.menu_settings).setContentDescription(
            fragment.r(2131820937, level, nextHint, summary.totalXp));
            }
            case 13 -> {
    RequestCallback progressCallback = (RequestCallback) target;
    ProfileFragment fragment = (ProfileFragment) progressCallback.owner;
    // Only the latest achievements request changes the progress text.
    if (generation != fragment.achievementsSeq) return;
    AtomicBoolean cancelled = (AtomicBoolean) payload;
    TextView progressText = (TextView) extra;
    // When cancelled, the q(2131821177) text is appended only if the view lacks the q(2131821178)
    // text, so repeated runs do not stack it. Otherwise the text is replaced outright.
    if (cancelled.get()) {
        if (!progressText.getText().toString()
                .contains(fragment.q(2131821178)))
            progressText.append(fragment.q(2131821177));
    } else {
        progressText.setText(fragment.q(2131821179));
    }
    return;
            }
            case 14 -> {
    NutritionFragment fragment = (NutritionFragment) target;
    String base64 = (String) payload;
    Account account = (Account) extra;
    long generation = this.generation;
    // A null encoding means the photo could not be read: loaded is cleared and a toast is shown.
    if (base64 == null) {
        fragment.loaded = false;
        TextJoiner.toast(LanguageText.app, "照片读取失败",
                fragment.O(), 0);
        return;
    }
    JSONObject metabolicData = new JSONObject();
    try { metabolicData.put("image_b64", base64); }
    catch (Exception ignored) {
    }
    // The encoded image is posted under image_b64 to the preview endpoint, along with the account
    // and generation.
    fragment.submitMeal("/nutrition/preview_photo", metabolicData, account, generation);
    return;
            }
            case 15 -> {
    NutritionFragment fragment = (NutritionFragment) target;
    // The wrapped work runs only while s() holds and isCurrent accepts this generation and
    // account.
    if (!fragment.s()
            || !fragment.isCurrent(generation, (Account) payload))
        return;
    ((Runnable) extra).run();
            }
            case 16 -> {
    CoachPlanFragment fragment = (CoachPlanFragment) target;
    // Requires a ready fragment and an unchanged request sequence.
    if (!fragment.isReady() || generation != fragment.requestSeq) return;
    PlanSession expected = fragment.currentSession;
    // The current PlanSession must also be the very instance captured at scheduling time, compared
    // by identity.
    if (expected != (PlanSession) payload || expected == null) return;
    CoachAdvisory advisory = (CoachAdvisory) extra;
    // The advisory must apply to that session, the session must still be planned, and no other
    // submission may be running.
    if (!advisory.appliesTo(expected)
            || !"planned".equals(expected.status) || !fragment.isReady()
            || fragment.submitting) return;
    // The request sequence and account id are read now and handed to the DispatchingCallback with
    // the request.
    long epoch = fragment.requestSeq;
    long accountEpoch = fragment.accountId;
    fragment.submitting = true;
    fragment.updateActionButtons(false);
    fragment.setStatus("正在生成新的正式处方…");
    try {
        // The client action id joins the advisory time and the session revision in base 36.
        // Example: recordedAt 1000 and revision 3 give "adapt-rs-r3".
        AdaptationRequest request = AdaptationRequest.create(expected,
                advisory, "adapt-" + Long.toString(advisory.recordedAt, 36)
                + "-r" + Long.toString(expected.revision, 36));
        CoachApiClient client = CoachApiClient
                .from(new SessionManager(fragment.O()));
        client.send("POST", "/coach/plan/sessions/" + request.sessionId
                        + "/readiness-adaptation?domain=" + fragment.coachDomain,
                new JSONObject().put("readiness_checkin_id", request.createdAtNanos)
                        .put("expected_revision", request.expectedRevision)
                        .put("client_action_id", request.clientActionId),
                fragment.accountCheck, request.clientActionId, request.expectedRevision,
                new DispatchingCallback(fragment, request, epoch, accountEpoch));
    } catch (Exception invalidRequest) {
        fragment.submitting = false;
        fragment.updateActionButtons(true);
        fragment.setStatus("处方调整请求格式异常，请刷新后重试");
    }
    return;
            }
            case 17 -> {
    CoachPlanFragment fragment = (CoachPlanFragment) ((CallbackDispatcher) target).target;
    // The reply is accepted only for the same request sequence and the same session id and
    // revision it was sent for.
    if (generation != fragment.requestSeq
            || fragment.currentSession == null
            || !fragment.currentSession.sessionId.equals(((PlanSession) payload).sessionId)
            || fragment.currentSession.revision != ((PlanSession) payload).revision) return;
    fragment.submitting = false;
    CoachAdvisory resultAdvisory = (CoachAdvisory) extra;
    // The advisory is kept only if it applies to the current session. The status then says either
    // that the prescription is unchanged (no advisory), that it must be adjusted first, or that it
    // can be followed.
    fragment.planAdjustment = resultAdvisory != null && resultAdvisory.appliesTo(fragment.currentSession)
            ? resultAdvisory : null;
    if (fragment.planAdjustment != null)
        fragment.setHealthItem(3, new CodeLabel("今日跑前自评已提交；具体建议以当前计划为准", "本人填报", true));
    fragment.renderTodayCard(fragment.rootView);
    fragment.setStatus(extra == null ? "状态已记录，正式处方保持不变"
            : resultAdvisory.needsAdaptation()
            ? "状态已记录；请先调整正式处方" : "状态已记录，可以按正式处方训练");
            }
            case 18 -> {
    SportHomeFragment fragment = (SportHomeFragment) target;
    // Identity with rootView is required, so work queued for a replaced view is dropped.
    if (generation != fragment.viewGen
            || fragment.rootView != (View) payload
            || !fragment.isActive()) return;
    ((Runnable) extra).run();
            }
            case 19 -> {
    SportsOverviewFragment fragment = (SportsOverviewFragment) target;
    long requestId = generation;
    String errorMessage = (String) payload;
    String fallbackMessage = (String) extra;
    // Drops the tap when the fragment state is stale or a newer refresh has begun.
    if (!fragment.isStateCurrent()
            || requestId != fragment.refreshCounter
            || !fragment.isStateCurrent()) return;
    Context context = fragment.O();
    SessionManager manager = new SessionManager(context);
    Account account = fragment.syncState;
    // Without a signed-in account matching the stored sync state, a dialog asks the user to sign
    // in instead of calling the coach.
    if (account == null || !account.matches(manager)) {
        Context dialogContext = fragment.O();
        DialogBuilder dialogBuilder = new DialogBuilder(dialogContext);
        ((androidx.appcompat.app.e_2) dialogBuilder.params).d = fallbackMessage;
        ((androidx.appcompat.app.e_2) dialogBuilder.params).f = LanguageStrings
                .localize(LanguageText.app, "请先登录后获取教练指导。"
                );
        dialogBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app,
                        "知道了"), null);
        dialogBuilder.show();
        return;
    }
    // The counter is bumped and its new value goes into the RequestCallback. Older runnables of
    // this kind then fail the refreshCounter check above.
    long coachRequestId = fragment.refreshCounter = fragment.refreshCounter + 1;
    String sportType = fragment.sportType;
    TrainingPlan plan = androidx.appcompat.app.u_2.G(fragment.O(),
            AppSupport.currentUserKey(manager), sportType);
    JSONObject extraPayload = new JSONObject();
    // A stored plan is sent as outdoor_plan_json. If it cannot be serialised, no request is made
    // at all.
    if (plan != null) {
        try {
            extraPayload.put("outdoor_plan_json", plan.toJson());
        } catch (JSONException invalidPlan) {
            return;
        }
    }
    // The guidance request is tagged "before" and gets a random UUID as its id.
    CoachApiClient.from(manager).requestGuidance(errorMessage, sportType,
            "before", extraPayload,
            CoachContext.forPlan(sportType, plan),
            UUID.randomUUID().toString(), fragment.syncState,
            new RequestCallback(fragment, coachRequestId, manager,
                    fallbackMessage, sportType,
                    errorMessage), false, null);
            }
            case 20 -> {
    AiAccessFragment fragment = (AiAccessFragment) ((WeeklyDraftHolder) target).weekStart;
    // Labels and status update only when isRequestCurrent accepts this generation, account and
    // session manager.
    if (AiAccessFragment.isRequestCurrent(fragment, generation,
            (Account) payload, (SessionManager) extra)) {
        fragment.updateFeatureLabels();
        fragment.statusView.setText(fragment.q(2131823800));
    }
    return;
}
            case 21 -> {
    RouteMapView mapView = (RouteMapView) target;
    long generation = this.generation;
    // Both the map version and the exact map view instance must still match, so a rebuilt map
    // ignores old fit requests.
    if (generation != mapView.mapVersion) return;
    RouteMapView2 osmMapView = (RouteMapView2) payload;
    if (osmMapView != mapView.osmMapView) return;
    // The fit area is the view minus 40dp of padding. Width is at least 1px, and height is at
    // least 48dp after removing the top and bottom insets. Example: a 1080px view where dp(40) is
    // 120 gives a width of 960.
    int width = Math.max(1, osmMapView.getWidth()
            - mapView.dp(40.0F));
    int height = Math.max(mapView.dp(48.0F), osmMapView.getHeight()
            - mapView.topInset - mapView.bottomInset
            - mapView.dp(40.0F));
    BoundingBox bounds = (BoundingBox) extra;
    double span = org.osmdroid.views.MapView.getTileSystem().getBoundingBoxZoom(
            bounds, width, height);
    // The zoom needed for the box is capped at the map's maximum zoom level.
    double maxZoom = Math.min(span, osmMapView.getMaxZoomLevel());
    // Offsets the centre by half the inset difference so the box sits between the insets. Example:
    // top 100 and bottom 40 give 30.
    osmMapView.setMapCenterOffset(0, (mapView.topInset - mapView.bottomInset) / 2);
    osmMapView.zoomToBoundingBox(bounds, false, 0, maxZoom, null);
    osmMapView.invalidate();
}
            default -> {
    // Any other kind wraps the account, context and generation in a MainThreadTask and posts it to
    // the Handler held in target.
    MainThreadTask task = new MainThreadTask((Account) payload,
            (Context) extra, generation, 12);
    ((Handler) target).post(task);
}
        }
    }
}
