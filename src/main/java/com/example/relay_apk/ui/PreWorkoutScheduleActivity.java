package com.example.relay_apk.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.achievements.WeeklyDraftHolder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.plan.CalendarItemStyle;
import app.plan.RequestCallback;
import app.plan.TrainingPlanUtils;
import app.plan.WorkoutSlot;
import app.session.Account;
import app.session.SessionManager;
import app.workout.CoachHelpers;
import app.workout.StepRecord;
import app.workout.WorkoutAppointments;

import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import work.scheduler.TimedCallback;

/**
 * The training schedule before a workout: the plan's training calendar with its booked sessions,
 * the days and hours the athlete can train, candidate times the coach service proposes for them,
 * booking and cancelling, and whether a reminder comes at each booked session.
 */
public class PreWorkoutScheduleActivity extends androidx.appcompat.app.l_2 {

    public static final int zeroValue = 0;
    static final String[] WEEKDAYS = {"一", "二", "三", "四", "五", "六", "日"};

    public SessionManager sessionContext;
    /** The account the screen shows; activeSession is the same account under the helpers' name. */
    public Account account;
    public Account activeSession;
    public String coachDomain;
    /** The sport the candidates are asked for, and the week they are limited to (null: the whole calendar). */
    public String sportType;
    public LocalDate focusWeek;
    /** The training calendar as last read, and the candidate times waiting to be confirmed. */
    public CalendarItemStyle plan;
    public RequestCallback candidatePlan;
    /** Generation of candidate and booking requests, and of calendar reads; older answers are dropped. */
    public long candidatesSeq;
    public long calendarSeq;
    public boolean requesting;
    /** A booking change (confirm or cancel) not yet confirmed by the service, kept so the same one can be retried. */
    public JSONObject pendingBody;
    public String pendingPath;
    /** Monday first. */
    public boolean[] weekdaysEnabled = {true, true, true, true, true, true, true};
    public int startMinutes = 18 * 60;
    public int endMinutes = 20 * 60;
    public String statusText = "";
    public Dialog dialog;
    public Dialog confirmDialog;
    public ScrollView scrollView;
    public TextView statusView;
    public Switch reminderSwitch;
    public LinearLayout sessionList;
    public LinearLayout candidateList;
    public Button startButton;
    public Button endButton;
    public final PrefsChangeListener sessionListener = new PrefsChangeListener(6, this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionContext = new SessionManager(this);
        coachDomain = getIntent().getStringExtra("coach_domain");
        sportType = coachDomain != null ? coachDomain : CoachHelpers.getCurrentSportMode(this);
        String week = getIntent().getStringExtra("plan_week_start");
        try {
            focusWeek = week == null ? null : LocalDate.parse(week);
        } catch (RuntimeException e) {
            focusWeek = null;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        LinearLayout nav = new LinearLayout(this);
        nav.addView(button("‹ 返回训练页", new PreWorkoutAction(this, 0)));
        nav.addView(button("AI 教练", new PreWorkoutAction(this, 1)));
        nav.addView(button("训练计划", new PreWorkoutAction(this, 2)));
        root.addView(nav);
        statusView = label(root, "", Color.LTGRAY);
        reminderSwitch = new Switch(this);
        reminderSwitch.setText(getString(com.example.relay_apk.R.string.schedule_reminder));
        reminderSwitch.setTextColor(Color.WHITE);
        reminderSwitch.setOnClickListener(new GuardedClickListener(this, 1, "", new PreWorkoutAction(this, 8)));
        root.addView(reminderSwitch);
        sessionList = new LinearLayout(this);
        sessionList.setOrientation(LinearLayout.VERTICAL);
        root.addView(sessionList);
        label(root, localize("可训练的日子"), Color.WHITE);
        LinearLayout days = new LinearLayout(this);
        for (int i = 0; i < 7; i++) {
            CheckBox day = new CheckBox(this);
            day.setText(localize("周" + WEEKDAYS[i]));
            day.setTextColor(Color.WHITE);
            day.setChecked(weekdaysEnabled[i]);
            day.setOnCheckedChangeListener(new DayToggleListener(this, i));
            days.addView(day);
        }
        root.addView(days);
        LinearLayout hours = new LinearLayout(this);
        startButton = button("", new PreWorkoutAction(this, 3));
        endButton = button("", new PreWorkoutAction(this, 5));
        hours.addView(startButton);
        hours.addView(endButton);
        root.addView(hours);
        root.addView(button("生成候选安排", new PreWorkoutAction(this, 6)));
        candidateList = new LinearLayout(this);
        candidateList.setOrientation(LinearLayout.VERTICAL);
        root.addView(candidateList);
        root.addView(button("刷新日历", new PreWorkoutAction(this, 11)));
        scrollView = new ScrollView(this);
        scrollView.addView(root);
        setContentView(scrollView);
        ViewCompat.setOnApplyWindowInsetsListener(scrollView, new MultiCallbackHandler(9, this));
        getSharedPreferences("fpsr_session", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(sessionListener);
        resetSession();
    }

    @Override
    protected void onDestroy() {
        getSharedPreferences("fpsr_session", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(sessionListener);
        super.onDestroy();
    }

    private String localize(String text) {
        return LanguageStrings.localize(LanguageText.app, text);
    }

    private TextView label(LinearLayout parent, String text, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        parent.addView(view);
        return view;
    }

    /** A button whose click runs action while the screen's account is still signed in (the back button always). */
    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(localize(text));
        button.setOnClickListener(new GuardedClickListener(this, 0, text, action));
        return button;
    }

    /** Reads the training calendar of the next nine weeks again; a booked session reaches the reminder store from it. */
    public void reloadSchedule() {
        long seq = ++calendarSeq;
        candidatePlan = null;
        if (account == null) {
            statusText = getString(com.example.relay_apk.R.string.run_sign_in_first);
            render();
            return;
        }
        statusText = localize("正在读取正式训练日历…");
        render();
        LocalDate from = app.plan.ScheduleJson.toSingaporeDate(Instant.now());
        TrainingPlanUtils.fetchSchedule(sessionContext, account, from, new WeeklyDraftHolder(from, seq, (Object) account, this, 6));
    }

    /** The checked calendar arrived: it is shown, and its booked sessions are stored for the reminders, whose next alarm is armed. */
    public void showCalendar(Account sent, CalendarItemStyle calendar) {
        plan = calendar;
        WorkoutAppointments.openAppointmentStore(this)
                .saveEntries(sent.userId, TrainingPlanUtils.sha256Hex(sent.token), (List<WorkoutSlot>) calendar.slots);
        WorkoutAppointments.scheduleAppointmentAlarm(this);
        statusText = "";
        render();
    }

    /** The booked sessions of the calendar (or, before it is read, of the reminder store). */
    public void render() {
        statusView.setText(statusText);
        startButton.setText(localize("开始 ") + clock(startMinutes));
        endButton.setText(localize("结束 ") + clock(endMinutes));
        sessionList.removeAllViews();
        int booked = 0;
        if (account != null) {
            app.plan.JourneyStep record = WorkoutAppointments.openAppointmentStore(this).loadRecordOrDefault(account.userId);
            reminderSwitch.setChecked(record.enabled);
            if (plan != null) {
                for (WorkoutSlot slot : (List<WorkoutSlot>) plan.slots) {
                    if (!slot.isPlannedConfirmed()) continue;
                    booked++;
                    LinearLayout row = new LinearLayout(this);
                    TextView text = label(row, slot.day + " " + slot.timeLabel + " · " + slot.label, Color.WHITE);
                    text.setOnClickListener(new GuardedClickListener(this, 1, "", new ScheduleAction(this, slot, 0)));
                    row.addView(button("取消预约", new ScheduleAction(this, slot, 1)));
                    sessionList.addView(row);
                }
                for (String hint : plan.hints) label(sessionList, hint, Color.LTGRAY);
            } else {
                DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
                for (StepRecord step : (List<StepRecord>) record.steps) {
                    booked++;
                    label(sessionList, format.withZone(ZoneId.of(step.timezone)).format(step.startsAt) + " · " + step.title, Color.WHITE);
                }
            }
        }
        if (booked == 0) label(sessionList, getString(com.example.relay_apk.R.string.schedule_empty), Color.LTGRAY);
        candidateList.removeAllViews();
        RequestCallback candidate = candidatePlan;
        if (candidate != null) {
            label(candidateList, localize("候选安排"), Color.WHITE);
            for (WorkoutSlot slot : (List<WorkoutSlot>) candidate.value) {
                label(candidateList, slot.day + " " + slot.timeLabel + " · " + slot.label, Color.WHITE);
            }
            for (Object gap : (List<?>) candidate.extra) label(candidateList, String.valueOf(gap), Color.LTGRAY);
            candidateList.addView(button("确认预约", new PreWorkoutAction(this, 7)));
            candidateList.addView(button("放弃候选", new PreWorkoutAction(this, 10)));
        }
        if (pendingBody != null && !requesting) {
            candidateList.addView(button("重试核对这次操作", new PreWorkoutAction(this, 12)));
        }
    }

    private static String clock(int minutes) {
        return String.format(java.util.Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /** Switches the reminder at booked sessions; false when it could not be stored. */
    public boolean setReminderEnabled(boolean enabled) {
        boolean done = WorkoutAppointments.setReminderEnabled(this, enabled);
        statusText = done ? "" : getString(com.example.relay_apk.R.string.schedule_reminder_failed);
        render();
        return done;
    }

    /** True while session is still the signed-in account of this live screen. */
    public boolean isSessionActive(Account session) {
        return session != null && !isFinishing() && !isDestroyed() && session.matches(sessionContext);
    }

    public boolean isSessionValid(Account session) {
        return isSessionActive(session);
    }

    /** The account a dialog was opened for is still the one the screen shows. */
    public boolean isCurrentAccount(Account session) {
        return isSessionActive(session) && session == account;
    }

    public boolean ensureTrainingFocus() {
        return isSessionActive(account);
    }

    /** Takes the signed-in account afresh; everything shown for the previous one is dropped. */
    public void resetSession() {
        account = Account.from(sessionContext);
        activeSession = account;
        plan = null;
        candidatePlan = null;
        pendingBody = null;
        pendingPath = null;
        requesting = false;
        candidatesSeq++;
        reloadSchedule();
    }

    /** Picks the start (or end) of the hours the athlete can train. */
    public void showTimePicker(boolean start) {
        int minutes = start ? startMinutes : endMinutes;
        dialog = new TimePickerDialog(this, new ScheduleTimeSetListener(this, activeSession, start),
                minutes / 60, minutes % 60, true);
        dialog.show();
    }

    /** Opens the coach plan at the week of slot (the shown week without one). */
    public void openCourseReview(WorkoutSlot slot) {
        LocalDate day = slot != null ? slot.day : focusWeek != null ? focusWeek : LocalDate.now();
        startActivity(new Intent(this, SubScreenActivity.class).putExtra("screen", "plan")
                .putExtra("coach_domain", sportType).putExtra("plan_week_start", day.with(DayOfWeek.MONDAY).toString()));
    }

    /** Sends the booking change waiting in pendingBody again, once paid AI training is confirmed. */
    public void confirmPending() {
        if (pendingBody == null || requesting) return;
        RunShareHelper.requirePaidAccess(this, "ai_training",
                new app.ble.ResultTask(this, candidatesSeq, pendingBody, pendingPath, 20));
    }

    /** Sends the booking change in pendingPath and pendingBody; the calendar is read again once the service confirms it. */
    public void sendPendingRequest() {
        if (pendingBody == null || pendingPath == null || account == null || requesting) return;
        requesting = true;
        long seq = ++candidatesSeq;
        statusText = localize("正在提交预约变更…");
        render();
        JSONObject body;
        try {
            body = new JSONObject(pendingBody.toString()).put("domain", sportType);
        } catch (org.json.JSONException e) {
            body = pendingBody;
        }
        TrainingPlanUtils.postScheduleAction(sessionContext, account, pendingPath, body,
                new TimedCallback(this, account, seq, pendingBody, pendingPath, 5));
    }
}
