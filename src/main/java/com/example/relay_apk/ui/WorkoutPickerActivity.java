package com.example.relay_apk.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.session.Account;
import app.session.SessionManager;
import app.workout.ActivityCatalog;
import app.workout.ActivityType;
import app.workout.ActivityTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Chooses the workout to record: outdoor or indoor, then a kind of run, ride, hike or row. A
 * choice opens the run screen with that workout type, which starts the recording.
 */
public class WorkoutPickerActivity extends androidx.appcompat.app.l_2 {

    public static final int NONE = 0;

    public SessionManager session;
    public Account account;
    /** The sport the picker was opened for (running, cycling, ...); null shows every sport. */
    public String sportType;
    public boolean indoorMode;
    public long loadGeneration;
    public long launchGeneration;
    public long speechGeneration;
    public Object pendingRequest;
    public TextView statusText;
    public TextView voiceStatusView;
    public TextView outdoorTab;
    public TextView indoorTab;
    public LinearLayout content;
    /** The plan holds of the signed-in account: a held account gets the pain warning instead of a start. */
    public PlanRepository planRepository;

    /** Reads whether training of an account is held after a painful post-run check-in. */
    public static final class PlanRepository {
        public final app.plan.SafetyHoldStore store;

        public PlanRepository(android.content.Context context) {
            this.store = new app.plan.SafetyHoldStore(context);
        }

