package app.ui4;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.achievements.AppSupport;
import app.achievements.WeeklyDraftHolder;
import work.scheduler.TimedCallback;
import app.backup.OwnerPreferences;
import app.ble.PlanStore;
import app.coach.CoachErrorHandler;
import compat.ColorResolver;
import app.di.StorageLocationUtils;
import app.dispatch.ActionDispatcher;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import app.plan.BookingRecord;
import app.plan.CoachAdvisory;
import app.plan.PendingCoachChat;
import app.plan.PlanAction;
import app.plan.PlanException;
import app.plan.PlanFingerprint;
import app.plan.PlanJson;
import app.plan.PlanSession;
import app.plan.PlanSlot;
import app.plan.PlanStage;
import app.plan.ScheduleJson;
import app.plan.TodayDecision;
import app.plan.TrainingPlanUtils;
import app.relay.Utils;
import runner.RunContext;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.JsonCallback;
import app.session.SessionManager;
import app.util.EventStoreAdapter;
import app.intercom.RouteDraft;
import app.ui.dialog.DialogBuilder;
import app.week.WeekShiftRunnable;
import app.workout.ActivityCatalog;
import app.workout.ActivityTypes;
import app.workout.CoachHelpers;
import app.workout.RecordDraft;
import app.workout.ReminderSchedule;
import app.workout.ReminderStore;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.CoachPlanBuilderActivity;
import com.example.relay_apk.ui.GroupInviteDialogListener;
import com.example.relay_apk.ui.MultiActionClickListener;
import com.example.relay_apk.ui.PreWorkoutScheduleActivity;
import com.example.relay_apk.ui.RunActivity;
import com.example.relay_apk.ui.RunSyncDispatcher;
import com.example.relay_apk.ui.SubScreenActivity;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * 教练页：周课表、今日训练卡、健康依据列表与入口卡。
 */
public class CoachPlanFragment extends androidx.fragment.app.u_2 {

    /**
     * Monday-first day labels with index 0 as Monday; used as the day row when liveMode is false,
     * and cloned by renderWeek as the default day array.
     */
    public static final String[] weekdayShort = {"一", "二", "三", "四", "五", "六", "日"};
    /**
     * Default type for each of the seven days; renderWeek clones it so days without a session keep
     * this label, and the focus-card loop skips this exact string, so non-live mode shows no focus
     * cards.
     */
    public static final String[] restLabels = {"休息", "休息", "休息", "休息", "休息", "休息", "休息"};
    /**
     * Default target line for days without a session; renderWeek clones it before filling from
     * targetLine.
     */
    public static final String[] emptyMarks = {"—", "—", "—", "—", "—", "—", "—"};
    /**
     * Default rationale text for empty days, cloned by renderWeek and overwritten per session.
     */
    public static final String[] emptyTexts = {"", "", "", "", "", "", ""};
    /**
     * Titles of the seven health rows, indexed in step with sessionIcons and healthItems;
     * renderHealthItems and showHealthDetail use one index for all three, so their order and
     * length of 7 must stay in sync.
     */
    public static final String[] sessionTypeNames = {
            "运动环境", "今日营养", "今日补水", "睡眠与恢复", "基础身体资料", "近 7 天训练", "心率与设备"
    };
    public static final String[] sessionIcons = {
            "☀", "♨", "◇", "☾", "♙", "◴", "♡"
    };

    /**
     * Set in onViewCreated and nulled in z; many methods return early when it is null, so it also
     * works as the "view is alive" flag.
     */
    public View rootView;
    /**
     * Sport mode captured when the view is created, with a coach_domain argument taking priority;
     * canUseCurrentPlan, isDomainCurrent and openPlanBuilder refuse to act when it no longer
     * equals the current mode.
     */
    public String coachDomain;
    /**
     * Raw list read by index in toggleLiveView, where index i is drawn in day column i, and
     * checked with contains in showSessionDetail; resetState and z clear it.
     */
    public final ArrayList weekSessions = new ArrayList<>();
    /**
     * Draft week shown by the adjustment card; loadPlan nulls it before each fetch, so the card
     * stays hidden until something assigns a new draft.
     */
    public WeeklyDraftHolder weekCache;
    /**
     * Monday of the requested week, or null for the current week; a restored value that is not a
     * Monday is rejected in onViewCreated.
     */
    public LocalDate weekStart;
    /**
     * Restored session id; onViewCreated accepts only "ps_" followed by 24 lowercase hex digits.
     */
    public String sessionId;
    public boolean focusedCourseShown;
    public TextView rangeLabel;
    public TextView statusLabel;
    public TextView retryButton;
    /**
     * Last session-detail dialog; showSessionDetail dismisses it before opening another, and z
     * dismisses and clears it.
     */
    public androidx.appcompat.app.i dialog;
    /**
     * Today's session driving the today card; when null, renderTodayCard hides the card.
     */
    public PlanSession currentSession;
    /**
     * Coach advisory for today; adjustmentFor returns it only for a session it appliesTo,
     * otherwise null.
     */
    public CoachAdvisory planAdjustment;
    /**
     * Gate for starting and confirming; loadPlan, retryLoad and handleFailedStart set it to false,
     * so buttons stay disabled while a load is in flight.
     */
    public boolean planReady;
    /**
     * Fingerprint handed back to planEngine when a start is confirmed or refreshed; cleared
     * whenever the plan is reloaded or an action finishes.
     */
    public PlanFingerprint pendingDecision;
    /**
     * Set when restored arguments fail validation; loadPlan refuses to fetch and shows this text
     * for as long as it is non-null.
     */
    public String loadError;
    /**
     * Any non-null value makes isPainClear return true and selects the server wording in
     * showPainToast.
     */
    public String serverPainNote;
    /**
     * Incremented by every loadPlan and by z; values captured from it are passed to callbacks and
     * compared in finishAction, showAdjustmentCard and isActionCurrent.
     */
    public long requestSeq;
    /**
     * 视图代次：健康依据每次刷新与视图销毁时递增，用于丢弃过期回调。
     */
    public long uiSeq;
    /**
     * Queues plan actions; submitAction locks its contextJson object and uses its epoch as the
     * PlanStore, its id as the sender and its owner as the retry-suppression span.
     */
    public PendingCoachChat actionSubmitter;
    /**
     * Value taken from the submitter's AtomicLong when the view was created; action snapshots
     * carry it, and isActionCurrent rejects a snapshot from an earlier view.
     */
    public long actionSeq;
    public long accountId;
    public String accountKey;
    /**
     * Account snapshot; isReady and canUseCurrentPlan compare it against a fresh SessionManager on
     * each call, so a sign-out or account switch turns them false.
     */
    public Account accountCheck;
    /**
     * True while an action or verification is in flight; verifyTodayPlan, submitAction and
     * showDatePicker refuse to start another while it is set.
     */
    public boolean submitting;
    public boolean sessionLocked;
    /**
     * Local store of today's decision and start fingerprints; loadPlan only consults it for the
     * current week, and isPainClear returns true when it is null.
     */
    public CoachErrorHandler planEngine;

    // 提醒权限待处理的 (hour, min)（-1 表示无待处理）。
    public int reminderHour = -1;
    public int reminderMinute = -1;
    // 申请提醒权限时所属账号，权限回调时须与当前账号一致。
    public long reminderKey = -1L;

    // 7 天视图
    public final String[] liveDayNames = new String[7];
    /**
     * Parallel 7-slot arrays for the live week view; toggleLiveView reads them only when liveMode
     * is true and otherwise uses the static defaults.
     */
    public final String[] liveTypes = new String[7];
    public final String[] liveSubtitles = new String[7];
    public final String[] liveStatuses = new String[7];
    public final LocalDate[] liveDates = new LocalDate[7];

    public boolean liveMode = false;
    /**
     * Seven health rows filled by loadHealthSummary and replaced one at a time through
     * setHealthItem; a null entry is skipped when drawing and counted as unavailable.
     */
    public final CodeLabel[] healthItems = new CodeLabel[7];

    /**
     * Applies an action result only if the request token still equals requestSeq and the account
     * is ready; otherwise the reply belongs to an older load and is dropped. On a match it clears
     * submitting and the pending fingerprint before redrawing the card and setting the status.
     */
    public static void finishAction(CoachPlanFragment fragment, long request, String message) {
        if (request == fragment.requestSeq && fragment.s() && fragment.isReady()) {
            fragment.submitting = false;
            fragment.pendingDecision = null;
            fragment.renderTodayCard(fragment.rootView);
            fragment.setStatus(message);
        }
    }

