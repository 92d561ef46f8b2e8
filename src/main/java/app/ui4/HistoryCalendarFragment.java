/*
 * Builds a month calendar screen entirely in code and fills it with the signed-in owner's runs.
 * refreshCalendar reads the owner and account, increments loadGeneration, clears monthSummary,
 * draws the bare grid and starts a paged local read through loadRunsForMonth, whose
 * MonthDataCallback carries the accumulated local runs onward; loadRunsPage requests cloud pages,
 * and their replies go to SyncEvent. isStillCurrent compares a reply's view, owner, account, month
 * and generation with the current fields, so a callback can discard a reply from an older load.
 * Taps on days, runs and the manual-entry dialog go through isStateValid, isLoggableDay,
 * onRunClicked and showAddWorkoutDialog.
 */
package app.ui4;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.u_2;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.achievements.AppSupport;
import app.dispatch.ActionDispatcher;
import app.i18n.LanguageText;
import app.intercom.PrefChangeListener;
import app.journey.ActionClickListener;
import app.plan.SyncEvent;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.workout.CoachHelpers;

import com.example.relay_apk.ui.MultiActionClickListener;
import com.example.relay_apk.ui.RunDetailActivity;
import com.example.relay_apk.ui.RunSyncDispatcher;
import com.example.relay_apk.ui.SaveRunActivity;
import com.example.relay_apk.ui.widget.ShareRecapView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;

/**
 * Training calendar: one month of runs, local records first and then the account's cloud pages,
 * grouped by day. A day opens its runs; today's empty days take a manual entry.
 */
public final class HistoryCalendarFragment extends u_2 {
    /**
     * The status line is found by this tag instead of being kept in a field, so the static
     * setOptionalText can reach it from just a root view.
     */
    private static final String STATUS_TAG = "calendar_status";
    /**
     * Used both as the local page size and as the cloud request's limit parameter.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * Compared by identity in isStillCurrent and renderCalendar, so work started for an earlier
     * view does nothing; z() sets it to null.
     */
    public View rootView;
    /**
     * Replaced by every showAddWorkoutDialog call, so only the newest dialog's note field is
     * reachable here.
     */
    public EditText notesInput;
    public YearMonth displayedMonth;
    /**
     * Incremented by every refresh and by z(); a reply carrying any older value fails
     * isStillCurrent.
     */
    public long loadGeneration;
    /**
     * The user key read at the last refresh; when it is null the calendar only prompts for sign-in
     * and loads nothing.
     */
    public String ownerNamespace;
    /**
     * Compared by reference in isStillCurrent, so a new Account object makes older replies stale
     * even for the same user; when it is null, isLoggableDay refuses every day.
     */
    public Account cache;
    /**
     * Null until a load fills it; renderCalendar then shows no stats text and no day marks.
     */
    public MonthSchedule monthSummary;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final PrefChangeListener prefsListener = new PrefChangeListener(8, this);
    public SharedPreferences prefs;
    public TextView monthTitle, statsText;
    public LinearLayout grid;

