/*
 * Builds and runs a daily water-intake screen in code: a summary with a progress bar, preset and
 * custom intake buttons, a goal dialog, a retry control and today's log list. Each network call
 * captures requestSeq and an Account snapshot, and requestSeq is bumped on view creation and
 * destruction, so isCurrent rejects replies meant for an older view. A new intake is built once as
 * pendingWater and kept until it is saved. addWater refuses new entries while that payload exists,
 * so a retry resends the identical payload. saveInProgress allows one save at a time, and
 * onSaveInstanceState carries the pending entry across recreation, keyed to the owner id and a
 * token hash.
 */
package app.ui4;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import callback.ResultHandler;
import compat.ColorResolver;
import com.example.relay_apk.ui.DispatchRunnable;
import app.journey.TextJoiner;
import app.backup.AppUtils;
import app.ui.dialog.DialogBuilder;
import app.achievements.WeeklyDraftHolder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.dispatch.ActionDispatcher;
import app.map.RecordSupport;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 喝水记录页: 今日总量与进度条, 快捷加一杯 (+250/+500/+100), 自定义饮水量, 设置每日目标,
 * 重试上一条未保存的补水记录, 以及今日记录列表 (长按条目).
 */
public class WaterLogFragment extends androidx.fragment.app.u_2 {

    /**
     * Set in onCreateView. account is cleared in onDestroyView, and isCurrent compares each
     * callback's snapshot to it by reference.
     */
    public CoachApiClient api;
    public SessionManager session;
    public Account account;
    /**
     * Generation counter, incremented in onCreateView and onDestroyView and captured by each
     * request, so a reply to a superseded view fails isCurrent.
     */
    public long requestSeq;

    /**
     * Created in onCreateView and nulled in onDestroyView. renderSummary tests only summaryText,
     * relying on all four views being set and cleared together.
     */
    public TextView summaryText;
    public TextView statusText;
    public ProgressBar progressBar;
    public LinearLayout logContainer;

    /**
     * The unsaved intake payload and the account it was built for. Both are set together in
     * addWater or on restore, and this class clears them together when that account is no longer
     * valid.
     */
    public JSONObject pendingWater;
    public Account pendingAccount;

    public TextView retryButton;
    /**
     * The amount or goal dialog currently shown, dismissed in onDestroyView so it does not outlive
     * its view.
     */
    public AlertDialog dialog;

    /**
     * Set by retryPendingSave and saveGoal and reset in onDestroyView. While it is true, the
     * presets, the retry control and the dialog openers return early.
     */
    public boolean saveInProgress = false;
    public boolean requestPending = false;
    /**
     * Last known daily goal, overwritten by each summary and used to prefill the goal dialog. It
     * is 2000 until a summary arrives.
     */
    public int goalMl = 2000;

