/*
 * Builds a per-sport companion coach screen for the signed-in account. load() fetches five server
 * resources tagged with one generation number, and render() rebuilds the whole view tree from the
 * fields those replies fill. Every change the user makes goes through queue() into a single
 * pendingAction slot. sendPendingAction() sends that slot only to a fixed set of mutation paths,
 * keeping a stable client_action_id so a retry repeats the same request. The account captured as
 * authSession gates every step; onCreate validates the sport and any import hand-off, and onResume
 * drops the session if the account changed, then reloads.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import app.coach2.CoachUtils;
import app.ui.dialog.DialogBuilder;
import app.i18n.LanguageText;
import app.i18n.LanguageStrings;
import views.ViewInsets;
import app.plan.TrainingPlanUtils;
import app.util.EventStoreAdapter;
import app.workout.CoachHelpers;
import work.scheduler.TimedCallback;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.workout.ActivityTypes;

/** Native Android companion coach screen. Cloud state is only changed through explicit, confirmed actions. */
public final class CompanionCoachActivity extends AppCompatActivity {
    public static final int INITIAL_STATE = 0;
    public static final int initialValue = INITIAL_STATE;
    /**
     * Placeholder texts reset by load(); render shows each one in its card while the matching JSON
     * field is still null.
     */
    private static final String LOADING_PROFILE = "正在读取本人资料";
    private static final String LOADING_STATUS = "正在核对今日状态";
    private static final String LOADING_EPISODES = "正在读取约定";
    private static final String LOADING_INSIGHT = "正在读取可信运动事实";
    /**
     * Device zone read when the activity instance is created; used for display times, the "today"
     * check, reschedule times and the timezone sent by savePreferences.
     */
    public final ZoneId ZONE = ZoneId.systemDefault();
    public ScrollView scrollView;
    public LinearLayout layout;
    public SessionManager authClient;
    public Account authSession;
    public SharedPreferences prefs;
    public String domain;
    /**
     * Each of these stays null until its fetch succeeds; load() and resetSession() set them all
     * back to null.
     */
    public JSONObject preferences, readiness, me, insight;
    public JSONArray deliveries, episodes;
    /**
     * render only shows the readiness summary when statusState is empty, so this text doubles as
     * the readiness loading or error message.
     */
    public String profileState = LOADING_PROFILE, statusState = LOADING_STATUS,
            episodeState = LOADING_EPISODES, insightState = LOADING_INSIGHT;
    /**
     * sourceId is set only in onCreate, from an import intent whose owner and authority match the
     * current session.
     */
    public String error = "", sourceId;
    /**
     * Generation counters: load bumps requestSeq and sendPendingAction bumps actionSeq before
     * handing the new value to their callbacks, while resetSession and onDestroy bump both so any
     * number handed out earlier no longer equals the current one.
     */
    public long requestSeq, actionSeq;
    /**
     * Holds at most one queued mutation as {method, path, body}; while it is non-null, queue and
     * showEditDialog refuse new work, and onSaveInstanceState persists it as a JSON string.
     */
    public JSONObject pendingAction;
    /**
     * True from the moment sendPendingAction sends until something else clears it; button()
     * disables every control except back while it is set.
     */
    public boolean actionInFlight;
    public AlertDialog dialog;
    /**
     * Registered on the "fpsr_session" preferences in onCreate and unregistered in onDestroy.
     */
    public final PrefsChangeListener onPrefs = new PrefsChangeListener(0, this);

    /**
     * Null preferences give false; consent counts only when enabled is true and consent_version is
     * exactly 1, the pair savePreferences writes when enabled and replaces with false/0 when
     * withdrawing.
     */
    public final boolean consentReady() { return preferences != null && preferences.optBoolean("enabled") && preferences.optInt("consent_version") == 1; }

