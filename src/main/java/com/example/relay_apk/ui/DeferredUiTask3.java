/*
 * Holds one deferred UI update, and the constructor that builds it sets the branch: 0 applies an
 * unbind-request response to the binding screen, 1 finishes the start-today's-training check on
 * the coach plan screen, and 2 reports that route suggestions are unavailable on the discovery
 * screen. The fourth constructor takes its mode from the caller, and mode 26 is handled as a
 * failed chat report; any mode other than 0, 1 and 26 runs the default branch. The owner and the
 * three payload slots are untyped and are cast back in run by mode, so each constructor must agree
 * with its branch on types. Each branch returns early when its captured ids no longer match the
 * screen.
 */
package com.example.relay_apk.ui;

import android.widget.Toast;

import app.coach.CoachErrorHandler;
import app.coach.PlanResponse;
import runEndTime.Leaderboard;
import app.ui4.CoachPlanFragment;
import app.ui4.DiscoveryFragment;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.intercom.RouteDraft;
import app.plan.PlanFingerprint;
import app.plan.PlanSession;
import app.plan.PlanSlot;
import app.session.Account;
import app.session.ClientProfile;
import app.workout.RecordDraft;

import aiui.util.BindingSupport;

import java.time.LocalDate;
import java.util.Locale;

import org.json.JSONObject;

public final class DeferredUiTask3 implements Runnable {
    public final int mode;
    public final Object owner;
    public final long primaryId;
    public final long secondaryId;
    /**
     * What a slot holds depends on the mode; for example, mode 0 keeps the response JSON, the
     * expected account string and the expected device string.
     */
    public final Object payloadA;
    public final Object payloadB;
    public final Object payloadC;

