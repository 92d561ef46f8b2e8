package com.example.relay_apk.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.achievements.WeeklyDraftHolder;
import app.coach.CoachErrorHandler;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.plan.PlanFingerprint;
import app.plan.PlanSession;
import app.plan.TrainingPlanUtils;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.workout.ActivityCatalog;
import app.workout.ActivityType;
import app.workout.ActivityTypes;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Chooses the workout to record: today's planned session of the coach plan, or outdoor or indoor,
 * then a kind of run, ride, hike or row (by tapping or by voice). A choice opens the run screen
 * with that workout type, which starts the recording.
 */
public class WorkoutPickerActivity extends androidx.appcompat.app.l_2 {

    public static final int NONE = 0;

    public SessionManager session;
    public Account account;
    /** The sport of today's plan: the one the picker was opened for, else the current sport. */
    public String sportType;
    /** The sport the list is limited to; null shows every sport. */
    public String listSport;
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
    public LinearLayout planCard;
    public SpeechRecognizer recognizer;
    /** Today's session as last read, the server's note on it, and its start decision. */
    public PlanSession todayPlan;
    public String planNotice;
    public PlanFingerprint displayedPlan;
    /** The start check of today's plan (safety hold, today's accepted copy, start fingerprint); stash is the same. */
    public CoachErrorHandler planStore;
    public CoachErrorHandler stash;
    public boolean audioCues = true;
    /** The plan holds of the signed-in account: a held account gets the pain warning instead of a start. */
    public PlanRepository planRepository;

    /** Reads whether training of an account is held after a painful post-run check-in. */
    public static final class PlanRepository {
        public final app.plan.SafetyHoldStore store;

        public PlanRepository(android.content.Context context) {
            this.store = new app.plan.SafetyHoldStore(context);
        }

        public boolean isBlocked(long uid) {
            return store.statusFor(uid).code != 1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(this);
        account = Account.from(session);
        planRepository = new PlanRepository(this);
        planStore = new CoachErrorHandler(this, 7);
        stash = planStore;
        indoorMode = getIntent().getBooleanExtra("indoor", false);
        listSport = getIntent().getStringExtra("coach_domain");
        sportType = listSport != null ? listSport : app.workout.CoachHelpers.getCurrentSportMode(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16f), dp(24f), dp(16f), dp(16f));
        LinearLayout tabs = new LinearLayout(this);
        outdoorTab = tab(getString(com.example.relay_apk.R.string.picker_outdoor), new WorkoutPickerClickListener(this, 4));
        indoorTab = tab(getString(com.example.relay_apk.R.string.picker_indoor), new WorkoutPickerClickListener(this, 5));
        tabs.addView(outdoorTab);
        tabs.addView(indoorTab);
        root.addView(tabs);
        LinearLayout links = new LinearLayout(this);
        links.addView(buildLink("训练计划", new WorkoutPickerClickListener(this, 0)));
        links.addView(buildLink("户外计划", new WorkoutPickerClickListener(this, 1)));
        links.addView(buildLink("语音选择", new WorkoutPickerClickListener(this, 3)));
        root.addView(links);
        statusText = new TextView(this);
        statusText.setTextColor(Color.LTGRAY);
        root.addView(statusText);
        voiceStatusView = new TextView(this);
        voiceStatusView.setTextColor(Color.LTGRAY);
        root.addView(voiceStatusView);
        planCard = new LinearLayout(this);
        planCard.setOrientation(LinearLayout.VERTICAL);
        root.addView(planCard);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        root.addView(scroll);
        setContentView(root);
        styleTab(outdoorTab, !indoorMode);
        styleTab(indoorTab, indoorMode);
        rebuildContent();
        reloadPlan();
    }

    @Override
    protected void onDestroy() {
        stopListening();
        super.onDestroy();
    }

    private Button buildLink(String label, View.OnClickListener listener) {
        Button button = buildChoiceButton(LanguageStrings.localize(LanguageText.app, label), false);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        return button;
    }

