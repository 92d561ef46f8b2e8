/*
 * Runs a coach chat screen. On view creation it checks the sport type and the launch arguments,
 * and it drops the account session if any check fails. It then wires up the tone chips,
 * quick-reply chips, input, buttons and preference listeners, and loads chat history from the
 * coach API. Every network request captures sessionEpoch, and result handling is gated by
 * isCurrentRequest, so bumping the counters in z() or in a new onViewCreated makes earlier
 * requests stale. Messages are appended to messageList as bubbles. Sending and draft actions go
 * through runWhenReady, which passes them to RunShareHelper.requirePaidAccess wrapped in a
 * GuardedRunnable.
 */
package app.ui4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.achievements.WeeklyDraftHolder;
import app.coach.GuidePlan;
import compat.ColorResolver;
import feedback.FeedbackCallback;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.intercom.CallbackDispatcher;
import app.journey.ActionClickListener;
import app.journey.TextJoiner;
import app.plan.AgentStore;
import app.plan.CoachContext;
import app.plan.CoachProposal;
import app.plan.DispatchingCallback;
import app.plan.PendingCoachChat;
import app.plan.TrainingPlanUtils;
import app.relay.support.RelayHelpers;
import app.callbacks.ResultDispatcher;
import work.scheduler.TimedCallback;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.upload.RunUploads;
import app.text.StringFormat;
import app.workout.ActivityTypes;
import app.workout.CoachHelpers;
import com.example.relay_apk.R;
import com.example.relay_apk.ui.CoachPlanBuilderActivity;
import com.example.relay_apk.ui.OutdoorPlanActivity;
import com.example.relay_apk.ui.PreWorkoutScheduleActivity;
import com.example.relay_apk.ui.RunShareHelper;
import com.example.relay_apk.ui.SubScreenActivity;
import com.example.relay_apk.ui.TaskRunnable;
import com.example.relay_apk.workouts.WorkoutStore.Preset;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public. The static helpers below, such as removeViewsWithTag, restoreSavedReply and
 * addRetryRow, take the fragment as owner and read or change its fields directly instead of going
 * through accessors.
 */
public class CoachChatFragment extends androidx.fragment.app.u_2 {

    // ── Tone options ────────────────────────────────────────
    public static final String[][] TONE_OPTIONS = {{"neutral", "中性"}, {"warm", "温柔"}, {"strict", "严厉"}};
    /**
     * Fallback quick replies, used when GuidePlan.forKey returns null for the current sportType,
     * including when sportType itself is null.
     */
    public static final String[] STARTER_PROMPTS = {"我状态怎么样", "今天该跑吗", "上次跑得如何", "如何提高配速"};

    // ── Services & preferences ─────────────────────────────
    public SessionManager chatClient;
    /**
     * Assigned and given a listener in onViewCreated; z() unregisters the listener and nulls the
     * field, and its null checks make a repeated z() skip the unregister.
     */
    public SharedPreferences sessionPrefs;
    public SharedPreferences sportModePrefs;
    /**
     * Store of pending chats; restoreSavedReply queries it by owner, account epoch and
     * coachRequest.
     */
    public AgentStore chatStore;
    /**
     * Set to null whenever the sport, the outdoor context or the coach context fails validation.
     * Most network methods then return early, and loadHistory shows only the welcome text.
     */
    public Account chatSession;
    public String sportType;
    public String outdoorContext;
    /**
     * Null when the coach context arguments could not be built; restoreSavedReply then does
     * nothing.
     */
    public CoachContext coachRequest;
    /**
     * Starts on the first TONE_OPTIONS key, so that chip is drawn active when the chips are first
     * built.
     */
    public String selectedTone = "neutral";

    // ── UI ─────────────────────────────────────────────────
    public LinearLayout messageList;
    public LinearLayout toneChips;
    public LinearLayout quickReplies;
    public EditText inputView;
    public TextView actionView;
    public ScrollView scrollView;
    /**
     * Dismissed and cleared in z(), so a dialog is not left attached after teardown.
     */
    public AlertDialog dialog;
    /**
     * At most one indicator is tracked; removeTypingIndicator removes the tracked view from
     * messageList and clears the reference.
     */
    public TextView typingIndicator;

    // ── State & dedup ──────────────────────────────────────
    public final HashSet renderedIds = new HashSet<>();
    public final HashSet failedIds = new HashSet<>();
    /**
     * Cleared in z() so a queued send does not carry over into a later view.
     */
    public Account pendingSend;
    /**
     * Maps proposalId to the first confirmed payload seen for it. dispatchAction reuses the stored
     * body on later calls for the same proposal, so a retry posts exactly what was first posted.
     */
    public final HashMap draftCache = new HashMap<>();
    /**
     * Proposal ids already dispatched as drafts; dispatchAction stops when add returns false, and
     * z() empties the set.
     */
    public final HashSet draftKeys = new HashSet<>();
    /**
     * Assigned in w() through L, with a ResultDispatcher bound to this fragment.
     */
    public androidx.fragment.app.r_2 activityLauncher;

    // ── Counters ───────────────────────────────────────────
    // Bumped to invalidate callbacks that belong to an older view or request.
    public long sessionEpoch;
    /**
     * Pre-incremented by each loadHistory call and handed to the history callback as its ordinal,
     * so every history request carries a distinct, increasing number.
     */
    public long historyEpoch;
    /**
     * Only read here; loadHistory passes its current value to the history callback as
     * activeRequest.
     */
    public long replyEpoch;
    /**
     * Pre-incremented by each refreshMemoryStatus call and bumped in z(); the value is passed to
     * the memory-status callback.
     */
    public long memoryEpoch;
    public long lastEpoch;

