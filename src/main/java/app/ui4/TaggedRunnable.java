/*
 * Turns each posted callback into UI updates on its screen, choosing the branch by an integer tag
 * given at construction. The target is the object the branch acts on and the payload is its data,
 * and both are cast to the types that branch expects. The branches refresh water-log, leaderboard,
 * coaching-plan, sports-overview, discovery and ticket screens from loaded records, JSON replies
 * or errors, and two branches track which shell activity the update-prompt manager holds on start
 * and stop. Every field is final, so a runnable can be posted again and will repeat the same work.
 */
package app.ui4;

import android.app.Activity;
import android.content.Context;
import android.net.Network;
import android.widget.TextView;
import android.widget.Toast;

import app.intercom.DelayedAction;
import devices.PageAction;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.lock.UpdatePromptManager;
import app.lock.DialogState;
import app.net.PanelRef;
import app.relay.Utils;
import callback.ResultHandler;
import app.journey.TextJoiner;

import com.example.relay_apk.db.RunEntity;
import com.example.relay_apk.ui.CountdownState;
import com.example.relay_apk.ui.MainShellActivity;
import com.example.relay_apk.ui.RunShareHelper;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaggedRunnable implements Runnable {

    /**
     * Selects the branch in run(); values 0 to 20 each have a case, and any other value falls to
     * the activity-stopped branch.
     */
    public final int tag;
    /**
     * Cast to a different type in each branch, so a tag paired with the wrong target throws
     * ClassCastException when run() executes.
     */
    public final Object target;
    public final Object payload;

    public TaggedRunnable(Object target, int tag, Object payload) {
        this.tag = tag;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Each case ends with return, so exactly one branch runs per call.
        switch (tag) {
            case 0:
                WaterLogFragment waterLogFragment = ((ResultHandler) this.target).fragment;
                // The save flag is cleared before the dialog is dismissed and today's log is
                // reloaded, so the reload does not run while a save is still flagged as in
                // progress.
                waterLogFragment.saveInProgress = false;
                ((androidx.appcompat.app.i) this.payload).dismiss();
                waterLogFragment.loadToday(null);
                return;
            case 1:
                WaterLogFragment.renderSummary(((ResultCallback2) this.target).presenter, (JSONObject) this.payload);
                return;
            case 2:
                PageAction switchedAction = (PageAction) this.target;
                String[] strArr = (String[]) this.payload;
                // The payload array must hold at least two entries; only index 1, the name
                // switched to, is shown after the localized prefix.
                Toast.makeText(((androidx.fragment.app.u_2) switchedAction.page).O(), LanguageStrings.localize(LanguageText.app, "已切换到 ") + strArr[1], 0).show();
                return;
            case 3:
                PageAction failedAction = (PageAction) this.target;
                String errorMessage = (String) this.payload;
                Toast.makeText(((androidx.fragment.app.u_2) failedAction.page).O(), LanguageStrings.localize(LanguageText.app, "切换失败: ") + errorMessage, 0).show();
                return;
            case 4:
                ListLoadCallback exclusionsCallback = (ListLoadCallback) this.target;
                CountdownState countdownState = (CountdownState) this.payload;
                LeaderboardFragment leaderboardFragment = exclusionsCallback.parent;
                leaderboardFragment.exclusionsLoading = false;
                // Loaded items are merged into the existing exclusions map keyed by player id, so
                // a repeated id replaces the earlier entry rather than adding a second one.
                Iterator it = ((List) countdownState.items).iterator();
                while (it.hasNext()) {
                    BindingResult leaderboardExclusion = (BindingResult) it.next();
                    exclusionsCallback.parent.exclusions.put(leaderboardExclusion.playerId, leaderboardExclusion);
                }
                LeaderboardFragment leaderboardFragment2 = exclusionsCallback.parent;
                leaderboardFragment2.nextCursor = countdownState.nextCursor;
                // The status line depends only on the privacy opt-in flag; when the merged map is
                // empty, a note that this cycle has no uncounted records is appended to it further
                // down.
                leaderboardFragment2.exclusionStatus.setText(countdownState.privacyOptedIn ? LanguageStrings.localize(LanguageText.app, "未计入记录 · 按云端规则判定") : LanguageStrings.localize(LanguageText.app, "尚未公开参与榜单；以下仅说明记录本身是否符合规则"));
                LeaderboardFragment leaderboardFragment3 = exclusionsCallback.parent;
                // 8 and 0 are View.GONE and View.VISIBLE, so the notice is hidden exactly when no
                // exclusion is known.
                leaderboardFragment3.noticeView.setVisibility(leaderboardFragment3.exclusions.isEmpty() ? 8 : 0);
                if (!exclusionsCallback.parent.exclusions.isEmpty()) {
                    TextView textView = exclusionsCallback.parent.noticeView;
                    // Only the text of whichever entry the map iterator returns first is shown,
                    // followed by the localized hint to view reasons and appeal.
                    StringBuilder append = new StringBuilder().append(LanguageStrings.localize(LanguageText.app, "有记录未计入榜单\n")).append(((BindingResult) exclusionsCallback.parent.exclusions.values().iterator().next()).text);
                    com.example.relay_apk.App languageText = LanguageText.app;
                    Utils.showAppName(languageText, " · 查看原因与申诉  →", append, textView);
                }
                if (exclusionsCallback.parent.exclusions.isEmpty()) {
                    TextView textView2 = exclusionsCallback.parent.exclusionStatus;
                    // Starts from the status text set just above, so the appended line follows
                    // whichever opt-in message was chosen.
                    StringBuilder append2 = new StringBuilder().append((Object) exclusionsCallback.parent.exclusionStatus.getText());
                    com.example.relay_apk.App languageText2 = LanguageText.app;
                    Utils.showAppName(languageText2, "\n本周期没有未计入记录", append2, textView2);
                }
                // Runs after the cursor, status and notice are updated, so the list is drawn from
                // the merged map.
                exclusionsCallback.parent.renderExclusions();
                return;
            case 5:
                CoachPlanFragment readyFragment = (CoachPlanFragment) this.target;
                // When either check fails, the payload runnable is dropped rather than retried.
                if (readyFragment.s() && readyFragment.isReady()) {
                    ((Runnable) this.payload).run();
                    return;
                }
                return;
            case 6:
                CoachPlanFragment coachPlanFragment = (CoachPlanFragment) this.target;
                // 7 days in milliseconds
                long jCurrentTimeMillis = System.currentTimeMillis() - 604800000;
                Iterator it2 = ((List) this.payload).iterator();
                int i = 0;
                while (it2.hasNext()) {
                    long startedAtEpochMs = ((RunEntity) it2.next()).getStartedAtEpochMs();
                    // Start times later than the current clock are not counted; the upper bound
                    // reads the clock again for each record, while case 14 reads it once.
                    if (startedAtEpochMs >= jCurrentTimeMillis && startedAtEpochMs <= System.currentTimeMillis()) {
                        i++;
                    }
                }
                // Row 5 is marked true only when at least one run falls inside the window; zero
                // runs gives the fixed "no local records" label instead.
                coachPlanFragment.setHealthItem(5, i > 0 ? new CodeLabel(String.format(Locale.ROOT, LanguageStrings.localize(LanguageText.app, "已读取 %1$d 条近 7 天本机记录；不等于训练负荷基线"), i), "本机记录", true) : new CodeLabel("近 7 天未读到本机运动记录", "本机记录", false));
                return;
            case 7:
                PlanResponseCallback planResponseCallback2 = (PlanResponseCallback) this.target;
                JSONObject jSONObject = (JSONObject) this.payload;
                JSONObject jSONObjectOptJSONObject = jSONObject.optJSONObject("summary");
                JSONArray jSONArrayOptJSONArray = jSONObject.optJSONArray("logs");
                // The meal count comes from summary.meals when a summary object exists, else from
                // the length of logs, else 0; a summary without a meals key yields 0 even when
                // logs is present.
                int iOptInt = jSONObjectOptJSONObject != null ? jSONObjectOptJSONObject.optInt("meals", 0) : jSONArrayOptJSONArray != null ? jSONArrayOptJSONArray.length() : 0;
                planResponseCallback2.planner.setHealthItem(1, iOptInt > 0 ? new CodeLabel(text("今日已记录 %1$d 餐；未填部分不计入摄入", iOptInt), "本人记录", true) : new CodeLabel("今日没有可用餐食记录，不能推断零摄入", "待记录", false));
                return;
            case 8:
                PlanResponseCallback planResponseCallback3 = (PlanResponseCallback) this.target;
                JSONObject jSONObject2 = (JSONObject) this.payload;
                JSONArray jSONArrayOptJSONArray2 = jSONObject2.optJSONArray("logs");
                int iOptInt2 = jSONObject2.optInt("total_ml", 0);
                // The row depends on the logs array rather than total_ml, so a reply with entries
                // but a total of 0 still shows as recorded, while a missing or empty array shows
                // as unknown.
                planResponseCallback3.planner.setHealthItem(2, (jSONArrayOptJSONArray2 == null || jSONArrayOptJSONArray2.length() <= 0) ? new CodeLabel("没有饮水记录，水合状态未知", "待记录", false) : new CodeLabel(text("今日已记录 %1$d ml · %2$d 次；不代表水合状态", iOptInt2, jSONArrayOptJSONArray2.length()), "本人记录", true));
                return;
            case 9:
                PlanResponseCallback planResponseCallback4 = (PlanResponseCallback) this.target;
                JSONObject jSONObject3 = (JSONObject) this.payload;
                // Replies whose id differs from the planner's account id, or that lack an id and
                // so read as -1, are ignored and leave both health rows unchanged.
                if (jSONObject3.optLong("id", -1L) == planResponseCallback4.planner.accountId) {
                    JSONObject jSONObjectOptJSONObject2 = jSONObject3.optJSONObject("profile");
                    double dOptDouble = jSONObjectOptJSONObject2 == null ? 0.0d : jSONObjectOptJSONObject2.optDouble("height_cm", 0.0d);
                    double dOptDouble2 = jSONObjectOptJSONObject2 == null ? 0.0d : jSONObjectOptJSONObject2.optDouble("weight_kg", 0.0d);
                    int iOptInt3 = jSONObjectOptJSONObject2 == null ? 0 : jSONObjectOptJSONObject2.optInt("resting_hr", 0);
                    CoachPlanFragment coachPlanFragment2 = planResponseCallback4.planner;
                    // Height is joined as a plain double, so 175 gives "175.0 cm", while weight
                    // goes through %.1f in the device locale, so 68 gives "68.0 kg"; a value of 0
                    // or less shows the localized "not filled" text.
                    String str2 = text("身高 %1$s · 体重 %2$s", dOptDouble > 0.0d ? dOptDouble + " cm" : text("未填"), dOptDouble2 > 0.0d && Double.isFinite(dOptDouble2) ? String.format(Locale.getDefault(), "%.1f kg", Double.valueOf(dOptDouble2)) : text("未填"));
                    // Either a positive height or a positive weight alone is enough to mark row 4
                    // as the person's own data.
                    boolean hasBodyData = dOptDouble > 0.0d || dOptDouble2 > 0.0d;
                    coachPlanFragment2.setHealthItem(4, new CodeLabel(str2, hasBodyData ? "本人资料" : "待补充", hasBodyData));
                    // A resting heart rate of 0 or less leaves row 6 as it was instead of clearing
                    // it.
                    if (iOptInt3 > 0) {
                        coachPlanFragment2.setHealthItem(6, new CodeLabel(text("静息心率 %1$d bpm（本人资料）；实时心率、趋势与 HRV 未接入", iOptInt3), "资料/设备", false));
                        return;
                    }
                    return;
                }
                return;
            case 10:
                PlanResponseCallback planResponseCallback5 = (PlanResponseCallback) this.target;
                JSONObject jSONObject4 = (JSONObject) this.payload;
                String strTrim = jSONObject4.optString("desc", "").trim();
                // stale defaults to true, so a reply without that key counts as unusable; a blank
                // description or a null or missing feels_c also makes it unusable.
                boolean weatherUsable = !jSONObject4.optBoolean("stale", true) && !strTrim.isEmpty() && !jSONObject4.isNull("feels_c");
                // Math.round turns the temperatures into whole degrees, for example a feels_c of
                // 12.5 shows as 13; a missing wind_kmh reads as NaN, which Math.round returns as
                // 0.
                planResponseCallback5.planner.setHealthItem(0, new CodeLabel(weatherUsable ? text("%1$s · 体感 %2$d° · 风 %3$d km/h", strTrim, Math.round(jSONObject4.optDouble("feels_c")), Math.round(jSONObject4.optDouble("wind_kmh"))) : "天气观测过期或不可用，暂不用于运动建议", weatherUsable ? "实时天气" : "待更新", weatherUsable));
                return;
            case 11:
                DiscoveryFragment discoveryFragment = (DiscoveryFragment) this.target;
                // The payload runs only while the fragment reports an active session; otherwise it
                // is dropped.
                if (discoveryFragment.isActiveSession()) {
                    ((Runnable) this.payload).run();
                    return;
                }
                return;
            case 12:
                ((DiscoveryFragment) this.target).statusText.setText(((Exception) this.payload).getMessage());
                return;
            case 13:
                DiscoveryFragment discoveryFragment2 = (DiscoveryFragment) ((PanelRef) this.target).target;
                // Ignores the event when the session has ended or the network is already marked
                // unavailable, so repeated events cause no further work.
                if (!discoveryFragment2.isActiveSession() || !discoveryFragment2.networkAvailable) {
                    return;
                }
                Network network = discoveryFragment2.activeNetwork;
                // Acts only when the reported network equals the one the fragment tracks as
                // active, so events about other networks leave its state alone.
                if (((Network) this.payload).equals(network)) {
                    discoveryFragment2.networkAvailable = false;
                    DeferredTask debounceTask = discoveryFragment2.debounceRunnable;
                    if (debounceTask != null) {
                        // The pending debounce callback is removed from the handler and the field
                        // is cleared, so no queued update runs after the network is gone.
                        discoveryFragment2.mainHandler.removeCallbacks(debounceTask);
                    }
                    discoveryFragment2.debounceRunnable = null;
                    discoveryFragment2.updateLocationText();
                    return;
                }
                return;
            case 14:
                SportsOverviewFragment sportsOverviewFragment = (SportsOverviewFragment) this.target;
                // The clock is read once, so every record is tested against the same window; with
                // now = 1,000,000,000,000 ms, runs from 999,395,200,000 to 1,000,000,000,000
                // inclusive are counted.
                long currentTimeMillis = System.currentTimeMillis();
                // 7 days in milliseconds
                long jCurrentTimeMillis2 = currentTimeMillis - 604800000;
                Iterator it3 = ((List) this.payload).iterator();
                int i2 = 0;
                while (it3.hasNext()) {
                    long startedAtEpochMs2 = ((RunEntity) it3.next()).getStartedAtEpochMs();
                    if (startedAtEpochMs2 >= jCurrentTimeMillis2 && startedAtEpochMs2 <= currentTimeMillis) {
                        i2++;
                    }
                }
                sportsOverviewFragment.setItem(5, i2 > 0 ? new CodeLabel(String.format(Locale.ROOT, LanguageStrings.localize(LanguageText.app, "已读取 %1$d 条近 7 天本机记录；不等于训练负荷基线"), i2), "本机记录", true) : new CodeLabel("近 7 天未读到本机运动记录", "本机记录", false));
                return;
            case 15:
                PlanCallback mealsCallback = (PlanCallback) this.target;
                JSONObject jSONObject5 = (JSONObject) this.payload;
                JSONObject jSONObjectOptJSONObject3 = jSONObject5.optJSONObject("summary");
                JSONArray jSONArrayOptJSONArray3 = jSONObject5.optJSONArray("logs");
                // Same rule as case 7 on the sports overview: summary.meals first, then the logs
                // length, then 0.
                int iOptInt4 = jSONObjectOptJSONObject3 != null ? jSONObjectOptJSONObject3.optInt("meals", 0) : jSONArrayOptJSONArray3 != null ? jSONArrayOptJSONArray3.length() : 0;
                mealsCallback.owner.setItem(1, iOptInt4 > 0 ? new CodeLabel(text("今日已记录 %1$d 餐；未填部分不计入摄入", iOptInt4), "本人记录", true) : new CodeLabel("今日没有可用餐食记录，不能推断零摄入", "待记录", false));
                return;
            case 16:
                PlanCallback waterCallback = (PlanCallback) this.target;
                JSONObject jSONObject6 = (JSONObject) this.payload;
                JSONArray jSONArrayOptJSONArray4 = jSONObject6.optJSONArray("logs");
                int iOptInt5 = jSONObject6.optInt("total_ml", 0);
                // Same rule as case 8: the row is driven by the presence of log entries, and
                // total_ml is only displayed.
                waterCallback.owner.setItem(2, (jSONArrayOptJSONArray4 == null || jSONArrayOptJSONArray4.length() <= 0) ? new CodeLabel("没有饮水记录，水合状态未知", "待记录", false) : new CodeLabel(text("今日已记录 %1$d ml · %2$d 次；不代表水合状态", iOptInt5, jSONArrayOptJSONArray4.length()), "本人记录", true));
                return;
            case 17:
                PlanCallback profileCallback = (PlanCallback) this.target;
                JSONObject jSONObject7 = (JSONObject) this.payload;
                // Compared with the owner's sessionId here rather than an account id; a mismatch
                // leaves rows 4 and 6 unchanged.
                if (jSONObject7.optLong("id", -1L) == profileCallback.owner.sessionId) {
                    JSONObject jSONObjectOptJSONObject4 = jSONObject7.optJSONObject("profile");
                    double dOptDouble3 = jSONObjectOptJSONObject4 == null ? 0.0d : jSONObjectOptJSONObject4.optDouble("height_cm", 0.0d);
                    double dOptDouble4 = jSONObjectOptJSONObject4 == null ? 0.0d : jSONObjectOptJSONObject4.optDouble("weight_kg", 0.0d);
                    int iOptInt6 = jSONObjectOptJSONObject4 == null ? 0 : jSONObjectOptJSONObject4.optInt("resting_hr", 0);
                    SportsOverviewFragment sportsOverviewFragment2 = profileCallback.owner;
                    String str3 = text("身高 %1$s · 体重 %2$s", dOptDouble3 > 0.0d ? dOptDouble3 + " cm" : text("未填"), dOptDouble4 > 0.0d && Double.isFinite(dOptDouble4) ? String.format(Locale.getDefault(), "%.1f kg", Double.valueOf(dOptDouble4)) : text("未填"));
                    boolean hasBodyData2 = dOptDouble3 > 0.0d || dOptDouble4 > 0.0d;
                    sportsOverviewFragment2.setItem(4, new CodeLabel(str3, hasBodyData2 ? "本人资料" : "待补充", hasBodyData2));
                    if (iOptInt6 > 0) {
                        sportsOverviewFragment2.setItem(6, new CodeLabel(text("静息心率 %1$d bpm（本人资料）；实时心率、趋势与 HRV 未接入", iOptInt6), "资料/设备", false));
                        return;
                    }
                    return;
                }
                return;
            case 18:
                PlanCallback weatherCallback = (PlanCallback) this.target;
                JSONObject jSONObject8 = (JSONObject) this.payload;
                String strTrim2 = jSONObject8.optString("desc", "").trim();
                // Same usability test as case 10: not stale, a non-blank description and a
                // non-null feels_c.
                boolean weatherUsable2 = !jSONObject8.optBoolean("stale", true) && !strTrim2.isEmpty() && !jSONObject8.isNull("feels_c");
                weatherCallback.owner.setItem(0, new CodeLabel(weatherUsable2 ? text("%1$s · 体感 %2$d° · 风 %3$d km/h", strTrim2, Math.round(jSONObject8.optDouble("feels_c")), Math.round(jSONObject8.optDouble("wind_kmh"))) : "天气观测过期或不可用，暂不用于运动建议", weatherUsable2 ? "实时天气" : "待更新", weatherUsable2));
                return;
            case 19:
                TicketFragment ticketFragment = (TicketFragment) this.target;
                // Submitting is cleared before the error is shown, so the form leaves its
                // submitting state even if the message is empty or null.
                ticketFragment.setSubmitting(false);
                ticketFragment.showError((String) this.payload);
                return;
            case 20:
                UpdatePromptManager shellController = (UpdatePromptManager) this.target;
                MainShellActivity mainShellActivity = (MainShellActivity) this.payload;
                shellController.onActivityStarted(mainShellActivity);
                // A different activity starting means any dialog owned by the previous one is
                // detached; the shown flag is reset under the DialogState lock before dismissal,
                // and the field is nulled first so it is never dismissed twice through this path.
                if (shellController.activityRef.get() != mainShellActivity) {
                    androidx.appcompat.app.i dialog = shellController.dialog;
                    shellController.dialog = null;
                    DialogState dialogState = shellController.state;
                    synchronized (dialogState) {
                        dialogState.shown = false;
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                // Replaced on every start, including when the same activity starts again, and held
                // weakly so the manager does not keep the activity alive.
                shellController.activityRef = new WeakReference<>(mainShellActivity);
                boolean needsConsentPrompt = RunShareHelper.needsConsentPrompt((Context) shellController.conditions.ref);
                boolean shouldPrompt = false;
                if (needsConsentPrompt) {
                    DialogState dialogState2 = shellController.state;
                    synchronized (dialogState2) {
                        // The started flag is tested and set in one synchronized block, so only
                        // the first start that needs consent schedules the prompt and later starts
                        // skip it.
                        if (!dialogState2.started) {
                            dialogState2.started = true;
                            shouldPrompt = true;
                        }
                    }
                }
                if (shouldPrompt) {
                    long generation;
                    DialogState dialogState3 = shellController.state;
                    synchronized (dialogState3) {
                        // The generation is read under the lock and passed to the posted action,
                        // tying the action to the state at the moment it was scheduled.
                        generation = dialogState3.generation;
                    }
                    try {
                        shellController.mainHandler.post(new DelayedAction(shellController, generation, 9));
                    } catch (RuntimeException e) {
                        // If posting throws, the same generation is handed to claim with a null
                        // second argument instead of being left pending.
                        shellController.state.claim(generation, null);
                    }
                }
                // Called on every start, whether or not the consent prompt was scheduled.
                shellController.showUpdateDialog();
                return;
            default:
                UpdatePromptManager stoppedController = (UpdatePromptManager) this.target;
                // Only the activity currently held is cleared; a stop from any other activity
                // leaves the reference and dialog in place, which matters when a new activity
                // starts before the old one stops.
                if (stoppedController.activityRef.get() == ((Activity) this.payload)) {
                    stoppedController.activityRef.clear();
                    androidx.appcompat.app.i dialog2 = stoppedController.dialog;
                    // As on start, the field is nulled and the shown flag reset before dismissal.
                    stoppedController.dialog = null;
                    DialogState dialogState4 = stoppedController.state;
                    synchronized (dialogState4) {
                        dialogState4.shown = false;
                    }
                    if (dialog2 != null) {
                        dialog2.dismiss();
                        return;
                    }
                    return;
                }
                return;
        }
    }

    /** A health row's text in the app's language (the catalog's entry for its Chinese), with its values. */
    private static String text(String zh, Object... values) {
        // Formats with Locale.ROOT, so %d values use ASCII digits whatever the device locale, and
        // the localized pattern must keep the same numbered placeholders, for example %1$d and
        // %2$d for a total and a count.
        return String.format(Locale.ROOT, LanguageStrings.localize(LanguageText.app, zh), values);
    }
}
