/*
 * Builds the sports overview screen: a header and coach entry cards localized for the current
 * sport, plus a list of seven health and training sections whose text is refilled on every resume.
 * onViewCreated captures the account and sport and wires the click listeners. onResume re-reads
 * them, resets every section to a placeholder, and starts a local run sync plus, for signed-in
 * users, cloud requests. Each callback gets the fragment and the current refresh number.
 * postIfSameSession runs a UI-thread action only while isStateCurrent holds and that number still
 * matches. setItem replaces one section and redraws the list.
 */
package app.ui4;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.achievements.AppSupport;
import app.coach.GuidePlan;
import app.di.StorageLocationUtils;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.relay.Utils;
import compat.ColorResolver;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.util.EventStoreAdapter;
import app.workout.ActivityTypes;
import app.workout.CoachHelpers;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.DispatchRunnable;
import com.example.relay_apk.ui.MultiActionClickListener;
import com.example.relay_apk.ui.RunShareHelper;
import com.example.relay_apk.ui.RunSyncDispatcher;
import com.example.relay_apk.ui.SubScreenActivity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;

public final class SportsOverviewFragment extends androidx.fragment.app.u_2 {
    /**
     * Titles and icons are matched by index with sectionItems, so all three arrays must keep the
     * same length and order; renderItems looks up sectionIconRes by the sectionItems position.
     */
    public static final String[] sectionTitles = {
            "运动环境", "今日营养", "今日补水", "睡眠与恢复", "基础身体资料", "近 7 天训练", "心率与设备"
    };
    public static final int[] sectionIconRes = {
            R.drawable.ic_sports_environment,
            R.drawable.ic_sports_nutrition,
            R.drawable.ic_sports_water,
            R.drawable.ic_sports_recovery,
            R.drawable.ic_sports_body_profile,
            R.drawable.ic_sports_training,
            R.drawable.ic_sports_devices
    };
    /**
     * One label per section, sized from sectionTitles; a null slot counts as pending in
     * renderItems.
     */
    public final CodeLabel[] sectionItems = new CodeLabel[sectionTitles.length];
    /**
     * Null before onViewCreated and after onDestroyView; onResume and renderItems return early
     * while it is null.
     */
    public View rootView;
    public long sessionId;
    public String accountToken;
    public String accountId;
    public Account syncState;
    public String sportType;
    /**
     * Incremented on each resume and on view destruction; work captured under an older value is
     * discarded by the mode 7 guard.
     */
    public long refreshCounter;