    public DeferredUiTask3(RouteDraft owner, long primaryId, long secondaryId, JSONObject payloadA, String payloadB, String payloadC) {
        this.mode = 0;
        this.owner = owner;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.payloadA = payloadA;
        this.payloadB = payloadB;
        this.payloadC = payloadC;
    }
    public DeferredUiTask3(RouteDraft owner, long primaryId, PlanSlot payloadA, LocalDate payloadB, PlanResponse payloadC, long secondaryId) {
        this.mode = 1;
        this.owner = owner;
        this.primaryId = primaryId;
        this.payloadA = payloadA;
        this.payloadB = payloadB;
        this.payloadC = payloadC;
        this.secondaryId = secondaryId;
    }
    public DeferredUiTask3(RecordDraft owner, Account payloadA, long primaryId, long secondaryId, String payloadB, String payloadC) {
        this.mode = 2;
        this.owner = owner;
        this.payloadA = payloadA;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.payloadB = payloadB;
        this.payloadC = payloadC;
    }
    /**
     * Mode 26: the chat message report failed; the message can be reported again and the dialog's
     * send button comes back.
     */
    public DeferredUiTask3(RouteDraft owner, long primaryId, android.app.AlertDialog payloadA, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.primaryId = primaryId;
        this.secondaryId = 0L;
        this.payloadA = payloadA;
        this.payloadB = null;
        this.payloadC = null;
    }
    @Override
    public final void run() {
        switch (mode) {
        case 26: {
            RouteDraft draft = (RouteDraft) owner;
            app.ui4.CoachChatFragment fragment = (app.ui4.CoachChatFragment) draft.points;
            android.app.AlertDialog dialog = (android.app.AlertDialog) payloadA;
            fragment.renderedIds.remove(primaryId);
            fragment.failedIds.add(primaryId);
            // The button is re-enabled only while the dialog is still showing; a dismissed dialog
            // is left alone.
            if (dialog.isShowing()) dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            app.journey.TextJoiner.toast(LanguageText.app, "举报提交失败，请稍后重试", fragment.O(), 0);
            return;
        }
        case 0: {
            RouteDraft draft = (RouteDraft) owner;
            long requestId = primaryId;
            long generation = secondaryId;
            JSONObject response = (JSONObject) payloadA;
            String expectedAccount = (String) payloadB;
            String expectedDevice = (String) payloadC;
            // A superseded request id or generation ends the branch without touching the screen.
            if (!AiuiBindingActivity.isSessionValid((AiuiBindingActivity) draft.points, requestId, generation)) return;
            // The record is found through a fallback chain: the data object or else the whole
            // response, then request, then unbind_request, then that level itself. For example,
            // {"data":{"unbind_request":{...}}} uses the inner object.
            JSONObject data = response.optJSONObject("data");
            if (data == null) data = response;
            JSONObject request = data.optJSONObject("request");
            if (request == null) request = data.optJSONObject("unbind_request");
            if (request == null) request = data;
            ClientProfile binding = BindingSupport.parseBindingRequest(request);
            // The parsed record must have a non-empty accountId and must echo the expected account
            // (compared with accessToken) and the expected device. If it does not, the bindings
            // are left unchanged and the user is asked to refresh.
            if (binding.accountId.isEmpty() || !expectedAccount.equals(binding.accessToken) || !expectedDevice.equals(binding.deviceId)) {
                ((AiuiBindingActivity) draft.points).setLoading("服务端已响应，但申请记录无法校验；绑定保持不变，请刷新", false);
                return;
            }
            ((AiuiBindingActivity) draft.points).setLoading("pending".equals(binding.locale == null ? "" : binding.locale.trim().toLowerCase(Locale.ROOT)) ? "解绑申请已提交 · 等待后台审核" : "解绑申请状态已更新 · 正在刷新", false);
            Toast.makeText((AiuiBindingActivity) draft.points, LanguageStrings.localize(LanguageText.app, "申请已提交，审核通过前绑定保持不变"), Toast.LENGTH_SHORT).show();
            ((AiuiBindingActivity) draft.points).loadBindings(true);
            return;
        }
        case 1: {
            CoachPlanFragment fragment = (CoachPlanFragment) ((RouteDraft) owner).points;
            long requestId = primaryId;
            // A result for anything other than the latest requestSeq is ignored, as is a slot that
            // is no longer the current action.
            if (requestId != fragment.requestSeq) return;
            PlanSlot slot = (PlanSlot) payloadA;
            if (!fragment.isActionCurrent(slot)) return;
            // If the day rolled over between the request and the reply, savedDate no longer equals
            // today and the result is dropped.
            LocalDate actionDate = LocalDate.now();
            LocalDate savedDate = (LocalDate) payloadB;
            if (!savedDate.equals(actionDate)) return;
            PlanResponse result = (PlanResponse) payloadC;
            // When pain blocks training, the pending decision is cleared both on the fragment and
            // in the engine, the server's note is kept for the re-rendered card, and no session
            // starts.
            if (result.isPainBlocked()) {
                fragment.submitting = false;
                fragment.serverPainNote = (String) result.painNote;
                fragment.pendingDecision = null;
                CoachErrorHandler engine = fragment.planEngine;
                if (engine != null) engine.clearDecision(secondaryId);
                fragment.renderTodayCard(fragment.rootView);
                fragment.setStatus("疼痛状态尚未解除，今日训练未开始");
                fragment.showPainToast();
                return;
            }
            PlanSession freshSession = result.findSession(savedDate).orElse(null);
            long nowMillis = System.currentTimeMillis();
            CoachErrorHandler engine = fragment.planEngine;
            // Without an engine there is no decision, and the check below treats that like a
            // mismatch.
            Leaderboard decision = engine == null ? null
                    : engine.evaluate(secondaryId, nowMillis, freshSession, savedDate);
            PlanFingerprint fingerprint = decision == null ? null : (PlanFingerprint) decision.value;
            // The fingerprint must match the captured secondary id, the current time, the slot
            // detail and the date. Any mismatch resets the state and reloads the plan instead of
            // starting outdated training.
            if (fingerprint == null || !fingerprint.matches(secondaryId, nowMillis,
                    slot.detail, savedDate)) {
                fragment.submitting = false;
                fragment.pendingDecision = null;
                fragment.serverPainNote = null;
                fragment.setStatus("今日训练已变化，正在刷新最新处方…");
                fragment.loadPlan();
                return;
            }
            // On a match, the fresh session becomes current and the fingerprint stays as the
            // pending decision while the session is launched.
            fragment.submitting = false;
            fragment.serverPainNote = null;
            fragment.currentSession = freshSession;
            fragment.planReady = true;
            fragment.pendingDecision = fingerprint;
            fragment.renderTodayCard(fragment.rootView);
            CoachPlanFragment.launchSession(fragment, freshSession);
            return;
        }
        default: {
            RecordDraft record = (RecordDraft) owner;
            Account account = (Account) payloadA;
            long requestId = primaryId;
            long generation = secondaryId;
            String route = (String) payloadB;
            String title = (String) payloadC;
            // Only a city lookup that is still current for the same account, ids, route and title
            // may change the status text.
            if (!((DiscoveryFragment) record.date).isCityResultCurrent(account, requestId, generation, route, title)) return;
            ((DiscoveryFragment) record.date).statusText.setText(LanguageStrings.localize(LanguageText.app, "路线推荐暂不可用；可继续在地图选择或使用本机路线"));
            return;
        }
        }
    }
}