    // ── Flags ──────────────────────────────────────────────
    public boolean sending = false;
    /** Set once the chat was shut down because the account or sport changed (ActionRunnable 2). */
    public boolean sessionClosed;
    /**
     * Lets hideHint run its lookup only once per fragment instance.
     */
    public boolean hintHidden = false;
    /**
     * Reset to false in onViewCreated; while it is true, isSessionActive returns false, which
     * blocks resends, restores and isCurrentRequest.
     */
    public boolean loading;

    // ── Preference listeners ───────────────────────────────
    public final PreferenceListener sessionPrefsListener = new PreferenceListener(this, 0);
    public final PreferenceListener sportModeListener = new PreferenceListener(this, 1);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_coach_chat, container, false);
    }

    @Override
    public final void onViewCreated(View rootView, Bundle savedInstanceState) {
        // Bumping first means a callback captured under an earlier view's req no longer matches
        // sessionEpoch in isCurrentRequest.
        sessionEpoch++;
        chatClient = new SessionManager(O());
        chatSession = Account.from(chatClient);
        loading = false;
        try {
            // The chat_sport_type argument overrides the current sport mode but must equal it and
            // be in supportedTypes. An argument that differs from the current mode throws, leaving
            // sportType and chatSession null, and showWelcome then shows the reopen notice.
            String currentSport = CoachHelpers.getCurrentSportMode(O());
            String requestedSport = getArguments() == null
                    ? null
                    : getArguments().getString("chat_sport_type");
            // With no argument the current mode is used, so in that case only the supportedTypes
            // check can fail.
            if (requestedSport == null) requestedSport = currentSport;
            if (
                !ActivityTypes.supportedTypes.contains(
                    requestedSport
                ) || !requestedSport.equals(currentSport)
            ) {
                throw new IllegalArgumentException(
                    "coach_sport_changed"
                );
            }
            sportType = requestedSport;
        } catch (IllegalArgumentException invalidSport) {
            sportType = null;
            chatSession = null;
        }
        // A context longer than 2000 characters is dropped, and the session is dropped with it;
        // for example, a 2001-character value leaves a chat with no history or sending, while
        // exactly 2000 is kept.
        outdoorContext = getArguments() == null
                ? null
                : getArguments().getString("outdoor_context");
        if (
            outdoorContext != null &&
            outdoorContext.length() > 2000
        ) {
            outdoorContext = null;
            chatSession = null;
        }
        try {
            // coach_phase defaults to "chat" and coach_context_json to an empty object. Malformed
            // JSON, or an IllegalArgumentException from the constructor, nulls both coachRequest
            // and chatSession.
            coachRequest = new CoachContext(
                sportType,
                getArguments() == null || getArguments().getString("coach_phase") == null
                    ? "chat"
                    : getArguments().getString("coach_phase"),
                getArguments() == null
                    ? null
                    : getArguments().getString("coach_activity_session_id"),
                getArguments() == null ||
                getArguments().getString("coach_context_json") == null
                    ? new JSONObject()
                    : new JSONObject(
                        getArguments().getString("coach_context_json")
                    )
            );
        } catch (IllegalArgumentException | JSONException invalidCoachContext) {
            coachRequest = null;
            chatSession = null;
        }
        chatStore = AgentStore.pendingChatStore(O());

        inputView = rootView.findViewById(R.id.coachChatInput);
        actionView = rootView.findViewById(R.id.coachChatSendBtn);
        messageList = rootView.findViewById(R.id.coachChatMessageList);
        toneChips = rootView.findViewById(R.id.coachChatToneChips);
        quickReplies = rootView.findViewById(R.id.coachChatQuickReplies);
        scrollView = rootView.findViewById(R.id.coachChatScrollView);

        // Listeners are registered on two preference files, so changes to the session or
        // sport-mode data reach this fragment while its view exists.
        sessionPrefs = O().getSharedPreferences("fpsr_session", Context.MODE_PRIVATE);
        sportModePrefs = O().getSharedPreferences("aisportagent_sport_mode_v1", Context.MODE_PRIVATE);
        sessionPrefs.registerOnSharedPreferenceChangeListener(sessionPrefsListener);
        sportModePrefs.registerOnSharedPreferenceChangeListener(sportModeListener);

        // ── Everme badge ──────────────────────────────────
        rootView.findViewById(R.id.coachChatEvermeBadge).setOnClickListener(new ChatButtonListener(this, 0));
        // The first label depends only on whether the session survived validation.
        // refreshMemoryStatus, called from E(), later replaces it with the queried state.
        TextView memoryBadge = rootView.findViewById(R.id.coachChatEvermeBadge);
        setMemoryLabel(memoryBadge, chatSession == null
                ? "AI 记忆 · 登录后连接"
                : "AI 记忆 · 查询中");

        // ── Tone chips ────────────────────────────────────
        toneChips.removeAllViews();
        // On each click, selectedTone is set to the key and every chip is restyled by comparing
        // its text with the clicked label. Labels are distinct, so exactly one chip ends up
        // active.
        for (String[] tone : TONE_OPTIONS) {
            TextView chip = new TextView(O());
            chip.setText(tone[1]);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            chip.setTypeface(null, Typeface.BOLD);
            chip.setPadding(dp(11), dp(5), dp(11), dp(5));
            chip.setGravity(Gravity.CENTER);
            styleToneChip(chip, tone[0].equals(selectedTone));
            chip.setOnClickListener(v -> {
                selectedTone = tone[0];
                for (int i = 0; i < toneChips.getChildCount(); i++) {
                    TextView tc = (TextView) toneChips.getChildAt(i);
                    styleToneChip(tc, tc.getText().toString().equals(tone[1]));
                }
            });
            toneChips.addView(chip);
        }

        // ── Quick reply chips ─────────────────────────────
        quickReplies.removeAllViews();
        LayoutInflater.from(O());
        GuidePlan plan = GuidePlan.forKey(sportType);
        // GuidePlan.source is treated as a List of prompt strings and copied into an array; when
        // there is no plan for sportType, the starter prompts are used.
        String prompts[] = plan == null ? STARTER_PROMPTS : (String[]) ((List) plan.source).toArray(new String[0]);
        for (String text : prompts) {
            TextView chip = new TextView(O());
            chip.setText(text);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            chip.setTypeface(null, Typeface.BOLD);
            chip.setTextColor(ColorResolver.getColor(O(), R.color.withings_purple));
            chip.setBackgroundResource(R.drawable.bg_pill_outline);
            chip.setPadding(dp(14), dp(8), dp(14), dp(8));
            LinearLayout.LayoutParams qParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            qParams.setMargins(0, 0, dp(8), 0);
            chip.setLayoutParams(qParams);
            // The text must be written into inputView before sendMessage runs, because sendMessage
            // reads its message from the input field rather than from the chip.
            chip.setOnClickListener(v -> {
                inputView.setText(text);
                sendMessage();
            });
            quickReplies.addView(chip);
        }

        // ── Message list + chat history ───────────────────
        loadHistory();

        // ── Send ──────────────────────────────────────────
        actionView.setOnClickListener(v -> sendMessage());

        // ── Meal button ───────────────────────────────────
        View mealBtn = rootView.findViewById(R.id.coachChatMealBtn);
        if (mealBtn != null) {
            mealBtn.setOnClickListener(new ChatButtonListener(this, 2));
        }

        // ── Camera button ────────────────────────────────
        View cameraBtn = rootView.findViewById(R.id.coachChatCameraBtn);
        if (cameraBtn != null) {
            cameraBtn.setOnClickListener(new ChatButtonListener(this, 3));
        }

        // ── Input IME Enter ───────────────────────────────
        inputView.setOnEditorActionListener((v, actionId, event) -> {
            // actionId 3 is EditorInfo.IME_ACTION_SEARCH, and a hardware Enter key is accepted
            // too. Returning true consumes the event so the editor does not also handle it.
            if (actionId == 3 || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) { sendMessage(); return true; }
            return false;
        });

        // ── Prefill ───────────────────────────────────────
        if (getArguments() != null) {
            // A non-empty prefill_prompt is placed in the input and sent on a later main-thread
            // turn through post, after onViewCreated has returned.
            String prefill = getArguments().getString("prefill_prompt");
            if (prefill != null && !prefill.isEmpty()) {
                inputView.setText(prefill);
                inputView.post(CoachChatFragment.this::sendMessage);
            }
        }
    }

    @Override
    public final void E() {
        // Sets G, then re-queries the memory badge and reloads history, so both are redone each
        // time E() runs.
        G = true;
        refreshMemoryStatus();
        loadHistory();
    }

    @Override
    public final void w(Bundle savedInstanceState) {
        // The superclass call runs first, then activityLauncher is created through L with a G_2
        // and a ResultDispatcher bound to this fragment.
        super.w(savedInstanceState);
        activityLauncher = L(
            new androidx.fragment.app.G_2(1),
            new ResultDispatcher(22, this)
        );
    }

    @Override
    public final void z() {
        // Bumping sessionEpoch, memoryEpoch and historyEpoch makes every outstanding callback
        // compare against stale values. After that, drafts, the dialog, the id sets and the
        // sending flag are reset, and both listeners are unregistered before their preference
        // fields are nulled.
        sessionEpoch++;
        memoryEpoch++;
        historyEpoch++;
        pendingSend = null;
        draftCache.clear();
        draftKeys.clear();
        if (dialog != null) dialog.dismiss();
        dialog = null;
        renderedIds.clear();
        failedIds.clear();
        sending = false;
        if (sessionPrefs != null) sessionPrefs.unregisterOnSharedPreferenceChangeListener(sessionPrefsListener);
        if (sportModePrefs != null) sportModePrefs.unregisterOnSharedPreferenceChangeListener(sportModeListener);
        sportModePrefs = null;
        sessionPrefs = null;
        G = true;
    }

    /**
     * The content description appends a localized suffix to the label, so accessibility services
     * read both the current state and what tapping the badge is for.
     */
    public static void setMemoryLabel(TextView badge, String labelText) {
        badge.setText(labelText);
        badge.setContentDescription(labelText + LanguageStrings.localize(LanguageText.app, "，管理 AI 记忆连接"));
    }

    // ═══════════════════════════════════════════════════════════
    // History & messages
    // ═══════════════════════════════════════════════════════════
    public final void loadHistory() {
        // Without a verified session no request is made; only the local welcome or reopen text is
        // shown.
        if (chatSession == null) {
            showWelcome();
            return;
        }
        // Three values are captured: req ties the response to this session, ordinal comes from a
        // fresh historyEpoch so later loads have higher numbers, and activeRequest records
        // replyEpoch at request time.
        final long req = sessionEpoch;
        final long ordinal = ++historyEpoch;
        final long activeRequest = replyEpoch;
        CoachApiClient client = CoachApiClient.getInstance(chatClient);
        // With a non-null session, sportType already passed this same check in onViewCreated; the
        // throw only repeats that precondition before building the path.
        if (!ActivityTypes.supportedTypes.contains(sportType)) {
            throw new IllegalArgumentException("unsupported_coach_sport");
        }
        // Asks for at most 30 entries for this sport; the owner id and token come from the current
        // session.
        client
            .getWithOwnerResult(
                StringFormat.concat("/coach/chat-history?limit=30&sport_type=", sportType),
                chatSession.ownerId,
                chatSession.token,
                new JsonResponseCallback(
                    this,
                    req,
                    ordinal,
                    activeRequest,
                    0
                )
            );
    }

    public final void showWelcome() {
        // Runs only on an empty list, so a reload after history has been rendered adds no second
        // greeting.
        if (messageList == null || messageList.getChildCount() != 0) return;
        if (sportType == null) {
            addSystemMessage(
                "运动类型或账号未确认，请从本人当前运动教练页重新打开。"
            );
            return;
        }
        // With no GuidePlan a generic greeting is used; otherwise the greeting is built from the
        // plan's owner and target.
        GuidePlan plan = GuidePlan.forKey(sportType);
        addSystemMessage(plan == null
            ? "你好。问我关于跑步的问题，我会参考本账号已保存的运动和对话；缺失的数据会明确说明。云记忆需要你单独授权连接。\n\n想记饮食？点输入框左边的 🍎 描述这餐，或 📷 拍张照，我帮你算热量并结合训练给补给建议。"
            : TextJoiner.join(new StringBuilder("你好，我是").append((String) plan.owner).append("教练。"),
              (String) plan.target,
              "\n我会参考本账号已提供的身体与运动资料，缺少依据时会说明；可讨论准备、运动中的调整和运动后恢复。\n训练目标仍由你确认，云记忆需要单独授权连接。"));
        // A non-blank outdoor context is shown as a second system message after the greeting;
        // whitespace-only text is skipped.
        if (outdoorContext != null && !outdoorContext.trim().isEmpty()) {
            addSystemMessage("本次提问的参考上下文：\n" + outdoorContext);
        }
    }

    public final void addSystemMessage(String text) {
        // An id of -1 means the bubble gets no tag, no feedback row and no report link; a null
        // retry text adds no retry button.
        addMessageBubble(text, -1, 0, "system", null);
    }

    public final void addMessageBubble(
        String text,
        long messageId,
        int initialVote,
        String source,
        String retryMessage
    ) {
        // Builds one reply bubble from top to bottom: source label, text, an optional retry
        // button, an optional training-preset badge, and, for positive ids, a vote and report row.
        LinearLayout bubble = new LinearLayout(O());
        bubble.setOrientation(LinearLayout.VERTICAL);
        // The tag is a boxed Long, which is what removeViewsWithTag compares against; bubbles with
        // id zero or below stay untagged.
        if (messageId > 0) bubble.setTag(messageId);
        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        bubbleParams.setMargins(0, 0, 0, dp(16));
        // The width is 88% of the screen width in pixels; for example, 1080 px gives (int) 950.4,
        // which is 950.
        bubbleParams.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.88);
        bubble.setLayoutParams(bubbleParams);

        Context ctx = O();
        TextView tag = new TextView(ctx);
        tag.setText(LanguageStrings.localize(ctx, "AI 生成"));
        tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        tag.setTypeface(null, Typeface.BOLD);
        tag.setTextColor(ColorResolver.getColor(ctx, R.color.withings_purple));
        tag.setPadding(RunShareHelper.dpFloatToPx(ctx, 8), RunShareHelper.dpFloatToPx(ctx, 3),
                RunShareHelper.dpFloatToPx(ctx, 8), RunShareHelper.dpFloatToPx(ctx, 3));
        tag.setBackgroundResource(R.drawable.bg_badge_orange);
        LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagParams.bottomMargin = RunShareHelper.dpFloatToPx(ctx, 6);
        tag.setLayoutParams(tagParams);
        // The localized placeholder set above is replaced here by the source label, so the label
        // shown depends only on source.
        tag.setText(TrainingPlanUtils.getSourceLabel(source));
        bubble.addView(tag);

        TextView payload = new TextView(O());
        // For rule_service_unavailable replies that contain certain raw error markers, including
        // "API 异常" or a "0 bpm" reading, the text is replaced with a fixed recovery notice. Any
        // other null text becomes an empty string.
        String bubbleText =
                "rule_service_unavailable".equals(source)
                    && text != null
                    && (text.toLowerCase(
                                    Locale.ROOT
                                )
                                .contains("deepseek")
                            || text.contains("API 异常")
                            || text.contains("0 bpm"))
                ? "教练正在恢复中。你的问题已保存在本次对话，可点击重试获取基础建议；缺失的距离、配速和心率不能当作零。"
                : text == null ? "" : text;
        payload.setText(bubbleText);
        payload.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        payload.setTextColor(ColorResolver.getColor(O(), R.color.text_primary));
        payload.setLineSpacing(0, 1.65f);
        payload.setPadding(dp(18), dp(14), dp(18), dp(14));
        payload.setBackgroundResource(R.drawable.bg_research_surface);
        bubble.addView(payload);
        // The button label depends on the id: a positive id means the question is saved
        // server-side, otherwise it reads as a plain resend. CoachClickListener receives the retry
        // text, the id and the button.
        if (retryMessage != null && !retryMessage.trim().isEmpty()) {
            TextView retryButton = new TextView(O());
            retryButton.setText(
                LanguageStrings.localize(
                    LanguageText.app,
                    messageId > 0
                        ? "重试 · 已保存问题，联网后会尝试补答"
                        : "重新发送"
                )
            );
            retryButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            retryButton.setTextColor(
                ColorResolver.getColor(
                    O(),
                    R.color.withings_purple
                )
            );
            retryButton.setMinHeight(dp(48));
            retryButton.setGravity(Gravity.CENTER_VERTICAL);
            retryButton.setPadding(
                dp(14),
                dp(4),
                dp(14),
                dp(4)
            );
            retryButton.setContentDescription(
                LanguageStrings.localize(
                    LanguageText.app,
                    "重试这次教练提问"
                )
            );
            retryButton.setOnClickListener(
                new CoachClickListener(
                    this,
                    retryMessage,
                    messageId,
                    retryButton
                )
            );
            bubble.addView(retryButton);
        }
        Preset presetMap = null;
        // Only model replies in running mode are scanned. The checks run in order and the first
        // match wins; for example, text containing both "tempo" and "easy" maps to "tempo".
        if ("running".equals(sportType) && "model".equals(source) && text != null) {
            String kw = text.toLowerCase();
            String mapped = null;
            if (kw.contains("6×400") || kw.contains("6x400") || kw.contains("间歇")) mapped = "interval_400";
            else if (kw.contains("lsd") || kw.contains("长距离")) mapped = "lsd";
            else if (kw.contains("节奏跑") || kw.contains("tempo")) mapped = "tempo";
            else if (kw.contains("法特莱克") || kw.contains("fartlek")) mapped = "fartlek";
            else if (kw.contains("渐进")) mapped = "progression";
            else if (kw.contains("恢复跑") || kw.contains("恢复")) mapped = "recovery";
            else if (kw.contains("原地") || kw.contains("室内") || kw.contains("跑步机")) mapped = "stationary";
            else if (kw.contains("轻松跑") || kw.contains("easy")) mapped = "easy";
            if (mapped != null) {
                // The mapped key is looked up among the built-in presets; if no preset has that
                // key, no badge is added.
                for (Object item : RunUploads.builtInPresets()) {
                    Preset preset = (Preset) item;
                    if (preset.key.equals(mapped)) { presetMap = preset; break; }
                }
            }
        }
        if (presetMap != null) {
            final Preset preset = presetMap;
            TextView planBadge = new TextView(O());
            planBadge.setText(LanguageStrings.localize(LanguageText.app, "加入我的训练 · ") + preset.name);
            planBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            planBadge.setTypeface(null, Typeface.BOLD);
            planBadge.setTextColor(ColorResolver.getColor(O(), R.color.withings_purple));
            planBadge.setPadding(dp(14), dp(8), dp(14), dp(8));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0x14FC4C02);
            bg.setStroke(dp(1), ColorResolver.getColor(O(), R.color.withings_purple));
            // A radius far larger than the badge height gives fully rounded ends, producing a pill
            // shape at any text length.
            bg.setCornerRadius(dp(999));
            planBadge.setBackground(bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(8);
            planBadge.setLayoutParams(lp);
            planBadge.setClickable(true);
            planBadge.setOnClickListener(new ActionClickListener(this, 28, preset));
            bubble.addView(planBadge);
        }

        // feedback row for messages with a valid message id
        if (messageId > 0) {
            LinearLayout fbRow = new LinearLayout(O());
            fbRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams fbParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fbParams.topMargin = dp(6);
            fbRow.setLayoutParams(fbParams);

            TextView up = new TextView(O());
            TextView down = new TextView(O());
            styleFeedbackButton(up, "👍", initialVote == 1);
            styleFeedbackButton(down, "👎", initialVote == -1);
            // styleFeedbackButton assigns LinearLayout.LayoutParams when none exist, so this cast
            // finds a non-null LinearLayout.LayoutParams.
            LinearLayout.LayoutParams downParams = (LinearLayout.LayoutParams) down.getLayoutParams();
            downParams.leftMargin = dp(8);

            // A one-element array shared by both vote listeners, so a vote cast on either button
            // is visible to the other; it starts at the vote loaded with the message.
            final int[] myVote = {initialVote};
            up.setOnClickListener(new VoteClickListener(this, myVote, up, down, messageId, 0));
            down.setOnClickListener(new VoteClickListener(this, myVote, down, up, messageId, 1));

            fbRow.addView(up);
            fbRow.addView(down);
            TextView report = new TextView(O());
            report.setText(LanguageStrings.localize(LanguageText.app, "举报"));
            report.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            report.setTextColor(ColorResolver.getColor(O(), R.color.workout_red));
            report.setPadding(dp(12), dp(4), dp(10), dp(4));
            report.setMinHeight(dp(44)); report.setGravity(Gravity.CENTER_VERTICAL);
            report.setContentDescription(LanguageStrings.localize(LanguageText.app, "举报这条教练回复"));
            report.setOnClickListener(
                    new ClickAction(
                        this,
                        messageId,
                        report,
                        1
                    ));
            fbRow.addView(report);
            bubble.addView(fbRow);
        }

        // The bubble is appended to the end of the list; restoreSavedReply relies on this to tag
        // the last child.
        messageList.addView(bubble);
        scrollToBottom();
    }

    public final void resendPending(
        final JSONObject body,
        final String prompt,
        final long req,
        final PendingCoachChat pending
    ) {
        // Stops unless the session is still valid for the client, the screen is active and req
        // still equals sessionEpoch, so a resend scheduled before a sport or account change is
        // dropped.
        if (
            chatSession == null ||
            !chatSession.isValidFor(chatClient) ||
            !isSessionActive() ||
            req != sessionEpoch
        )
            return;
        // The pending chat must belong to the same owner, account epoch and coach context; the
        // post then uses the pending record's own context, id and locale rather than the current
        // ones.
        if (
            !pending.matches(
                chatSession.ownerId,
                chatSession.epoch,
                coachRequest
            )
        ) return;
        CoachApiClient.getInstance(chatClient).postChatMessage(
            (CoachContext) pending.context,
            body,
            (String) pending.id,
            chatSession,
            (String) pending.locale,
            new TimedCallback(
                this,
                req,
                pending,
                prompt,
                body,
                9
            )
        );
    }

    public static void removeViewsWithTag(CoachChatFragment owner, long requestId) {
        // Ids of zero or below are never set as tags, so there is nothing to match.
        if (requestId <= 0 || owner.messageList == null)
            return;
        // Iterates from the end so removeViewAt does not shift the children still to be visited;
        // every child with a matching tag is removed.
        for (
            int ii = owner.messageList.getChildCount() - 1;
            ii >= 0;
            ii--
        ) {
            if (
                Long.valueOf(requestId).equals(
                    owner.messageList.getChildAt(ii).getTag()
                )
            ) {
                owner.messageList.removeViewAt(ii);
            }
        }
    }

    public static void restoreSavedReply(CoachChatFragment owner) {
        // Skipped while a send is in progress, so a restored question cannot appear next to the
        // one being sent.
        if (
            owner.chatSession == null ||
            owner.coachRequest == null ||
            !owner.isSessionActive() ||
            owner.sending
        ) return;
        PendingCoachChat pending =
            owner.chatStore.findPendingChat(
                owner.chatSession.ownerId,
                owner.chatSession.epoch,
                owner.coachRequest,
                null,
                null
            );
        if (pending == null) return;
        String pendingId = (String) pending.id;
        // Pending bubbles are tagged with the String id, unlike reply bubbles' Long tags; an
        // existing match means the question is already shown, which prevents duplicates on
        // repeated history loads.
        for (
            int ii = 0;
            ii < owner.messageList.getChildCount();
            ii++
        ) {
            if (pendingId.equals(
                owner.messageList.getChildAt(ii).getTag()
            )) return;
        }
        owner.addMessageBubble(
            owner.getString(R.string.coach_chat_pending_question),
            -1,
            0,
            "system",
            (String) pending.text
        );
        // addMessageBubble appended the bubble, so the last child is the one just created, and it
        // receives the pending id as its tag.
        owner.messageList.getChildAt(
            owner.messageList.getChildCount() - 1
        ).setTag(pendingId);
        // The saved question is only put back into an empty input, so text the user has already
        // typed is kept.
        if (
            owner.inputView.getText()
                .toString()
                .isEmpty()
        ) {
            owner.inputView.setText((String) pending.text);
        }
    }

    public final void scrollToBottom() {
        // Posted to the scroll view's queue, so the scroll runs after the current call returns
        // rather than inline.
        scrollView.post(new ActionRunnable(this, 0));
    }

    // True while the view is attached and the request belongs to the current session.
    public final boolean isCurrentRequest(long req) {
        // Both onViewCreated and z() bump sessionEpoch, so any request captured before either of
        // them fails the req comparison even if the other checks pass.
        return
            s() &&
            I != null &&
            req == sessionEpoch &&
            chatSession != null &&
            chatSession.isValidFor(chatClient) &&
            isSessionActive();
    }

    public final boolean isSessionActive() {
        // Also false when the sport mode changed after the view was created; for example,
        // sportType "running" fails once the current mode reports anything else.
        return !loading &&
                m() != null &&
                sportType != null &&
                sportType.equals(CoachHelpers.getCurrentSportMode(O()));
    }

    // ═══════════════════════════════════════════════════════════
    // Utilities
    // ═══════════════════════════════════════════════════════════

    public final int dp(float value) {
        // Rounds to the nearest pixel; for example, density 2.75 turns dp(11) into 30.25, which
        // rounds to 30.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void postJson(String path, JSONObject body) {
        // The req captured here travels with the path and body to WeeklyDraftHolder, which handles
        // the result.
        if (chatSession == null || !chatSession.isValidFor(chatClient)) return;
        final long req = sessionEpoch;
        CoachApiClient.getInstance(chatClient)
            .postToSession(path, body, chatSession.ownerId, chatSession.token,
                new WeeklyDraftHolder(this, req, path, body, 12, false));
    }

    public final Intent buildPlanBuilderIntent() {
        // Reads chatSession without a null check; dispatchAction only calls this after
        // isCurrentRequest has confirmed the session is non-null.
        return new Intent(O(), CoachPlanBuilderActivity.class)
            .putExtra("coach_domain", sportType)
            .putExtra(
                "chat_plan_owner",
                chatSession.ownerId
            )
            .putExtra(
                "chat_plan_epoch",
                chatSession.epoch
            );
    }

    public final void removeTypingIndicator() {
        // Clearing the field makes a second call do nothing.
        if (typingIndicator != null) {
            messageList.removeView(typingIndicator);
            typingIndicator = null;
        }
    }

    public final void styleFeedbackButton(TextView button, String emoji, boolean active) {
        button.setText(emoji); button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // Active buttons are fully opaque and inactive ones are drawn at 40% opacity; the vote
        // state is shown only through alpha.
        button.setPadding(dp(10), dp(4), dp(10), dp(4)); button.setAlpha(active ? 1f : 0.4f);
        if (button.getLayoutParams() == null)
            button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public final void submitFeedback(int score, long messageId) {
        JSONObject body = new JSONObject();
        try { body.put("score", score); } catch (JSONException ignored) { }
        // The body is built first, but nothing is posted without a session valid for the client;
        // the message id goes directly into the path.
        if (chatSession == null || !chatSession.isValidFor(chatClient)) return;
        CoachApiClient.getInstance(chatClient).postToSession(
            "/coach/chat/" + messageId + "/feedback", body, chatSession.ownerId, chatSession.token,
            new FeedbackCallback(20));
    }

    public final void styleToneChip(TextView chip, boolean active) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(999));
        // The active chip gets a filled background with white text, and inactive chips get a
        // transparent background with coloured text.
        if (active) {
            bg.setColor(ColorResolver.getColor(O(), R.color.withings_purple));
            chip.setTextColor(0xFFFFFFFF);
        } else {
            bg.setColor(Color.TRANSPARENT);
            chip.setTextColor(ColorResolver.getColor(O(), R.color.workout_red));
        }
        chip.setBackground(bg);
    }

    public final void addTypingIndicator() {
        typingIndicator = new TextView(O());
        typingIndicator.setText("· · ·");
        typingIndicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        typingIndicator.setLetterSpacing(0.2f);
        typingIndicator.setTextColor(ColorResolver.getColor(O(), R.color.text_secondary));
        typingIndicator.setPadding(dp(18), dp(14), dp(18), dp(14));
        typingIndicator.setBackgroundResource(R.drawable.bg_research_surface);
        // Fixed at 80 dp wide, unlike reply bubbles, which scale with the screen width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(80), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(16));
        typingIndicator.setLayoutParams(params);
        messageList.addView(typingIndicator);
        scrollToBottom();
    }

    public final void addUserBubble(String text) {
        LinearLayout bubble = new LinearLayout(O());
        bubble.setOrientation(LinearLayout.HORIZONTAL);
        bubble.setGravity(Gravity.END);
        // The outer row fills the width and uses END gravity, so the inner text box, capped at 78%
        // of the screen width, sits against the trailing edge.
        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bubbleParams.setMargins(0, 0, 0, dp(12));
        bubble.setLayoutParams(bubbleParams);

        TextView body = new TextView(O());
        body.setText(text);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        body.setTypeface(null, Typeface.BOLD);
        body.setTextColor(0xFFFFFFFF);
        body.setLineSpacing(0, 1.5f);
        body.setPadding(dp(18), dp(12), dp(18), dp(12));
        body.setBackgroundResource(R.drawable.bg_research_surface_selected);
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyParams.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.78);
        bodyParams.gravity = Gravity.END;
        body.setMaxWidth((int)(getResources().getDisplayMetrics().widthPixels * 0.78));
        bubble.addView(body);
        messageList.addView(bubble);
        scrollToBottom();
    }

    public final void hideHint() {
        if (hintHidden) return;
        hintHidden = true;
        // hintHidden is set before the lookup, so a missing panel is not searched for again.
        View vigilancePanel = P().findViewById(R.id.coachChatHintPanel);
        if (vigilancePanel != null)
            vigilancePanel.setVisibility(View.GONE);
    }

    public final void handleAction(CoachProposal action, long req) {
        // Proposals for a sport other than the current one, or arriving after the session changed,
        // are ignored.
        if (!isCurrentRequest(req) || !sportType.equals(action.domain)) return;
        // Proposals without a confirmed payload are dispatched immediately; those with one first
        // go through runWhenReady for the "ai_training" feature.
        if (action.confirmedPayload() == null) {
            dispatchAction(action, req);
        } else {
            runWhenReady("ai_training", new TaskRunnable(this, action, req, 25));
        }
    }

    public final void dispatchAction(CoachProposal action, long req) {
        // The checks are repeated because this can run later, after the asynchronous access check,
        // when the session may have changed.
        if (!isCurrentRequest(req) || !sportType.equals(action.domain)) return;
        JSONObject payload = action.confirmedPayload();
        if (payload == null) {
            String type = action.type;
            // Payload-free proposals only open screens; an unrecognized type does nothing, and
            // open_sport_preparation applies only to outdoor sports.
            if ("open_training_calendar".equals(type)) {
                Intent intent = new Intent(O(), PreWorkoutScheduleActivity.class)
                    .putExtra("coach_domain", sportType);
                String weekStart = action.copyParameters().optString("week_start", "");
                if (!weekStart.isEmpty())
                    intent.putExtra("plan_week_start", weekStart);
                startActivity(intent);
            } else if ("open_routes".equals(type)) {
                startActivity(new Intent(O(), SubScreenActivity.class).putExtra("screen", "routes"));
            } else if ("open_sport_preparation".equals(type) && RelayHelpers.isOutdoorActivity(sportType)) {
                startActivity(OutdoorPlanActivity.createIntent(O(), sportType));
            } else if ("open_plan_builder".equals(type) || "open_plan_draft".equals(type)) {
                Intent intent = buildPlanBuilderIntent()
                    .putExtra("chat_plan_prefill", action.copyParameters().toString());
                String draftId = action.copyParameters().optString("draft_id", "");
                // The draft id is forwarded only when it is 5 to 100 characters of letters,
                // digits, underscores or hyphens; for example, "ab12" is dropped while the prefill
                // is still passed.
                if (draftId.matches("[A-Za-z0-9_-]{5,100}"))
                    intent.putExtra("chat_plan_draft_id", draftId);
                startActivity(intent);
            }
            return;
        }
        // add returns false for an id already in the set, so each proposal is posted at most once
        // until z() clears the set.
        if (!draftKeys.add(action.proposalId))
            return;
        JSONObject body = (JSONObject) draftCache.get(action.proposalId);
        if (body == null) {
            draftCache.put(action.proposalId, payload);
            body = payload;
        }
        // The "plan.draft" operation creates a draft; any other operation refines the draft named
        // by draft_id. For example, with running the create path is
        // "/coach/plan/drafts?domain=running".
        String path = "plan.draft".equals(action.operation)
            ? "/coach/plan/drafts?domain=" + sportType
            : "/coach/plan/drafts/" + action.copyParameters().optString("draft_id") +
              "/refine?domain=" + sportType;
        // The status line is added before the request, so it appears even when the post later
        // fails.
        addSystemMessage("正在核对这项草稿操作；尚未采用、预约或开练。");
        CoachApiClient.getInstance(chatClient)
            .postToSession(
                path,
                body,
                chatSession.ownerId,
                chatSession.token,
                new CallbackDispatcher(this, req, action, 16)
            );
    }

    public final void sendMessage() {
        // Ignored while a send is in progress, or when the input is missing or blank after
        // trimming; the untrimmed text is what gets submitted.
        if (sending || inputView == null || TextUtils.isEmpty(inputView.getText().toString().trim())) return;
        final String userMessage = inputView.getText().toString();
        runWhenReady("ai_coach", new InputSubmitTask(this, userMessage, 1));
    }

    public final void runWhenReady(String feature, Runnable action) {
        if (!s() || I == null) return;
        long req = sessionEpoch;
        RunShareHelper.requirePaidAccess(k(), feature, new GuardedRunnable(this, req, action, 1));
    }

    public final void runOnUi(Runnable action, long req) {
        Activity activity = k();
        // Needs both s() and a non-null activity from k(); the action runs on the UI thread inside
        // a GuardedRunnable carrying req.
        if (!s() || activity == null) return;
        activity.runOnUiThread(new GuardedRunnable(this, req, action, 0));
    }

    public final void refreshMemoryStatus() {
        if (I == null) return;
        // Each refresh takes a new epoch, which is passed to the callback together with the badge
        // view, so an older lookup's result carries a lower number.
        final long epoch = ++memoryEpoch;
        TextView everme = I.findViewById(R.id.coachChatEvermeBadge);
        // Without a valid session the badge falls back to the sign-in label and no request is
        // sent.
        if (chatSession == null || !chatSession.isValidFor(chatClient)) {
            setMemoryLabel(everme, "AI 记忆 · 登录后连接");
            return;
        }
        setMemoryLabel(everme, "AI 记忆 · 查询中");
        final long req = sessionEpoch;
        CoachApiClient.getInstance(chatClient)
            .getWithOwner(
                "/integrations/everme",
                chatSession.ownerId,
                chatSession.token,
                new DispatchingCallback(
                    this,
                    req,
                    epoch,
                    everme,
                    5
                )
            );
    }

    public static void addRetryRow(
        CoachChatFragment owner,
        CoachProposal action,
        long actionEpoch,
        String message
    ) {
        // The explanation is added as a system bubble, and the retry link is then added directly
        // to messageList as its own row rather than inside that bubble.
        owner.addSystemMessage(message);
        TextView retry =
            new TextView(
                owner.O()
            );
        retry.setText(LanguageStrings.localize(LanguageText.app, "核对并重试这项草稿操作"));
        retry.setTextColor(
            ColorResolver.getColor(
                owner.O(),
                R.color.withings_purple
            )
        );
        retry.setPadding(
            owner.dp(16),
            owner.dp(12),
            owner.dp(16),
            owner.dp(12)
        );
        // ClickAction receives the epoch captured when the action was dispatched, together with
        // the proposal, so a later tap can be compared with the session at that time.
        retry.setOnClickListener(
            new ClickAction(
                owner,
                actionEpoch,
                action,
                0
            )
        );
        owner.messageList.addView(retry);
        owner.scrollToBottom();
    }

}
