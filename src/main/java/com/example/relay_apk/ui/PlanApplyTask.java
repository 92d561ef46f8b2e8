/*
 * Runs one of two deferred UI steps, chosen by the kind that the constructor sets. Kind 0 checks
 * that a plan-adoption reply reads back the same week the coach builder selected and, only then,
 * adopts it. Kind 1 reopens the add-workout dialog on the history calendar. The generic Object
 * fields hold different values for each kind, and each branch casts them back. Both branches
 * compare captured values with the screen's current state before acting.
 */
package com.example.relay_apk.ui;

import android.app.Dialog;

import java.time.YearMonth;
import java.util.List;
import java.util.Objects;

import app.ui4.HistoryCalendarFragment;
import org.json.JSONArray;
import org.json.JSONObject;
import app.plan.PlanReply;
import app.plan.TrainingPlanUtils;
import app.session.Account;

public final class PlanApplyTask implements Runnable {
    public final int kind;
    /**
     * For kind 0 these fields hold the dialog callback, PlanReply, adoption JSON, selected-week
     * JSON and pending sessions. For kind 1 they hold the fragment, dialog, account, owner
     * namespace and displayed month.
     */
    public final Object owner;
    public final Object response;
    public final Object payload;
    public final Object fallback;
    public final int weekIndex;
    public final Object sessions;
    public final long token;

    public PlanApplyTask(ReportCallback dialog, PlanReply reply, JSONObject adoptResponse,
                  JSONObject selectedWeek, int weekIndex, List pendingSessions, long sessionToken) {
        this.kind = 0;
        owner = dialog;
        response = reply;
        payload = adoptResponse;
        fallback = selectedWeek;
        this.weekIndex = weekIndex;
        sessions = pendingSessions;
        token = sessionToken;
    }

    public PlanApplyTask(HistoryCalendarFragment fragment, Dialog dialog, long requestToken, Account session,
                  String ownerNamespace, YearMonth displayedMonth, int weekIndex) {
        this.kind = 1;
        owner = fragment;
        response = dialog;
        token = requestToken;
        payload = session;
        fallback = ownerNamespace;
        sessions = displayedMonth;
        this.weekIndex = weekIndex;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                int weekIndex = this.weekIndex;
                ReportCallback dialog = (ReportCallback) owner;
                CoachPlanBuilderActivity activity = (CoachPlanBuilderActivity) dialog.owner;
                PlanReply reply = (PlanReply) response;
                // These are identity checks. If the activity has since replaced its draft plan or
                // adoption response, this task belongs to an older request and returns silently.
                if (activity.draftPlan != reply || activity.adoptResponse != payload) {
                    return;
                }
                JSONObject adoptResponse = (JSONObject) payload;
                JSONObject selectedWeek = (JSONObject) fallback;
                boolean matchesSelectedWeek = false;
                try {
                    // A multi-week plan is expanded into one PlanReply per week so that weekIndex
                    // selects the week under check. An index outside that range, or a null
                    // response, leaves the match false.
                    List<PlanReply> parts = TrainingPlanUtils.expandWeeklyPlans(reply);
                    if (weekIndex >= 0 && weekIndex < parts.size() && adoptResponse != null) {
                        // A single-week reply carries its plan in a "plan" object, which is
                        // compared directly.
                        if (parts.size() == 1) {
                            matchesSelectedWeek = TrainingPlanUtils.isSameDraft(adoptResponse, selectedWeek, reply)
                                    && TrainingPlanUtils.matchesPlanSessions(adoptResponse.optJSONObject("plan"), selectedWeek, reply);
                        } else {
                            JSONArray plans = adoptResponse.optJSONArray("plans");
                            // A multi-week reply must list one plan per expanded week and carry
                            // this reply's draft id and revision. A missing revision reads as -1,
                            // so it fails the comparison.
                            if (plans != null && plans.length() == parts.size()
                                    && reply.planId.equals(adoptResponse.optString("draft_id"))
                                    && reply.version == adoptResponse.optLong("revision", -1L)) {
                                JSONObject weekPlan = plans.optJSONObject(weekIndex);
                                // A copy of the reply is given that week's start date and plan, so
                                // isSameDraft can check it like a single-week reply while
                                // adoptResponse itself stays unchanged.
                                if (weekPlan != null && TrainingPlanUtils.isSameDraft(new JSONObject(adoptResponse.toString())
                                        .put("week_start", parts.get(weekIndex).date.toString())
                                        .put("plan", weekPlan), selectedWeek, parts.get(weekIndex))) {
                                    matchesSelectedWeek = TrainingPlanUtils.matchesPlanSessions(weekPlan, selectedWeek, reply);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // a reply that cannot be read counts as a mismatch
                }
                if (!matchesSelectedWeek) {
                    // weekIndex is zero-based, so the failure message names week weekIndex + 1;
                    // index 0 is reported as week 1.
                    activity.failWith(5, "采用响应已收到，但第" + (weekIndex + 1) + "周尚未读回同一版正式课程，请重试核对。");
                    return;
                }
                List pendingSessions = (List) sessions;
                long sessionToken = token;
                ((CoachPlanBuilderActivity) dialog.owner).adoptWeeks(reply, adoptResponse, pendingSessions, weekIndex + 1, sessionToken);
                return;
            }
            default: {
                HistoryCalendarFragment fragment = (HistoryCalendarFragment) owner;
                Dialog dialog2 = (Dialog) response;
                // The dialog is dismissed in every case, before the staleness check.
                dialog2.dismiss();
                // The add-workout dialog reopens only when the load generation, the cached account
                // instance, the owner namespace and the month all still match and the fragment
                // reports a valid state.
                if (token == fragment.loadGeneration
                        && (Account) payload == fragment.cache
                        && Objects.equals((String) fallback, fragment.ownerNamespace)
                        && ((YearMonth) sessions).equals(fragment.displayedMonth)
                        && fragment.isStateValid()) {
                    fragment.showAddWorkoutDialog((YearMonth) sessions, weekIndex);
                }
                return;
            }
        }
    }
}