    /** Reads today's plan of the sport again; the answer (WeeklyDraftHolder kind 7) is kept for this load only. */
    public void reloadPlan() {
        long generation = ++loadGeneration;
        todayPlan = null;
        displayedPlan = null;
        refreshSummary();
        if (account == null || !ActivityTypes.isOutdoorType(sportType)) return;
        CoachApiClient.getInstance(session).getWithOwnerId("/coach/plan?domain=" + sportType, account.id,
                new WeeklyDraftHolder(LocalDate.now(), generation, (Object) account, this, 7));
    }

    /** Today's plan was read: its session (if any) and the start decision given for it. */
    public void updateStatus(PlanSession plan, PlanFingerprint fingerprint, Account owner, long requestId) {
        todayPlan = plan;
        displayedPlan = fingerprint;
        refreshSummary();
    }

    /** Shows today's planned session with its start, or the note of why none can start. */
    public void refreshSummary() {
        planCard.removeAllViews();
        if (planNotice != null) addPlanLine(planNotice);
        PlanSession plan = todayPlan;
        if (plan == null || account == null) return;
        int state = TrainingPlanUtils.sessionDisplayState(plan);
        addPlanLine(LanguageStrings.localize(LanguageText.app, "今日计划 · ") + plan.description + " · " + plan.notes);
        if (state == 1 || state == 3) {
            Button start = buildChoiceButton(LanguageStrings.localize(LanguageText.app, "开始今日训练"), true);
            start.setAllCaps(false);
            start.setOnClickListener(new WorkoutClickListener(this, loadGeneration, account, 1, plan));
            planCard.addView(start);
        } else if (state == 2) {
            addPlanLine(LanguageStrings.localize(LanguageText.app, "先在训练计划中接受今日课程，再从这里开始"));
        }
    }

    private void addPlanLine(String text) {
        TextView line = new TextView(this);
        line.setTextColor(Color.WHITE);
        line.setText(text);
        planCard.addView(line);
    }

    /** The plan screen of the sport, where today's session can be read, accepted or changed. */
    public void openPlanDetail() {
        startActivity(new Intent(this, SubScreenActivity.class).putExtra("screen", "plan").putExtra("coach_domain", sportType));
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
            if (listSport == null || listSport.equals(ActivityTypes.fromFreeKey(a.key))) shown.add(a);
        }
        return shown;
    }

    public void rebuildContent() {
        content.removeAllViews();
        for (ActivityType a : choices()) {
            Button button = new Button(this);
            button.setAllCaps(false);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setText(a.emoji + "  " + a.label + "\n" + a.subtitle);
            // The activity's guide sheet opens first; its start button runs the launch.
            button.setOnClickListener(new ActivityClickHandler(this, a, new WorkoutRefreshTask(this, a, 0), 7));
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
        Intent run = new Intent(this, RunActivity.class)
                .putExtra("workout_type_key", activityKey)
                .putExtra("indoor", indoorMode || slowJog && !outdoor)
                .putExtra("start_from_preflight", true);
        // Today's planned session travels with the run, as from the coach plan.
        if (plan instanceof PlanSession) {
            RunActivity.putPlanExtras(run, (PlanSession) plan);
            if (ActivityCatalog.findActivity(activityKey).durationBased) run.putExtra("force_stationary", true);
        }
        startActivity(run);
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

    /**
     * Listens for the workout to record (VoiceQueryListener maps what is heard to a choice); where
     * the phone has no speech recognition the list is used instead.
     */
    public void startVoiceListening() {
        stopListening();
        long generation = speechGeneration;
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            Toast.makeText(this, text("voice_unavailable", 0), Toast.LENGTH_SHORT).show();
            return;
        }
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(new VoiceQueryListener(this, generation, sportType));
        voiceStatusView.setText(voiceExamples());
        recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag()));
    }

    public void stopListening() {
        speechGeneration++;
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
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

    /** The day changed (or the plan could not advance): the list and today's plan are read again. */
    public void refreshIfExpired() {
        rebuildContent();
        reloadPlan();
    }

    /** A start check of the day's plan failed: the message is shown if the picker still waits for it. */
    public static void showIfCurrent(WorkoutPickerActivity activity, long generation, Account account, String message) {
        if (activity == null || !activity.isScreenActive() || generation != activity.loadGeneration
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
