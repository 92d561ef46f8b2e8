/*
 * Applies a draft read back from the server to the coach plan builder screen, after checking that
 * its sport domain, draft id and version still fit what the screen expects. The domain checks run
 * first; a failing draft either falls back to loading the held automatic suggestion or ends in a
 * failure message. An automatic suggestion must also match the held suggestion's id, revision,
 * domain, week and source. An accepted draft becomes draftPlan and is then adopted at once,
 * resumed toward adoption behind a paid-access check, or rendered for review; any exception ends
 * in a read-back format failure.
 */
package com.example.relay_apk.ui;

import android.content.SharedPreferences;

import app.achievements.WeeklyDraftHolder;
import app.plan.PlanReply;
import app.plan.TrainingPlanUtils;

import java.time.LocalDate;

import org.json.JSONObject;

/** 草稿回读任务：校验运动域、草稿编号与版本后再写回当前草稿。 */
public final class DraftReloadTask implements Runnable {
    /**
     * The owner is cast to the builder activity in run.
     */
    public final CoachPlanCallback2 host;
    public final JSONObject draftJson;
    public final String draftId;
    /**
     * Comes from the constructor's adoptId. When it is non-null and the versions match, run
     * resumes adoption with it as actionId.
     */
    public final String fallbackDraftId;
    /** 只有回读版本与此版本一致时才继续执行采纳。 */
    public final long requestedVersion;
    /** 回读后是否清除待采纳意图并提示重新核对。 */
    public final boolean forceReset;

    public DraftReloadTask(CoachPlanCallback2 host, JSONObject draft, String draftId, long version, String adoptId, boolean force) {
        this.host = host;
        this.draftJson = draft;
        this.draftId = draftId;
        this.requestedVersion = version;
        this.fallbackDraftId = adoptId;
        this.forceReset = force;
    }