    /**
     * Static so callbacks can render a server summary into a given fragment, and it returns at
     * once if the view is gone. Example: total_ml 1500, goal_ml 2000 and pct 75 give "1500 / 2000
     * ml" and "还差 500 ml". A pct of 100 or more shows the goal-reached text instead. Missing keys
     * default to a total of 0, a goal of 2000 and 0 percent.
     */
    public static void renderSummary(WaterLogFragment fragment, JSONObject summary) {
        if (fragment.summaryText == null) {
            return;
        }
        int totalMl = summary.optInt("total_ml", 0);
        int goalMl = summary.optInt("goal_ml", 2000);
        fragment.goalMl = goalMl;
        int pct = summary.optInt("pct", 0);
        fragment.summaryText.setText(totalMl + " / " + goalMl + " ml");
        String hint = summary.optString("goal_hint", "");
        String status = pct >= 100 ? "今日已达标 👍"
                : ("还差 " + Math.max(0, goalMl - totalMl) + " ml");
        // A non-empty goal_hint is appended after a separator, and an empty one leaves the status
        // text alone.
        fragment.statusText.setText(hint.isEmpty() ? status : TextJoiner.concat(status, " · ", hint));
        // pct is passed unclamped. ProgressBar limits it to the max of 100 set in onCreateView, so
        // 130 shows a full bar.
        fragment.progressBar.setProgress(pct);

        // The list is rebuilt from scratch on every render, so repeated loads never duplicate
        // rows.
        fragment.logContainer.removeAllViews();
        JSONArray logs = summary.optJSONArray("logs");
        // A missing or empty logs array yields a single hint line and no rows.
        if (logs == null || logs.length() == 0) {
            TextView empty = new TextView(fragment.requireContext());
            empty.setText(LanguageStrings.localize(LanguageText.app, "还没记录,点上面加一杯吧"));
            empty.setTextSize(13);
            empty.setTextColor(ColorResolver.getColor(fragment.requireContext(), 2131034927));
            empty.setPadding(0, fragment.dp(6), 0, 0);
            fragment.logContainer.addView(empty);
            return;
        }
        // Uses one formatter per render, in the device's default locale and time zone.
        DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Walks the array from the last element to the first, so the last entry sent is listed
        // first. Null elements are skipped.
        for (int i = logs.length() - 1; i >= 0; i--) {
            JSONObject item = logs.optJSONObject(i);
            if (item == null) {
                continue;
            }
            LinearLayout row = new LinearLayout(fragment.requireContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, fragment.dp(10), 0, fragment.dp(10));

            TextView timeText = new TextView(fragment.requireContext());
            String raw = item.optString("logged_at", "");
            String formatted = null;
            try {
                // A parsed instant is shown as local HH:mm. A null result or any exception leaves
                // formatted null for the fallback below.
                Instant instant = AppUtils.parseInstant(raw);
                if (instant != null) {
                    formatted = timeFormat.format(new Date(instant.toEpochMilli()));
                }
            } catch (Exception ignored) {
            }
            // 无法解析时退回截取原始时间串中的 HH:mm
            if (formatted == null) {
                // For an ISO-style string of 16 or more characters, characters 11 to 15 are the
                // hour and minute, so "…T08:30:00Z" shows "08:30". Shorter strings are shown
                // whole.
                formatted = raw.length() >= 16 ? raw.substring(11, 16) : raw;
            }
            timeText.setText(formatted);
            timeText.setTextSize(13);
            timeText.setTextColor(ColorResolver.getColor(fragment.requireContext(), 2131034927));
            timeText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(timeText);

            TextView amountText = new TextView(fragment.requireContext());
            amountText.setText("+" + item.optInt("ml", 0) + " ml");
            amountText.setTextSize(14);
            amountText.setTypeface(null, android.graphics.Typeface.BOLD);
            amountText.setTextColor(ColorResolver.getColor(fragment.requireContext(), 2131034925));
            row.addView(amountText);

            // A missing id becomes 0. The long-press listener receives the fragment, this id and
            // kind 0.
            int logId = item.optInt("id", 0);
            row.setOnLongClickListener(new DeleteLongClickListener(fragment, logId, 0));
            fragment.logContainer.addView(row);

            View divider = new View(fragment.requireContext());
            divider.setBackgroundColor(ColorResolver.getColor(fragment.requireContext(), 2131034235));
            // Each row is followed by a full-width divider 1 pixel high.
            fragment.logContainer.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    /**
     * Posts the action to the UI thread, wrapped in a DispatchRunnable together with the fragment,
     * snapshot and sequence. When the fragment has no activity, the action is dropped without
     * running.
     */
    public static void runWhenActive(WaterLogFragment fragment, Account snapshot, long seq, Runnable action) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new DispatchRunnable(fragment, snapshot, seq, action, 11));
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Bumping the sequence first invalidates any reply still pending from a previous view of
        // this fragment.
        requestSeq += 1L;
        session = new SessionManager(requireContext());
        account = Account.fromSession(session);
        api = CoachApiClient.getInstance(session);
        // 恢复重建前保存的待重试记录, 仅当账号与令牌指纹一致时才接受.
        if (savedInstanceState != null && savedInstanceState.containsKey("pending_water")
                && account != null && savedInstanceState.getLong("pending_owner", -1L) == account.ownerId
                && RecordSupport.sha256Hex(account.token).equals(savedInstanceState.getString("pending_fingerprint"))) {
            try {
                pendingWater = new JSONObject(savedInstanceState.getString("pending_water"));
                pendingAccount = account;
            } catch (Exception e) {
                // A malformed stored string drops both fields rather than leaving a half-restored
                // pair.
                pendingWater = null;
                pendingAccount = null;
            }
        }
        // This check also covers an entry kept on this instance from an earlier view: if its
        // account is no longer valid for the session, both fields are dropped and the retry
        // control stays hidden.
        if (pendingAccount != null && !pendingAccount.isValid(session)) {
            pendingWater = null;
            pendingAccount = null;
        }

        ScrollView scroller = new ScrollView(requireContext());
        scroller.setBackgroundColor(ColorResolver.getColor(requireContext(), 2131034160));

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(20), dp(20), dp(28));
        scroller.addView(root);