    @Override public final void onResume() {
        super.onResume();
        if (rootView == null) return;
        SessionManager session = new SessionManager(requireContext());
        // Re-reading the session here, and not only in onViewCreated, lets the captured values
        // follow any account change made since the view was created; isStateCurrent compares
        // against them.
        sessionId = session.getUserId();
        accountToken = session.getToken();
        accountId = session.getClientEpoch();
        syncState = Account.fromSession(session);
        String displaySportType = CoachHelpers.getCurrentSportMode(requireContext());
        sportType = displaySportType;
        ActivityTypes.localizedName(displaySportType, getLanguage());
        ((TextView) rootView.findViewById(R.id.sports_subtitle)).setText(LanguageText.chooseByLocale(getLanguage(),
                ActivityTypes.localizedName(displaySportType, "zh").concat("教练 · 日常记录跨运动共享"),
                ActivityTypes.localizedName(displaySportType, "en").concat(" coach · Daily records shared across sports"),
                ActivityTypes.localizedName(displaySportType, "ja").concat("コーチ · 日々の記録は種目間で共有"),
                "Coach " + LanguageText.getSportNameFr(displaySportType) + " · Données quotidiennes partagées entre les sports"));
        // When the sport has a localized guide plan, the plan card gets planning text and the
        // plan's text goes into the subtitle; without a plan, the card becomes a preparation
        // checklist.
        GuidePlan plan = GuidePlan.localized(displaySportType, getLanguage());
        if (plan != null) {
            ((TextView) rootView.findViewById(R.id.sports_plan_title)).setText(LanguageStrings.localize(LanguageText.app, "练前规划 · 距离 / 时长 / 准备 →"));
            rootView.findViewById(R.id.sports_plan_card).setContentDescription(LanguageStrings.localize(LanguageText.app, "练前规划 · 距离 / 时长 / 准备"));
            TextJoiner.appendToView(new StringBuilder().append((String) plan.owner).append("\n"), (String) plan.target, (TextView) rootView.findViewById(R.id.sports_subtitle));
        } else {
            ((TextView) rootView.findViewById(R.id.sports_plan_title)).setText(LanguageStrings.localize(LanguageText.app, "户外运动准备清单"));
            rootView.findViewById(R.id.sports_plan_card).setContentDescription(LanguageStrings.localize(LanguageText.app, "户外运动准备清单"));
        }
        // Every callback below carries this number, so a second resume before the first one's
        // responses arrive makes those responses stale.
        long request = ++refreshCounter;
        // A cloud account needs a positive user id and a non-null token other than "guest-local";
        // guests keep placeholders for the cloud-backed sections and, after the local sync, return
        // before any network call.
        boolean cloudAccount = sessionId > 0 && accountToken != null && !"guest-local".equals(accountToken);
        String cloudState = cloudAccount ? "正在核对记录" : "游客模式不读取云端记录";
        // All seven slots are reset before the first render, so results from the previous visit
        // never stay on screen.
        sectionItems[0] = new CodeLabel("未取得可用天气", "待连接", false);
        sectionItems[1] = new CodeLabel(cloudState, cloudAccount ? "待读取" : "未连接", false);
        sectionItems[2] = new CodeLabel(cloudState, cloudAccount ? "待读取" : "未连接", false);
        sectionItems[3] = new CodeLabel("尚未取得今日睡眠与主观感受", "待补充", false);
        sectionItems[4] = new CodeLabel(cloudState, cloudAccount ? "待读取" : "未连接", false);
        sectionItems[5] = new CodeLabel("正在读取本机运动记录", "本机", false);
        sectionItems[6] = new CodeLabel("实时心率、静息趋势与 HRV 尚未接入此评估", "设备待连接", false);
        renderItems();
        String runUser = AppSupport.currentUserKey(new SessionManager(requireContext()));
        // The local run sync is requested for any non-null user key, guest or not, ahead of the
        // cloud check.
        if (runUser != null) RunSyncDispatcher.requestSync(requireContext(), runUser, null,
                new EventStoreAdapter(this, request, 6));

        if (!cloudAccount) return;
        CoachApiClient apiClient = CoachApiClient.getInstance(new SessionManager(requireContext()));
        // The requests are independent and may complete in any order; each callback gets its own
        // mode, 0 to 3, and the same request number.
        apiClient.getWithOwner("/nutrition/today", sessionId, accountToken, new PlanCallback(this, request, 0));
        apiClient.getWithOwner("/nutrition/water/today", sessionId, accountToken, new PlanCallback(this, request, 1));
        apiClient.getWithOwner("/me", sessionId, accountToken, new PlanCallback(this, request, 2));
        Location location = StorageLocationUtils.getBestLastLocation(requireContext());
        // With no last known location, no weather request is sent and the environment section
        // shows the missing-location text at once.
        if (location == null) {
            setItem(0, new CodeLabel("未取得可用位置，天气尚未核对", "待连接", false));
        } else {
            // Locale.US keeps a dot as the decimal separator in the query, and %.2f rounds, so a
            // latitude of 31.2304 is sent as 31.23.
            apiClient.getWithOwner(String.format(Locale.US,
                    "/nutrition/weather?lat=%.2f&lng=%.2f",
                    location.getLatitude(), location.getLongitude()),
                    sessionId, accountToken, new PlanCallback(this, request, 3));
        }
    }