    @Override
    public final void run() {
        CoachPlanBuilderActivity activity = (CoachPlanBuilderActivity) host.owner;
        JSONObject draft = draftJson;
        String draftId = this.draftId;
        try {
            String draftDomain = WeeklyDraftHolder.extractDomain(draft);
            // A draft that the old single pointer still names must have a resolvable domain before
            // it is accepted.
            boolean legacyOwnedDraft = draftId.equals(activity.legacyPointerId);
            WeeklyDraftHolder suggestedDraft = activity.suggestedDraft;
            boolean automaticSuggestion = suggestedDraft != null
                && draftId.equals(suggestedDraft.draftId);
            String draftDomainResolved = draftDomain;
            // Only the automatic suggestion may fill in a missing domain through the suggestion
            // holder.
            if (automaticSuggestion && draftDomain == null) {
                draftDomainResolved = activity.suggestedDraft.resolveDomain(draft);
            }
            // A draft is rejected when it is not trusted for the coach domain, names a conflicting
            // domain, resolves to a different domain, or is a legacy draft whose domain stays
            // unknown.
            if (!WeeklyDraftHolder.isServerTrusted(activity.coachDomain, draft)
                || WeeklyDraftHolder.hasConflictingDomain(activity.coachDomain, draft)
            || draftDomainResolved != null && !activity.coachDomain.equals(draftDomainResolved)
            || legacyOwnedDraft && draftDomainResolved == null) {
                // 运动类型无法确认时，若存在另一份自动建议草稿则改为读取它。
                if (activity.suggestedDraft != null && !automaticSuggestion) {
                    activity.loadSuggestedDraft();
                    return;
                }
                activity.failWith(1, "草稿运动类型尚未确认，请从对应运动重新核对。原草稿指针已保留。");
                return;
            }
            PlanReply parsed = TrainingPlanUtils.parseTrainingDraft(draft);
            // A mismatched id throws and lands in the catch, which shows the format message.
            if (!draftId.equals(parsed.planId)) throw new IllegalArgumentException("草稿编号不一致");
            long version = parsed.version;
            boolean adopted = parsed.adopted;
            // 已采纳的自动建议只有在当前草稿、待采纳意图和版本都一致时才接受。
            boolean routeMatchesAction = false;
            // An adopted suggestion is accepted only if the screen still shows that draft, has a
            // pending action and asked for this exact version.
            if (automaticSuggestion && adopted) {
                PlanReply current = activity.draftPlan;
                routeMatchesAction = current != null && draftId.equals(current.planId)
                    && activity.actionId != null && version == requestedVersion;
            }
            if (automaticSuggestion) {
                WeeklyDraftHolder detectedSuggested = activity.suggestedDraft;
                LocalDate weekStart = parsed.date;
                String source = parsed.raw.optString("source");
                LocalDate today = LocalDate.now();
                // Any mismatch fails and records the id as loadingDraftId; examples are a version
                // below the held revision or a source other than automatic_weekly.
                if (!detectedSuggested.draftId.equals(parsed.planId)
                    || version < detectedSuggested.revision
                    || !detectedSuggested.domain.equals(draftDomainResolved)
                    || !detectedSuggested.weekStart.equals(weekStart)
                    || (adopted && !routeMatchesAction)
                    || !"automatic_weekly".equals(source)
                    || !detectedSuggested.matchesWeek(draftDomainResolved, today)) {
                    activity.loadingDraftId = draftId;
                    activity.failWith(1, "这份周计划建议已失效或不再匹配，请返回教练页刷新。");
                    return;
                }
            }
            WeeklyDraftHolder currentSuggested = activity.suggestedDraft;
            // An adopted draft that is not the suggestion is dropped, and the held suggestion is
            // reloaded instead.
            if (currentSuggested != null && !automaticSuggestion && adopted) {
                activity.loadSuggestedDraft();
                return;
            }
            // Lower versions were rejected above, so this case means a newer revision, for example
            // revision 3 against version 4. It clears the pending action so the plan must be
            // re-checked.
            if (automaticSuggestion && version != currentSuggested.revision) {
                activity.actionId = null;
                activity.status = "建议版本已更新，请重新核对当前全部展示周安排后再采用。";
            }
            // The migration runs only when the draft names its own domain. The old key moves to
            // the per-domain key in one commit, and only if it still points at this draft.
            if (legacyOwnedDraft && draftDomain != null) {
                // 旧指针迁移为按运动区分的指针。
                SharedPreferences prefs = activity.getSharedPreferences("coach_plan_draft_pointer", 0);
                if (draftId.equals(prefs.getString(
                    "draft_" + activity.ownerSession.id, null))) {
                    prefs.edit().putString(WeeklyDraftHolder.buildDraftPointer(
                        activity.ownerSession.id, activity.coachDomain), draftId)
                        .remove("draft_" + activity.ownerSession.id).commit();
                }
                activity.legacyPointerId = null;
            }
            // From here the draft is accepted, and loadingDraftId is cleared before adopting or
            // rendering.
            activity.draftPlan = parsed;
            if (draftId.equals(activity.chatEntryDraftId)) activity.saveDraftPointer();
            if (parsed.conversation != null) activity.messages = parsed.conversation;
            activity.loadingDraftId = null;
            // An adopted draft builds its plans from the parsed reply and completes adoption
            // without the review stage.
            if (adopted) {
                activity.adoptResponse = TrainingPlanUtils.buildAdoptedPlans(parsed);
                activity.adoptDraft();
                return;
            }
            String adoptDraftId = fallbackDraftId;
            // Resuming adoption needs the requested version. The paid-access check runs only when
            // the screen is not busy and its session is valid, and it passes the current load
            // generation and domain on.
            if (adoptDraftId != null && version == requestedVersion) {
                activity.actionId = adoptDraftId;
                activity.stage = 4;
                if (!activity.isBusyStage() && activity.checkSessionValid()) {
                    long generation = activity.loadGeneration;
                    String domain = activity.coachDomain;
                    RunShareHelper.requirePaidAccess(activity, "ai_training", new ResultDispatchRunnable(activity, generation, domain, false, 0));
                }
                return;
            }
            // Otherwise the draft is shown at stage 4, and the pending action is cleared if a
            // forced reset was asked for.
            if (forceReset) {
                activity.actionId = null;
                activity.status = "草稿版本已有变化，请重新核对全部展示周安排后再采用。";
            }
            activity.stage = 4;
            activity.render(false);
        } catch (Exception parseFailure) {
            activity.failWith(1, "草稿回读格式异常，请重新读取。");
        }
    }
}