        summaryText = new TextView(requireContext());
        summaryText.setText("—");
        summaryText.setTextSize(46);
        summaryText.setTypeface(null, android.graphics.Typeface.BOLD);
        summaryText.setTextColor(ColorResolver.getColor(requireContext(), 2131034137));
        root.addView(summaryText);

        statusText = new TextView(requireContext());
        statusText.setText(LanguageStrings.localize(LanguageText.app, "加载中…"));
        statusText.setTextSize(13);
        statusText.setTextColor(ColorResolver.getColor(requireContext(), 2131034927));
        statusText.setPadding(0, dp(2), 0, dp(14));
        // Tapping the status line reloads without a completion task.
        statusText.setOnClickListener(v -> loadToday(null));
        root.addView(statusText);

        progressBar = new ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.getProgressDrawable().setColorFilter(ColorResolver.getColor(requireContext(), 2131034137), PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams pbp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(10));
        progressBar.setLayoutParams(pbp);
        root.addView(progressBar);

        root.addView(sectionHeader(LanguageStrings.localize(LanguageText.app, "加一杯")));
        LinearLayout quick = new LinearLayout(requireContext());
        quick.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(quick);
        quick.addView(presetButton(250, LanguageStrings.localize(LanguageText.app, "💧 一杯")));
        quick.addView(presetButton(500, LanguageStrings.localize(LanguageText.app, "🥤 大杯")));
        quick.addView(presetButton(100, "＋100"));

        TextView custom = sectionHeader(LanguageStrings.localize(LanguageText.app, "＋ 自定义饮水量"));
        custom.setId(2131231186);
        custom.setMinHeight(dp(48));
        custom.setOnClickListener(v -> showAmountDialog(false));
        root.addView(custom);

        TextView goal = sectionHeader(LanguageStrings.localize(LanguageText.app, "设置每日目标"));
        goal.setId(2131231187);
        goal.setMinHeight(dp(48));
        goal.setOnClickListener(v -> showAmountDialog(true));
        root.addView(goal);

        retryButton = sectionHeader(LanguageStrings.localize(LanguageText.app, "重试上一条补水记录"));
        retryButton.setId(2131231189);
        retryButton.setMinHeight(dp(48));
        // Shown only when an unsaved entry was restored or kept from an earlier view.
        retryButton.setVisibility(pendingWater != null ? View.VISIBLE : View.GONE);
        retryButton.setOnClickListener(v -> retryPendingSave());
        root.addView(retryButton);

        root.addView(sectionHeader(LanguageStrings.localize(LanguageText.app, "今日记录")));
        logContainer = new LinearLayout(requireContext());
        logContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(logContainer);