    /**
     * On the main looper the task runs before this call returns; from any other thread it is
     * queued and runs later.
     */
    public final void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else mainHandler.post(task);
    }

    /**
     * Rounds to whole pixels: at density 2.75, 16 dp gives 44 px.
     */
    public final int dp(float value) {
        return Math.round(value * p().getDisplayMetrics().density);
    }

    public final String currentLanguage() {
        return LanguageText.resolveLanguage(O());
    }

    @Override
    public final View x(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The status line is tagged rather than stored, and the month title, stats line and grid
        // are kept in fields for renderCalendar.
        Context context = O();
        SwipeRefreshLayout swipe = new SwipeRefreshLayout(context);
        ScrollView scroll = new ScrollView(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(12), dp(16), dp(24));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView previous = makeText(context, "‹", 24, true);
        previous.setPadding(dp(12), dp(4), dp(12), dp(4));
        // The left arrow gets kind 0 and the right arrow kind 1.
        previous.setOnClickListener(new MonthNavClickListener(this, 0));
        monthTitle = makeText(context, "", 18, true);
        monthTitle.setGravity(Gravity.CENTER);
        TextView next = makeText(context, "›", 24, true);
        next.setPadding(dp(12), dp(4), dp(12), dp(4));
        next.setOnClickListener(new MonthNavClickListener(this, 1));
        header.addView(previous);
        // Zero width with weight 1 lets the title fill the space left between the two arrows.
        header.addView(monthTitle, new LinearLayout.LayoutParams(0, -2, 1f));
        header.addView(next);
        column.addView(header);

        statsText = makeText(context, "", 13, false);
        column.addView(statsText);
        TextView status = makeText(context, "", 13, false);
        status.setTag(STATUS_TAG);
        // Starts hidden; setOptionalText shows it only for a non-empty message.
        status.setVisibility(View.GONE);
        column.addView(status);

        grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(-1, -2);
        gridParams.topMargin = dp(10);
        column.addView(grid, gridParams);

        String domain = CoachHelpers.getCurrentSportMode(context);
        // The plan card is added only when a sport mode is returned, and that mode is passed to
        // ActionClickListener.
        if (domain != null) {
            // No action is passed, so createActionCard sets no listener and the one set on the
            // next line is the card's only click handler.
            View plan = createActionCard(context, "📅", "查看训练课表", "按当前运动项目打开本周课表", dp(14), null);
            plan.setOnClickListener(new ActionClickListener(this, 26, domain));
            column.addView(plan);
        }

        scroll.addView(column);
        swipe.addView(scroll);
        // A pull-down hands the swipe layout to ActionDispatcher kind 25.
        swipe.setOnRefreshListener(new ActionDispatcher(this, 25, swipe));
        return swipe;
    }

    @Override
    public final void I(View view, Bundle savedInstanceState) {
        rootView = view;
        // Only an unset month is defaulted, so a month already chosen is kept when the view is
        // built again.
        if (displayedMonth == null) displayedMonth = YearMonth.now(ZoneId.systemDefault());
        prefs = O().getSharedPreferences("fpsr_session", Context.MODE_PRIVATE);
        // The listener is registered before the first refresh, so a session change during the
        // first load is still heard.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        refreshCalendar();
    }

    @Override
    public final void z() {
        // The unregister, the generation bump and the cleared view fields all come before
        // super.z().
        if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        // Every reply still on its way is dropped by the generation check.
        loadGeneration++;
        rootView = null;
        grid = null;
        super.z();
    }

    /** Reloads the shown month from the start for the signed-in owner. */
    public final void refreshCalendar() {
        View root = rootView;
        // With no view or when s() is false the call does nothing, so a refresh arriving after the
        // view is gone is ignored.
        if (root == null || !s()) return;
        SessionManager session = new SessionManager(O());
        // Owner and account are read fresh on each refresh, so a change of signed-in user is
        // picked up here.
        ownerNamespace = AppSupport.currentUserKey(session);
        cache = Account.current(session);
        if (displayedMonth == null) displayedMonth = YearMonth.now(ZoneId.systemDefault());
        // The new value is both stored and handed to the load, so every earlier load's generation
        // stops matching.
        long generation = ++loadGeneration;
        monthSummary = null;
        // Clearing the summary before drawing removes the previous month's marks while the new
        // load runs.
        renderCalendar(root);
        if (ownerNamespace == null) {
            setOptionalText(root, "登录后查看训练日历");
            return;
        }
        setOptionalText(root, "正在读取本机记录…");
        // An empty run list and null cursors start the read at the first page.
        loadRunsForMonth(root, ownerNamespace, cache, displayedMonth, generation, new ArrayList(), null, null);
    }

    public final void reload() {
        refreshCalendar();
    }

    /** One page of local runs from the month's first day on; the next page starts after its cursor. */
    public final void loadRunsForMonth(View root, String owner, Account account, YearMonth month, long generation, ArrayList localRuns, Long cursorStartedAt, Long cursorRunId) {
        // Midnight of day 1 in the device's time zone, as epoch milliseconds.
        long monthStart = month.atDay(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        RunSyncDispatcher.INSTANCE.updateRun(O(), owner, null, null, monthStart, cursorStartedAt, cursorRunId, PAGE_SIZE,
                new MonthDataCallback(this, root, owner, account, month, generation, localRuns));
    }

    /** One page of the account's cloud runs since the month's first day. */
    public final void loadRunsPage(View root, String owner, Account account, YearMonth month, long generation, ArrayList localRuns, JSONArray cloudRuns, String cursor, HashSet seenCursors) {
        Instant since = month.atDay(1).atStartOfDay(ZoneId.systemDefault()).toInstant();
        // Instant.toString gives an ISO-8601 UTC time whose colons Uri.encode escapes; the cursor
        // parameter is added only when a cursor is given.
        String path = "/runs/page?limit=" + PAGE_SIZE + "&since=" + Uri.encode(since.toString())
                + (cursor == null ? "" : "&cursor=" + Uri.encode(cursor));
        // account must not be null here, since its ownerId and token are read for the request.
        CoachApiClient.getInstance(new SessionManager(O())).getWithOwnerResult(path, account.ownerId, account.token,
                new SyncEvent(this, root, owner, account, month, generation, cloudRuns, localRuns, seenCursors));
    }

    /** True while the reply still belongs to the shown view, owner, account, month and load. */
    public final boolean isStillCurrent(View root, String owner, Account account, YearMonth month, long generation) {
        // View and account must be the same objects, owner is compared null-safely, and a null
        // month never matches.
        return s() && root != null && root == rootView && Objects.equals(owner, ownerNamespace)
                && account == cache && month != null && month.equals(displayedMonth) && generation == loadGeneration;
    }

    /**
     * Same check as isStillCurrent under another name.
     */
    public final boolean isMonthRequestCurrent(View root, String owner, Account account, YearMonth month, long generation) {
        return isStillCurrent(root, owner, account, month, generation);
    }

    /**
     * Same check as isStillCurrent under another name.
     */
    public final boolean isCurrentMonth(View root, String owner, Account account, YearMonth month, long generation) {
        return isStillCurrent(root, owner, account, month, generation);
    }

    /** The view is alive and the owner it loaded for is still signed in. */
    public final boolean isStateValid() {
        // Unlike isStillCurrent this checks the live session: the stored owner must still be the
        // current user, and a null cache passes the account part.
        if (!s() || rootView == null) return false;
        SessionManager session = new SessionManager(O());
        return Objects.equals(ownerNamespace, AppSupport.currentUserKey(session)) && (cache == null || cache.matches(session));
    }

    /** Manual entries go to the signed-in account, for today or an earlier day of this month. */
    public final boolean isLoggableDay(YearMonth month, int day) {
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        // With today the 15th of the shown month, days 1 to 15 pass and 16 onward fail; any other
        // month always fails.
        return cache != null && month.equals(YearMonth.from(today)) && day >= 1 && day <= today.getDayOfMonth();
    }

    public final void renderCalendar(View root) {
        // A stale root or a destroyed grid stops drawing.
        if (root != rootView || grid == null) return;
        Context context = O();
        YearMonth month = displayedMonth;
        // Locale.ROOT keeps ASCII digits on any device, and %02d pads month 3 to 03.
        monthTitle.setText(String.format(Locale.ROOT, "%d-%02d", month.getYear(), month.getMonthValue()));
        MonthSchedule summary = monthSummary;
        statsText.setText(summary == null ? ""
                : "跑步 " + summary.plannedDayCount + " 天 · " + formatNumber(summary.totalKm) + " km · 连续 " + summary.streakDays + " 天");
        grid.removeAllViews();
        LinearLayout week = new LinearLayout(context);
        // Weekday header, Monday first to match the padding below.
        for (String name : new String[] {"一", "二", "三", "四", "五", "六", "日"}) {
            TextView label = makeText(context, name, 12, false);
            label.setGravity(Gravity.CENTER);
            week.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        grid.addView(week);
        // Weeks start on Monday: the first row is padded up to the month's first weekday.
        int lead = month.atDay(1).getDayOfWeek().getValue() - 1;
        int cells = lead + month.lengthOfMonth();
        // A month starting on a Wednesday has lead 2; with 31 days cells is 33 and (7 - 33 % 7) %
        // 7 is 2, so 35 cells fill five rows. The outer % 7 makes the padding 0, not 7, when cells
        // is already a multiple of 7.
        for (int cell = 0; cell < cells + (7 - cells % 7) % 7; cell++) {
            if (cell % 7 == 0) {
                // The first cell replaces the header row in week, so day cells never go into the
                // header.
                week = new LinearLayout(context);
                grid.addView(week);
            }
            // Leading and trailing blanks fall outside 1 to the month length and get no text or
            // listener.
            int day = cell - lead + 1;
            TextView dayView = makeText(context, "", 14, false);
            dayView.setGravity(Gravity.CENTER);
            dayView.setPadding(0, dp(10), 0, dp(10));
            if (day >= 1 && day <= month.lengthOfMonth()) {
                // Looked up by day number; a day with no entry shows only its number and no mark.
                DaySummary daySummary = summary == null ? null : (DaySummary) summary.daysByDate.get(day);
                dayView.setText(daySummary == null ? String.valueOf(day) : day + "\n" + formatNumber(daySummary.totalKm));
                if (daySummary != null) {
                    GradientDrawable mark = new GradientDrawable();
                    // The background colour depends only on hasPlanned.
                    mark.setColor(daySummary.hasPlanned ? 0xFF1E6B4A : 0xFF2B3A55);
                    mark.setCornerRadius(dp(10));
                    dayView.setBackground(mark);
                }
                // Every day of the month gets the listener, with or without runs; kind 3 receives
                // the day number.
                dayView.setOnClickListener(new MultiActionClickListener(this, day, 3));
            }
            week.addView(dayView, new LinearLayout.LayoutParams(0, -2, 1f));
        }
    }

    /** A tappable card: icon, title and subtitle; the action runs on tap. */
    public final View createActionCard(Context context, String icon, String title, String subtitle, int topMargin, Runnable action) {
        // The layout params are set on the card itself, so a plain addView keeps the top margin.
        LinearLayout card = new LinearLayout(context);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF232B3B);
        background.setCornerRadius(dp(16));
        card.setBackground(background);
        card.addView(makeText(context, icon, 20, false));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, 0, 0);
        texts.addView(makeText(context, title, 15, true));
        texts.addView(makeText(context, subtitle, 12, false));
        card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
        // With a null action no listener is set, leaving the caller free to set its own.
        if (action != null) card.setOnClickListener(new RunnableClickListener(0, action));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = topMargin;
        card.setLayoutParams(params);
        return card;
    }

    /** Manual entry for one day: distance, minutes, heart rate, intensity and a note. */
    public final void showAddWorkoutDialog(YearMonth month, int day) {
        // Defaults: index 3 selects 5 km and 30 minutes, heart rate starts on its first option,
        // which readSpinnerNumber reads as 0, and intensity starts at index 1 with no custom
        // entry.
        Context context = O();
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), 0);
        Spinner distance = addSpinner(form, "距离 (km)", new String[] {"1", "2", "3", "5", "8", "10", "15", "21.1", "42.2"}, 3, true);
        Spinner duration = addSpinner(form, "时长 (分钟)", new String[] {"10", "15", "20", "30", "40", "45", "60", "90", "120"}, 3, true);
        Spinner heartRate = addSpinner(form, "平均心率", new String[] {"不填", "110", "120", "130", "140", "150", "160", "170", "180"}, 0, true);
        Spinner intensity = addSpinner(form, "强度", new String[] {"轻松", "中等", "较难", "极限"}, 1, false);
        // The note field is kept on the fragment, not passed to ManualRunListener with the
        // spinners.
        notesInput = new EditText(context);
        notesInput.setHint("备注（可选）");
        form.addView(notesInput);
        // ManualRunListener captures cache as it is when the dialog opens; the cancel button has
        // no listener and only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(month.atDay(day).toString() + " 补录训练")
                .setView(form)
                .setPositiveButton("保存", new ManualRunListener(this, cache, month, day, distance, duration, heartRate, intensity))
                .setNegativeButton("取消", null)
                .show();
    }

    /** Opens a run: the local copy when it has one, else the cloud record. */
    public final void onRunClicked(RouteRecord run) {
        // A stale view or a changed signed-in user opens nothing.
        if (!isStateValid()) return;
        Context context = O();
        // startTime is sent as the local run id, name as the owner namespace and steps as the
        // expected start; the cloud branch with endTime is used only when startTime is not
        // positive, and with both at 0 nothing opens.
        if (run.startTime > 0L) {
            S(new Intent(context, SaveRunActivity.class).putExtra("local_run_id", run.startTime)
                    .putExtra("local_owner_namespace", run.name)
                    .putExtra("expected_run_started_at_ms", run.steps)
                    .putExtra("history_view", true));
        } else if (run.endTime > 0L) {
            S(new Intent(context, RunDetailActivity.class).putExtra("run_id", run.endTime)
                    .putExtra("expected_run_started_at_ms", run.steps)
                    .putExtra("expected_run_owner_namespace", run.name));
        }
    }

    /** A numeric field (custom) ends with "自定义…", which asks for any other value (CustomOptionSelectListener). */
    private Spinner addSpinner(LinearLayout form, String label, String[] values, int selected, boolean custom) {
        Context context = form.getContext();
        form.addView(makeText(context, label, 13, false));
        Spinner spinner = new Spinner(context);
        ArrayList<String> options = new ArrayList<>(java.util.Arrays.asList(values));
        // The custom entry sits at index values.length, after every given value.
        if (custom) options.add("自定义…");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
        // The starting index is held in a one-element array that CustomOptionSelectListener
        // receives; the selection is set before this listener is attached.
        if (custom) spinner.setOnItemSelectedListener(new CustomOptionSelectListener(options, new int[] {selected}, context, "", adapter, spinner));
        form.addView(spinner);
        return spinner;
    }

    private TextView makeText(Context context, String text, int sizeSp, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, and style 1 below is Typeface.BOLD.
        view.setTextSize(2, sizeSp);
        view.setTextColor(0xFFEFF3FA);
        if (bold) view.setTypeface(null, 1);
        return view;
    }

    /** The spinner's choice as a number; a choice that is not a number reads as 0. */
    public static double readSpinnerNumber(Spinner spinner) {
        Object item = spinner.getSelectedItem();
        try {
            // A choice of 21.1 reads as 21.1; a non-numeric label such as the custom entry throws
            // NumberFormatException and reads as 0.0, as does no selection.
            return item == null ? 0.0 : Double.parseDouble(item.toString().trim());
        } catch (NumberFormatException notANumber) {
            return 0.0;
        }
    }

    public static String formatNumber(double value) {
        // Shares ShareRecapView's formatting, so calendar and recap numbers look alike.
        return ShareRecapView.formatNumber(value);
    }

    /** Shows the message under the month header; an empty message hides it. */
    public static void setOptionalText(View root, String message) {
        // A null root or no tagged TextView leaves the screen unchanged; a null message hides the
        // line like an empty one.
        if (root == null) return;
        View status = root.findViewWithTag(STATUS_TAG);
        if (status instanceof TextView) {
            ((TextView) status).setText(message);
            status.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public static void showNotice(View root, String message) {
        // Same effect as setOptionalText.
        setOptionalText(root, message);
    }
}