    /**
     * Shows nothing when the session is invalid or an action is in flight; the owner captured here
     * goes to the positive button's handler together with then, and the dialog is kept so
     * resetSession and onDestroy can dismiss it.
     */
    public final void confirm(String title, String message, Runnable then) {
        if (!session(authSession) || actionInFlight) return;
        final Account owner = authSession;
        DialogBuilder builder = new DialogBuilder(this);
        androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.params;
        params.d = title;
        params.f = message;
        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "再看看"), null);
        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "确认"),
                new DialogClickHandler2(this, owner, then, 2));
        (dialog = builder.buildDialog()).show();
    }

    /**
     * Reference equality on purpose: an Account captured earlier passes only while it is still the
     * very object in authSession and authClient still reports it current, so after resetSession
     * nulls authSession every check fails.
     */
    public final boolean session(Account owner) {
        return !isFinishing() && !isDestroyed() && owner != null
            && owner == authSession && owner.isCurrent(authClient);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; at density 2.75, dp(20) is 55.
     */
    public final int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * The modified start is null for decline, complete and revoke and set only by the reschedule
     * dialog; a fresh UUID goes into the action body, and any failure building it becomes an
     * on-screen error instead of a request.
     */
    public final void act(JSONObject episode, String action, Instant modifiedStart) {
        // A missing episode_id gives "/companion/episodes//actions", which the path check in
        // sendPendingAction rejects because the id segment needs at least one character.
        try { String episodeId = episode.optString("episode_id");
            queue("POST", "/companion/episodes/" + episodeId + "/actions",
                TrainingPlanUtils.buildCommitmentAction(episode, action, UUID.randomUUID().toString(), modifiedStart));
        } catch (Exception e) { error = "约定请求无效，请刷新"; render(); }
    }

    /**
     * Vertical container used as the body of the edit dialogs.
     */
    public final LinearLayout form() {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(12), dp(20), dp(12));
        return form;
    }

    /**
     * Numeric input accepting decimals, full width and at least 52dp tall; the hint is also the
     * accessibility description.
     */
    public final EditText input(LinearLayout form, String hint) {
        EditText edit = new EditText(this); edit.setHint(hint); edit.setHintTextColor(0xFFAAAAAA);
        edit.setTextColor(Color.WHITE); edit.setTextSize(15); edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        edit.setMinimumHeight(dp(52)); edit.setContentDescription(hint); form.addView(edit, new LinearLayout.LayoutParams(-1, -2)); return edit;
    }

    /**
     * Every label and button on the screen is built here with 7dp top and bottom padding; button()
     * styles the returned view further.
     */
    public final TextView text(LinearLayout parent, String value, int size, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color);
        if (bold) view.setTypeface(null, Typeface.BOLD); view.setPadding(0, dp(7), 0, dp(7));
        parent.addView(view, new LinearLayout.LayoutParams(-1, -2)); return view;
    }

    /**
     * Only one mutation may be queued at a time; a second one is refused with a message until the
     * first is resolved or the session resets.
     */
    public final void queue(String method, String path, JSONObject body) {
        if (!session(authSession)) return;
        if (pendingAction != null) { error = "先核对上一项操作的结果，再进行新的操作。"; render(); return; }
        // The id is added into the caller's body object and stored with it, so every retry of this
        // pending action sends the same client_action_id.
        try { if (!body.has("client_action_id")) body.put("client_action_id", UUID.randomUUID().toString());
            pendingAction = new JSONObject().put("method", method).put("path", path).put("body", body); sendPendingAction();
        } catch (Exception e) { error = "操作未发送"; render(); }
    }

    /**
     * Does not check the session itself, so callers must ensure authSession is non-null; load()
     * does so before calling.
     */
    public final void get(String path, long generation, JsonCallback success, CoachDataCallback failed) {
        final Account owner = authSession;
        CoachApiClient client = CoachApiClient.getInstance(authClient);
        // Appends the sport with the right separator: "/me" becomes "/me?domain=…" while
        // "/companion/episodes?limit=30" becomes "/companion/episodes?limit=30&domain=…".
        String url = path + (path.contains("?") ? "&" : "?") + "domain=" + domain;
        client.getWithOwnerResult(url, owner.ownerId, owner.authority,
            new TimedCallback(this, owner, generation, success, failed, 3));
    }

    /**
     * With no valid session it only re-renders the sign-in notice; otherwise it starts a new
     * generation, clears all cached data and state texts, shows the placeholders, and then issues
     * the five requests.
     */
    public final void load() {
        if (!session(authSession)) { render(); return; }
        // All five requests carry this same generation, so a later load or reset gives a higher
        // number than any reply from this round carries.
        final long generation = ++requestSeq;
        insight = null; preferences = null; readiness = null; me = null; deliveries = null; episodes = null;
        profileState = LOADING_PROFILE; statusState = LOADING_STATUS; episodeState = LOADING_EPISODES; insightState = LOADING_INSIGHT;
        render();
        get("/me", generation, new EventStoreAdapter(this, generation, 1), new CoachDataCallback(this, 3));
        get("/coach/readiness/latest", generation, new CoachDataCallback(this, 4), new CoachDataCallback(this, 5));
        get("/companion/preferences", generation, new CoachDataCallback(this, 6), new CoachDataCallback(this, 7));
        get("/companion/episodes?limit=30", generation, new CoachDataCallback(this, 8), new CoachDataCallback(this, 9));
        get("/companion/deliveries", generation, new CoachDataCallback(this, 0), new CoachDataCallback(this, 1));
    }

    /**
     * Rebuilds the entire screen from the current fields on every call; cards appear in a fixed
     * order, and an invalid session stops after the header and sign-in notice.
     */
    public final void render() {
        // Scroll offset is read before the children are removed so the position can be restored at
        // the end.
        int scroll = scrollView == null ? 0 : scrollView.getScrollY(); layout.removeAllViews();
        button(layout, "‹ 返回教练页", false, () -> finish());
        text(layout, ActivityTypes.localizedNameZh(domain) + "陪伴教练", 28, Color.WHITE, true);
        text(layout, LanguageStrings.localize(LanguageText.app, "了解身体 → 规划训练 → 回顾感受 → 约定下次"), 13, 0xFFBBBBBB, false);
        if (!session(authSession)) {
            text(layout, LanguageStrings.localize(LanguageText.app, "当前账号尚未确认，请登录后重新打开。游客可继续本机运动。"), 15, 0xFFFFA077, false);
            return;
        }
        if (!error.isEmpty()) text(layout, error, 14, 0xFFFFA077, false);
        // The retry button resends the stored action unchanged, and the refresh button is offered
        // only while nothing is in flight.
        if (pendingAction != null) { LinearLayout pending = card("这次操作等待确认");
            text(pending, LanguageStrings.localize(LanguageText.app, "请求保留了同一个操作编号。重试会核对相同请求，不重复创建约定。"), 13, 0xFFBBBBBB, false);
            button(pending, actionInFlight ? "正在确认…" : "重试并核对这次操作", true, () -> sendPendingAction());
            if (!actionInFlight) button(pending, "刷新服务端状态", false, () -> load());
        }
        LinearLayout basic = card("教练已了解哪些身体资料");
        // The values read from profile are only formatted for display here, never estimated.
        if (me == null) text(basic, profileState, 14, 0xFFBBBBBB, false);
        else { JSONObject p = me.optJSONObject("profile");
            text(basic, "身高 " + TrainingPlanUtils.formatPlainNumber("height_cm", p) + " cm · 体重 " + TrainingPlanUtils.formatPlainNumber("weight_kg", p) + " kg\n静息心率 "
                    + TrainingPlanUtils.formatPlainNumber("resting_hr", p) + " · 最大心率 " + TrainingPlanUtils.formatPlainNumber("max_hr", p), 15, Color.WHITE, false);
            text(basic, LanguageStrings.localize(LanguageText.app, "来源：本人保存的资料。未知数据不推算；当前疼痛和恢复请在下方重新填写。"), 12, 0xFFAAAAAA, false);}
        button(basic, "完善基础身体资料", false, new CompanionCoachRunnable(this, 4));
        button(basic, "核对身体与心率资料", false, new CompanionCoachRunnable(this, 5));

        LinearLayout today = card("今天身体感觉如何");
        // Three cases: a non-empty statusState is shown as is; otherwise a null readiness gives
        // the "not yet filled" text, and a readiness observed on an earlier day is labelled as
        // history rather than today.
        text(today, statusState.isEmpty() ? (readiness == null ? "尚未填写今日状态；睡眠、疲劳、酸痛和伤痛未知。"
            : (TrainingPlanUtils.isObservedToday(readiness, Instant.now(), ZONE) ? "今日本人填写" : "历史状态 · 不作为今日状态") + " · "
                + TrainingPlanUtils.formatObservedTime(readiness.optString("observed_at"), ZONE) + "\n睡眠 "
                + TrainingPlanUtils.formatPlainNumber("sleep_score", readiness) + " / 疲劳 "
                + TrainingPlanUtils.formatPlainNumber("fatigue_score", readiness)
                + " / 酸痛 " + TrainingPlanUtils.formatPlainNumber("soreness_score", readiness)
                + " / 疼痛 " + TrainingPlanUtils.formatPlainNumber("pain_score", readiness)
                + "（0–10）\n可用时间 " + TrainingPlanUtils.formatPlainNumber("available_minutes", readiness) + " 分钟")
            : statusState, 14, Color.WHITE, false);
        // Decision messages are shown only for readiness observed today in ZONE; message falls
        // back to reason, and list items without a message are skipped.
        if (readiness != null && TrainingPlanUtils.isObservedToday(readiness, Instant.now(), ZONE)) { JSONObject decision = readiness.optJSONObject("decision");
            if (decision != null) { String reason = decision.optString("message", decision.optString("reason", ""));
                if (!reason.isEmpty()) text(today, reason, 13, 0xFFFFA077, false); JSONArray reasons = decision.optJSONArray("reasons");
                if (reasons != null) for (int i = 0; i < reasons.length(); ++i) { JSONObject item = reasons.optJSONObject(i); if (item != null && !item.optString("message").isEmpty()) text(today, item.optString("message"), 13, 0xFFFFA077, false); } } }
        // Opens a five-field form; on save the fields become the body of a PUT to /coach/readiness
        // through queue.
        button(today, "亲自填写今日完整状态", true, () -> {
            LinearLayout form = form();
            EditText sleep = input(form, "睡眠 0–10"), fatigue = input(form, "疲劳 0–10"), soreness = input(form, "酸痛 0–10"), pain = input(form, "疼痛 0–10"), available = input(form, "可用时间 5–240 分钟");
            showEditDialog(form, () -> queue("PUT", "/coach/readiness", TrainingPlanUtils.buildReadinessBodyFromForm(sleep, fatigue, soreness, pain, available)), LanguageStrings.localize(LanguageText.app, "今日状态"));
        });

        LinearLayout planning = card("专业训练规划");
        // The multi-week planner is offered only for outdoor sport types; the calendar button
        // shows for every sport.
        if (ActivityTypes.isOutdoorType(domain)) {
            text(planning, LanguageStrings.localize(LanguageText.app, "结合可信运动记录、身体资料和今日状态，协商下周安排。每一天都可查看方法与依据。"), 14, Color.WHITE, false);
            button(planning, "制定或调整" + ActivityTypes.localizedNameZh(domain) + "多周计划", true, () -> launchPlanning());
        } else text(planning, LanguageStrings.localize(LanguageText.app, "当前运动尚未开放专项训练日历。"), 14, Color.WHITE, false);
        button(planning, "查看训练预约与每课提醒", false, () -> launchCalendar());
        text(planning, LanguageStrings.localize(LanguageText.app, "明确采用计划才写入训练日历；接受下方陪伴回访只建立一次约定。"), 12, 0xFFAAAAAA, false);

        LinearLayout evidence = card("近 7 天 · 本人可信运动事实");
        if (insight == null) text(evidence, insightState, 14, 0xFFBBBBBB, false);
        else { String explanation = insight.optString("explanation", "");
            if (!explanation.isEmpty()) text(evidence, explanation, 15, Color.WHITE, false);
            // Source label: engine "dsh" gives the first text; engine "domain_rules" with
            // dsh_status "model_abstained" gives the second; anything else gives the rules label,
            // suffixed by whether dsh_status is "not_requested". For example "domain_rules" with
            // "not_requested" takes the third branch.
            text(evidence, "dsh".equals(insight.optString("engine")) ? "来源：DSH 受限解释 · 事实与行动由专项规则核定"
                : "domain_rules".equals(insight.optString("engine"))
                    && "model_abstained".equals(insight.optString("dsh_status"))
                    ? "来源：模型保守回应 · 保留专项规则追问"
                    : "来源：专项规则 · " + ("not_requested".equals(insight.optString("dsh_status"))
                        ? "尚未请求智能解释" : "智能解释未启用或不可用"), 12, 0xFFAAAAAA, false);
            JSONArray rawActivities = insight == null ? null : insight.optJSONArray("recent_activities");
            JSONArray activities = new JSONArray();
            // Keep only activities with a valid source, domain, time, duration and whole-number RPE revision.
            if (rawActivities != null) for (int i = 0; i < rawActivities.length(); ++i) { JSONObject a = rawActivities.optJSONObject(i); if (a == null) continue; String id = a.optString("source_id");
                // Accepts "run:" plus a positive integer without leading zeros, or "sport:" plus
                // 1–90 letters, digits, "_" or "-"; "run:12" passes while "run:0" and "run:012"
                // are dropped, as is any sport outside supportedTypes.
                if (id == null || !(id.matches("run:[1-9][0-9]*") || id.matches("sport:[A-Za-z0-9_-]{1,90}"))
                        || !ActivityTypes.supportedTypes.contains(a.optString("domain"))) continue;
                Instant occurredAt = null;
                // An unparsable or missing occurred_at leaves occurredAt null and the activity is
                // skipped.
                try { occurredAt = Instant.parse(a.optString("occurred_at")); } catch (Exception e) {}
                if (occurredAt == null) continue;
                Object rawDuration = a.opt("duration_s"), rawElapsed = a.opt("elapsed_duration_s");
                // A numeric duration_s must be finite and positive and training_duration_known
                // must not be false. A null duration_s is kept only when training_duration_known
                // is false and elapsed_duration_s is absent, null or a positive finite number. For
                // example, elapsed 1800 is kept and elapsed "abc" is dropped. A missing or
                // non-numeric duration_s is always dropped.
                if (rawDuration instanceof Number) { double duration = ((Number) rawDuration).doubleValue(); if (!Double.isFinite(duration) || duration <= 0 || Boolean.FALSE.equals(a.opt("training_duration_known"))) continue; }
                else if (a.has("duration_s") && a.isNull("duration_s") && Boolean.FALSE.equals(a.opt("training_duration_known"))) { if (rawElapsed != null && rawElapsed != JSONObject.NULL && (!(rawElapsed instanceof Number)
                        || !Double.isFinite(((Number) rawElapsed).doubleValue()) || ((Number) rawElapsed).doubleValue() <= 0)) continue; }
                else continue;
                // rpe_revision must be a finite, non-negative whole number: 2 is kept, 2.5 and -1
                // are dropped.
                if (!(a.opt("rpe_revision") instanceof Number) || !Double.isFinite(a.optDouble("rpe_revision"))
                        || a.optDouble("rpe_revision") < 0 || a.optDouble("rpe_revision") != Math.floor(a.optDouble("rpe_revision"))) continue;
                activities.put(a); }
            // Checked against the filtered list, so an imported activity that the rules above
            // dropped is reported as not yet confirmed.
            if (sourceId != null) { boolean confirmed = false;
                for (int i = 0; i < activities.length(); ++i) if (sourceId.equals(activities.optJSONObject(i).optString("source_id"))) confirmed = true;
                text(evidence, confirmed ? LanguageStrings.localize(LanguageText.app, "本次导入的运动已由服务端核对；用力感仍需本人填写。")
                    : LanguageStrings.localize(LanguageText.app, "本次导入尚未出现在近 7 天可信活动中，请核对记录的完成时间；不补造运动事实。"), 14, 0xFFFFA077, false); }
            if (activities.length() == 0) text(evidence, LanguageStrings.localize(LanguageText.app, "尚无可用运动事实；不补造训练负荷或用力感。"), 14, Color.WHITE, false);
            for (int i = 0; i < activities.length(); ++i) { JSONObject card = activities.optJSONObject(i);
                String duration;
                // When training time is unknown, the text shows the file's elapsed time only if it
                // is positive and finite, and says that value is excluded from load.
                if (Boolean.FALSE.equals(card.opt("training_duration_known")) && card.isNull("duration_s")) { double elapsed = card.optDouble("elapsed_duration_s", Double.NaN);
                    duration = Double.isFinite(elapsed) && elapsed > 0 ? "有效训练时长未知 · 文件历时 "
                        + TrainingPlanUtils.formatDurationText(elapsed) + "（含暂停，不用于训练负荷）" : "有效训练时长未知 · 文件历时未知（不用于训练负荷）"; }
                else duration = TrainingPlanUtils.formatDurationText(card.optDouble("duration_s", Double.NaN));
                // A non-numeric session_rpe reads as not filled; a number from 0 to 10 is shown as
                // n/10; any other number, such as 11, reads as unknown.
                Object rawRpe = card.opt("session_rpe"); String rpe = !(rawRpe instanceof Number) ? "用力感未填 · 不推断训练负荷"
                    : Double.isFinite(((Number) rawRpe).doubleValue()) && ((Number) rawRpe).doubleValue() >= 0 && ((Number) rawRpe).doubleValue() <= 10
                    ? "本人用力感 " + TrainingPlanUtils.formatPlainNumber("session_rpe", card) + "/10" : "用力感未知";
                text(evidence, ActivityTypes.localizedNameZh(card.optString("domain")) + " · " + TrainingPlanUtils.formatObservedTime(card.optString("occurred_at"), ZONE) + "\n" + duration + " · " + rpe, 14, Color.WHITE, false);
                button(evidence, "填写或修正这次用力感", false, () -> editEffort(card)); } }
        // This choice sits outside the insight check, so the consent or explain button appears
        // even while the evidence is still loading.
        if (!aiAccepted()) button(evidence, "查看并确认 AI 数据许可", true, () -> launchAi());
        else button(evidence, "请求智能解释", false, new CompanionCoachRunnable(this, 1));

        LinearLayout companion = card("陪伴与安静时间");
        text(companion, LanguageStrings.localize(LanguageText.app, consentReady() ? "已明确授权跨日陪伴" : "跨日陪伴尚未授权"), 15, Color.WHITE, false);
        // Quiet times are minutes after midnight with defaults 1320 and 480; for example 1320 / 60
        // = 22 and 1320 % 60 = 0 give "22:00".
        if (preferences != null) { String qs = String.format(Locale.CHINA, "%02d:%02d", preferences.optInt("quiet_start_minute", 1320) / 60, preferences.optInt("quiet_start_minute", 1320) % 60),
                qe = String.format(Locale.CHINA, "%02d:%02d", preferences.optInt("quiet_end_minute", 480) / 60, preferences.optInt("quiet_end_minute", 480) % 60);
            text(companion, "安静时间 " + qs + "–" + qe + " · " + preferences.optString("timezone"), 13, 0xFFBBBBBB, false);
            // Silence and cooldown lines appear only when the server sends a non-null value.
            if (!preferences.isNull("silenced_until")) text(companion, "静音至 " + TrainingPlanUtils.formatObservedTime(preferences.optString("silenced_until"), ZONE), 13, 0xFFFFA077, false);
            if (!preferences.isNull("cooldown_until")) text(companion, "未回应回访后的冷却期至 " + TrainingPlanUtils.formatObservedTime(preferences.optString("cooldown_until"), ZONE), 12, 0xFFAAAAAA, false);
            // Withdrawing saves at once with the stored quiet times and enabled false; granting
            // goes through confirm() first and saves the defaults 1320 and 480 with enabled true.
            button(companion, consentReady() ? "撤回跨日陪伴授权" : "了解并开启跨日陪伴", false, () -> { if (consentReady()) { savePreferences(preferences.optInt("quiet_start_minute", 1320), preferences.optInt("quiet_end_minute", 480), false); } else confirm(LanguageStrings.localize(LanguageText.app, "授权跨日陪伴"), LanguageStrings.localize(LanguageText.app, "你可以改期、休息、拒绝或静音。") + "\n\n" + LanguageStrings.localize(LanguageText.app, "系统决定是否到期；应用内回访只在你打开应用后读取，不发送系统通知。"), () -> savePreferences(1320, 480, true)); });
            // Pickers start from the stored minutes; on save each is turned back into minutes, so
            // 23:30 becomes 23 * 60 + 30 = 1410.
            if (consentReady()) button(companion, "设置安静时间", false, () -> { LinearLayout form = form(); TimePicker start = timePicker(preferences.optInt("quiet_start_minute", 1320)), end = timePicker(preferences.optInt("quiet_end_minute", 480));
                text(form, LanguageStrings.localize(LanguageText.app, "开始"), 12, 0xFFAAAAAA, false); form.addView(start); text(form, LanguageStrings.localize(LanguageText.app, "结束"), 12, 0xFFAAAAAA, false); form.addView(end); showEditDialog(form, () -> savePreferences(start.getHour() * 60 + start.getMinute(), end.getHour() * 60 + end.getMinute(), true), LanguageStrings.localize(LanguageText.app, "安静时间")); });
        }
        text(companion, LanguageStrings.localize(LanguageText.app, "回访只在应用内读取。未接受提议不会建立承诺；可以改期、休息、拒绝或静音。"), 12, 0xFFAAAAAA, false);

        LinearLayout calls = card("跨日陪伴约定 · 跑步与骑行共享");
        if (episodes == null) text(calls, episodeState, 14, 0xFFBBBBBB, false);
        else { if (episodes.length() == 0) text(calls, LanguageStrings.localize(LanguageText.app, "完成一次可信运动并保存后，会出现回顾提议。当前没有待处理约定。"), 14, Color.WHITE, false);
            for (int i = 0; i < episodes.length(); ++i) { JSONObject episode = episodes.optJSONObject(i); if (episode == null) continue; String state = episode.optString("state");
                String stateLabel;
                // Any state not listed, including a missing one that optString returns as "",
                // shows the "to be checked" label and gets no action buttons below.
                switch (state) {
                    case "accepted": stateLabel = "已约定"; break;
                    case "source_deleted": stateLabel = "运动来源已删除"; break;
                    case "completed": stateLabel = "回顾已完成"; break;
                    case "expired": stateLabel = "已过期"; break;
                    case "proposed": stateLabel = "待你接受"; break;
                    case "declined": stateLabel = "已结束"; break;
                    case "consent_revoked": stateLabel = "授权已撤回"; break;
                    default: stateLabel = "状态待核对"; break;
                }
                text(calls, ActivityTypes.localizedNameZh(episode.optString("sport")) + " · " + stateLabel, 16, Color.WHITE, true);
                text(calls, episode.optString("summary") + "\n" + episode.optString("next_step"), 14, 0xFFBBBBBB, false);
                // The commitment line shows the due time in ZONE and the server's revision number.
                JSONObject committed = episode.optJSONObject("commitment"); if (committed != null) text(calls, "约定 " + TrainingPlanUtils.formatObservedTime(committed.optString("due_at"), ZONE) + " · 第 " + committed.optLong("revision") + " 版", 13, 0xFFFFA077, false);
                // Only proposed episodes can be accepted or declined, and only accepted ones can
                // be moved, rested, completed or ended; every path ends in act(), so each change
                // is a single queued action.
                if ("proposed".equals(state)) { button(calls, "选择时间并接受回顾", true, () -> showRescheduleDialog("accept", episode));
                    button(calls, "这次不约定", false, () -> act(episode, "decline", null)); }
                else if ("accepted".equals(state)) { button(calls, "重新约个时间", false, () -> showRescheduleDialog("reschedule", episode));
                    button(calls, "先休息，再回顾恢复", false, () -> showRescheduleDialog("rest", episode));
                    button(calls, "这次回顾已完成", false, () -> act(episode, "complete", null));
                    button(calls, "结束这次约定", false, () -> act(episode, "revoke", null)); }
                // Requires loaded preferences because muteEpisode builds its body from them.
                if (("proposed".equals(state) || "accepted".equals(state)) && preferences != null) button(calls, "这次约定的回访静音 24 小时", false, () -> muteEpisode(episode)); } }

        // The card appears only with at least one delivery; "read" is hidden once the state is
        // "read", while acknowledge is always offered; both go through queue and so wait for any
        // earlier action.
        if (deliveries != null && deliveries.length() != 0) { LinearLayout received = card("应用内回访");
            for (int i = 0; i < deliveries.length(); ++i) { JSONObject delivery = deliveries.optJSONObject(i); if (delivery == null) continue;
                text(received, delivery.optString("text"), 15, Color.WHITE, false);
                String path = "/companion/deliveries/" + delivery.optString("delivery_id");
                if (!"read".equals(delivery.optString("state"))) button(received, "我已阅读", false, () -> queue("POST", path + "/read", new JSONObject()));
                button(received, "确认收到这次回访", false, () -> queue("POST", path + "/acknowledge", new JSONObject())); }
            text(received, LanguageStrings.localize(LanguageText.app, "阅读和确认收到都不代表运动完成。"), 12, 0xFFAAAAAA, false); }
        // Manual refresh starts a new load generation and clears every cached field first.
        button(layout, "刷新本人云端状态", false, () -> load());
        // Posted so the scroll runs after the rebuilt children are laid out; scrolling immediately
        // would clamp against the emptied layout.
        scrollView.post(() -> scrollView.scrollTo(0, scroll));
    }

    /**
     * Used when the account is no longer current: both counters move on, the queued action, cached
     * data and import id are dropped, any open dialog closes, and nulling authSession makes every
     * later session() check fail.
     */
    public final void resetSession() {
        requestSeq += 1L;
        actionSeq += 1L;
        pendingAction = null;
        actionInFlight = false;
        insight = null; preferences = null; readiness = null; me = null; deliveries = null; episodes = null;
        sourceId = null;
        AlertDialog shown = dialog;
        if (shown != null) {
            shown.dismiss();
            dialog = null;
        }
        authSession = null;
    }

    /**
     * The AI settings screen takes the sport under "domain", while planning and calendar take it
     * under "coach_domain".
     */
    private void launchAi() { startActivity(new Intent(this, AiSharingSettingsActivity.class).putExtra("domain", domain)); }
    private void launchPlanning() { startActivity(new Intent(this, CoachPlanBuilderActivity.class).putExtra("coach_domain", domain)); }
    private void launchCalendar() { startActivity(new Intent(this, PreWorkoutScheduleActivity.class).putExtra("coach_domain", domain)); }
    /**
     * consent_version follows enabled (1 or 0) and the device zone id is sent as timezone; any
     * JSON failure shows a message instead of queuing.
     */
    public final void savePreferences(int start, int end, boolean enabled) { try { queue("PUT", "/companion/preferences", new JSONObject()
            .put("enabled", enabled).put("consent_version", enabled ? 1 : 0).put("timezone", ZONE.getId())
            .put("quiet_start_minute", start).put("quiet_end_minute", end)); } catch (Exception e) { error = "授权请求未发送"; render(); } }

    /**
     * Starts from the queued body when there is one, otherwise from the loaded preferences, copied
     * through toString so the cached object is not changed; a null base throws and lands in the
     * catch.
     */
    private void muteEpisode(JSONObject episode) { try { JSONObject base = pendingAction == null ? preferences
            : pendingAction.optJSONObject("body");
        queue("PUT", "/companion/preferences", new JSONObject(base.toString())
            .put("silenced_until", Instant.now().plus(24, ChronoUnit.HOURS).toString())
            .put("silence_scope", "episode")
            .put("silenced_episode_id", episode.optString("episode_id"))); }
        catch (Exception e) { error = "静音请求未发送"; render(); } }

    /**
     * Sends the stored action once; it returns quietly without a session or pending action, or
     * while a send is already in flight.
     */
    public final void sendPendingAction() {
        if (!session(authSession) || pendingAction == null || actionInFlight) return;
        JSONObject action = pendingAction;
        String method = action.optString("method"), path = action.optString("path");
        boolean mutation = "PUT".equals(method) || "POST".equals(method);
        // Only replay mutations against the known companion endpoints.
        if (!mutation || !path.matches("/(companion/(preferences|episodes/[A-Za-z0-9_-]+/actions|deliveries/[A-Za-z0-9_-]+/(read|acknowledge)|coach/feedback/(run:[1-9][0-9]*|sport:[A-Za-z0-9_-]+))|coach/readiness)")) { pendingAction = null; error = "保存的操作身份无效，请重新操作"; render(); return; }
        final Account owner = authSession;
        // The new actionSeq value goes to the callback with the owner, action and path, and the
        // render here disables the buttons before the request starts.
        final long actionGeneration = ++actionSeq; actionInFlight = true; error = "正在等待服务端确认"; render();
        TimedCallback callback = new TimedCallback(this, owner, actionGeneration, action, path, 4);
        JSONObject body = action.optJSONObject("body");
        // Requests CoachUtils recognises go through sendAgentRequest with the stored
        // client_action_id and expected_revision, falling back to revision and then 0; a body with
        // only revision 3 sends 3. Other PUTs and POSTs use the plain session calls.
        if (CoachUtils.parseAgentOperation(method, path, body) != null)
            CoachApiClient.getInstance(authClient).sendAgentRequest(method, path, body, owner,
                body.optString("client_action_id"), body.optLong("expected_revision",
                    body.optLong("revision", 0)), callback);
        else if ("PUT".equals(method))
            CoachApiClient.getInstance(authClient).putToSession(path, body, owner.ownerId, owner.authority, callback);
        else CoachApiClient.getInstance(authClient).postToSession(path, body, owner.ownerId, owner.authority, callback);
    }

    /**
     * Refuses with a message when the session is invalid or an action is pending. The positive
     * button gets no listener here; saving is wired through SaveDialogShowListener with the owner
     * captured now and onSave.
     */
    public final void showEditDialog(LinearLayout form, Runnable onSave, String title) {
        if (session(authSession) && pendingAction == null) {
            final Account owner = authSession;
            ScrollView container = new ScrollView(this);
            container.addView(form);
            DialogBuilder builder = new DialogBuilder(this);
            androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.params;
            params.d = title;
            params.t = container;
            builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
            builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "确认保存"), null);
            AlertDialog created = builder.buildDialog();
            dialog = created;
            created.setOnShowListener(new SaveDialogShowListener(this, created, owner, onSave, 0));
            created.show();
            return;
        }
        error = "先核对上一项操作结果";
        render();
    }

    /**
     * Splits minutes after midnight into a 24-hour picker; 1080 gives 18:00.
     */
    public final TimePicker timePicker(int minute) { TimePicker picker = new TimePicker(this); picker.setIs24HourView(true);
        picker.setHour(minute / 60); picker.setMinute(minute % 60); return picker; }

    /**
     * Order matters: the session and sport are settled first, the import hand-off may then drop
     * the session, and only a surviving session may restore a pending action. The first load runs
     * from onResume.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        authSession = Account.current(authClient = new SessionManager(this));
        // Without a "domain" extra the sport falls back to the current sport mode; an unknown
        // sport closes the screen at once.
        if ((domain = getIntent().getStringExtra("domain")) == null) {
            domain = CoachHelpers.getCurrentSportMode(this);
        }
        if (!ActivityTypes.isKnown(domain)) {
            finish();
            return;
        }
        // An import hand-off keeps the session only when source_id has the accepted shape and the
        // intent's owner id (0 when absent) and authority key both match the account; otherwise
        // authSession is nulled and the screen shows only the sign-in notice with this message.
        if (getIntent().hasExtra("source_id")) {
            String importedSourceId = getIntent().getStringExtra("source_id");
            if (authSession != null && importedSourceId != null
                    && (importedSourceId.matches("run:[1-9][0-9]*") || importedSourceId.matches("sport:[A-Za-z0-9_-]{1,90}"))) {
                long importOwner = getIntent().getLongExtra("fpsr.fit.owner", 0L);
                Account owner = authSession;
                if (importOwner == owner.ownerId && TrainingPlanUtils.authorityKey(owner.authority).equals(getIntent().getStringExtra("fpsr.fit.login_authority"))) {
                    sourceId = importedSourceId;
                } else {
                    authSession = null;
                    error = "导入入口的账号或登录已变化，请从本人教练页重新进入";
                }
            } else {
                authSession = null;
                error = "导入入口的账号或登录已变化，请从本人教练页重新进入";
            }
        }
        // A saved pending action is restored only when owner id, authority key and client epoch
        // all match the current account; malformed JSON leaves the slot empty.
        if (bundle != null && authSession != null) {
            long savedOwner = bundle.getLong("owner", -1L);
            Account owner = authSession;
            if (savedOwner == owner.ownerId && TrainingPlanUtils.authorityKey(owner.authority).equals(bundle.getString("authority"))
                    && authSession.clientEpoch.equals(bundle.getString("client_epoch"))) {
                try {
                    String pending = bundle.getString("pending");
                    if (pending != null) {
                        pendingAction = new JSONObject(pending);
                    }
                } catch (Exception e) {
                    pendingAction = null;
                }
            }
        }
        (scrollView = new ScrollView(this)).setBackgroundColor(Color.BLACK);
        (layout = new LinearLayout(this)).setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(20), dp(16), dp(20), dp(40));
        scrollView.addView(layout);
        setContentView(scrollView);
        (prefs = getSharedPreferences("fpsr_session", 0)).registerOnSharedPreferenceChangeListener(onPrefs);
        ViewInsets.setOnApplyWindowInsetsListener(scrollView, new CoachDataCallback(this, 2));
    }

    /**
     * Bumping both counters here gives later replies a higher number to be compared against, and
     * the open dialog is dismissed before the window goes away.
     */
    @Override
    public final void onDestroy() {
        requestSeq += 1L;
        actionSeq += 1L;
        SharedPreferences preferences = prefs;
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(onPrefs);
        }
        AlertDialog shown = dialog;
        if (shown != null) {
            shown.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Runs on every return to the screen: a changed account is dropped first, then everything is
     * fetched again.
     */
    @Override
    public final void onResume() {
        super.onResume();
        Account owner = authSession;
        if (owner != null && !owner.isCurrent(authClient)) {
            resetSession();
        }
        load();
    }

    /**
     * State is written only for a current account, and the pending action is stored as its JSON
     * text for onCreate to parse and check against owner, authority and epoch.
     */
    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        Account owner = authSession;
        if (owner != null && owner.isCurrent(authClient)) {
            bundle.putLong("owner", authSession.ownerId);
            bundle.putString("authority", TrainingPlanUtils.authorityKey(authSession.authority));
            bundle.putString("client_epoch", authSession.clientEpoch);
            JSONObject action = pendingAction;
            if (action != null) {
                bundle.putString("pending", action.toString());
            }
        }
    }

    /**
     * Only version 1 of AI sharing consent counts; a missing profile or any other value means not
     * accepted.
     */
    public final boolean aiAccepted() {
        JSONObject profile = me;
        return profile != null && profile.optInt("accepted_ai_sharing_v", 0) == 1;
    }

    public final void button(LinearLayout parent, String label, boolean primary, Runnable action) {
        TextView view = text(parent, label, 15, primary ? 0xFFFF784A : 0xFFDDDDDD, true);
        view.setMinimumHeight(dp(48));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setContentDescription(label);
        view.setClickable(true);
        view.setFocusable(true);
        // While an action is in flight every button is disabled and half transparent.
        view.setEnabled(!actionInFlight);
        view.setAlpha(actionInFlight ? 0.5F : 1.0F);
        view.setOnClickListener(v -> action.run());
        // The back entry stays usable while an action is in flight.
        if ("‹ 返回教练页".equals(label)) {
            view.setEnabled(true);
            view.setOnClickListener(v -> finish());
        }
    }

    /**
     * Cards are always appended to the top-level layout in call order, which is why render builds
     * them in display order.
     */
    public final LinearLayout card(String title) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF141414);
        background.setCornerRadius(dp(16));
        card.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(18);
        layout.addView(card, params);
        text(card, title, 18, Color.WHITE, true);
        return card;
    }

    /**
     * Needs companion consent; the date picker starts at tomorrow in ZONE and cannot go before
     * now, and the time defaults to 18:00.
     */
    public final void showRescheduleDialog(String action, JSONObject episode) {
        if (!consentReady()) { error = "请先明确开启跨日陪伴，再接受或调整约定。"; render(); return; }
        LinearLayout form = form();
        text(form, LanguageStrings.localize(LanguageText.app, "选择未来 30 天内的回顾时间。安静时段会延后应用内回访；不会采用或调整训练计划。"), 13, Color.WHITE, false);
        DatePicker date = new DatePicker(this); date.setCalendarViewShown(false);
        // DatePicker months are zero-based, hence the -1 here and the +1 when reading back.
        LocalDate tomorrow = LocalDate.now(ZONE).plusDays(1); date.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        date.setMinDate(System.currentTimeMillis()); TimePicker hour = timePicker(18 * 60);
        form.addView(date); form.addView(hour); showEditDialog(form, () -> {
            LocalDate selectedDate = LocalDate.of(date.getYear(), date.getMonth() + 1, date.getDayOfMonth());
            ZonedDateTime instant = selectedDate.atTime(hour.getHour(), hour.getMinute()).atZone(ZONE);
            // The chosen time must be strictly after now and no more than 30 days ahead; a time 31
            // days out is refused with a message and nothing is queued.
            if (!instant.isAfter(ZonedDateTime.now())) { error = "请选择一个未来时间。"; render(); return; }
            if (instant.isAfter(ZonedDateTime.now().plusDays(30))) { error = "只能约定未来 30 天内；更远期限由系统稍后提醒。"; render(); return; }
            act(episode, action, instant.toInstant());
        }, "rest".equals(action) ? "休息后的回顾" : "约个回顾时间");
    }

    /** session(owner) under the name the shared dispatchers use. */
    public final boolean isSessionValid(Account owner) { return session(owner); }

    /** Reads everything again (the shared dispatchers' name for load). */
    public final void reload() { load(); }

    /** The AI explanation and its state text, as ResultTask kind 10 sets them. */
    public final JSONObject getReply() { return insight; }
    public final void setReply(JSONObject reply) { insight = reply; }
    /**
     * Reads and writes insightState, the text render shows in the evidence card while insight is
     * null.
     */
    public final String getDraftText() { return insightState; }
    public final void setDraftText(String text) { insightState = text; }

    /** The screen's message line, as the action replies set it. */
    public final String getStatusMessage() { return error; }
    /**
     * Sets the message line that render shows at the top on its next call.
     */
    public final void setStatusMessage(String message) { error = message; }

    /** The effort (session RPE, 0–10) form of one recent activity; saved through app.task.ActionRunnable kind 12. */
    public final void editEffort(JSONObject activity) {
        // The header repeats the activity's sport and time so the user can tell which session the
        // effort belongs to.
        LinearLayout form = form();
        text(form, ActivityTypes.localizedNameZh(activity.optString("domain")) + " · "
                + TrainingPlanUtils.formatObservedTime(activity.optString("occurred_at"), ZONE), 13, Color.WHITE, false);
        EditText rpe = input(form, "本次用力感 0–10");
        // Only an existing numeric session_rpe pre-fills the field; otherwise it starts empty.
        if (activity.opt("session_rpe") instanceof Number) rpe.setText(TrainingPlanUtils.formatPlainNumber("session_rpe", activity));
        showEditDialog(form, new app.task.ActionRunnable(this, rpe, activity, 12), LanguageStrings.localize(LanguageText.app, "本次用力感"));
    }
}