        SwipeRefreshLayout swipe = new SwipeRefreshLayout(requireContext(), null);
        swipe.setColorSchemeColors(ColorResolver.getColor(requireContext(), 2131034137));
        swipe.addView(scroller);
        swipe.setOnRefreshListener(new ActionDispatcher(this, 26, swipe));
        return swipe;
    }

    /**
     * Returns the account only while it is valid for the session, and null otherwise. Every
     * request starter except saveGoal goes through it.
     */
    public final Account activeAccount() {
        return account != null && account.isValid(session) ? account : null;
    }

    /** dp → px. */
    public final int dp(float value) {
        // Example: at density 2.75, dp(20) = round(55.0) = 55 px and dp(6) = round(16.5) = 17 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onDestroyView() {
        // Bumping the sequence and nulling account make every reply still in flight fail
        // isCurrent. pendingWater and pendingAccount are kept, so a later view of this instance
        // can still retry.
        requestSeq += 1L;
        account = null;
        // Reset so the next view is not locked out by a save whose reply will now be ignored.
        saveInProgress = false;
        summaryText = null;
        statusText = null;
        progressBar = null;
        logContainer = null;
        retryButton = null;
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
        super.onDestroyView();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads on every resume, including the first one after onCreateView.
        loadToday(null);
    }

    /** 保存待重试记录及其账号指纹, 重建后只在同一账号下恢复. */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Nothing is written unless both fields are present. The token is stored only as its
        // SHA-256 hex, which onCreateView compares against the current token.
        if (pendingWater != null && pendingAccount != null) {
            outState.putString("pending_water", pendingWater.toString());
            outState.putLong("pending_owner", pendingAccount.ownerId);
            outState.putString("pending_fingerprint", RecordSupport.sha256Hex(pendingAccount.token));
        }
    }

    /** 请求序号与账号快照都仍然有效时才接受回调结果. */
    public final boolean isCurrent(long seq, Account snapshot) {
        // The snapshot must be the very object held in account, which onDestroyView nulls.
        // Example: a request started at seq 3 whose reply arrives after the view is destroyed and
        // recreated (seq now 5) is rejected.
        return seq == requestSeq && snapshot == account && snapshot.isValid(session);
    }

    /** loadToday under the name the swipe refresh calls it by. */
    public final void refresh(RefreshStopTask onDone) {
        loadToday(onDone);
    }

    public final void loadToday(RefreshStopTask onDone) {
        // Each early return still runs onDone, so the caller's completion task runs whether or not
        // a request is sent.
        if (api == null) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        Account snapshot = activeAccount();
        if (snapshot == null) {
            if (onDone != null) {
                onDone.run();
            }
            return;
        }
        // The sequence, snapshot and onDone travel with the reply handler (kind 13).
        long seq = requestSeq;
        api.getWithOwner("/nutrition/water/today", snapshot.ownerId, snapshot.token,
                new WeeklyDraftHolder(this, snapshot, seq, onDone, 13));
    }


    public final TextView presetButton(int ml, String label) {
        TextView button = new TextView(requireContext());
        button.setText(label);
        button.setTextSize(15);
        button.setTypeface(null, android.graphics.Typeface.BOLD);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(ColorResolver.getColor(requireContext(), 2131034137));
        button.setPadding(dp(12), dp(14), dp(12), dp(14));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0x14FC4C02);
        background.setStroke(dp(1), ColorResolver.getColor(requireContext(), 2131034137));
        background.setCornerRadius(dp(14));
        button.setBackground(background);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(0, 0, dp(10), 0);
        button.setLayoutParams(lp);
        // Each button captures its own amount and goes through addWater like any other entry.
        button.setOnClickListener(v -> addWater(ml));
        return button;
    }

    public final TextView sectionHeader(String text) {
        TextView header = new TextView(requireContext());
        header.setText(text);
        header.setTextSize(12);
        header.setTypeface(null, android.graphics.Typeface.BOLD);
        header.setTextColor(ColorResolver.getColor(requireContext(), 2131034926));
        header.setLetterSpacing(0.05f);
        header.setPadding(0, dp(22), 0, dp(10));
        return header;
    }

    public final void retryPendingSave() {
        // Returns silently while a save is running or when there is nothing to resend.
        if (saveInProgress || pendingWater == null) {
            return;
        }
        Account snapshot = activeAccount();
        // Both the current account and the account the entry was built for must still be valid.
        // The request itself uses the current snapshot's owner id and token.
        if (snapshot == null || pendingAccount == null || !pendingAccount.isValid(session)) {
            return;
        }
        long seq = requestSeq;
        // Set before the post so taps during the request are ignored.
        saveInProgress = true;
        retryButton.setText(LanguageStrings.localize(LanguageText.app, "正在保存补水记录…"));
        retryButton.setVisibility(View.VISIBLE);
        // Posts the stored payload unchanged, with the same random id and timestamp, on every
        // attempt.
        api.postToSession("/nutrition/water", pendingWater, snapshot.ownerId, snapshot.token,
                new WaterSaveCallback(this, snapshot, seq, 0));
    }

    public final void addWater(int ml) {
        if (saveInProgress) {
            return;
        }
        // Only one unsaved entry exists at a time, and the user must retry it before adding
        // another.
        if (pendingWater != null) {
            TextJoiner.showToast(LanguageText.app, "请先重试上一条记录，系统会避免重复添加", requireContext(), 1);
            return;
        }
        Account snapshot = activeAccount();
        if (snapshot == null) {
            TextJoiner.showToast(LanguageText.app, "请先登录", requireContext(), 0);
            return;
        }
        try {
            // Builds the payload once from a random UUID, the current instant under logged_at and
            // the amount, bounded to the range 1 to 5000, which the 100, 250 and 500 presets fall
            // within. Any exception is reported as an invalid amount and leaves no pending entry.
            pendingWater = RecordSupport.buildEventPayload(UUID.randomUUID().toString(), Instant.now(), "logged_at")
                    .put("ml", RecordSupport.parseBoundedInt(1, 5000, String.valueOf(ml), "饮水量"));
            pendingAccount = snapshot;
        } catch (Exception e) {
            TextJoiner.showToast(LanguageText.app, "饮水量无效", requireContext(), 0);
            return;
        }
        // The first send takes the retry path, so a failed first attempt is later resent with the
        // same payload.
        retryPendingSave();
    }

    /**
     * The caller supplies the snapshot and sequence captured when the dialog opened. The input and
     * the positive and neutral buttons are disabled here, and nothing in this method re-enables
     * them; the reply handler (kind 10) receives the dialog and status view.
     */
    public final void saveGoal(JSONObject payload, Account snapshot, long seq, AlertDialog dialog,
                          EditText textBox, TextView statusBox) {
        if (saveInProgress) {
            return;
        }
        saveInProgress = true;
        textBox.setEnabled(false);
        statusBox.setText(LanguageStrings.localize(LanguageText.app, "正在保存目标…"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
        api.patchWithOwner("/nutrition/water/goal", payload, snapshot.ownerId, snapshot.token,
                new ResultHandler(this, snapshot, seq, dialog, statusBox, 10));
    }

    public final void showAmountDialog(boolean goalMode) {
        if (saveInProgress) {
            return;
        }
        Account snapshot = activeAccount();
        if (snapshot == null) {
            TextJoiner.showToast(LanguageText.app, "请先登录", requireContext(), 0);
            return;
        }
        long seq = requestSeq;
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(8), dp(20), 0);
        EditText input = new EditText(requireContext());
        input.setId(goalMode ? 2131231188 : 2131231185);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Accepts at most four digits, so the field holds up to 9999. The hint states the allowed
        // ranges: 250 to 6000 for a goal and 1 to 5000 for an intake.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        input.setHint(LanguageStrings.localize(LanguageText.app, goalMode ? "每日目标（250–6000 ml）" : "本次饮水量（1–5000 ml）"));
        if (goalMode) {
            // Goal mode starts from the last goal seen, which is 2000 before any summary.
            input.setText(String.valueOf(goalMl));
        }
        content.addView(input);

        TextView status = new TextView(requireContext());
        content.addView(status);

        DialogBuilder builder = new DialogBuilder(requireContext());
        String title = LanguageStrings.localize(LanguageText.app, goalMode ? "自定义每日补水目标" : "记录自定义饮水量");
        androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.params;
        params.d = title;
        params.t = content;
        // The buttons are created with null listeners. The show listener below receives the
        // dialog, input, status view, snapshot and mode.
        builder.setPositiveButton(LanguageStrings.localize(LanguageText.app, "保存"), null);
        builder.setNegativeButton(LanguageStrings.localize(LanguageText.app, "取消"), null);
        // Amount mode passes a null label, so only goal mode offers a neutral button.
        builder.setNeutralButton(goalMode ? LanguageStrings.localize(LanguageText.app, "恢复估算目标") : null, null);
        // Kept in the field so onDestroyView can dismiss it.
        dialog = builder.buildDialog();
        AlertDialog current = dialog;
        // A one-element array gives the show listener a mutable slot for a payload.
        final JSONObject[] saveButtonPayload = new JSONObject[1];
        current.setOnShowListener(new GoalDialogShowListener(seq, input, status, current, snapshot, this, goalMode,
                saveButtonPayload));
        current.show();
    }
}
