/*
 * Dispatches clicks on the coach plan screen by the fixed action code given at construction. Each
 * code either calls one fragment method, opens an activity, or builds and shows a dialog. Several
 * branches read shared fragment state (currentSession, submitting, sessionLocked and the two
 * sequence counters) to decide whether to act. They also hand that state to callbacks, so a later
 * reply stays tied to the click that started it. The default branch builds a reminder editor in
 * code and passes its widgets to the save listener.
 */
package app.ui4;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.CompanionCoachActivity;
import com.example.relay_apk.ui.DispatchRunnable;
import com.example.relay_apk.ui.LoginActivity;
import com.example.relay_apk.ui.PlanPresetActivity;
import com.example.relay_apk.ui.RunShareHelper;
import com.example.relay_apk.ui.TrainingDurationCallback;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.DialogOptionListener;
import app.plan.CoachAdvisory;
import app.plan.PlanSession;
import app.plan.PlanSlot;
import app.session.Account;
import app.session.SessionManager;
import compat.ColorResolver;
import app.ui.dialog.DialogBuilder;
import app.workout.CoachHelpers;

public final class ActionClickListener4 implements View.OnClickListener {
    /**
     * Selects the branch in onClick: codes 0 to 15 have their own cases, and any other value,
     * including a negative one, falls through to the reminder dialog.
     */
    public final int action;
    public final CoachPlanFragment fragment;