    /**
     * Routes a start tap: a sport-mode mismatch aborts, display state 3 sends the user to the
     * glasses after confirming a fingerprint, state 1 launches RunActivity, and any other state
     * returns without doing anything.
     */
    public static void launchSession(CoachPlanFragment fragment, PlanSession detail) {
        if (!fragment.s() || detail == null) return;
        String currentMode = CoachHelpers.getCurrentSportMode(fragment.O());
        // The session's summary is compared with the current sport mode; if the user switched
        // sports after loading, starting is refused and the plan is refreshed through
        // handleFailedStart.
        if (!detail.summary.equals(currentMode)) {
            fragment.setStatus("课程运动已变化，请联网重新核对当前课程");
            fragment.handleFailedStart();
            return;
        }
        int lockState = TrainingPlanUtils.sessionDisplayState(detail);
        if (lockState == 3) {
            // acquireDecision must store a confirmed fingerprint first; without it the session is
            // not confirmed and handleFailedStart reloads, or shows the pain notice when
            // isPainClear is true.
            if (fragment.acquireDecision(detail)) {
                fragment.setStatus("请在 Qualerix 眼镜的今日训练中开始");
                if (fragment.s()) {
                    Toast.makeText(fragment.O(), "请在 Qualerix 眼镜的今日训练中开始", Toast.LENGTH_LONG).show();
                }
            } else fragment.handleFailedStart();
            return;
        }
        // Only state 1 continues to an in-app start; any other state ends here with no status
        // change.
        if (lockState != 1) return;
        if (fragment.canStartToday(detail)) {
            // A refreshed fingerprint is needed before launching; a null result from planEngine,
            // or a missing engine, falls through to handleFailedStart.
            PlanFingerprint expected = fragment.planEngine == null ? null
                    : fragment.planEngine.refreshFingerprint(fragment.accountId, detail,
                    fragment.pendingDecision, System.currentTimeMillis(), LocalDate.now());
            if (expected != null) {
                fragment.pendingDecision = expected;
                String workoutKey = ActivityCatalog.toActivityKey(detail);
                // pendingDecision has already been replaced by this point, so an unknown activity
                // key stops the launch but keeps the refreshed fingerprint.
                if (workoutKey == null) {
                    fragment.setStatus("训练类型无法识别，已停止启动");
                    return;
                }
                Intent runIntent = new Intent(fragment.O(), RunActivity.class);
                runIntent.putExtra("workout_type_key", workoutKey);
                RunActivity.putPlanExtras(runIntent, detail);
                // Duration-based activities get force_stationary so the run screen is told to
                // treat the session as stationary.
                if (ActivityCatalog.findActivity(workoutKey).durationBased) {
                    runIntent.putExtra("force_stationary", true);
                }
                fragment.S(runIntent);
                return;
            }
        }
        fragment.handleFailedStart();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coach_plan, container, false);
    }

    @Override
    public final void onViewCreated(View root, Bundle savedInstanceState) {
        rootView = root;
        coachDomain = CoachHelpers.getCurrentSportMode(O());
        Bundle requestedState = getArguments();
        // A coach_domain argument overrides the sport mode read from CoachHelpers.
        if (requestedState != null && requestedState.getString("coach_domain") != null) {
            coachDomain = requestedState.getString("coach_domain");
        }
        // Saved state wins over the arguments; both carry the same keys, which are written in F.
        Bundle restoredState = savedInstanceState != null ? savedInstanceState : requestedState;
        if (restoredState != null) {
            try {
                String weekStartText = restoredState.getString("plan_week_start");
                if (weekStartText != null) {
                    weekStart = LocalDate.parse(weekStartText);
                    // A week start that is not a Monday throws, so a week string that parses to a
                    // Wednesday ends in loadError rather than a shifted week.
                    if (weekStart.getDayOfWeek().getValue() != 1) throw new IllegalArgumentException();
                }
                sessionId = restoredState.getString("plan_session_id");
                if (sessionId != null && !sessionId.matches("ps_[0-9a-f]{24}"))
                    throw new IllegalArgumentException();
                focusedCourseShown = restoredState.getBoolean("focused_course_shown", false);
            } catch (Exception ignoredRequest) {
                loadError = "课表日期或课程编号未通过校验，请从本人教练页重新打开";
            }
        }
        Context writeContext = O();
        SessionManager storedAccount = new SessionManager(writeContext);
        // The account id, token and Account snapshot are taken once here; later checks compare
        // them with a fresh SessionManager rather than rereading them.
        accountId = storedAccount.getUserId();
        accountKey = storedAccount.getToken();
        accountCheck = Account.fromSession(storedAccount);
        Context recoveryContext = O();
        planEngine = new CoachErrorHandler(recoveryContext, 7);
        Context storeContext = O();
        long owner = accountId;
        // The PlanStore is built by hand: marked ready, backed by the fpsr_plan_actions
        // preferences, with sequence set to the account id. submitAction reads ready under the
        // store's lock before saving anything.
        PlanStore planStore = new PlanStore();
        planStore.ready = true;
        planStore.store = storeContext.getApplicationContext().getSharedPreferences("fpsr_plan_actions", 0);
        planStore.sequence = owner;
        RefreshListener sender = new RefreshListener(this, storedAccount);
        actionSubmitter = new PendingCoachChat(planStore, sender);
        // The shared counter is incremented so this view gets its own actionSeq; z later advances
        // the same counter so snapshots from this view no longer match.
        actionSeq = ((AtomicLong) actionSubmitter.context).incrementAndGet();

        // 在标题下方插入周范围、周切换按钮与课表状态
        Context hostContext = O();
        LinearLayout hostLayout = new LinearLayout(hostContext);
        hostLayout.setOrientation(LinearLayout.VERTICAL);
        hostLayout.setPadding(0, dp(2), 0, dp(16));

        Context textContext = O();
        rangeLabel = new TextView(textContext);
        rangeLabel.setTextSize(16);
        rangeLabel.setTextColor(ColorResolver.resolveColor(O(), R.color.fpsr_text_primary));
        rangeLabel.setTypeface(null, Typeface.BOLD);
        hostLayout.addView(rangeLabel);

        // 周切换按钮：上一周 / 本周 / 下一周
        Context barContext = O();
        LinearLayout buttonRow = new LinearLayout(barContext);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        // One button per offset: -1 previous week, 0 this week, 1 next week, each handing its
        // offset to a WeekShiftRunnable.
        int[] weekOffsets = {-1, 0, 1};
        for (int offset : weekOffsets) {
            String label = offset < 0 ? LanguageStrings.localize(LanguageText.app, "上一周") : offset == 0 ? LanguageStrings.localize(LanguageText.app, "本周") : LanguageStrings.localize(LanguageText.app, "下一周");
            TextView b = makeActionButton(label, new WeekShiftRunnable(this, offset, 11));
            // Zero width with weight 1 splits the row into three equal buttons, each 44dp tall.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(44), 1f);
            buttonRow.addView(b, p);
        }
        hostLayout.addView(buttonRow);

        // Runnable code 0 goes to the scheduling button and code 1 to the retry button.
        TextView scheduleButton = makeActionButton(LanguageStrings.localize(LanguageText.app, "安排具体训练时间"), new DeferredActionRunnable(this, 0));
        hostLayout.addView(scheduleButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        Context statusContext = O();
        statusLabel = new TextView(statusContext);
        statusLabel.setTextSize(12);
        statusLabel.setTextColor(ColorResolver.resolveColor(O(), R.color.fpsr_text_secondary));
        hostLayout.addView(statusLabel);
        retryButton = makeActionButton(LanguageStrings.localize(LanguageText.app, "重试读取课表"), new DeferredActionRunnable(this, 1));
        // Hidden until setBannerMessage is called with showRetry true.
        retryButton.setVisibility(View.GONE);
        hostLayout.addView(retryButton);
        // 插到标题后面
        View titleView = root.findViewById(R.id.title);
        // The title's parent must be a LinearLayout, otherwise this cast throws; the header block
        // is inserted just after the title.
        LinearLayout rootContainer = (LinearLayout) titleView.getParent();
        rootContainer.addView(hostLayout, rootContainer.indexOfChild(titleView) + 1);
        // An empty list makes updateWeekTitle fall back to weekStart or the current week.
        updateWeekTitle(Collections.emptyList());

        // Each view gets an ActionClickListener4 with its own code; renderTodayCard uses codes 0
        // to 2, so codes stay unique across the fragment.
        root.findViewById(R.id.back).setOnClickListener(new ActionClickListener4(this, 3));

        root.findViewById(R.id.today_modes).setOnClickListener(new ActionClickListener4(this, 10));
        root.findViewById(R.id.iv_filter).setOnClickListener(new ActionClickListener4(this, 11));

        View picon = root.findViewById(R.id.picon);
        if (picon != null) {
            picon.setVisibility("running".equals(coachDomain) ? View.VISIBLE : View.GONE);
            picon.setOnClickListener(new ActionClickListener4(this, 12));
        }

        View titleRow = root.findViewById(R.id.title);
        View signalStrip = root.findViewById(R.id.signal_strip);
        // One listener instance is shared by the title row and the signal strip, so both open the
        // same coach entry.
        ActionClickListener4 coachEntry = new ActionClickListener4(this, 13);
        titleRow.setOnClickListener(coachEntry);
        signalStrip.setOnClickListener(coachEntry);

        root.findViewById(R.id.sport_rows).setOnClickListener(new ActionClickListener4(this, 14));

        // The stationary controls are only shown for running; other sports hide the whole block.
        if (!"running".equals(coachDomain)) {
            root.findViewById(R.id.stationary_controls).setVisibility(View.GONE);
        }
        View durationText = root.findViewById(R.id.stationary_duration_text);
        if (durationText != null) {
            durationText.setOnClickListener(new ActionClickListener4(this, 15));
        }
        View gravityRow = root.findViewById(R.id.gravity_row);
        if (gravityRow != null) {
            gravityRow.setOnClickListener(new ActionClickListener4(this, 16));
        }
        View stationaryControls = root.findViewById(R.id.stationary_controls);
        // The forwarding listener is attached only when both the container and the duration text
        // exist.
        if (stationaryControls != null && durationText != null) {
            stationaryControls.setOnClickListener(new com.google.android.material.datepicker.q_2(7, durationText));
        }

        // 入口卡装配
        bindCard(root, R.id.fit_container, R.drawable.ic_s_chat, "对话", getString(R.string.plan_card_chat_sub_sport, ActivityTypes.localizedName(coachDomain, LanguageText.getLocaleTag(LanguageText.app))), null, new ActionClickListener4(this, 4));
        bindCard(root, R.id.adj_container, R.drawable.ic_s_insight, "洞察", "看 AI 从你的数据里发现什么", "NEW", new ActionClickListener4(this, 5));
        bindCard(root, R.id.empty_container, R.drawable.ic_s_face, "教练人设", "切风格 \u00b7 4 种", null, new ActionClickListener4(this, 6));
        bindCard(root, R.id.banner_container, R.drawable.ic_s_target, "目标", "进行中目标", null, new ActionClickListener4(this, 7));
        bindCard(root, R.id.preview_container, R.drawable.ic_s_nutrition, "🍎 营养", "记一餐 \u00b7 看今日摄入", null, new ActionClickListener4(this, 8));
        bindCard(root, R.id.ttl, R.drawable.ic_s_zone, "💧 补水", "记饮水 \u00b7 目标进度", null, new ActionClickListener4(this, 9));

        // Live sections are hidden before any data arrives; loadPlan then starts the fetch, and
        // the last-known plan is drawn only if something switches live mode on.
        toggleLiveView(false);
        loadPlan();

        SwipeRefreshLayout swipeRefresh = root.findViewById(R.id.swipe_refresh);
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeColors(ColorResolver.resolveColor(O(), R.color.fpsr_orange));
            swipeRefresh.setProgressBackgroundColorSchemeColor(ColorResolver.resolveColor(O(), R.color.fpsr_bg_card_2));
            swipeRefresh.setOnRefreshListener(new ActionDispatcher(this, 28, swipeRefresh));
        }
    }

    @Override
    public final void E() {
        G = true;
        if (rootView != null) {
            loadPlan();
            loadHealthSummary();
            // 显示本机上次静态运动时长
            TextView durLabel = (TextView) rootView.findViewById(R.id.stationary_duration_text);
            if (durLabel != null) {
                SharedPreferences owner = OwnerPreferences.getScopedPreferences(O(), "fpsr_workouts");
                StringBuilder durationBuilder = new StringBuilder()
                        .append(LanguageStrings.localize(LanguageText.app, "选择时长 \u00b7 上次 "))
                        .append(CoachHelpers.normalizeDurationMinutes(owner.getInt("last_stationary_duration_min", 30), null));
                Utils.showAppName(LanguageText.app, " 分钟", durationBuilder, durLabel);
            }
        }
    }

    @Override
    public final void F(Bundle outState) {
        LocalDate start = this.weekStart;
        outState.putString("plan_week_start", start == null ? null : start.toString());
        outState.putString("plan_session_id", sessionId);
        outState.putBoolean("focused_course_shown", focusedCourseShown);
    }

    /**
     * Each call bumps uiSeq first, so responses still in flight from an earlier call carry a token
     * that no longer matches. All seven rows are reset to not retrieved and drawn, then the device
     * sync and, for signed-in users, the network reads are started with the new token.
     */
    public final void loadHealthSummary() {
        if (rootView == null) {
            return;
        }
        long healthRequest = ++uiSeq;
        // A guest session is one whose id is not positive, whose key is null, or whose key is
        // exactly "guest-local"; guests get only the device sync.
        boolean signedIn = accountId > 0L && accountKey != null && !"guest-local".equals(accountKey);
        String recordStatus = signedIn ? "\u6b63\u5728\u6838\u5bf9\u8bb0\u5f55" : "\u6e38\u5ba2\u6a21\u5f0f\u4e0d\u8bfb\u53d6\u4e91\u7aef\u8bb0\u5f55";
        // Every placeholder is built with retrieved false, so the summary line counts 7 missing
        // items until callbacks replace rows.
        CodeLabel[] items = healthItems;
        items[0] = new CodeLabel(signedIn ? "\u6b63\u5728\u68c0\u67e5\u5f53\u524d\u4f4d\u7f6e\u4e0e\u5929\u6c14"
                : "\u672a\u53d6\u5f97\u53ef\u7528\u5929\u6c14", "\u5f85\u8fde\u63a5", false);
        items[1] = new CodeLabel(recordStatus, signedIn ? "\u5f85\u8bfb\u53d6" : "\u672a\u8fde\u63a5", false);
        items[2] = new CodeLabel(recordStatus, signedIn ? "\u5f85\u8bfb\u53d6" : "\u672a\u8fde\u63a5", false);
        items[3] = new CodeLabel("\u672c\u9875\u5c1a\u672a\u53d6\u5f97\u4eca\u65e5\u7761\u7720\u4e0e\u4e3b\u89c2\u611f\u53d7",
                "\u5f85\u8865\u5145", false);
        items[4] = new CodeLabel(recordStatus, signedIn ? "\u5f85\u8bfb\u53d6" : "\u672a\u8fde\u63a5", false);
        items[5] = new CodeLabel("\u6b63\u5728\u8bfb\u53d6\u672c\u673a\u8fd0\u52a8\u8bb0\u5f55", "\u672c\u673a", false);
        items[6] = new CodeLabel("\u5b9e\u65f6\u5fc3\u7387\u3001\u9759\u606f\u8d8b\u52bf\u4e0e HRV \u5c1a\u672a\u63a5\u5165\u6b64\u8bc4\u4f30",
                "\u8bbe\u5907\u5f85\u8fde\u63a5", false);
        renderHealthItems();

        String deviceIdentity = AppSupport.currentUserKey(new SessionManager(O()));
        if (deviceIdentity != null) {
            // The device sync runs for guests too, provided a user key exists; EventStoreAdapter
            // receives the health token.
            RunSyncDispatcher.requestSync(O(), deviceIdentity, null, new EventStoreAdapter(this, healthRequest, 5));
        }
        if (!signedIn) return;

        CoachApiClient api = CoachApiClient.getInstance(new SessionManager(O()));
        // Each PlanResponseCallback gets the health token plus an index code; which row each reply
        // fills is decided by the callback, not here.
        api.getWithOwner("/nutrition/today", accountId, accountKey,
                new PlanResponseCallback(this, healthRequest, 0));
        api.getWithOwner("/nutrition/water/today", accountId, accountKey,
                new PlanResponseCallback(this, healthRequest, 1));
        api.getWithOwner("/me", accountId, accountKey,
                new PlanResponseCallback(this, healthRequest, 2));

        Location userLocation = StorageLocationUtils.getBestLastLocation(O());
        // Without a last known location, row 0 is replaced and the weather call is skipped; the
        // three reads above are already sent.
        if (userLocation == null) {
            setHealthItem(0, new CodeLabel("\u672a\u53d6\u5f97\u53ef\u7528\u4f4d\u7f6e\uff0c\u5929\u6c14\u5c1a\u672a\u6838\u5bf9",
                    "\u5f85\u8fde\u63a5", false));
            return;
        }
        // Locale.US keeps a dot as the decimal separator whatever the device locale, and %.2f
        // rounds the coordinates, so a latitude of 12.3456 is sent as 12.35.
        api.getWithOwner(
                String.format(Locale.US, "/nutrition/weather?lat=%.2f&lng=%.2f",
                        userLocation.getLatitude(), userLocation.getLongitude()),
                accountId, accountKey, new PlanResponseCallback(this, healthRequest, 3));
    }

    /**
     * Replaces one row and redraws the whole list; an index outside 0..6 throws.
     */
    public final void setHealthItem(int index, CodeLabel item) {
        healthItems[index] = item;
        renderHealthItems();
    }

    /**
     * Counts null or not-retrieved rows as unavailable; with 5 of 7 retrieved the summary reads
     * "还有 2 项依据未取得", and with all 7 retrieved the done text is shown. The date chip uses the
     * device date as MM/dd.
     */
    public final void renderHealthItems() {
        if (rootView == null) {
            return;
        }
        int unavailable = 0;
        for (CodeLabel item : healthItems) {
            if (item == null || !item.retrieved) {
                unavailable++;
            }
        }
        ((TextView) rootView.findViewById(R.id.check_sub)).setText(unavailable == 0
                ? LanguageStrings.localize(LanguageText.app, "今天的记录已整理")
                : TextJoiner.appendSuffixed(LanguageText.app, " 项依据未取得",
                new StringBuilder().append(LanguageStrings.localize(LanguageText.app, "还有 ")).append(unavailable)));
        StringBuilder timeBuilder = new StringBuilder().append(LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd")));
        Utils.showAppName(LanguageText.app, " \u00b7 本机", timeBuilder, (TextView) rootView.findViewById(R.id.check_time));

        LinearLayout list = rootView.findViewById(R.id.health_list);
        // The list is rebuilt from scratch on every call, so repeated calls never stack duplicate
        // rows.
        list.removeAllViews();
        int accent = ColorResolver.resolveColor(O(), R.color.fpsr_orange);
        int label = ColorResolver.resolveColor(O(), R.color.fpsr_text_primary);
        int value = ColorResolver.resolveColor(O(), R.color.fpsr_text_tertiary);
        for (int i = 0; i < healthItems.length; i++) {
            // Null rows are skipped but i keeps counting, so icons and titles still match their
            // row index.
            CodeLabel item = healthItems[i]; if (item == null) continue;
            LinearLayout row = new LinearLayout(O());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(62));
            row.setPadding(dp(11), dp(7), dp(11), dp(7));
            TextView icon = new TextView(O());
            icon.setText(sessionIcons[i]);
            icon.setTextColor(accent);
            icon.setTextSize(18);
            icon.setGravity(Gravity.CENTER);
            row.addView(icon, new LinearLayout.LayoutParams(dp(22), dp(28)));
            LinearLayout detailColumn = new LinearLayout(O());
            detailColumn.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            detailParams.leftMargin = dp(9);
            row.addView(detailColumn, detailParams);
            TextView itemLabel = new TextView(O());
            itemLabel.setText(LanguageStrings.localize(LanguageText.app, sessionTypeNames[i]));
            itemLabel.setTextColor(label);
            itemLabel.setTextSize(11);
            itemLabel.setTypeface(null, Typeface.BOLD);
            detailColumn.addView(itemLabel);
            TextView itemValue = new TextView(O());
            itemValue.setText(LanguageStrings.localize(LanguageText.app, item.text));
            itemValue.setTextColor(value);
            itemValue.setTextSize(9);
            LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            valueParams.topMargin = dp(3);
            detailColumn.addView(itemValue, valueParams);
            TextView chip = new TextView(O());
            chip.setText(LanguageStrings.localize(LanguageText.app, item.status));
            chip.setTextColor(ColorResolver.resolveColor(O(), R.color.fpsr_text_secondary));
            chip.setTextSize(9);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(5), dp(3), dp(5), dp(3));
            chip.setBackgroundResource(R.drawable.bg_chip_badge_white);
            row.addView(chip);
            row.setContentDescription(getString(R.string.plan_health_row_description, itemLabel.getText(), itemValue.getText(), chip.getText()));
            // The click listener gets the row index, which is the same index showHealthDetail
            // expects.
            row.setOnClickListener(new MultiActionClickListener(this, i, 6));
            list.addView(row);
            if (i < healthItems.length - 1) {
                // 0x18FFFFFF is white at an alpha of 0x18, about 9 percent opacity.
                View separator = new View(O()); separator.setBackgroundColor(0x18FFFFFF);
                list.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
            }
        }
    }

    public final void showHealthDetail(int index) {
        // Returns with no dialog when the row has not been built; the title is passed as stored
        // and not run through LanguageStrings, unlike the row label.
        CodeLabel item = healthItems[index]; if (item == null) return;
        DialogBuilder detailBuilder = new DialogBuilder(O());
        String title = sessionTypeNames[index];
        ((androidx.appcompat.app.e_2) detailBuilder.params).d = title;
        String message = item.text + LanguageStrings.localize(LanguageText.app, "\n来源：") + item.status;
        ((androidx.appcompat.app.e_2) detailBuilder.params).f = message;
        detailBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "知道了"), null);
        detailBuilder.show();
    }

    /**
     * isLive shows the live sections and hides fire_row; when false, it stops after setting
     * visibility. When true, it redraws the today card, the seven-day grid and up to three focus
     * cards.
     */
    public final void toggleLiveView(boolean isLive) {
        if (rootView == null) return;
        rootView.findViewById(R.id.live_dot).setVisibility(isLive ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.fire_row).setVisibility(isLive ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.today_banner_card).setVisibility(isLive ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.section_trends).setVisibility(isLive ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.report_grid).setVisibility(isLive ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.live_grid).setVisibility(isLive ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.week_section).setVisibility(isLive ? View.VISIBLE : View.GONE);
        if (!isLive) return;

        renderTodayCard(rootView);

        // 渲染 7 天视图
        LinearLayout weekGrid = rootView.findViewById(R.id.week_grid);
        weekGrid.removeAllViews();
        int accent = ColorResolver.resolveColor(O(), R.color.fpsr_orange);
        int border = ColorResolver.resolveColor(O(), R.color.fpsr_stroke);
        int muted = ColorResolver.resolveColor(O(), R.color.fpsr_text_secondary);
        // Calendar counts Sunday as 1 through Saturday as 7; adding 5 and taking mod 7 turns
        // Monday (2) into 0 and Sunday (1) into 6, matching the Monday-first columns.
        int d = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        String[] displayDays = liveMode ? liveDayNames : weekdayShort;
        String[] displayTypes = liveMode ? liveTypes : restLabels;
        for (int i = 0; i < 7; i++) {
            LinearLayout cell = new LinearLayout(O());
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams cg = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            cg.setMargins(i == 0 ? 0 : dp(2), 0, dp(2), 0);
            cell.setLayoutParams(cg);
            cell.setPadding(dp(2), dp(8), dp(2), dp(8));

            // 今日列高亮
            boolean isToday = liveMode ? LocalDate.now().equals(liveDates[i])
                    : i == d;
            android.graphics.drawable.GradientDrawable cellBg = new android.graphics.drawable.GradientDrawable();
            cellBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            cellBg.setCornerRadius(dp(8));
            if (isToday) {
                cellBg.setColor(accent);
            } else {
                // Non-today cells get a 0x09 alpha white fill with the stroke color as a 1dp
                // border.
                cellBg.setColor(0x09FFFFFF);
                cellBg.setStroke(dp(1), border);
            }
            cell.setBackground(cellBg);

            TextView head = new TextView(O());
            // The session comes from weekSessions by position whether or not liveMode is on;
            // columns past the list size show the not-scheduled text and get no click handler.
            PlanSession slot = i < weekSessions.size()
                    ? (PlanSession) weekSessions.get(i) : null;
            String dateNum = slot != null ? "\n" + slot.planDate.getMonthValue() + "/"
                    + slot.planDate.getDayOfMonth() : LanguageStrings.localize(LanguageText.app, "\n未安排");
            // displayDays already holds Chinese characters, which toChineseWeekday returns
            // unchanged through its default branch.
            TextJoiner.setJoinedText(new StringBuilder().append(LanguageStrings.localize(LanguageText.app, "周" + toChineseWeekday(displayDays[i]))), dateNum, head);
            head.setTextColor(isToday ? Color.WHITE : muted);
            head.setTextSize(2, 10);
            head.setTypeface(Typeface.MONOSPACE);
            cell.addView(head);

            // 色块
            View dot = new View(O());
            int ds = dp(6);
            LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(ds, ds);
            dl.topMargin = dp(6);
            dot.setLayoutParams(dl);
            android.graphics.drawable.GradientDrawable cb = new android.graphics.drawable.GradientDrawable();
            cb.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            cb.setColor(isToday ? Color.WHITE : workoutColor(displayTypes[i]));
            dot.setBackground(cb);
            cell.addView(dot);

            if (slot != null) {
                // requestSeq at render time is handed to the listener along with the session; code
                // 1 is used for grid cells and code 0 for focus cards.
                long reportRequest = requestSeq;
                cell.setContentDescription(slot.planDate+" "+LanguageStrings.localize(LanguageText.app, slot.description)+LanguageStrings.localize(LanguageText.app, " 查看课程"));
                cell.setOnClickListener(new WaterEntryClickListener(this, reportRequest, slot, 1));
            }
            weekGrid.addView(cell);
        }

        // 重点课程卡（最多 3 张）
        LinearLayout liveGrid = rootView.findViewById(R.id.live_grid);
        liveGrid.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(O());
        String[] gridTypes = liveMode ? liveTypes : restLabels;
        String[] gridSubs = liveMode ? liveSubtitles : emptyMarks;
        String[] gridDays = liveMode ? liveDayNames : weekdayShort;
        int shown = 0;
        // At most three cards; rest and easy days are skipped, so in non-live mode every entry is
        // a rest label and no card is drawn.
        for (int i = 0; i < gridTypes.length && shown < 3; i++) {
            String type = gridTypes[i];
            if (type.equals("休息") || type.equals("轻松")) continue;
            View card = inflater.inflate(R.layout.view_live_grid_item, liveGrid, false);
            int color = workoutColor(type);
            card.findViewById(R.id.live_bar).setBackgroundColor(color);
            TextView titleView = card.findViewById(R.id.live_title);
            titleView.setText(LanguageStrings.localize(LanguageText.app, type));
            titleView.setTextColor(color);
            GradientDrawable titleBg = new GradientDrawable();
            titleBg.setShape(GradientDrawable.RECTANGLE);
            // Keeps the RGB of the color and sets alpha to 0x26, which is 38 of 255, about 0.149.
            titleBg.setColor((color & 0xFFFFFF) | 0x26000000); // alpha ~15%
            titleBg.setCornerRadius(dp(4));
            titleView.setBackground(titleBg);
            ((TextView) card.findViewById(R.id.live_sub)).setText(gridSubs[i]);
            ((TextView) card.findViewById(R.id.live_day)).setText(LanguageStrings.localize(LanguageText.app, "周" + toChineseWeekday(gridDays[i])));
            // 点击卡片进入课程详情
            if (i < weekSessions.size()) {
                PlanSession slot = (PlanSession) weekSessions.get(i);
                long reportRequest = requestSeq;
                card.setOnClickListener(new WaterEntryClickListener(this, reportRequest, slot, 0));
            }
            liveGrid.addView(card);
            shown++;
        }
    }

    /** A session's target in the app's language: an object target is described anew, a target text of the service stays. */
    public static String targetLine(PlanSession session) {
        return session.settings != null ? PlanJson.describeTarget(session.settings, LanguageText.app) : session.notes;
    }

    /**
     * Trims and lowercases, then maps three-letter English day names to one character; any other
     * input is returned unchanged and null becomes an empty string.
     */
    public static String toChineseWeekday(String english) {
        if (english == null) return "";
        switch (english.trim().toLowerCase()) {
            case "mon": return "一";
            case "tue": return "二";
            case "wed": return "三";
            case "thu": return "四";
            case "fri": return "五";
            case "sat": return "六";
            case "sun": return "日";
            default: return english;
        }
    }

    /**
     * Uses today's date from ScheduleJson.toSingaporeDate rather than LocalDate.now(); on a
     * Thursday (value 4) it subtracts 3 days, and on a Sunday (value 7) it subtracts 6, both
     * landing on Monday.
     */
    public static LocalDate currentWeekStart() {
        LocalDate today = ScheduleJson.toSingaporeDate(Instant.now());
        return today.minusDays(today.getDayOfWeek().getValue() - 1L);
    }

    /**
     * The week shown is weekStart if set, else the Monday of the first slot's date in the order
     * given, else the current week; the label runs from that Monday to plusDays(6), the Sunday.
     */
    public final void updateWeekTitle(List slots) {
        if (rangeLabel == null) return;
        LocalDate range = weekStart;
        if (range == null && !slots.isEmpty()) {
            LocalDate first = ((PlanSession) slots.get(0)).planDate;
            range = first.minusDays(first.getDayOfWeek().getValue() - 1L);
        }
        if (range == null) range = currentWeekStart();
        rangeLabel.setText(ActivityTypes.localizedName(coachDomain, LanguageText.getLocaleTag(LanguageText.app))+LanguageStrings.localize(LanguageText.app, "训练日历 \u00b7 ")+range+LanguageStrings.localize(LanguageText.app, " 至 ")+range.plusDays(6));
    }

    /**
     * Only a current, non-submitting action context triggers the check; anything else falls
     * through to retryLoad. submitting stays true after the request is sent; finishAction is one
     * path that clears it.
     */
    public final void verifyTodayPlan(PlanSlot actionContext) {
        if (actionContext != null && !submitting && isActionCurrent(actionContext)) {
            long request = requestSeq;
            LocalDate today = LocalDate.now();
            submitting = true;
            updateActionButtons(false);
            setStatus("\u6b63\u5728\u786e\u8ba4\u4eca\u65e5\u8bad\u7ec3\u5b89\u5168\u72b6\u6001\u2026");
            Context context = O();
            long owner = actionContext.accountId;
            // The plan is re-read under the owner id captured in the context, and RouteDraft
            // receives the token, context, date and owner to judge the reply.
            CoachApiClient.getInstance(new SessionManager(context)).getWithOwnerId("/coach/plan?domain=" + coachDomain, owner,
                    new RouteDraft(this, request, actionContext, today, owner));
            return;
        }
        retryLoad();
    }

    /**
     * The card shows only when a draft exists, the token is current, the sport mode is unchanged
     * and the draft covers this week for this mode. loadPlan calls it right after nulling
     * weekCache, so the card is always hidden at the start of a load.
     */
    public final void showAdjustmentCard(long request) {
        View root = rootView;
        if (root == null) {
            return;
        }
        View card = root.findViewById(R.id.adjust_card);
        View cardButton = rootView.findViewById(R.id.adjust_card_btn);
        WeeklyDraftHolder draft = weekCache;
        boolean visible = draft != null && request == requestSeq && isDomainCurrent()
                && draft.coversWeek(coachDomain, LocalDate.now());
        card.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The old click handler is removed before the visibility check, so a hidden card never
        // keeps a handler tied to an older draft or token.
        cardButton.setOnClickListener(null);
        if (!visible) {
            return;
        }
        ((TextView) rootView.findViewById(R.id.adjust_card_text))
                .setText((LocalDate) draft.weekStart + LanguageStrings.localize(LanguageText.app, " 至 ")
                        + ((LocalDate) draft.weekStart).plusDays(6L)
                        + LanguageStrings.localize(LanguageText.app, " \u00b7 \u5c1a\u672a\u91c7\u7528"));
        cardButton.setOnClickListener(new ClickAction(this, request, draft, 2));
    }

    /**
     * The button is at least 44dp tall; its click runs the runnable through RunnableClickListener
     * with code 2.
     */
    public final TextView makeActionButton(String text, Runnable onClick) {
        TextView button = new TextView(O());
        button.setText(text);
        button.setTextSize(13);
        button.setTextColor(ColorResolver.resolveColor(O(), R.color.fpsr_orange));
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        button.setMinHeight(dp(44));
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(new RunnableClickListener(2, onClick));
        return button;
    }

    /**
     * The message is localised before display, and the retry button is shown only when showRetry
     * is true.
     */
    public final void setBannerMessage(String text, boolean showRetry) {
        if (statusLabel != null) statusLabel.setText(LanguageStrings.localize(LanguageText.app, text));
        if (retryButton != null) {
            retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        }
    }

    // 视图代次、账号与运动类型均未变化时才可使用当前课表。
    public final boolean canUseCurrentPlan() {
        // A null accountCheck counts as a match here, whereas isReady requires it to be non-null.
        return isCurrentRequest(uiSeq)
                && (accountCheck == null || accountCheck.matches(new SessionManager(O())))
                && Objects.equals(coachDomain, CoachHelpers.getCurrentSportMode(O()));
    }

    /**
     * Returns null unless the plan is ready, the session is dated today and is the same detail as
     * currentSession, the account has a positive id and a non-blank key, and both counters are
     * positive; a key of only spaces is rejected. The returned snapshot lets isActionCurrent later
     * reject it after a reload or a new view.
     */
    public final PlanSlot buildActionContext(PlanSession selectedSlot) {
        if (!planReady || !isReady() || selectedSlot == null
                || !LocalDate.now().equals(selectedSlot.planDate)
                || !PlanSlot.sameDetail(selectedSlot, currentSession)
                || accountId <= 0L || accountKey == null || accountKey.trim().isEmpty()
                || requestSeq <= 0L || actionSeq <= 0L) {
            return null;
        }
        return new PlanSlot(accountId, accountKey, requestSeq, actionSeq, selectedSlot);
    }

    /**
     * Clears the week and today state and turns live mode off, but leaves requestSeq alone;
     * loadPlan has already advanced it before calling this.
     */
    public final void resetState() {
        weekSessions.clear();
        currentSession = null;
        planReady = false;
        pendingDecision = null;
        planAdjustment = null;
        liveMode = false;
        toggleLiveView(false);
        setStatus("");
    }

    /**
     * Posts the task with its token to the UI thread through the Activity from k(); nothing runs
     * when that Activity is null.
     */
    public final void runIfCurrent(Runnable runnable, long token) {
        Activity activity = k();
        if (activity != null) activity.runOnUiThread(new MainThreadTask(this, token, runnable, 0));
    }

    /**
     * Scales by display density and rounds; at a density of 2.75, dp(44) is 121 and dp(2) rounds
     * 5.5 up to 6.
     */
    public final int dp(float dp) {
        return Math.round(dp * p().getDisplayMetrics().density);
    }

    /**
     * Matching is exact and case-sensitive on both Chinese and English labels; any other name gets
     * teal, and a null name throws because a switch on a String needs a non-null value.
     */
    public final int workoutColor(String name) {
        switch (name) {
            case "长距离跑": case "长跑": case "lsd": return ColorResolver.resolveColor(O(), R.color.fpsr_cyan);
            case "节奏跑": case "节奏": case "fartlek": case "tempo": return ColorResolver.resolveColor(O(), R.color.fpsr_gold);
            case "间歇跑": case "间歇": case "interval": return ColorResolver.resolveColor(O(), R.color.fpsr_warn);
            case "轻松跑": case "轻松": case "easy": return ColorResolver.resolveColor(O(), R.color.fpsr_green);
            default: return ColorResolver.resolveColor(O(), R.color.fpsr_teal);
        }
    }

    /**
     * The container must hold card_icon, card_title, card_sub and card_badge; title and subtitle
     * are localised, while the badge text is shown as given and hidden when null.
     */
    public static void bindCard(View parent, int containerId, int iconRes, String title, String subtitle, String badge, View.OnClickListener onClick) {
        View container = parent.findViewById(containerId);
        ((ImageView) container.findViewById(R.id.card_icon)).setImageResource(iconRes);
        ((TextView) container.findViewById(R.id.card_title)).setText(LanguageStrings.localize(LanguageText.app, title));
        ((TextView) container.findViewById(R.id.card_sub)).setText(LanguageStrings.localize(LanguageText.app, subtitle));
        TextView badgeView = container.findViewById(R.id.card_badge);
        if (badge != null) {
            badgeView.setText(badge);
            badgeView.setVisibility(View.VISIBLE);
        } else {
            badgeView.setVisibility(View.GONE);
        }
        container.setOnClickListener(onClick);
    }

    public final void openSubScreen(String screen) {
        Intent subScreen = new Intent(O(), SubScreenActivity.class);
        subScreen.putExtra("screen", screen);
        S(subScreen);
    }

    /**
     * The week-start extra is left out when weekStart is null.
     */
    public final void openPreWorkoutSchedule() {
        if (!canUseCurrentPlan()) return;
        Intent schedule = new Intent(O(), PreWorkoutScheduleActivity.class)
                .putExtra("coach_domain", coachDomain);
        if (weekStart != null) schedule.putExtra("plan_week_start", weekStart.toString());
        S(schedule);
    }

    /**
     * Unlike openPreWorkoutSchedule, this only checks the view generation and sport mode, and it
     * always sends a week start, falling back to the current week.
     */
    public final void openPlanBuilder() {
        if (!isCurrentRequest(uiSeq)
                || !Objects.equals(coachDomain, CoachHelpers.getCurrentSportMode(O()))) return;
        // The builder plans from the week the tab shows.
        Intent builder = new Intent(O(), CoachPlanBuilderActivity.class)
                .putExtra("coach_domain", coachDomain)
                .putExtra("plan_week_start", (weekStart != null ? weekStart : currentWeekStart()).toString());
        S(builder);
    }

    /**
     * True only with a live view, a ready account and a sport mode equal to the current one.
     */
    public final boolean isDomainCurrent() {
        return rootView != null && isReady() && coachDomain != null
                && coachDomain.equals(CoachHelpers.getCurrentSportMode(O()));
    }

    /**
     * Compares the token with uiSeq, not requestSeq, then re-reads the session so that a token
     * from the same generation still fails after an account switch.
     */
    public final boolean isCurrentRequest(long requestToken) {
        if (s() && rootView != null && requestToken == uiSeq) {
            SessionManager session = new SessionManager(O());
            return session.getUserId() == accountId
                    && Objects.equals(session.getToken(), accountKey);
        }
        return false;
    }

    /**
     * z sets accountId to 0, so after teardown this returns false and later async paths stop.
     */
    public final boolean isReady() {
        return s()
                && accountId > 0L
                && accountKey != null
                && accountCheck != null
                && accountCheck.matches(new SessionManager(O()));
    }

    @Override
    public final void z() {
        // Releases the dialog and every view reference, then bumps the counters so any reply or
        // action snapshot created before this point stops matching.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        weekSessions.clear();
        rangeLabel = null;
        statusLabel = null;
        retryButton = null;
        requestSeq++;
        uiSeq++;
        if (actionSubmitter != null) {
            long currentActionSeq = actionSeq;
            ((AtomicLong) actionSubmitter.context).compareAndSet(currentActionSeq, currentActionSeq + 1L);
        }
        rootView = null;
        weekCache = null;
        coachDomain = null;
        currentSession = null;
        planAdjustment = null;
        planReady = false;
        pendingDecision = null;
        planEngine = null;
        accountId = 0L;
        accountKey = null;
        submitting = false;
        sessionLocked = false;
        // 清掉待处理的提醒权限请求。
        reminderHour = -1;
        reminderMinute = -1;
        reminderKey = -1L;
        G = true;
    }

    public final void loadPlan() {
        // The token is taken before the guard, so even a refused load invalidates replies from
        // earlier loads.
        long requestToken = ++requestSeq;
        if (!canUseCurrentPlan() || loadError != null) {
            resetState();
            setBannerMessage(loadError == null ? "运动或账号已变化，请重新打开课表" : loadError,
                    false);
            return;
        }
        LocalDate requestedWeekStart = weekStart;
        String requestDomain = coachDomain;
        // Passing weekStart as null or as the current Monday both count as the current week; only
        // then are the local decision and today's endpoint used.
        boolean loadingCurrentWeek = requestedWeekStart == null
                || requestedWeekStart.equals(currentWeekStart());
        planReady = false;
        pendingDecision = null;
        updateActionButtons(false);
        setBannerMessage("正在联网核对课表…", false);
        sessionLocked = false;
        planAdjustment = null;
        weekCache = null;
        showAdjustmentCard(requestToken);
        LocalDate today = LocalDate.now();
        // Other weeks bypass planEngine, so only the current week can be seeded from local data.
        CoachErrorHandler engine = loadingCurrentWeek ? planEngine : null;
        TodayDecision decision = engine == null
                ? null
                : engine.loadDecision(accountId, System.currentTimeMillis(), today);
        // The seed is drawn as a single-session week, with locked, adjustment and decision all
        // off, so the user sees the last known session while the network request runs.
        if (!liveMode && decision != null) {
            PlanSession seed = decision.session;
            renderWeek(Collections.singletonList(seed), seed,
                    false, false, requestToken, null, null);
        }
        SessionManager tokenReader = new SessionManager(O());
        CoachApiClient api = CoachApiClient.getInstance(tokenReader);
        // Builds "/coach/plan" or "/coach/plan/weeks/<Monday>", then appends the sport-type query
        // with the mode captured for this request.
        String weekPath = requestedWeekStart == null
                ? "/coach/plan"
                : "/coach/plan/weeks/" + requestedWeekStart;
        weekPath = Utils.appendAll(new StringBuilder(), weekPath, "?sport_type=", requestDomain);
        // RunContext carries the token, date, mode, requested week and current-week flag, so the
        // reply can be checked against the state at request time.
        api.fetchCachedForOwner(O(), weekPath, api.ownerFor(accountId),
                new RunContext(this, requestToken, today, requestDomain,
                        requestedWeekStart, loadingCurrentWeek));
        if (loadingCurrentWeek) {
            String todayPath = "/coach/plan/today?domain=" + coachDomain;
            api.getWithOwnerId(todayPath, accountId,
                    new JsonCallback(new PlanResponseCallback(this, requestToken, 4)));
        }
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // Only request code 1305 is handled. The pending hour, minute and key are read and cleared
        // before any check, so a result can be used once at most.
        if (requestCode != 1305) return;
        int hour = reminderHour;
        int minute = reminderMinute;
        long key = reminderKey;
        reminderHour = -1;
        reminderMinute = -1;
        reminderKey = -1L;
        // The result is applied only while the account that asked for permission is still the
        // ready account.
        if (!s() || hour < 0 || minute < 0 || key != accountId || !isReady()) return;
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableReminder(O(), hour, minute);
        } else {
            // On denial the reminder state is set off for that time, and a toast explains that no
            // reminder was enabled.
            CoachHelpers.reconcileRunState(O(), hour, minute, false);
            Context toastContext = O();
            TextJoiner.showToast(LanguageText.app, "未获得通知权限，训练提醒未开启", toastContext, 1);
        }
    }

    /**
     * Creates the channel before switching the reminder on, clears the pending request, and shows
     * the time with %02d:%02d, so 7 and 5 appear as 07:05.
     */
    public final void enableReminder(Context context, int finalHour, int finalMinute) {
        if (!isReady()) return;
        CoachHelpers.createReminderChannel(context);
        CoachHelpers.reconcileRunState(context, finalHour, finalMinute, true);
        reminderHour = -1;
        reminderMinute = -1;
        reminderKey = -1L;
        Toast.makeText(context,
                String.format(LanguageStrings.localize(LanguageText.app, "已开启 \u00b7 有今日计划时 %02d:%02d 提醒"), finalHour, finalMinute),
                Toast.LENGTH_LONG).show();
    }

    public final void renderWeek(
            List slotList,
            PlanSession presentedCurrentSession,
            boolean presentedSessionLocked,
            boolean presentedAdjustment,
            long requestToken,
            PlanFingerprint presentedDecision,
            String requestDomain
    ) {
        // A copy is sorted by planDate so the caller's list is left untouched; that list is still
        // passed along as slotList.
        ArrayList slots = new ArrayList<>(slotList);
        slots.sort(Comparator.comparing((PlanSession session) -> session.planDate));

        String[] daysWk = weekdayShort.clone();
        String[] curStatus = restLabels.clone();
        String[] hrTxt = emptyMarks.clone();
        String[] ckTxt = emptyTexts.clone();
        LocalDate[] dates = new LocalDate[7];
        // Positions are filled in date order, not by weekday: a week holding only Tuesday and
        // Thursday puts them at index 0 and 1, each labelled from its own date, and index 2 to 6
        // keep their defaults.
        for (int i = 0; i < Math.min(7, slots.size()); i++) {
            PlanSession slot = (PlanSession) slots.get(i);
            // Sunday falls into the default branch.
            daysWk[i] = switch (slot.planDate.getDayOfWeek()) {
                case MONDAY -> "一";
                case TUESDAY -> "二";
                case WEDNESDAY -> "三";
                case THURSDAY -> "四";
                case FRIDAY -> "五";
                case SATURDAY -> "六";
                default -> "日";
            };
            // A null or blank description falls back to the session kind.
            String localizedKind = slot.description; if (localizedKind==null||localizedKind.trim().isEmpty()) localizedKind=slot.kind;
            curStatus[i] = localizedKind;
            hrTxt[i] = targetLine(slot);
            ckTxt[i] = slot.rationale;
            dates[i] = slot.planDate;
        }

        // The prepared arrays and flags go to ScheduleUpdateTask, which runOnUi drops if the
        // account is no longer ready.
        runOnUi(new ScheduleUpdateTask(
                this,
                requestToken,
                slots,
                daysWk,
                curStatus,
                hrTxt,
                ckTxt,
                dates,
                presentedCurrentSession,
                presentedAdjustment,
                presentedSessionLocked,
                presentedDecision,
                requestDomain,
                slotList
        ));
    }

    /**
     * Does nothing when the s() check fails, there is no Activity or the account is not ready;
     * otherwise it posts the render wrapped in TaggedRunnable.
     */
    public final void runOnUi(Runnable render) {
        Activity activity = k();
        if (!s() || activity == null || !isReady()) return;
        activity.runOnUiThread(new TaggedRunnable(this, 5, render));
    }

    /**
     * The action label is chosen in a fixed order: pain note, plan not ready, advised rest,
     * prescription change, state 3, state 2 slow jog without a target, then rest kind or status.
     * With a ready plan, no advisory and status "accepted", the label is the plain start text.
     */
    public final void renderTodayCard(View root) {
        if (currentSession == null) {
            root.findViewById(R.id.today_banner_card).setVisibility(View.GONE);
            return;
        }
        root.findViewById(R.id.today_banner_card).setVisibility(View.VISIBLE);

        // The color comes from the session kind, while the tag text comes from its description.
        int color = workoutColor(currentSession.kind);
        TextView typeTag = root.findViewById(R.id.today_type_tag);
        typeTag.setText(LanguageStrings.localize(LanguageText.app, currentSession.description));
        GradientDrawable tagBg = new GradientDrawable();
        tagBg.setShape(GradientDrawable.RECTANGLE);
        tagBg.setColor(color);
        // A 999dp radius rounds the tag into a pill whatever its height.
        tagBg.setCornerRadius(dp(999));
        typeTag.setBackground(tagBg);

        ((TextView) root.findViewById(R.id.today_time_text))
                .setText(targetLine(currentSession));
        CoachAdvisory adjustment = adjustmentFor(currentSession);
        int statusCode = TrainingPlanUtils.sessionDisplayState(currentSession);
        boolean painRecovered = isPainClear();
        String displayedDescription =
                currentSession.rationale;
        // A non-empty advisory note replaces the rationale and adds a line saying whether the
        // formal prescription has to change first.
        if (adjustment != null && !adjustment.note.isEmpty()) {
            displayedDescription = new StringBuilder().append(adjustment.note).append(LanguageStrings.localize(LanguageText.app, adjustment.requiresPrescriptionChange()
                    ? "\n需先调整正式处方后再开始"
                    : "\n正式处方未自动更改")).toString();
        }
        // When isPainClear returns true, the pain notice is appended to whatever description was
        // chosen above.
        if (painRecovered) {
            displayedDescription = TextJoiner.joinNotice(displayedDescription,
                    LanguageStrings.localize(LanguageText.app, "\n已记录跑后疼痛，联网确认更新的无疼痛反馈后可再开始"));
        }
        ((TextView) root.findViewById(R.id.today_desc)).setText(displayedDescription);

        TextView actionButton = root.findViewById(R.id.today_action_btn);
        if (painRecovered)
            actionButton.setText(LanguageStrings.localize(LanguageText.app, "疼痛恢复确认后可开始"));
        else if (!planReady)
            actionButton.setText(LanguageStrings.localize(LanguageText.app, "正在确认计划"));
        else if (adjustment != null && "rest".equals(adjustment.action))
            actionButton.setText(LanguageStrings.localize(LanguageText.app, "今天建议休息"));
        else if (adjustment != null && adjustment.requiresPrescriptionChange())
            actionButton.setText(LanguageStrings.localize(LanguageText.app, "需先调整处方"));
        else if (statusCode == 3)
            actionButton.setText(LanguageStrings.localize(LanguageText.app, "在 Qualerix 眼镜中开始"));
        else if (statusCode == 2 && TrainingPlanUtils.isSlowJogWithoutTarget(
                currentSession))
            actionButton.setText(LanguageStrings.localize(LanguageText.app, "接受计划"));
        else actionButton.setText("rest".equals(currentSession.kind)
                ? LanguageStrings.localize(LanguageText.app, "休息日")
                : "accepted".equals(currentSession.status)
                ? LanguageStrings.localize(LanguageText.app, "开始训练")
                : LanguageStrings.localize(LanguageText.app, "接受并开始"));

        // 「改期」按钮文字随教练建议变化
        TextView changeBtn = root.findViewById(R.id.today_change_time_text);
        if (changeBtn != null) {
            // The label becomes the reschedule choice when the advisory action is reschedule, the
            // adjust text when a prescription change is required, and the default text otherwise.
            changeBtn.setText(adjustment == null || !"reschedule".equals(adjustment.action)
                    ? adjustment != null && adjustment.requiresPrescriptionChange()
                            ? LanguageStrings.localize(LanguageText.app, "调整处方")
                    : LanguageStrings.localize(LanguageText.app, "改期")
                    : LanguageStrings.localize(LanguageText.app, "选择改期"));
        }

        // Skipped, completed and partial sessions count as done, which disables every action
        // below.
        boolean done = "skipped".equals(currentSession.status)
                || "completed".equals(currentSession.status)
                || "partial".equals(currentSession.status);

        updateActionButtons(!done && !submitting && !sessionLocked);

        View confirmBtn = root.findViewById(R.id.today_confirm_btn);
        if (confirmBtn != null) {
            // Confirm is only offered for a session still in "planned" status, with a ready plan
            // and no action in flight.
            boolean enabled = !done && !submitting && !sessionLocked && planReady
                    && "planned".equals(currentSession.status);
            confirmBtn.setEnabled(enabled);
            confirmBtn.setAlpha(enabled ? 1f : 0.45f);
            confirmBtn.setOnClickListener(new ActionClickListener4(this, 0));
        }

        // The start listener receives the display state computed during this render.
        root.findViewById(R.id.today_start_btn).setOnClickListener(new PlanActionClickListener(this, currentSession, statusCode));

        // 跳过按钮
        root.findViewById(R.id.today_skip_btn).setOnClickListener(new ActionClickListener4(this, 2));

        // 换时间按钮
        root.findViewById(R.id.today_change_time_btn).setOnClickListener(new ActionClickListener4(this, 1));
    }

    /**
     * Stores a confirmed fingerprint only when canStartToday holds and planEngine returns one; on
     * false, pendingDecision is left as it was.
     */
    public final boolean acquireDecision(PlanSession selectedSession) {
        if (!canStartToday(selectedSession)) return false;
        PlanFingerprint expected = planEngine == null ? null
                : planEngine.confirmFingerprint(accountId, selectedSession, pendingDecision,
                System.currentTimeMillis(), LocalDate.now());
        if (expected == null) return false;
        pendingDecision = expected;
        return true;
    }

    /**
     * The session must be accepted, dated today by the device clock and the same detail as
     * currentSession, with a ready plan and account.
     */
    public final boolean canStartToday(PlanSession detail) {
        return planReady && isReady() && detail != null
                && "accepted".equals(detail.status)
                && LocalDate.now().equals(detail.planDate)
                && PlanSlot.sameDetail(detail, currentSession);
    }

    /**
     * Every field of the snapshot must still match: account id and key, requestSeq, this view's
     * actionSeq and the detail. One reload, one account change or one new view is enough to fail
     * it.
     */
    public final boolean isActionCurrent(PlanSlot actionContext) {
        if (actionContext != null && planReady && isReady()) {
            PlanSession detail = actionContext.detail;
            if (LocalDate.now().equals(detail.planDate)) {
                return actionContext.accountId == accountId
                        && actionContext.accountKey.equals(accountKey)
                        && actionContext.requestSeq == requestSeq
                        && actionContext.actionSeq == actionSeq
                        && PlanSlot.sameDetail(detail, currentSession);
            }
        }
        return false;
    }

    public final CoachAdvisory adjustmentFor(PlanSession detail) {
        return planAdjustment != null && planAdjustment.appliesTo(detail)
                ? planAdjustment
                : null;
    }

    /**
     * True when the server has a pain note, when there is no engine or no account, or when
     * planEngine reports isPainFree for this account; the start button and handleFailedStart both
     * treat true as a block on starting.
     */
    public final boolean isPainClear() {
        return serverPainNote != null
                || planEngine == null
                || accountId <= 0L
                || planEngine.isPainFree(accountId);
    }

    public final void showPainToast() {
        if (!s()) return;
        Toast.makeText(O(), serverPainNote != null
                        ? LanguageStrings.localize(LanguageText.app, "服务器已记录未解除的疼痛状态，今日训练暂不可开始")
                        : LanguageStrings.localize(LanguageText.app, "已记录跑后疼痛，请联网提交更新的无疼痛反馈并等待服务器确认"),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Each of the three buttons requires enabled, a ready plan and a display state other than 4.
     * The start button is also blocked by isPainClear, a rest-kind session or a required
     * prescription change.
     */
    public final void updateActionButtons(boolean enabled) {
        if (rootView == null) return;
        boolean painClear = isPainClear();
        for (int id : new int[]{R.id.today_start_btn, R.id.today_skip_btn,
                R.id.today_change_time_btn}) {
            View button = rootView.findViewById(id);
            if (button == null) continue;
            CoachAdvisory adjustment = adjustmentFor(currentSession);
            boolean allowed = enabled && planReady
                    && TrainingPlanUtils.sessionDisplayState(currentSession) != 4;
            if (allowed && id == R.id.today_start_btn
                    && currentSession != null
                    && (painClear
                    || "rest".equals(currentSession.kind)
                    || "accepted".equals(currentSession.status) && !planReady
                    || adjustment != null && adjustment.requiresPrescriptionChange())) {
                allowed = false;
            }
            button.setEnabled(allowed);
            button.setAlpha(allowed ? 1f : 0.45f);
        }
        // Confirm follows its own rule: enabled only for a planned session with a ready plan.
        View confirm = rootView.findViewById(R.id.today_confirm_btn);
        if (confirm != null) {
            boolean allowed = enabled && currentSession != null && planReady && "planned".equals(currentSession.status);
            confirm.setEnabled(allowed);
            confirm.setAlpha(allowed ? 1f : 0.45f);
        }
    }

    /**
     * A null message clears the status line; any other message is localised.
     */
    public final void setStatus(String message) {
        if (rootView == null) return;
        TextView status = rootView.findViewById(R.id.today_status_text);
        if (status != null) status.setText(message == null ? "" : LanguageStrings.localize(LanguageText.app, message));
    }

    /**
     * Resets the in-flight and ready flags, disables the buttons and reloads; it does nothing when
     * the account is no longer ready.
     */
    public final void retryLoad() {
        if (s() && isReady()) {
            submitting = false;
            planReady = false;
            pendingDecision = null;
            updateActionButtons(false);
            setStatus("计划已变化，正在刷新最新处方…");
            loadPlan();
        }
    }

    /**
     * When isPainClear is true, the user is shown the pain status and toast and no reload happens;
     * otherwise the plan is marked stale and reloaded.
     */
    public final void handleFailedStart() {
        if (!s() || !isReady()) return;
        planReady = false;
        pendingDecision = null;
        updateActionButtons(false);
        if (isPainClear()) {
            setStatus("已记录跑后疼痛；联网确认更新的无疼痛反馈后可再开始");
            showPainToast();
            return;
        }
        setStatus("今日计划已过期，正在刷新最新处方…");
        loadPlan();
    }

    public final void submitAction(
            PlanSlot actionContext,
            int action,
            LocalDate time,
            boolean confirmed) {
        // A stale or missing snapshot, or an action already in flight, triggers a reload instead
        // of sending.
        if (actionSubmitter == null || submitting || !isActionCurrent(actionContext)) {
            retryLoad();
            return;
        }
        PlanSession session = actionContext.detail;
        submitting = true;
        updateActionButtons(false);
        setStatus("正在保存操作…");
        PendingCoachChat submitter = actionSubmitter;
        long ticket = actionContext.actionSeq;
        ScreenState job = new ScreenState(this, actionContext, session, action, confirmed);
        // 1 已发送，2 同一操作提交中，3 已按本地回执完成，4 上次结果待确认，5 本地保存失败，6 无法构建操作
        int outcome = 6;
        // The labelled block lets each branch break out with its outcome code, which the tail then
        // uses to restore or leave the in-flight state.
        submit:
        if (session != null && action != 0) {
            long now = System.currentTimeMillis();
            PlanAction request;
            BookingRecord record;
            // Loading, checking and saving the record happen under the submitter's contextJson
            // lock, so two submissions cannot both decide to send for the same session.
            synchronized (submitter.contextJson) {
                PlanStore store = (PlanStore) submitter.epoch;
                BookingRecord existing = store.load(session.planId);
                boolean storeValid;
                synchronized (store) {
                    storeValid = store.ready;
                }
                if (!storeValid) {
                    submitter.postFailure(ticket, job, "本地操作记录损坏，请先清理应用数据");
                    outcome = 5;
                    break submit;
                }
                String semanticKey;
                try {
                    // The semantic key is built with a fixed placeholder id, so two requests with
                    // the same session, action and date give the same key whatever their client
                    // ids.
                    semanticKey = PlanAction.create(session, action, time, "semantic-key-only").toKey();
                } catch (PlanException ex) {
                    semanticKey = "invalid";
                }
                if (existing != null && semanticKey.equals(existing.semanticKey)) {
                    // 同一语义的操作沿用原操作键重发
                    try {
                        // A repeat of the same intent reuses the stored clientActionId, so the
                        // server sees a resend of one action rather than a new one.
                        request = PlanAction.create(session, action, time, existing.clientActionId);
                    } catch (PlanException ex) {
                        submitter.postFailure(ticket, job, ex.getMessage());
                        break submit;
                    }
                    int state = existing.state;
                    // State 2 with a stored response completes locally with no network call; if
                    // that response no longer parses or verifies, the record is cleared and a
                    // failure is posted.
                    if (state == 2 && existing.responseJson != null) {
                        try {
                            submitter.postResult(ticket, job,
                                    PlanJson.verifyActionResponse(new JSONObject(existing.responseJson), request));
                        } catch (Exception ex) {
                            store.clear(existing.sessionId, existing.clientActionId);
                            submitter.postFailure(ticket, job, "本地操作回执损坏，请刷新计划");
                            outcome = 5;
                            break submit;
                        }
                        outcome = 3;
                        break submit;
                    }
                    // A record still in flight inside its suppression window is not resent.
                    if (state == 1 && now < existing.suppressRetryUntilMs) {
                        outcome = 2;
                        break submit;
                    }
                    // The new send time is strictly after the previous one: with now equal to the
                    // old sentAtMs, startedAt becomes sentAtMs + 1. Suppression lasts until
                    // startedAt plus the submitter's owner span.
                    long startedAt = Math.max(now, existing.sentAtMs + 1L);
                    record = new BookingRecord(existing.sessionId, existing.expectedRevision, existing.action,
                            existing.scheduledDate, existing.clientActionId, existing.semanticKey, 1, startedAt,
                            startedAt + submitter.owner, null, null);
                } else {
                    // A different intent is refused while an earlier action is still in flight,
                    // because its result is not yet known.
                    if (existing != null && existing.state == 1) {
                        outcome = 4;
                        break submit;
                    }
                    try {
                        request = PlanAction.create(session, action, time, "action-" + UUID.randomUUID());
                    } catch (PlanException ex) {
                        submitter.postFailure(ticket, job, ex.getMessage());
                        break submit;
                    }
                    record = new BookingRecord(request.planKey, request.revision, request.action,
                            request.scheduledDate, request.clientActionId, request.toKey(), 1, now,
                            now + submitter.owner, null, null);
                }
                // The record must be saved before anything is sent; if saving fails, nothing goes
                // to the network.
                if (!store.save(record)) {
                    submitter.postFailure(ticket, job, "本地无法保存操作，请稍后重试");
                    outcome = 5;
                    break submit;
                }
            }
            RefreshListener sender = (RefreshListener) submitter.id;
            TimedCallback handler = new TimedCallback(submitter, request, record, ticket, job);
            SessionManager senderSession = (SessionManager) sender.refreshLayout;
            CoachPlanFragment owner = (CoachPlanFragment) sender.fragment;
            try {
                CoachApiClient api = CoachApiClient.getInstance(senderSession);
                String path = "/coach/plan/sessions/" + request.planKey + "/action";
                // POSTs to the session's action path with the domain query, passing the Account
                // snapshot, client action id and revision; the reply goes through CallbackWrapper
                // to TimedCallback.
                api.send("POST", path + "?domain=" + owner.coachDomain, request.toJson(), owner.accountCheck,
                        request.clientActionId, request.revision, new CallbackWrapper(1, handler));
            } catch (Exception ex) {
                // A failure while building or sending the request is reported through the same
                // handler as a network error.
                handler.onError("invalid request: " + ex.getMessage());
            }
            outcome = 1;
        }
        // Outcomes 1 and 3 leave submitting set for the posted result to finish. The others
        // re-enable the buttons; outcome 6, which includes PlanException failures, sets no status
        // here.
        if (outcome != 1 && outcome != 3) {
            submitting = false;
            updateActionButtons(true);
            if (outcome == 2) {
                setStatus("同一操作正在提交，请稍候");
            } else if (outcome == 4) {
                setStatus("上次操作结果待确认，请先刷新计划");
            } else if (outcome == 5) {
                setStatus("本地保存失败，当前计划未改变");
            }
        }
    }

    public final void showDatePicker() {
        if (currentSession == null || submitting) return;
        // Without a valid action snapshot the picker is not shown, and the plan is reloaded
        // instead.
        PlanSlot selectedContext = buildActionContext(currentSession);
        if (selectedContext == null) {
            retryLoad();
            return;
        }
        LocalDate today = LocalDate.now();
        // A future session opens on its own date; a session dated today or earlier opens on
        // tomorrow.
        LocalDate initial = currentSession.planDate.isAfter(today)
                ? currentSession.planDate
                : LocalDate.now().plusDays(1);
        DatePickerDialog dialog = new DatePickerDialog(
                O(),
                new DateSetHandler(this, selectedContext),
                initial.getYear(),
                initial.getMonthValue() - 1,
                initial.getDayOfMonth());
        // The minimum is one day (86400000 ms) from the current instant, so today cannot be
        // chosen.
        dialog.getDatePicker().setMinDate(System.currentTimeMillis() + 86400000L);
        dialog.show();
    }

    public final void showPreWorkoutDialog() {
        // Only a planned session with a ready plan, no action in flight and no lock can be rated.
        if (currentSession == null || !planReady
                || !"planned".equals(currentSession.status)
                || submitting || sessionLocked) return;
        PlanSession session = currentSession;
        Context dialogContext = O();
        LinearLayout form = new LinearLayout(dialogContext);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        form.setPadding(padding, dp(4), padding, 0);

        // Pickers start at 7, 3, 2 and 0 on a 0 to 10 scale; the minutes picker starts at 30 with
        // a maximum of 1440, the minutes in a day.
        NumberPicker sleep = addSlider(form,
                "睡眠 0–10（越高越好）",
                7, 10);
        NumberPicker fatigue = addSlider(form,
                "疲劳 0–10（越低越好）",
                3, 10);
        NumberPicker soreness = addSlider(form,
                "酸痛 0–10（越低越好）",
                2, 10);
        NumberPicker painLevel = addSlider(form,
                "疼痛 0–10（有疼痛请如实填写）",
                0, 10);
        NumberPicker minutes = addSlider(form,
                "今天可训练分钟",
                30, 1440);

        DialogBuilder dialogBuilder = new DialogBuilder(dialogContext);
        String title = LanguageStrings.localize(LanguageText.app, "跑前状态");
        ((androidx.appcompat.app.e_2) dialogBuilder.params).d = title;
        String message = LanguageStrings.localize(LanguageText.app, "教练只给建议；需要缩短、恢复或休息时，必须先调整正式处方。");
        androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) dialogBuilder.params;
        params.f = message;
        params.t = form;
        dialogBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
        // The listener keeps the session captured when the dialog opened, not whatever
        // currentSession is at submit time.
        dialogBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "提交"), new ReadinessDialogListener(this, session,
                sleep, fatigue, soreness, painLevel, minutes));
        dialogBuilder.show();
    }

    /**
     * The range is 0 to max and the start value is clamped, so an initial 30 with max 10 starts at
     * 10. Wrapping is off so the wheel stops at both ends.
     */
    public final NumberPicker addSlider(LinearLayout form, String label, int initial, int max) {
        TextView labelText = new TextView(O());
        labelText.setText(LanguageStrings.localize(LanguageText.app, label));
        labelText.setTextColor(ColorResolver.resolveColor(O(), R.color.fpsr_text_secondary));
        labelText.setTextSize(2, 13);
        labelText.setPadding(0, dp(8), 0, 0);
        form.addView(labelText);
        NumberPicker picker = new NumberPicker(O());
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(Math.min(initial, max));
        picker.setWrapSelectorWheel(false);
        form.addView(picker, new LinearLayout.LayoutParams(-1, dp(64)));
        return picker;
    }

    public final void showSessionDetail(PlanSession slot) {
        // Only sessions still in weekSessions are shown, as found by List.contains, so a slot from
        // an older render whose list was cleared opens nothing.
        if (!canUseCurrentPlan() || !weekSessions.contains(slot)) return;
        final long reportRequest = requestSeq;
        StringBuilder message = new StringBuilder()
                .append(slot.planDate)
                .append(" · ")
                .append(LanguageStrings.localize(LanguageText.app, slot.description))
                .append("\n")
                .append(targetLine(slot))
                .append(LanguageStrings.localize(LanguageText.app, "\n状态："));
        // Any status outside the five known values is shown as awaiting check.
        String statusText = switch (slot.status) {
            case "accepted" -> "已接受课程";
            case "completed" -> "已完成";
            case "partial" -> "部分完成";
            case "planned" -> "待开练确认";
            case "skipped" -> "已跳过";
            default -> "待核对";
        };
        String currentMessage=TextJoiner.joinWithSeparator(message.toString(), LanguageStrings.localize(LanguageText.app, statusText), "\n");
        message = new StringBuilder(currentMessage);
        // The rationale line is added only when the rationale text is non-empty.
        if (!slot.rationale.isEmpty()) {
            message.append(LanguageStrings.localize(LanguageText.app, "\n依据：")).append(slot.rationale).append('\n');
        }
        for (PlanStage step : (List<PlanStage>) slot.stages) {
            String stageKind = switch (step.type) {
                case "recovery" -> "恢复";
                case "warmup" -> "热身";
                case "cooldown" -> "放松";
                case "work" -> "主训练";
                default -> "自由训练";
            };
            // Stage numbers are shown from 1, since step.index counts from 0.
            message.append('\n').append(step.index + 1).append(". ").append(LanguageStrings.localize(LanguageText.app, stageKind));
            if (step.durationS != null) {
                // Whole minutes use the one-argument pattern and the seconds argument is ignored:
                // 120 s shows as "2 分", while 90 s shows as "1 分 30 秒".
                message.append(" · ").append(String.format(Locale.ROOT, LanguageStrings.localize(LanguageText.app, step.durationS % 60 == 0
                        ? "%1$d 分" : "%1$d 分 %2$d 秒"), step.durationS / 60, step.durationS % 60));
            }
            if (step.distanceM != null) {
                message.append(" · ").append(String.format(Locale.ROOT, LanguageStrings.localize(LanguageText.app, "%1$d 米"), step.distanceM));
            }
        }
        // The calendar date from ScheduleJson is compared with the device date; when they differ,
        // actualToday is false and a time-zone warning is added.
        LocalDate today = ScheduleJson.toSingaporeDate(Instant.now());
        boolean actualToday = today.equals(LocalDate.now());
        boolean scheduledDay = today.equals(slot.planDate);
        boolean finished = "completed".equals(slot.status)
                || "partial".equals(slot.status)
                || "skipped".equals(slot.status)
                || "rest".equals(slot.kind);
        // Future sessions get a view-only note, and past sessions, which are not on the calendar's
        // today, get a history note.
        if (slot.planDate.isAfter(today)) {
            message.append(LanguageStrings.localize(LanguageText.app, "\n\n未来课程仅供查看和预约，到了课程当天再确认状态与开练。"));
        } else if (!scheduledDay) {
            message.append(LanguageStrings.localize(LanguageText.app, "\n\n历史课程仅供查看，不能按过去的日期开始运动。"));
        }
        if (!actualToday) {
            message.append(LanguageStrings.localize(LanguageText.app, "\n\n手机时区与训练日历（UTC+8）的日期不同。请核对手机时区后，再进入当天开练复核。"));
        }
        if (dialog != null) dialog.dismiss();
        DialogBuilder detailBuilder = new DialogBuilder(O());
        String title = LanguageStrings.localize(LanguageText.app, "课程详情");
        ((androidx.appcompat.app.e_2) detailBuilder.params).d = title;
        String detailText = message.toString();
        ((androidx.appcompat.app.e_2) detailBuilder.params).f = detailText;
        detailBuilder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "关闭"), null);
        // The start-review button appears only when the session is on today's calendar date, both
        // dates agree and the session is not finished or a rest day.
        if (scheduledDay && actualToday && !finished) {
            detailBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "进入今日开练复核"), new DialogClickListener(this, reportRequest, slot, 2));
        } else {
            detailBuilder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "知道了"), null);
        }
        // Scheduling is offered for unfinished sessions that are not in the past, including future
        // ones.
        if (!finished && !slot.planDate.isBefore(today)) {
            detailBuilder.setNeutralButton(LanguageStrings.localize(LanguageText.app, "安排训练时间"), new GroupInviteDialogListener(this, reportRequest, 1));
        }
        dialog = detailBuilder.show();
    }

    public final void syncReminder(long owner, PlanSession activeSession) {
        // Works only for the ready account; a display state of 4 is treated as no plan, which
        // clears the stored reminder plan.
        if (!s() || !isReady() || owner <= 0L || owner != accountId) return;
        PlanSession plannedSlot = TrainingPlanUtils.sessionDisplayState(activeSession) == 4 ? null : activeSession;
        Context context = O();
        // 仅为当前活跃账号更新提醒。
        if (owner <= 0L || owner != CoachHelpers.getActiveUserId(context)) return;
        CoachHelpers.migrateScheduleToOwner(context, owner);
        ReminderStore store = CoachHelpers.getScheduleStore(context);
        boolean armed;
        if (plannedSlot == null) {
            armed = store.clearPlan(owner);
        } else {
            String planSessionId = plannedSlot.id;
            LocalDate planDate = plannedSlot.planDate;
            String status = plannedSlot.status;
            String kind = plannedSlot.kind;
            long version = plannedSlot.version;
            // A session that fails ReminderStore.isValid clears the stored plan and leaves the
            // reminder unarmed.
            if (!ReminderStore.isValid(owner, planSessionId, version, planDate, status, kind)) {
                store.clearPlan(owner);
                armed = false;
            } else {
                // Only the plan part of an existing schedule is replaced; enabled, hour, minute,
                // quiet, last sent and last key are kept, and with no saved schedule nothing is
                // armed.
                ReminderSchedule schedule = store.loadState(owner);
                if (schedule != null) {
                    RecordDraft plan = new RecordDraft(owner, planSessionId, version, planDate, status, kind);
                    armed = store.save(new ReminderSchedule(owner, schedule.enabled, schedule.hour,
                            schedule.minute, schedule.quiet, schedule.lastSentAt, schedule.lastKey, plan));
                } else {
                    armed = false;
                }
            }
        }
        // An unarmed result cancels the alarm if this owner holds it; otherwise the slow-jog
        // reminder is scheduled.
        if (!armed) CoachHelpers.cancelAlarmIfOwned(context, owner);
        else CoachHelpers.scheduleSlowJogReminder(context);
    }
}