    @Nullable @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle saved) {
        return inflater.inflate(R.layout.fragment_sports_overview, container, false);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle saved) {
        rootView = view;
        // This is the same account capture as in onResume, so isStateCurrent has values to compare
        // even before the first resume.
        SessionManager session = new SessionManager(requireContext());
        sessionId = session.getUserId();
        accountToken = session.getToken();
        accountId = session.getClientEpoch();
        syncState = Account.fromSession(session);
        View coachButton = view.findViewById(R.id.sports_coach_button);
        View hiddenCoachEntry = view.findViewById(R.id.sports_coach_entry);
        View cycleCoachCard = view.findViewById(R.id.cycle_coach_card);
        sportType = CoachHelpers.getCurrentSportMode(requireContext());
        View recordButton = view.findViewById(R.id.sports_record_button);
        // The record button appears only for outdoor sport types, though its listener is installed
        // either way.
        recordButton.setVisibility(ActivityTypes.isOutdoorType(sportType) ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.coach_card_title)).setText(LanguageText.chooseByLocale(getLanguage(),
                "AI 训练计划 · ".concat(ActivityTypes.localizedName(sportType, "zh")),
                "AI training plan · ".concat(ActivityTypes.localizedName(sportType, "en")),
                "AIトレーニングプラン · ".concat(ActivityTypes.localizedName(sportType, "ja")),
                "Programme d’entraînement IA · ".concat(ActivityTypes.localizedName(sportType, "fr"))));
        ((TextView) view.findViewById(R.id.coach_entry_text)).setText(LanguageText.chooseByLocale(getLanguage(),
                "聊四句，安排" + ActivityTypes.localizedName(sportType, "zh") + "训练周期。",
                "Four quick questions to plan your " + LanguageText.getSportNameEn(sportType) + " training cycle.",
                "4つの質問で" + ActivityTypes.localizedName(sportType, "ja") + "のトレーニング周期を組み立てます。",
                "Quatre questions pour préparer votre cycle d’entraînement " + LanguageText.getSportNameFr(sportType) + "."));
        ((TextView) view.findViewById(R.id.cycle_coach_text)).setText(LanguageText.chooseByLocale(getLanguage(),
                "回答四题，可选 1–8 周并继续微调；确认采用后才写入" + ActivityTypes.localizedName(sportType, "zh") + "训练日历。",
                "Answer four questions, choose 1–8 weeks and refine the plan. It is added to your " + LanguageText.getSportNameEn(sportType) + " training calendar only after you confirm adoption.",
                "4つの質問に答え、1～8週間を選んで調整できます。採用を確認して初めて" + ActivityTypes.localizedName(sportType, "ja") + "のトレーニングカレンダーに反映されます。",
                "Répondez à quatre questions, choisissez de 1 à 8 semaines et affinez le programme. Il est inscrit à votre calendrier d’entraînement " + LanguageText.getSportNameFr(sportType) + " uniquement après confirmation de son adoption."));
        // The record button and the record card share one listener.
        ActionClickListener recordListener = new ActionClickListener(this, 0);
        recordButton.setOnClickListener(recordListener);
        view.findViewById(R.id.sports_record_card).setOnClickListener(recordListener);
        boolean planAvailable = GuidePlan.hasTemplate(sportType);
        // Visible for cycling or for any sport with a guide template; the text is replaced only in
        // the template case, so cycling without a template keeps the view's existing text.
        cycleCoachCard.setVisibility("cycling".equals(sportType) || planAvailable ? View.VISIBLE : View.GONE);
        if (planAvailable) {
            ((TextView) cycleCoachCard).setText(LanguageText.chooseByLocale(getLanguage(), "向" + ActivityTypes.localizedName(sportType, "zh") + " AI 教练提问 →", "Ask your " + LanguageText.getSportNameEn(sportType) + " AI coach →", ActivityTypes.localizedName(sportType, "ja").concat("のAIコーチに質問 →"), "Poser une question au coach IA " + LanguageText.getSportNameFr(sportType) + " →"));
        }
        // Each entry point gets its own ActionClickListener mode, 1 to 6, and that number alone
        // selects the action, so changing it changes what the tap does.
        cycleCoachCard.setOnClickListener(new ActionClickListener(this, 1));
        view.findViewById(R.id.scenario_coach_text).setOnClickListener(new ActionClickListener(this, 2));
        view.findViewById(R.id.sports_plan_card).setOnClickListener(new ActionClickListener(this, 3));
        coachButton.setOnClickListener(new ActionClickListener(this, 4));
        hiddenCoachEntry.setOnClickListener(new ActionClickListener(this, 5));
        view.findViewById(R.id.trend_section_card).setOnClickListener(new ActionClickListener(this, 6));
    }

    @Override public final void onDestroyView() {
        // Incrementing before clearing rootView makes every pending guarded action compare against
        // a newer counter and be skipped, even if a new view is created later.
        refreshCounter++;
        rootView = null;
        super.onDestroyView();
    }

    /** True while the view exists and the account and sport still match the captured ones. */
    public final boolean isStateCurrent() {
        // Returning false when detached also lets the requireContext call below run without
        // throwing.
        if (!isAdded() || rootView == null) return false;
        SessionManager session = new SessionManager(requireContext());
        // The user id, token, client epoch and sport must all still equal the values captured by
        // the last onViewCreated or onResume.
        return session.getUserId() == sessionId
                && Objects.equals(session.getToken(), accountToken)
                && Objects.equals(session.getClientEpoch(), accountId)
                && sportType.equals(CoachHelpers.getCurrentSportMode(requireContext()));
    }

    public final void postIfSameSession(Runnable action, long request) {
        Activity activity = getActivity();
        // With no activity, the action is dropped; otherwise the guard is checked on the UI thread
        // when the action runs, not when it is posted.
        if (activity != null) activity.runOnUiThread(new GuardedRunnable(this, request, action, 7));
    }

    public final void setItem(int index, CodeLabel item) {
        // The index must be 0 to 6, in sectionTitles order; every call redraws the whole list.
        sectionItems[index] = item;
        renderItems();
    }

    public final void renderItems() {
        if (rootView == null) return;
        // Counts null or unresolved labels: with 5 of 7 resolved, the number passed into the
        // summary is 2; with 0 pending, the finished text is shown instead.
        int pending = 0;
        for (CodeLabel item : sectionItems) if (item == null || !item.resolved) pending++;
        ((TextView) rootView.findViewById(R.id.sports_pending_summary)).setText(
                pending == 0 ? LanguageStrings.localize(LanguageText.app, "今天的记录已整理")
                : TextJoiner.joinParts(LanguageText.app, " 项依据未取得",
                        new StringBuilder().append(LanguageStrings.localize(LanguageText.app, "还有 ")).append(pending)));
        TextView updated = rootView.findViewById(R.id.sports_updated);
        Utils.showAppName(LanguageText.app, " · 本机",
                new StringBuilder().append(LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd"))), updated);
        LinearLayout container = rootView.findViewById(R.id.sports_section_container);
        // The list is rebuilt on every call, so the old rows and their listeners are removed
        // first.
        container.removeAllViews();
        for (int i = 0; i < sectionItems.length; i++) {
            CodeLabel item = sectionItems[i];
            LinearLayout row = new LinearLayout(requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(62));
            row.setPadding(dp(11), dp(7), dp(11), dp(7));

            ImageView icon = new ImageView(requireContext());
            icon.setImageResource(sectionIconRes[i]);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The icon is hidden from accessibility because the row's content description already
            // names the section.
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(28)));

            LinearLayout text = new LinearLayout(requireContext());
            text.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 lets the text column take all space left after the icon and
            // the status badge.
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textLp.leftMargin = dp(9);
            row.addView(text, textLp);

            TextView name = makeTextView(11, R.color.text_secondary, LanguageStrings.localize(LanguageText.app, sectionTitles[i]));
            name.setTypeface(null, Typeface.BOLD);
            text.addView(name);
            TextView message = makeTextView(9, R.color.text_primary, LanguageStrings.localize(LanguageText.app, item.title));
            LinearLayout.LayoutParams messageLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            messageLp.topMargin = dp(3);
            text.addView(message, messageLp);

            TextView status = makeTextView(9, R.color.text_tertiary, LanguageStrings.localize(LanguageText.app, item.status));
            status.setGravity(Gravity.CENTER);
            status.setPadding(dp(5), dp(3), dp(5), dp(3));
            status.setBackgroundResource(R.drawable.bg_badge);
            row.addView(status);
            // The description joins section name, message and status so a screen reader announces
            // the row as one item.
            row.setContentDescription(getString(R.string.plan_health_row_description, name.getText(), message.getText(), status.getText()));
            // The section index is passed so the listener knows which row was tapped.
            row.setOnClickListener(new MultiActionClickListener(this, i, 7));
            container.addView(row);
            // Dividers go only between rows, so seven rows get six dividers.
            if (i < sectionItems.length - 1) {
                View divider = new View(requireContext());
                // An ARGB value: white with a low alpha.
                divider.setBackgroundColor(0x18FFFFFF);
                container.addView(divider, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
            }
        }
    }

    public final TextView makeTextView(int sp, int colorRes, String text) {
        TextView view = new TextView(requireContext());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(ColorResolver.resolveColor(requireContext(), colorRes));
        return view;
    }

    public final int dp(int value) {
        // For example, at density 2.75, dp(62) is 170.5 before rounding and becomes 171.
        return Math.round(value * requireContext().getResources().getDisplayMetrics().density);
    }

    public final String getLanguage() {
        return LanguageText.resolveLanguage(requireContext());
    }

    public final void askAiCoach(String question, String cardMessage) {
        // The current counter is read without incrementing, so the pending action stays valid
        // until the next resume or view destruction.
        if (!isStateCurrent()) return;
        long request = refreshCounter;
        // The question and card message go to RunShareHelper.requirePaidAccess under the
        // "ai_coach" key, wrapped in a DispatchRunnable that carries the request number.
        RunShareHelper.requirePaidAccess(getActivity(), "ai_coach", new DispatchRunnable(this, request, question, cardMessage, 19));
    }

    public final void openSubScreen(String screen) {
        // The screen key travels to SubScreenActivity as the "screen" extra.
        startActivity(new Intent(requireContext(), SubScreenActivity.class).putExtra("screen", screen));
    }

}