    public ActionClickListener4(CoachPlanFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                fragment.showPreWorkoutDialog();
                break;
            case 1:
                // The advisory picks the path. A "reschedule" action opens the date picker, and
                // one that needs plan revision starts an access check. Everything else, including
                // a null advisory, also opens the date picker.
                CoachAdvisory advisory = fragment.adjustmentFor(fragment.currentSession);
                if (advisory != null && "reschedule".equals(advisory.action)) {
                    fragment.showDatePicker();
                } else if (advisory != null && advisory.needsPlanRevision()) {
                    // The revision request goes out only when the fragment is ready, nothing is
                    // being submitted and the session is not locked; otherwise the click does
                    // nothing.
                    if (fragment.isReady() && !fragment.submitting && !fragment.sessionLocked) {
                        // The session and requestSeq are captured at click time, so
                        // DispatchRunnable variant 16 carries the exact values this click saw,
                        // together with the advisory.
                        PlanSession selectedSession = fragment.currentSession;
                        long requestSeq = fragment.requestSeq;
                        RunShareHelper.resolveAccess(fragment.k(), "ai_training", new DispatchRunnable(fragment, requestSeq, selectedSession, advisory, 16));
                    }
                } else {
                    fragment.showDatePicker();
                }
                break;
            case 2:
                // Skipping needs a current session and no submit in flight.
                if (fragment.currentSession != null && !fragment.submitting) {
                    PlanSlot planContext = fragment.buildActionContext(fragment.currentSession);
                    // When no context can be built, the data is reloaded instead of asking.
                    // Confirming hands the built context to PlanDialogClickListener variant 0, and
                    // cancel has no listener.
                    if (planContext == null) {
                        fragment.retryLoad();
                    } else {
                        DialogBuilder skipBuilder = new DialogBuilder(fragment.O());
                        ((androidx.appcompat.app.e_2) skipBuilder.params).d = LanguageStrings.localize(LanguageText.app, "跳过今日训练？");
                        ((androidx.appcompat.app.e_2) skipBuilder.params).f = LanguageStrings.localize(LanguageText.app, "这会记录为已跳过，不会自动开始跑步。");
                        skipBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
                        skipBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "确认跳过"), new PlanDialogClickListener(fragment, planContext, 0));
                        skipBuilder.show();
                    }
                }
                break;
            case 3:
                // The summary is shown only while uiSeq still counts as the current request.
                if (fragment.isCurrentRequest(fragment.uiSeq)) {
                    StringBuilder builder = new StringBuilder();
                    // healthItems and sessionTypeNames are read with the same index, so
                    // sessionTypeNames must be at least as long as healthItems, and null slots are
                    // skipped. Each item becomes "name · title", its label, and a blank line; two
                    // items give two such blocks.
                    for (int i = 0; i < fragment.healthItems.length; i++) {
                        CodeLabel item = fragment.healthItems[i];
                        if (item != null) {
                            builder.append(CoachPlanFragment.sessionTypeNames[i])
                                    .append(" \u00b7 ")
                                    .append(item.title)
                                    .append("\n")
                                    .append(item.label)
                                    .append("\n\n");
                        }
                    }
                    // The closing note is appended as written, without going through
                    // LanguageStrings.localize.
                    builder.append("这里只整理已取得的记录和缺项，不生成身体准备度分数或训练处方。训练计划与教练对话在下方独立提供。");
                    DialogBuilder evalBuilder = new DialogBuilder(fragment.O());
                    ((androidx.appcompat.app.e_2) evalBuilder.params).d = LanguageStrings.localize(LanguageText.app, "综合评估草稿 \u00b7 本机记录");
                    ((androidx.appcompat.app.e_2) evalBuilder.params).f = builder.toString().trim();
                    evalBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "知道了"), null);
                    evalBuilder.show();
                }
                break;
            // Codes 4 to 9 each open a named sub-screen, and codes 11 and 13 both open the plan
            // builder.
            case 4: fragment.openSubScreen("chat"); break;
            case 5: fragment.openSubScreen("insights"); break;
            case 6: fragment.openSubScreen("persona"); break;
            case 7: fragment.openSubScreen("goals"); break;
            case 8: fragment.openSubScreen("nutrition"); break;
            case 9: fragment.openSubScreen("hydration"); break;
            case 10:
                // The companion coach activity receives the fragment's coachDomain as the "domain"
                // extra.
                fragment.S(new Intent(fragment.O(), CompanionCoachActivity.class).putExtra("domain", fragment.coachDomain));
                break;
            case 11: fragment.openPlanBuilder(); break;
            case 12: fragment.S(new Intent(fragment.O(), PlanPresetActivity.class)); break;
            case 13: fragment.openPlanBuilder(); break;
            case 14: fragment.openPreWorkoutSchedule(); break;
            case 15:
                SessionManager sessionManager = new SessionManager(fragment.O());
                // Without login, a short toast is shown, LoginActivity is started and no duration
                // picker opens.
                if (!sessionManager.isLoggedIn()) {
                    Toast.makeText(fragment.O(), LanguageStrings.localize(LanguageText.app, "登录后开始跑步、保存数据"), Toast.LENGTH_SHORT).show();
                    fragment.S(new Intent(fragment.O(), LoginActivity.class));
                    break;
                } else {
                    PlanSession plan = fragment.currentSession;
                    // A duration is pre-picked only for an "accepted" session whose kind is
                    // "slow_jog" or "stationary". For example, an accepted slow_jog with
                    // durationSec 1800 pre-picks 1800, while a pending session passes null.
                    Integer prePickedSeconds = (plan == null || !"accepted".equals(plan.status) || (!"slow_jog".equals(fragment.currentSession.kind) && !"stationary".equals(fragment.currentSession.kind)))
                            ? null : fragment.currentSession.settings.durationSec;
                    PlanSlot planContext = fragment.buildActionContext(fragment.currentSession);
                    // This branch hands uiSeq, not requestSeq, to TrainingDurationCallback, along
                    // with the account, the pre-picked value and a plan context that may be null.
                    long requestSeq = fragment.uiSeq;
                    Account account = Account.fromSession(sessionManager);
                    RunShareHelper.showStationaryPicker(fragment.O(), prePickedSeconds, 
                            new TrainingDurationCallback(fragment, account, sessionManager, requestSeq, prePickedSeconds, planContext));
                    break;
                }
            default:
                Context context = fragment.O();
                // The reminder schedule is fetched three times, once for each value.
                boolean plannerEnabled = CoachHelpers.getReminderSchedule(context).enabled;
                int plannerHour = CoachHelpers.getReminderSchedule(context).hour;
                int plannerMinute = CoachHelpers.getReminderSchedule(context).minute;
                LinearLayout contentLayout = new LinearLayout(context);
                // Orientation 1 is vertical. The header row below uses 0, horizontal, with gravity
                // 16 to center its children vertically.
                contentLayout.setOrientation(1);
                // 16 dp is converted to pixels, so a density of 2.0 gives 32 px; the bottom
                // padding stays 0.
                int padding = (int) (16.0f * fragment.p().getDisplayMetrics().density);
                contentLayout.setPadding(padding, padding, padding, 0);
                LinearLayout headerRow = new LinearLayout(context);
                headerRow.setOrientation(0);
                headerRow.setGravity(16);
                TextView title = new TextView(context);
                title.setText(LanguageStrings.localize(LanguageText.app, "每日定时提醒"));
                title.setTextSize(15.0f);
                title.setTextColor(ColorResolver.resolve(context, R.color.text_primary));
                // Width 0 with weight 1 lets the title take the row's spare width, which pushes
                // the switch to the end; -2 wraps the height.
                title.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                headerRow.addView(title);
                SwitchCompat toggle = new SwitchCompat(context, null);
                toggle.setChecked(plannerEnabled);
                headerRow.addView(toggle);
                contentLayout.addView(headerRow);
                TextView hint = new TextView(context);
                hint.setText(LanguageStrings.localize(LanguageText.app, "当天仍有待执行计划时提醒 \u00b7 点通知打开 AI 训练页"));
                hint.setTextSize(11.0f);
                hint.setTextColor(ColorResolver.resolve(context, R.color.text_muted));
                contentLayout.addView(hint);
                TimePicker timePicker = new TimePicker(context);
                // The picker opens in 24-hour mode at the stored hour and minute.
                timePicker.setIs24HourView(Boolean.TRUE);
                timePicker.setHour(plannerHour);
                timePicker.setMinute(plannerMinute);
                contentLayout.addView(timePicker);
                DialogBuilder reminderBuilder = new DialogBuilder(context);
                androidx.appcompat.app.e_2 reminderParams = (androidx.appcompat.app.e_2) reminderBuilder.params;
                reminderParams.d = LanguageStrings.localize(LanguageText.app, "每日训练打卡提醒");
                reminderParams.t = contentLayout;
                reminderBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "关闭"), null);
                // Only the save button gets a listener. DialogOptionListener variant 1 receives
                // the time picker and the switch, while the close button runs nothing.
                reminderBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "保存"), new DialogOptionListener(fragment, context, timePicker, toggle, 1));
                reminderBuilder.show();
                break;
        }
    }
}
