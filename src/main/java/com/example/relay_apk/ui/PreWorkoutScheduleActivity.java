package com.example.relay_apk.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import app.plan.RequestCallback;
import app.plan.WorkoutSlot;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.workout.StepRecord;
import app.workout.WorkoutAppointments;

import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * The training schedule before a workout: the plan's booked sessions, the days and hours the
 * athlete can train, and whether a reminder comes before each booked session.
 */
public class PreWorkoutScheduleActivity extends androidx.appcompat.app.l_2 {

    public static final int zeroValue = 0;

    public SessionManager sessionContext;
    public SessionManager sessionStore;
    public Account account;
    public Account activeSession;
    public CoachApiClient apiClient;
    public String coachDomain;
    /** The plan the candidates are asked for, and the candidates and booking waiting for an answer. */
    public Object plan;
    public Object candidates;
    public Object selectedCandidate;
    public Object pendingBooking;
    public RequestCallback candidatePlan;
    public Object courseSchedule;
    public Object busySlots;
    public Object schedulePrefs;
    public Object focusWeek;
    public long candidatesSeq;
    public long calendarSeq;
    public long confirmSeq;
    public boolean requesting;
    public boolean busy;
    public JSONObject pendingBody;
    public String pendingPath;
    public LocalDate rangeStart = LocalDate.now();
    public LocalDate rangeEnd = LocalDate.now().plusDays(13);
    /** Monday first. */
    public boolean[] weekdaysEnabled = {true, true, true, true, true, true, true};
    public Object availableDays = weekdaysEnabled;
    public int startMinutes = 18 * 60;
    public int endMinutes = 20 * 60;
    public int windowStart = startMinutes;
    public int windowEnd = endMinutes;
    public String statusText = "";
    public String statusMessage = "";
    public Dialog dialog;
    public Dialog confirmDialog;
    public ScrollView scrollView;
    public TextView statusView;
    public Switch reminderSwitch;
    public LinearLayout sessionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionContext = new SessionManager(this);
        sessionStore = sessionContext;
        account = Account.from(sessionContext);
        activeSession = account;
        apiClient = CoachApiClient.getInstance(sessionContext);
        coachDomain = getIntent().getStringExtra("coach_domain");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        statusView = new TextView(this);
        statusView.setTextColor(Color.LTGRAY);
        root.addView(statusView);
        reminderSwitch = new Switch(this);
        reminderSwitch.setText(getString(com.example.relay_apk.R.string.schedule_reminder));
        reminderSwitch.setTextColor(Color.WHITE);
        root.addView(reminderSwitch);
        sessionList = new LinearLayout(this);
        sessionList.setOrientation(LinearLayout.VERTICAL);
        scrollView = new ScrollView(this);
        scrollView.addView(sessionList);
        root.addView(scrollView);
        setContentView(root);
        reloadSchedule();
        reminderSwitch.setOnCheckedChangeListener((v, checked) -> {
            if (!setReminderEnabled(checked)) {
                v.setChecked(!checked);
            }
        });
    }

    /** Shows the booked sessions of the plan and the reminder setting, from the appointment store. */
    public void reloadSchedule() {
        calendarSeq++;
        sessionList.removeAllViews();
        if (account == null) {
            statusText = getString(com.example.relay_apk.R.string.run_sign_in_first);
            render();
            return;
        }
        app.plan.JourneyStep record = WorkoutAppointments.openAppointmentStore(this).loadRecordOrDefault(account.userId);
        reminderSwitch.setChecked(record.enabled);
        @SuppressWarnings("unchecked")
        List<StepRecord> steps = (List<StepRecord>) record.steps;
        DateTimeFormatter format = DateTimeFormatter.ofPattern("EEE d MMM HH:mm");
        for (StepRecord step : steps) {
            TextView row = new TextView(this);
            row.setTextColor(Color.WHITE);
            row.setText(step.title + "\n" + format.withZone(ZoneId.of(step.timezone)).format(step.startsAt));
            sessionList.addView(row);
        }
        statusText = steps.isEmpty() ? getString(com.example.relay_apk.R.string.schedule_empty) : "";
        render();
    }

    public void render() {
        statusView.setText(statusMessage.isEmpty() ? statusText : statusMessage);
    }

    /** Switches the reminder before booked sessions; false when it could not be stored. */
    public boolean setReminderEnabled(boolean enabled) {
        boolean done = WorkoutAppointments.setReminderEnabled(this, enabled);
        statusMessage = done ? "" : getString(com.example.relay_apk.R.string.schedule_reminder_failed);
        render();
        return done;
    }

    public boolean isSessionActive(Account session) {
        return session != null && !isFinishing() && !isDestroyed() && session.matches(new SessionManager(this));
    }

    public boolean isSessionValid(Account session) {
        return isSessionActive(session);
    }

    public boolean isCurrentAccount(Account session) {
        return isSessionActive(session) && session.equals(account);
    }

    public boolean ensureTrainingFocus() {
        return isSessionActive(account);
    }

    public void resetSession() {
        account = Account.from(new SessionManager(this));
        activeSession = account;
        candidates = null;
        pendingBooking = null;
        pendingBody = null;
        reloadSchedule();
    }

    /** Picks the start (or end) of the hours the athlete can train. */
    public void showTimePicker(boolean start) {
        int minutes = start ? startMinutes : endMinutes;
        dialog = new TimePickerDialog(this, (view, hour, minute) -> {
            if (start) startMinutes = hour * 60 + minute; else endMinutes = hour * 60 + minute;
            windowStart = startMinutes;
            windowEnd = endMinutes;
            candidatePlan = null;
            render();
        }, minutes / 60, minutes % 60, true);
        dialog.show();
    }

    public void openCourseReview(WorkoutSlot slot) {
        statusMessage = slot == null ? "" : slot.label;
        render();
    }

    public void confirmPending() {
        sendPendingRequest();
    }

    /** Sends the booking change waiting in pendingPath and pendingBody; the schedule is read again after the answer. */
    public void sendPendingRequest() {
        if (pendingBody == null || pendingPath == null || account == null || requesting) return;
        requesting = true;
        long seq = ++confirmSeq;
        Account sent = account;
        apiClient.postToSession(pendingPath, pendingBody, sent.userId, sent.token, new app.session.JsonCallback2() {
            @Override
            public void onSuccess(JSONObject data) {
                runOnUiThread(() -> finishRequest(seq, sent, ""));
            }

            @Override
            public void onError(String reason) {
                runOnUiThread(() -> finishRequest(seq, sent, reason));
            }
        });
    }

    private void finishRequest(long seq, Account sent, String error) {
        if (seq != confirmSeq || !isSessionActive(sent)) return;
        requesting = false;
        pendingBody = null;
        pendingPath = null;
        statusMessage = error;
        reloadSchedule();
    }
}