        public boolean isBlocked(long uid) {
            return store.loadHold(uid).held;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(this);
        account = Account.from(session);
        planRepository = new PlanRepository(this);
        indoorMode = getIntent().getBooleanExtra("indoor", false);
        sportType = getIntent().getStringExtra("coach_domain");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16f), dp(24f), dp(16f), dp(16f));
        LinearLayout tabs = new LinearLayout(this);
        outdoorTab = tab(getString(com.example.relay_apk.R.string.picker_outdoor), new WorkoutPickerClickListener(this, 4));
        indoorTab = tab(getString(com.example.relay_apk.R.string.picker_indoor), new WorkoutPickerClickListener(this, 5));
        tabs.addView(outdoorTab);
        tabs.addView(indoorTab);
        root.addView(tabs);
        statusText = new TextView(this);
        statusText.setTextColor(Color.LTGRAY);
        root.addView(statusText);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        root.addView(scroll);
        setContentView(root);
        styleTab(outdoorTab, !indoorMode);
        styleTab(indoorTab, indoorMode);
        rebuildContent();
    }

    private TextView tab(String label, View.OnClickListener listener) {
        TextView view = new TextView(this);
        view.setText(label);
        view.setPadding(dp(16f), dp(10f), dp(16f), dp(10f));
        view.setOnClickListener(listener);
        return view;
    }

    public void styleTab(TextView tab, boolean selected) {
        if (tab == null) return;
        tab.setTextColor(selected ? Color.WHITE : Color.GRAY);
        tab.setSelected(selected);
    }

    /** The workouts of the selected mode: runs (or the treadmill) and rides, plus hikes and rowing where they fit. */
    public List<ActivityType> choices() {
        List<ActivityType> list = new ArrayList<>();
        if (indoorMode) {
            list.add(ActivityCatalog.treadmill);
            for (ActivityType a : ActivityCatalog.allActivities) if ("slow_jog".equals(a.key)) list.add(a);
            list.add(ActivityCatalog.indoorRow);
            list.addAll(ActivityCatalog.rideActivities);
        } else {
            list.addAll(ActivityCatalog.allActivities);
            list.addAll(ActivityCatalog.rideActivities);
            list.addAll(ActivityCatalog.hikingActivities);
        }
        List<ActivityType> shown = new ArrayList<>();
        for (ActivityType a : list) {
            if (sportType == null || sportType.equals(ActivityTypes.fromFreeKey(a.key))) shown.add(a);
        }
        return shown;
    }

    public void rebuildContent() {
        loadGeneration++;
        content.removeAllViews();
        for (ActivityType a : choices()) {
            Button button = new Button(this);
            button.setAllCaps(false);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setText(a.emoji + "  " + a.label + "\n" + a.subtitle);
            button.setOnClickListener(v -> launchWorkout(a.key, !indoorMode, "slow_jog".equals(a.key), null));
            content.addView(button);
        }
    }

    /** Opens the run screen for this workout; the run starts there. */
    public void launchWorkout(String activityKey, boolean outdoor, boolean slowJog, Object plan) {
        if (!isSessionValid()) {
            Toast.makeText(this, getString(com.example.relay_apk.R.string.run_sign_in_first), Toast.LENGTH_LONG).show();
            return;
        }
        launchGeneration = loadGeneration;
        startActivity(new Intent(this, RunActivity.class)
                .putExtra("workout_type_key", activityKey)
                .putExtra("indoor", indoorMode || slowJog && !outdoor)
                .putExtra("start_from_preflight", true));
        finish();
    }

    public boolean isSessionValid() {
        return !isFinishing() && !isDestroyed() && account != null && account.matches(new SessionManager(this));
    }

    public boolean isScreenActive() {
        return !isFinishing() && !isDestroyed();
    }

    public boolean isUiActive() {
        return isScreenActive();
    }

    public boolean isVoiceAvailable() {
        return isScreenActive() && voiceStatusView != null;
    }

    /** Voice choice is offered only where speech recognition exists; here the list is used instead. */
    public void startVoiceListening() {
        speechGeneration++;
        Toast.makeText(this, text("voice_unavailable", 0), Toast.LENGTH_SHORT).show();
    }

    public void stopListening() {
        speechGeneration++;
    }

    public String voiceExamples() {
        return localized("voice_examples");
    }

    public String text(String key, int arg) {
        return String.format(Locale.getDefault(), localized(key), arg);
    }

    public String localized(String key) {
        int id = getResources().getIdentifier("picker_" + key, "string", getPackageName());
        return id == 0 ? key : getString(id);
    }

    public String localizedText(String key) {
        return localized(key);
    }

    public String localizedText(String key, Object... args) {
        return String.format(Locale.getDefault(), localized(key), args);
    }

    public String promptText(String key, String value) {
        return localized(key) + (value == null ? "" : " " + value);
    }

    public View makeButton(String label, boolean primary) {
        return buildChoiceButton(label, primary);
    }

    public Button buildChoiceButton(String label, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(primary ? Color.WHITE : Color.LTGRAY);
        return button;
    }

    public int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Today's scheduled session of the account is handed to the glasses, where it is started: true
     * when the plan is today's and still scheduled for this signed-in account.
     */
    public boolean advancePlan(app.plan.PlanSession plan, Account item) {
        return plan != null && item != null && item.matches(session) && plan.planDate != null
                && plan.planDate.equals(java.time.LocalDate.now()) && !"completed".equals(plan.status)
                && !"skipped".equals(plan.status) && !planRepository.isBlocked(item.id);
    }

    public void showPainWarning() {
        Toast.makeText(this, localized("pain_warning"), Toast.LENGTH_LONG).show();
    }

    public void refreshIfExpired() {
        rebuildContent();
    }

    /** A start check of the day's plan failed: the message is shown if the picker still waits for it. */
    public static void showIfCurrent(WorkoutPickerActivity activity, long generation, Account account, String message) {
        if (activity == null || !activity.isScreenActive() || generation != activity.launchGeneration
                || account == null || !account.equals(activity.account)) return;
        activity.statusText.setText(message);
    }

    public static void showPlanChanged(WorkoutPickerActivity activity, long generation, Account account, String message) {
        if (activity == null || !activity.isScreenActive() || generation != activity.loadGeneration) return;
        activity.statusText.setText(message);
    }

    /** Whether text holds any of the words, ignoring case. */
    public static boolean containsAny(String text, String... words) {
        if (text == null) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        for (String w : words) if (lower.contains(w.toLowerCase(Locale.ROOT))) return true;
        return false;
    }
}
