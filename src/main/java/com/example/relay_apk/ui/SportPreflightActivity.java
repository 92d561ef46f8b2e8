/*
 * Shows a bottom-sheet check before a workout starts. It builds its whole UI in code and picks the
 * layout from the current sport mode: rowing gets a short standalone screen, cycling gets a grid
 * of GPS, heart-rate, cadence and power tiles, and other sports get stat rows, with a warm-up list
 * and pacer entry for running. refreshState runs on every resume once the main layout exists. It
 * re-reads permissions, the location service, remembered sensor names, the HUD session and the
 * selected route, then hands route loading to a single-thread executor. The counters requestToken,
 * destroyToken, loadGeneration and routeLoadSeq mark which background results and dialog callbacks
 * are still current, and cancelPendingLoad and onDestroy advance them. launchRun repeats the
 * session, sport and route checks before it starts RunActivity and finishes this screen.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.achievements.AppSupport;
import app.ble.CscSensorManager;
import app.ble.CyclingPowerConnector;
import app.ble.HeartRateBleManager;
import app.ble.SensorUtil;
import app.journey.ActionClickListener;
import compat.ColorResolver;
import compat.Permissions;
import app.device.HudSessionManager;
import app.ui.dialog.DialogBuilder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import permission.PermissionRequester;
import app.results.ActivityLauncher;
import app.route.Route;
import app.route.RoutePoint;
import app.route.RouteUtils;
import app.session.SessionManager;
import sheet.SheetDialog;
import views.ViewInsets;
import views.ViewRegistry;
import app.workout.ActivityTypes;
import app.workout.CoachHelpers;
import app.workout.PaceTarget;
import app.workout.PacingConfig;
import app.workout.WorkoutAppointments;

import com.example.relay_apk.R;
import com.example.relay_apk.ui.widget.RouteMapView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SportPreflightActivity extends androidx.appcompat.app.l_2 {
    /**
     * Preference file holding the location-request flags. PREF_LOCATION_REQUESTED is written true
     * just before the permission prompt launches. PREF_LOCATION_DENIED is only read in this class,
     * to choose between the system prompt and the settings dialog.
     */
    private static final String PREF = "sport_master_location_permission_v1";
    private static final String PREF_LOCATION_REQUESTED = "auto_location_requested";
    private static final String PREF_LOCATION_DENIED = "location_request_denied";
    private static final String PREF_WARMUP_EXPANDED = "warmup_expanded";
    /**
     * Intent extra that asks for the cycling dashboard preview. It is honoured only on a fresh
     * creation in cycling mode, and onCreate removes it from the intent right after reading it.
     */
    private static final String EXTRA_SHOW_COCKPIT_PREVIEW = "show_cockpit_preview";
    private static final String ROUTE_DIR = "local_routes";
    private static final String SHARED_PREFS = "fpsr_session";
    private static final String SPORT_PREF = "aisportagent_sport_mode_v1";
    /**
     * Target cap used to compute the sampling stride. The result can still exceed it, because the
     * last point and the points on both sides of each segment change are always kept.
     */
    private static final int MAX_ROUTE_SAMPLE_POINTS = 768;

    /**
     * A single thread runs route loads and route-list loads one at a time, in the order they were
     * submitted. onDestroy shuts it down with shutdownNow, which interrupts a running task and
     * drops queued ones.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Holds every preference file the listener was registered on, so onDestroy can unregister from
     * each one. It stays empty on the rowing path.
     */
    public final ArrayList<SharedPreferences> preferencesList = new ArrayList<>();
    public final PrefsChangeListener prefsChangeListener = new PrefsChangeListener(16, this);

    public String ownerId;
    public String sportType;
    public boolean warmupExpanded;
    public boolean locationRequested;
    public boolean showCockpitPreview;
    /**
     * Incremented by every refreshState pass, by cancelPendingLoad when a load was pending, and
     * once in onDestroy. Each route-load task gets the value from its own pass, so a task started
     * by an earlier pass carries an older number.
     */
    public long requestToken;
    /**
     * Incremented only in onDestroy. isCurrentDialog compares it with the token a dialog was
     * opened under, so every dialog callback becomes stale once the activity is destroyed.
     */
    public long destroyToken;
    public SheetDialog activeDialog;
    /**
     * The in-flight start load, if any. It is volatile so that a read on another thread sees the
     * latest reference; cancelPendingLoad sets it back to null.
     */
    public volatile ShareCardInfo activeLoad;
    /**
     * Advanced on every cancelPendingLoad. isLoadCurrent requires a load's recordedAtMs to equal
     * this value, so any cancel makes every older load stale.
     */
    public long loadGeneration;
    public TextView startButton;
    public TextView routeStatusView;
    public Button indoorStartButton;
    public LinearLayout routeActionRow;
    public LinearLayout actionContainer;
    public TextView gpsStatusView;
    public TextView heartRateView;
    public TextView cadenceView;
    public TextView powerView;
    public TextView gpsSummaryView;
    public TextView locationSearchView;
    public TextView locationPermissionView;
    public TextView virtualPacerView;
    public String selectedRouteId;
    /**
     * Cleared when saving a route choice fails.
     */
    public boolean routePending;
    /**
     * Incremented for each route-list load and passed to the list task, so the task can tell
     * whether a newer load has started since.
     */
    public long routeLoadSeq;

    public final ActivityLauncher permissionLauncher =
            new ActivityLauncher(k(new androidx.fragment.app.G_2(3), new SportPreflightCallbacks(this)));

    /**
     * The step titles and their detail lines are parallel arrays. onCreate reads indexes 0 to 3
     * from both, so each must keep at least four entries in matching order.
     */
    public static final String[] warmupStepTitles = new String[]{"慢走 3 分钟", "动态摆腿 前后各 10 次", "高抬腿 30 秒 × 2 组", "小步快跑 60 秒"};
    public static final String[] warmupStepDetails = new String[]{"让心率缓慢升高，不要直接开跑", "打开髋关节，减少拉伤风险", "激活髋屈肌与核心", "找到目标配速的节奏感"};
    /** The warm-up lists under the names the sheet and dialog listeners read them by. */
    public static final String[] WARMUP_SUB_STEPS = warmupStepDetails;
    public static final String[] OPTION_KEYS = warmupStepTitles;

    // Keeps every stride-th point plus the last point and both sides of each segment change.
    public static ArrayList<double[]> sampleTrackPoints(Route route) {
        ArrayList<double[]> samples = new ArrayList<>();
        List<RoutePoint> points = route.points;
        int pointCount = points.size();
        // Rounds pointCount / 768 up and never goes below 1. For 2000 points the stride is (2000 +
        // 767) / 768 = 3, so indexes 0, 3, 6 and so on are kept. For 100 points it is 1, so every
        // point is kept. For 0 points it is max(1, 0) = 1, the loop never runs, and the list comes
        // back empty.
        int stride = Math.max(
                1,
                (pointCount + MAX_ROUTE_SAMPLE_POINTS - 1) / MAX_ROUTE_SAMPLE_POINTS
        );
        for (int i = 0; i < pointCount; i++) {
            RoutePoint point = points.get(i);
            // Comparing segmentIndex with both neighbours keeps the last point of one segment and
            // the first point of the next, even when neither falls on the stride. The bounds
            // checks keep index 0 and the final index from reading outside the list.
            boolean breakBefore = i > 0
                    && point.segmentIndex != points.get(i - 1).segmentIndex;
            boolean breakAfter = i + 1 < pointCount
                    && point.segmentIndex != points.get(i + 1).segmentIndex;
            if (i % stride == 0 || i == pointCount - 1 || breakBefore || breakAfter) {
                // Each sample is {latitude, longitude, segmentIndex}, with the segment index
                // stored as a double in the third slot.
                samples.add(new double[] {
                        point.latitude, point.longitude, point.segmentIndex
                });
            }
        }
        return samples;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The warm-up expanded state survives only through saved instance state, so a fresh launch
        // always starts collapsed.
        warmupExpanded = savedInstanceState != null
                && savedInstanceState.getBoolean(PREF_WARMUP_EXPANDED, false);
        getWindow().setDimAmount(0.7f);
        SessionManager session = new SessionManager(this);
        // Captures the signed-in user once. isSessionValid later compares the current user with
        // this value, so a user switch makes the checks fail and the screen finishes.
        ownerId = AppSupport.currentUserKey(session);
        sportType = CoachHelpers.getCurrentSportMode(this);
        // Rowing builds its own layout and returns here, before any preference listener is
        // registered or routeStatusView is created. As a result onResume never calls refreshState
        // on this path, startButton stays null, and onDestroy finds an empty preferencesList.
        if ("rowing".equals(sportType)) {
            LinearLayout content = RunShareHelper.buildTrainerLayout(this, getString(R.string.rowing_preflight_close));
            ViewGroup standaloneContent = (LinearLayout) content.getChildAt(0);
            // Forces each child of the first inner group to wrap its content height, replacing
            // whatever height the helper layout gave it.
            for (int i = 0; i < standaloneContent.getChildCount(); i++) {
                View child = standaloneContent.getChildAt(i);
                ViewGroup.LayoutParams childParams = child.getLayoutParams();
                childParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                child.setLayoutParams(childParams);
            }

            ViewGroup actions = RunShareHelper.addScrollSection(this, content);
            actions.addView(RunShareHelper.makeTextLine(this, 17, getString(R.string.rowing_preflight_scope_title)));
            actions.addView(RunShareHelper.makeTextLine(this, 14, getString(R.string.rowing_preflight_scope_body)));
            TextView indoorRowerButton = RunShareHelper.makeButton(this, getString(R.string.rowing_indoor_open),
                    new SportPreflightActionRunnable(this, 4));
            indoorRowerButton.setTag("preflight_indoor_rower");
            actions.addView(indoorRowerButton);
            actions.addView(RunShareHelper.makeTextLine(this, 13, getString(R.string.rowing_preflight_unavailable)));
            actions.addView(RunShareHelper.makeButton(this, getString(R.string.rowing_return_sport), new SportPreflightActionRunnable(this, 10)));
            return;
        }

        // The same listener is registered on the session, sport-mode and selected-route preference
        // files. Each file is added to preferencesList first, so onDestroy can unregister it.
        SharedPreferences sessionPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        preferencesList.add(sessionPreferences);
        sessionPreferences.registerOnSharedPreferenceChangeListener(prefsChangeListener);
        SharedPreferences sportPreferences = getSharedPreferences(SPORT_PREF, MODE_PRIVATE);
        preferencesList.add(sportPreferences);
        sportPreferences.registerOnSharedPreferenceChangeListener(prefsChangeListener);
        SharedPreferences routePreferences = getSharedPreferences(
                "sport_master_selected_routes_v1",
                MODE_PRIVATE
        );
        preferencesList.add(routePreferences);
        routePreferences.registerOnSharedPreferenceChangeListener(prefsChangeListener);
        // All three conditions must hold. A recreated activity has a non-null savedInstanceState,
        // so it never shows the preview again, and the extra is removed from the intent as well.
        showCockpitPreview = savedInstanceState == null
                && "cycling".equals(sportType)
                && getIntent().getBooleanExtra(EXTRA_SHOW_COCKPIT_PREVIEW, false);
        getIntent().removeExtra(EXTRA_SHOW_COCKPIT_PREVIEW);

        FrameLayout overlay = new FrameLayout(this);
        // A click on the dimmed area outside the card goes to this listener. The card itself is
        // clickable, so taps on it are consumed there and never reach the overlay.
        overlay.setOnClickListener(new PreflightClickListener(this, 1));
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(1);
        card.setClickable(true);
        card.setPadding(RunShareHelper.dpToPx(this, 20), RunShareHelper.dpToPx(this, 10), RunShareHelper.dpToPx(this, 20), RunShareHelper.dpToPx(this, 12));
        card.setBackground(roundedBackground(-15263977, 587202559, 24));
        // The card takes 90% of the screen height for cycling and 64% otherwise. On a 2400 px tall
        // display that is 2160 px or 1536 px, anchored to the bottom edge.
        int cardHeight = Math.round(getResources().getDisplayMetrics().heightPixels
                * ("cycling".equals(sportType) ? 0.9f : 0.64f));
        FrameLayout.LayoutParams cardParams =
                new FrameLayout.LayoutParams(-1, cardHeight, Gravity.BOTTOM);
        overlay.addView(card, cardParams);
        SportPreflightCallbacks insetsListener = new SportPreflightCallbacks(this);
        WeakHashMap viewRegistry = ViewRegistry.entries;
        // Window insets for the card are handled by SportPreflightCallbacks, the same class that
        // receives the permission result.
        ViewInsets.setOnApplyWindowInsetsListener(card, insetsListener);
        setContentView(overlay);

        // A 36 × 4 dp rounded bar, centred above the header as the sheet's drag handle.
        View handle = new View(this);
        handle.setBackground(roundedBackground(-10329502, 0, 3));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(RunShareHelper.dpToPx(this, 36), RunShareHelper.dpToPx(this, 4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = RunShareHelper.dpToPx(this, 14);
        card.addView(handle, handleParams);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(
                createLabel(getString(R.string.preflight_title, RunShareHelper.sportLabel(this, sportType)), 22, R.color.textPrimary, true),
                new LinearLayout.LayoutParams(0, -2, 1)
        );
        // Starts with empty text and gets its content and behaviour from bindStatusChip. The 44 dp
        // minimum height keeps the header row tall enough to tap.
        TextView spacer = createLabel("", 12, R.color.accent, true);
        spacer.setMinHeight(RunShareHelper.dpToPx(this, 44));
        spacer.setGravity(Gravity.CENTER);
        RunShareHelper.bindStatusChip(this, spacer);
        header.addView(spacer);
        TextView closeButton = createLabel("×", 25, R.color.textPrimary, false);
        closeButton.setContentDescription(getString(R.string.close));
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setMinWidth(RunShareHelper.dpToPx(this, 44));
        closeButton.setMinHeight(RunShareHelper.dpToPx(this, 44));
        closeButton.setOnClickListener(new PreflightClickListener(this, 2));
        header.addView(closeButton);
        card.addView(header);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setFillViewport(false);
        // A height of zero with weight 1 lets the scroll area take only the space left over, so
        // actionContainer, added after it, stays visible at the bottom of the card however long
        // the content grows.
        card.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout scrollContent = new LinearLayout(this);
        scrollContent.setOrientation(1);
        scrollView.addView(scrollContent);
        actionContainer = new LinearLayout(this);
        actionContainer.setOrientation(1);
        card.addView(actionContainer);

        boolean isCycling = "cycling".equals(sportType);
        scrollContent.addView(RunShareHelper.makeTextLine(this, 13, getString(isCycling ? R.string.preflight_linked_prompt_cycling : R.string.preflight_linked_prompt)));
        if (isCycling) {
            LinearLayout trainerBox = RunShareHelper.addCard(this, scrollContent);
            trainerBox.addView(RunShareHelper.makeTextLine(this, 18, getString(R.string.indoor_lab_title)));
            trainerBox.addView(RunShareHelper.makeTextLine(this, 14, getString(R.string.indoor_lab_body)));
            TextView trainerButton = RunShareHelper.makeButton(this, getString(R.string.indoor_lab_action),
                    new SportPreflightActionRunnable(this, 11));
            trainerButton.setTag("preflight_indoor_trainer");
            trainerBox.addView(trainerButton);
        }
        LinearLayout readinessBox = RunShareHelper.addCard(this, scrollContent);
        readinessBox.setBackgroundColor(Color.TRANSPARENT);
        readinessBox.setPadding(0, RunShareHelper.dpToPx(this, 6), 0, RunShareHelper.dpToPx(this, 6));
        LinearLayout indoorRow = new LinearLayout(this);
        indoorRow.setGravity(Gravity.CENTER_VERTICAL);
        indoorRow.addView(createLabel(getString(R.string.preflight_indoor_treadmill), 16, R.color.textPrimary, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView indoorOpenButton = createActionButton(getString(R.string.preflight_indoor_open), new SportPreflightActionRunnable(this, 12));
        indoorOpenButton.setTextColor(ColorResolver.color(this, R.color.textPrimary));
        indoorOpenButton.setBackground(roundedBackground(0, 788529151, 999));
        indoorRow.addView(indoorOpenButton);
        readinessBox.addView(indoorRow);
        // Placeholder text for the no-route state. refreshState replaces it on every pass, and the
        // cycling variant is larger and bold.
        routeStatusView = RunShareHelper.makeTextLine(this, isCycling ? 15 : 13, getString(isCycling ? R.string.cycling_route_none_body : R.string.preflight_no_route));
        if (isCycling) {
            routeStatusView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        readinessBox.addView(routeStatusView);

        indoorStartButton = RunShareHelper.makeButton(this, getString(isCycling ? R.string.cycling_route_indoor : R.string.preflight_indoor_start), new SportPreflightActionRunnable(this, 13));
        // Disabled at build time; refreshState disables it again on every pass before it looks up
        // the selected route.
        indoorStartButton.setEnabled(false);
        Button outdoorStartButton = RunShareHelper.makeButton(this, getString(isCycling ? R.string.cycling_route_outdoor : R.string.preflight_outdoor_start), new SportPreflightActionRunnable(this, 14));
        routeActionRow = new LinearLayout(this);
        // Hidden until refreshState finds a selected route for this sport.
        routeActionRow.setVisibility(View.GONE);
        LinearLayout.LayoutParams routeActionParams = new LinearLayout.LayoutParams(0, -2, 1);
        routeActionParams.rightMargin = RunShareHelper.dpToPx(this, 8);
        routeActionRow.addView(indoorStartButton, routeActionParams);
        routeActionRow.addView(outdoorStartButton, new LinearLayout.LayoutParams(0, -2, 1));
        readinessBox.addView(routeActionRow);

        // The cycling source card places four tiles in two rows of two. Each tile returns its
        // status TextView, and refreshState rewrites those views, so the fields assigned here must
        // be the status views and not the tiles.
        if (isCycling) {
            LinearLayout box = RunShareHelper.addCard(this, scrollContent);
            box.setBackground(roundedBackground(-15263977, 587202559, 18));

            LinearLayout sourceHeader = new LinearLayout(this);
            sourceHeader.setGravity(Gravity.CENTER_VERTICAL);
            sourceHeader.addView(createLabel(getString(R.string.cycling_sources_title), 17, R.color.textPrimary, true), new LinearLayout.LayoutParams(0, -2, 1));
            sourceHeader.addView(createLabel(getString(R.string.cycling_sources_hint), 11, R.color.textTertiary, false));
            box.addView(sourceHeader);

            LinearLayout grid = new LinearLayout(this);
            grid.setOrientation(LinearLayout.VERTICAL);
            grid.setTag("cycling_source_grid");
            box.addView(grid);

            LinearLayout gridTopRow = new LinearLayout(this);
            grid.addView(gridTopRow);
            gpsStatusView = createMetricTile(gridTopRow, "GPS", getString(R.string.location_gps), getString(R.string.location_ready), getString(R.string.location_checking), "cycling_source_gps", true);
            heartRateView = createMetricTile(gridTopRow, "HR", getString(R.string.heart_rate_reading), getString(R.string.heart_rate_has_sensor), getString(R.string.sensor_not_found), "cycling_source_hr", true);

            LinearLayout gridBottomRow = new LinearLayout(this);
            grid.addView(gridBottomRow);
            cadenceView = createMetricTile(gridBottomRow, "RPM", getString(R.string.cscs_reading), getString(R.string.cadence_realtime_ready), getString(R.string.sensor_not_found), "cycling_source_csc", true);
            powerView = createMetricTile(gridBottomRow, "W", getString(R.string.cycling_power_reading), getString(R.string.power_realtime_ready), getString(R.string.sensor_not_found), "cycling_source_cps", true);

            TextView locationHint = createLabel(getString(R.string.cycling_sources_location_hint), 11, R.color.textSecondary, false);
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
            hintParams.setMargins(0, RunShareHelper.dpToPx(this, 4), 0, RunShareHelper.dpToPx(this, 4));
            box.addView(locationHint, hintParams);

            Button sensorButton = RunShareHelper.makeButton(this, getString(R.string.cycling_sources_open), new SportPreflightActionRunnable(this, 10));
            box.addView(sensorButton);

            LinearLayout statsBox = RunShareHelper.addCard(this, scrollContent);
            statsBox.setBackgroundColor(Color.TRANSPARENT);
            statsBox.setPadding(0, 0, 0, 0);
            // The cycling stats box has its own GPS line, and refreshState copies gpsStatusView's
            // text into it so both show the same status.
            gpsSummaryView = createStatRow(statsBox, "◎", getString(R.string.preflight_gps_status));
            locationSearchView = createStatRow(statsBox, "⌕", getString(R.string.preflight_location_status));
            LinearLayout entryRow = new LinearLayout(this);
            entryRow.setGravity(Gravity.CENTER_VERTICAL);
            entryRow.setMinimumHeight(RunShareHelper.dpToPx(this, 44));
            entryRow.setContentDescription(getString(R.string.cycling_sources_action));
            entryRow.addView(createLabel(getString(R.string.cycling_sources_entry), 13, R.color.textPrimary, false), new LinearLayout.LayoutParams(0, -2, 1));
            entryRow.addView(createLabel("＋", 17, R.color.accent, true));
            entryRow.setOnClickListener(new PreflightClickListener(this, 0));
            statsBox.addView(entryRow);
            locationPermissionView = createActionButton(getString(R.string.location_action), new SportPreflightActionRunnable(this, 6));
            locationPermissionView.setTag("preflight_location_permission");
            scrollContent.addView(locationPermissionView);
        } else {
            // In the non-cycling layout cadenceView, powerView and gpsSummaryView are never
            // created. refreshState only touches them inside its cycling branch.
            gpsStatusView = createStatRow(scrollContent, "◎", getString(R.string.preflight_gps_status));
            locationPermissionView = createActionButton(getString(R.string.location_action), new SportPreflightActionRunnable(this, 6));
            locationPermissionView.setTag("preflight_location_permission");
            scrollContent.addView(locationPermissionView);
            locationSearchView = createStatRow(scrollContent, "⌕", getString(R.string.preflight_location_status));
            heartRateView = createStatRow(scrollContent, "♡", getString(R.string.heart_status));
            scrollContent.addView(RunShareHelper.makeTextLine(this, 12, getString(R.string.preflight_partner_hint)));
            scrollContent.addView(createActionButton(getString(R.string.preflight_handoff_action), new SportPreflightActionRunnable(this, 0)));
            // The warm-up list and the virtual pacer entry exist only for running and trail
            // running, so virtualPacerView stays null for every other sport.
            if ("running".equals(sportType) || "trail_running".equals(sportType)) {
                LinearLayout warmupBox = RunShareHelper.addCard(this, scrollContent);
                warmupBox.setBackgroundColor(Color.TRANSPARENT);
                warmupBox.setPadding(0, RunShareHelper.dpToPx(this, 6), 0, RunShareHelper.dpToPx(this, 6));
                LinearLayout warmupHeader = new LinearLayout(this);
                warmupHeader.setTag("preflight_warmup_toggle");
                warmupHeader.setGravity(Gravity.CENTER_VERTICAL);
                warmupHeader.setMinimumHeight(RunShareHelper.dpToPx(this, 44));
                warmupHeader.setClickable(true);
                warmupHeader.setFocusable(true);
                warmupHeader.addView(
                        createLabel(LanguageStrings.localize(LanguageText.app, "跑前热身 · 8–12 分钟"), 13, R.color.textPrimary, true),
                        new LinearLayout.LayoutParams(0, -2, 1)
                );
                TextView warmupSummary = createLabel("＋", 17, R.color.accent, false);
                warmupHeader.addView(warmupSummary);
                warmupBox.addView(warmupHeader);
                LinearLayout steps = new LinearLayout(this);
                steps.setTag("preflight_warmup_steps");
                steps.setOrientation(LinearLayout.VERTICAL);
                // Builds one numbered row per step. Index i reads the same position from both
                // warm-up arrays, and the tag suffix is i + 1, giving preflight_warmup_step_1 to
                // preflight_warmup_step_4.
                for (int i = 0; i < 4; i++) {
                    LinearLayout stepRow = new LinearLayout(this);
                    stepRow.setTag("preflight_warmup_step_" + (i + 1));
                    stepRow.setGravity(Gravity.TOP);
                    LinearLayout.LayoutParams stepRowParams =
                            new LinearLayout.LayoutParams(-1, -2);
                    stepRowParams.topMargin = RunShareHelper.dpToPx(this, 8);
                    steps.addView(stepRow, stepRowParams);
                    TextView num = createLabel(String.valueOf(i + 1), 12, R.color.accent, true);
                    num.setGravity(Gravity.CENTER);
                    num.setBackground(roundedBackground(704400386, 0, 999));
                    stepRow.addView(num, new LinearLayout.LayoutParams(RunShareHelper.dpToPx(this, 24), RunShareHelper.dpToPx(this, 24)));
                    LinearLayout stepContent = new LinearLayout(this);
                    stepContent.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams stepContentParams = new LinearLayout.LayoutParams(0, -2, 1);
                    stepContentParams.leftMargin = RunShareHelper.dpToPx(this, 10);
                    stepRow.addView(stepContent, stepContentParams);
                    stepContent.addView(createLabel(warmupStepTitles[i], 13, R.color.textPrimary, true));
                    stepContent.addView(createLabel(warmupStepDetails[i], 11, R.color.textSecondary, false));
                }
                warmupBox.addView(steps);
                // The same task object is run once now and also handed to the header's click
                // listener, so the initial state and later clicks go through one code path.
                BitmapUiTask syncWarmup = new BitmapUiTask(this, steps, warmupSummary, warmupHeader, 10);
                warmupHeader.setOnClickListener(new ActionClickListener(this, 20, syncWarmup));
                syncWarmup.run();
                virtualPacerView = createActionButton(getString(R.string.preflight_pacer_action), new SportPreflightActionRunnable(this, 1));
                virtualPacerView.setTag("preflight_virtual_pacer");
                scrollContent.addView(virtualPacerView);
                // Called only after virtualPacerView exists, because updatePacerLabel returns
                // early while it is null.
                updatePacerLabel();
            }
            scrollContent.addView(createActionButton(getString(R.string.preflight_pick_route), new SportPreflightActionRunnable(this, 10)));
        }

        // The notes and the start button sit in actionContainer, outside the scroll view, so they
        // stay visible.
        actionContainer.addView(RunShareHelper.makeTextLine(this, 12, LabelFormatter.startNote(this, sportType)));
        if ("running".equals(sportType) || "trail_running".equals(sportType)) {
            actionContainer.addView(RunShareHelper.makeTextLine(
                    this,
                    11,
                    LanguageStrings.localize(
                            LanguageText.app,
                            "后台跑步请按 Home，勿划掉最近任务；系统强停会中断眼镜实时数据。"
                    )
            ));
        }
        // This label must stay identical to the one cancelPendingLoad restores. Both use the
        // cycling indoor-start string for cycling and the sport-named start string for everything
        // else.
        Button startAction = RunShareHelper.makeButton(this, isCycling ? getString(R.string.cycling_indoor_start) : getString(R.string.preflight_start, RunShareHelper.sportLabel(this, sportType)), new SportPreflightActionRunnable(this, 2));
        startButton = startAction;
        startAction.setTag("preflight_start");
        startAction.setBackgroundTintList(null);
        startAction.setBackground(roundedBackground(ColorResolver.color(this, R.color.accent), 0, 999));
        startAction.setTextColor(ColorResolver.color(this, R.color.sheetBackground));
        // In cycling mode a back button sits beside start, with weights 0.9 and 1.1 giving the
        // start button slightly more width.
        if (isCycling) {
            LinearLayout startRow = new LinearLayout(this);
            startRow.setGravity(Gravity.CENTER_VERTICAL);
            Button backButton = RunShareHelper.makeButton(this, getString(R.string.cycling_back), new SportPreflightActionRunnable(this, 7));
            LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(0, -2, 0.9f);
            backParams.rightMargin = RunShareHelper.dpToPx(this, 8);
            startRow.addView(backButton, backParams);
            startRow.addView(startAction, new LinearLayout.LayoutParams(0, -2, 1.1f));
            actionContainer.addView(startRow);
        } else {
            actionContainer.addView(startAction);
        }
        // Only plain "running" gets the treadmill back label. Trail running and every other sport
        // get the outdoor label.
        String backTitle = getString("running".equals(sportType) ? R.string.preflight_back_treadmill : R.string.preflight_back_outdoor);
        actionContainer.addView(createActionButton(backTitle, new SportPreflightActionRunnable(this, 8)));

        scrollContent.addView(RunShareHelper.makeTextLine(this, 13, getString(R.string.preflight_safety_note)));
        // On a first non-cycling creation, action 9 is posted to the decor view, so it runs after
        // onCreate returns rather than during layout construction.
        if (savedInstanceState == null && !isCycling) {
            getWindow().getDecorView().post(new SportPreflightActionRunnable(this, 9));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // routeStatusView is null only when onCreate took the rowing path, so rowing never
        // refreshes.
        if (routeStatusView != null) {
            refreshState();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saved so that onCreate can restore whether the warm-up list was open after a
        // configuration change.
        outState.putBoolean(PREF_WARMUP_EXPANDED, warmupExpanded);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        // The flag is cleared before posting, so a later resume in the same instance does not open
        // the preview a second time.
        if (showCockpitPreview) {
            showCockpitPreview = false;
            getWindow().getDecorView().post(new SportPreflightActionRunnable(this, 7));
        }
    }

    @Override
    public final void onStop() {
        // Any start load still in flight is cancelled whenever the screen stops. The next onResume
        // runs refreshState and begins again from the current state.
        cancelPendingLoad();
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // Teardown order: bump requestToken so in-flight route results are stale, cancel any start
        // load, unregister every preference listener, bump destroyToken so dialog callbacks fail
        // isCurrentDialog, dismiss the open sheet, then stop the executor.
        requestToken++;
        cancelPendingLoad();
        for (SharedPreferences sharedPreferences : preferencesList) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(prefsChangeListener);
        }
        preferencesList.clear();
        destroyToken++;
        if (activeDialog != null) {
            activeDialog.dismiss();
        }
        backgroundExecutor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Calling this with nothing pending still advances loadGeneration and resets the start label,
     * so repeated calls are harmless. requestToken moves only when a load was actually pending,
     * and a load that holds a route also has that route's request cancelled.
     */
    public final void cancelPendingLoad() {
        ShareCardInfo pending = activeLoad;
        activeLoad = null;
        loadGeneration += 1;
        if (pending != null) {
            requestToken += 1;
        }
        if (pending != null && pending.route != null) {
            pending.route.cancelRequest();
        }
        if (startButton != null) {
            startButton.setText("cycling".equals(sportType) ? getString(R.string.cycling_indoor_start) : getString(R.string.preflight_start, RunShareHelper.sportLabel(this, sportType)));
        }
    }

    /**
     * The checks run in a fixed order. A changed user finishes the screen, and a changed sport
     * mode recreates it, which rebuilds the layout for the new sport. A load still accepted by
     * isLoadCurrent is left untouched and the refresh stops. A stale load is cancelled, and the
     * status rows are then rebuilt.
     */
    public final void refreshState() {
        if (!isSessionValid()) {
            finish();
            return;
        }
        if (!sportType.equals(CoachHelpers.getCurrentSportMode(this))) {
            recreate();
            return;
        }
        if (activeLoad != null) {
            if (isLoadCurrent(activeLoad)) {
                return;
            }
            cancelPendingLoad();
        }
        boolean fineGranted = hasFineLocation();
        // The coarse permission only chooses which message to show. With location on, coarse
        // granted but fine missing asks for precise location, and with neither granted it asks for
        // location access.
        boolean coarseGranted =
                Permissions.check(this, "android.permission.ACCESS_COARSE_LOCATION")
                        == PackageManager.PERMISSION_GRANTED;
        // The location-permission button is hidden as soon as fine location is granted.
        if (locationPermissionView != null) {
            locationPermissionView.setVisibility(fineGranted ? View.GONE : View.VISIBLE);
        }
        LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean locationEnabled = locationManager != null && locationManager.isLocationEnabled();
        if ("cycling".equals(sportType)) {
            // Location services off always wins. For example, off with fine location granted still
            // shows the need-location text, while on with fine granted shows ready.
            gpsStatusView.setText(!locationEnabled
                    ? getString(R.string.cycling_gps_need_location)
                    : !fineGranted
                    ? (coarseGranted
                    ? getString(R.string.location_precise_needed)
                    : getString(R.string.location_need)) : getString(R.string.cycling_gps_ready));
            gpsSummaryView.setText(gpsStatusView.getText());
            UUID cscService = CscSensorManager.cscService;
            // An empty remembered sensor name means no sensor, which shows the not-found text. Any
            // non-empty name shows the system-connected text.
            cadenceView.setText(SensorUtil.INSTANCE.getCscName(this).isEmpty()
                    ? getString(R.string.sensor_not_found)
                    : getString(R.string.cycling_sensor_system_connected)
            );
            UUID cpsService = CyclingPowerConnector.SERVICE_UUID;
            powerView.setText(SensorUtil.INSTANCE.getCpsName(this).isEmpty()
                    ? getString(R.string.sensor_not_found)
                    : getString(R.string.cycling_sensor_system_connected)
            );
        } else {
            gpsStatusView.setText(!locationEnabled
                    ? getString(R.string.preflight_gps_need_location)
                    : !fineGranted
                    ? (coarseGranted
                    ? getString(R.string.preflight_gps_need_precise)
                    : getString(R.string.location_need)) : getString(R.string.location_enabled));
        }
        UUID hrService = HeartRateBleManager.HEART_RATE_SERVICE;
        String heartSensor = SensorUtil.INSTANCE.getHrsName(this);
        heartRateView.setText(heartSensor.isEmpty() ? getString(R.string.sensor_not_found) : getString(R.string.heart_has_sensor));
        // The location row has three states: HUD session disabled shows off, enabled and active
        // shows active, and enabled but inactive shows deferred.
        HudSessionManager session = HudSessionManager.Companion.getInstance(this);
        if (!session.isEnabled()) {
            locationSearchView.setText(getString(R.string.preflight_location_off));
        } else {
            locationSearchView.setText(session.isActive()
                    ? getString(R.string.preflight_location_active)
                    : getString(R.string.preflight_location_deferred));
        }
        // The selected route is stored per sport, and null means none is chosen.
        String routeId = RouteUtils.getSelectedRoute(this, sportType);
        selectedRouteId = routeId;
        // The pre-incremented token is this pass's identity. It goes to the route task, so a
        // result from an earlier pass carries a smaller number than requestToken.
        long load = ++requestToken;
        indoorStartButton.setEnabled(false);
        if (routeActionRow != null) {
            routeActionRow.setVisibility(routeId == null ? View.GONE : View.VISIBLE);
        }
        // With no route there is nothing to load. The no-route text matches the one onCreate used
        // for this sport, and the method returns before anything is queued.
        if (routeId == null) {
            boolean cycling = "cycling".equals(sportType);
            routeStatusView.setText(getString(cycling
                    ? R.string.cycling_route_none_body
                    : R.string.preflight_no_route));
            return;
        }
        new File(getNoBackupFilesDir(), ROUTE_DIR);
        // Route loading runs on the background thread with the route id and this pass's token.
        backgroundExecutor.execute(new TaskRunnable(this, routeId, load, 10));
    }

    /**
     * Does nothing if the sheet is no longer the current, showing one. Otherwise it takes a new
     * sequence number, shows the loading text and empties the list before the background task
     * refills it.
     */
    public final void loadLocalRoutes(final SheetDialog dialog, final LinearLayout routeList, final TextView status, final long requestToken) {
        if (!isCurrentDialog(dialog, requestToken)) {
            return;
        }
        long seq = ++routeLoadSeq;
        status.setText(getString(R.string.cycling_route_loading));
        routeList.removeAllViews();
        new File(getNoBackupFilesDir(), ROUTE_DIR);
        backgroundExecutor.execute(new PreflightTask2(this,
                dialog, requestToken, seq, status, routeList, 0));
    }

    /**
     * The dialog is checked again because the save may arrive after the sheet closed. On failure
     * the pending flag is cleared and the sheet stays open with an error. On success refreshState
     * reloads the new route before the sheet is dismissed.
     */
    public final void saveRouteSelection(final SheetDialog dialog, final TextView dialogStatus, final long requestToken, final String shareCode) {
        if (!isCurrentDialog(dialog, requestToken)) {
            return;
        }
        if (!RouteUtils.setSelectedRoute(this, ownerId, sportType, shareCode)) {
            routePending = false;
            dialogStatus.setText(getString(R.string.buddy_save_failed));
            return;
        }
        refreshState();
        dialog.dismiss();
    }

    /**
     * The requestToken argument is compared with destroyToken, so callers must pass the
     * destroyToken value from when the sheet opened. A changed sport mode dismisses the sheet and
     * recreates the activity; a changed user dismisses it and finishes the activity. Both cases
     * return false.
     */
    public final boolean isCurrentDialog(SheetDialog dialog, long requestToken) {
        if (activeDialog != dialog
                || !dialog.isShowing()
                || destroyToken != requestToken) {
            return false;
        }
        if (!sportType.equals(CoachHelpers.getCurrentSportMode(this))) {
            dialog.dismiss();
            recreate();
            return false;
        }
        if (!isSessionValid()) {
            dialog.dismiss();
            finish();
            return false;
        }
        return true;
    }

    /**
     * Opens the devices screen through SubScreenActivity, but only while the activity is alive and
     * the same user is signed in.
     */
    public static void openDevices(SportPreflightActivity activity) {
        if (!activity.isSessionValid()) return;
        activity.startActivity(new Intent(activity, SubScreenActivity.class)
                .putExtra("screen", "devices"));
    }

    /**
     * Works only while the activity is not finishing, the user has not changed and the sport is
     * still cycling. The four tiles use the non-compact style, and their status views are not
     * kept, because the preview shows fixed placeholder values.
     */
    public static void showCyclingPreview(SportPreflightActivity activity) {
        if (activity.isFinishing() || !activity.isSessionValid() || !"cycling".equals(activity.sportType)) return;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(RunShareHelper.dpToPx(activity, 18), RunShareHelper.dpToPx(activity, 12), RunShareHelper.dpToPx(activity, 18), RunShareHelper.dpToPx(activity, 10));
        layout.setBackgroundColor(ColorResolver.color(activity, R.color.sheetBackground));

        TextView hrPreview = activity.createLabel("—", 56, R.color.textPrimary, true);
        hrPreview.setGravity(Gravity.CENTER);
        layout.addView(hrPreview);

        TextView caption = activity.createLabel(activity.getString(R.string.cycling_dashboard_preview_caption), 12, R.color.textSecondary, false);
        caption.setGravity(Gravity.CENTER);
        layout.addView(caption);

        LinearLayout firstRow = new LinearLayout(activity);
        layout.addView(firstRow);
        activity.createMetricTile(firstRow, "HR", activity.getString(R.string.heart_reading), "bpm", activity.getString(R.string.cycling_dashboard_preview_value), "preview_hr", false);
        activity.createMetricTile(firstRow, "RPM", activity.getString(R.string.cadence_reading), "rpm", activity.getString(R.string.cycling_dashboard_preview_value), "preview_cadence", false);

        LinearLayout secondRow = new LinearLayout(activity);
        layout.addView(secondRow);
        activity.createMetricTile(secondRow, "W", activity.getString(R.string.power_reading), "W", activity.getString(R.string.cycling_dashboard_preview_value), "preview_power", false);
        activity.createMetricTile(secondRow, "GPS", activity.getString(R.string.preflight_gps_speed), "km/h", activity.getString(R.string.cycling_dashboard_preview_value), "preview_speed", false);

        layout.addView(RunShareHelper.makeTextLine(activity, 12, activity.getString(R.string.cycling_dashboard_preview_note)));

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(layout);
        DialogBuilder builder = new DialogBuilder(activity);
        String title = activity.getString(R.string.cycling_dashboard_preview_title);
        androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.params;
        params.d = title;
        params.t = scrollView;
        builder.setNegativeButton(activity.getString(R.string.cancel), null);
        builder.setPositiveButton(activity.getString(R.string.cycling_dashboard_preview_start),
                new PreflightDialogClickListener(activity, 0));
        builder.show();
    }

    /**
     * Prompts at most once per activity instance through locationRequested, and never when fine
     * location is already granted. If an earlier denial was recorded and the system would not show
     * a rationale, a dialog offers the settings screen instead of the system prompt.
     */
    public final void requestLocationPermission() {
        if (locationRequested || !isSessionValid()) return;
        if (hasFineLocation()) return;
        boolean denied = getSharedPreferences(PREF, MODE_PRIVATE)
                .getBoolean(PREF_LOCATION_DENIED, false);
        if (denied && !PermissionRequester.shouldShowRationale(this)) {
            DialogBuilder builder = new DialogBuilder(this);
            String title = getString(R.string.location_permission_title);
            androidx.appcompat.app.e_2 params = (androidx.appcompat.app.e_2) builder.params;
            params.d = title;
            params.f = getString(R.string.location_permission_denied);
            builder.setNegativeButton(getString(R.string.location_permission_defer), null);
            builder.setPositiveButton(getString(R.string.location_permission_go_settings),
                    new PreflightDialogClickListener(this, 1));
            builder.show();
            return;
        }
        // commit writes synchronously and reports success. The prompt launches only after the
        // requested flag is stored, and locationRequested is set only in that case.
        boolean committed = getSharedPreferences(PREF, MODE_PRIVATE)
                .edit().putBoolean(PREF_LOCATION_REQUESTED, true).commit();
        if (!committed) return;
        locationRequested = true;
        permissionLauncher.launch(new String[]{
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"
        });
    }

    public final boolean hasFineLocation() {
        return Permissions.check(this, "android.permission.ACCESS_FINE_LOCATION")
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Manual mode with a usable estimate shows base and target paces as minutes:seconds. For
     * example, manualPaceSec 330 and an estimate of 345 s/km give "5:30/km → 5:45/km". %02d pads
     * seconds, so 305 becomes 5:05. Locale.ROOT keeps the digits ASCII. History mode and every
     * other mode show fixed texts.
     */
    public final void updatePacerLabel() {
        if (virtualPacerView == null || !isSessionValid()) return;
        PacingConfig config = WorkoutAppointments.loadPacerConfig(this, ownerId, sportType);
        PaceTarget estimate = CoachHelpers.buildManualEstimate(
                config.manualPaceSec, config.level
        );
        String status;
        if ("manual".equals(config.mode) && estimate != null) {
            status = String.format(Locale.ROOT,
                    "trail_running".equals(sportType)
                            ? "基础 %d:%02d/km → 自选参照 %d:%02d/km"
                            : "基础 %d:%02d/km → 实际目标 %d:%02d/km",
                    config.manualPaceSec / 60, config.manualPaceSec % 60,
                    estimate.paceSecPerKm / 60, estimate.paceSecPerKm % 60);
        } else if ("history".equals(config.mode)) {
            status = "本人历史（无有效记录时待命）";
        } else {
            status = "未启用";
        }
        String prefix = LanguageStrings.localize(
                LanguageText.app,
                "trail_running".equals(sportType) ? "越野伴练 · " : "虚拟伴练 · "
        );
        // The result is prefix, then status, then a terrain note for trail running only, then a
        // trailing arrow.
        virtualPacerView.setText(new StringBuilder().append(prefix).append(status)
                .append("trail_running".equals(sportType)
                        ? LanguageStrings.localize(LanguageText.app, " · 地形配速仅供参考") : "")
                .append("  →").toString());
    }

    /**
     * A null shareCode builds the free-run row, which has a dash icon instead of a map and no name
     * or detail tags. Tags ending in shareCode are the keys bindRouteChoice uses to find the row's
     * parts later. Only a row that is selected and not locked gets the highlight, and locked rows
     * get no click listener.
     */
    public final LinearLayout createRouteChoice(SheetDialog dialog, LinearLayout routeList, TextView dialogStatus, long requestToken, String shareCode, String name,
                                                String detail, boolean selected, boolean locked) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(RunShareHelper.dpToPx(this, 10), RunShareHelper.dpToPx(this, 8), RunShareHelper.dpToPx(this, 10), RunShareHelper.dpToPx(this, 8));
        row.setMinimumHeight(RunShareHelper.dpToPx(this, 76));
        row.setBackground(roundedBackground(selected && !locked ? -13884386
                : -14671066, selected && !locked ? -39635 : 587202559, 14));
        row.setTag(shareCode == null ? "preflight_route_choice_free"
                : "preflight_route_choice_" + shareCode);
        String selectedText = getString(locked ? R.string.buddy_route_declined
                : selected ? R.string.cycling_route_selected_current
                : R.string.cycling_route_not_selected);
        row.setContentDescription(getString(R.string.cycling_route_choice_description,
                name, selectedText));

        FrameLayout thumbnail = new FrameLayout(this);
        thumbnail.setBackground(roundedBackground(-15197669, 553648127, 10));
        if (shareCode == null) {
            thumbnail.setTag("preflight_route_thumbnail_free");
            thumbnail.setContentDescription(getString(R.string.cycling_free_route_description));
            TextView freeIcon = createLabel("—", 25, R.color.textSecondary, false);
            freeIcon.setGravity(Gravity.CENTER);
            thumbnail.addView(freeIcon, new FrameLayout.LayoutParams(-1, -1));
        } else {
            thumbnail.setTag("preflight_route_thumbnail_" + shareCode);
            RouteMapView mapView = new RouteMapView(this, null);
            mapView.setThumbnailMode(true);
            mapView.setTag("preflight_route_map_" + shareCode);
            // The map stays hidden and a loading or unavailable label covers it until
            // bindRouteChoice receives the route summary.
            mapView.setVisibility(View.GONE);
            thumbnail.addView(mapView, new FrameLayout.LayoutParams(-1, -1));
            TextView thumbnailStatus = createLabel(getString(locked
                            ? R.string.local_route_map_unavailable
                            : R.string.cycling_route_thumbnail_loading),
                    10, R.color.textSecondary, false);
            thumbnailStatus.setGravity(Gravity.CENTER);
            thumbnailStatus.setTag("preflight_route_thumbnail_status_" + shareCode);
            thumbnail.addView(thumbnailStatus, new FrameLayout.LayoutParams(-1, -1));
            thumbnail.setContentDescription(getString(locked ? R.string.local_route_map_unavailable_description
                    : R.string.cycling_route_thumbnail_loading_description) + name);
        }
        LinearLayout.LayoutParams thumbnailParams = new LinearLayout.LayoutParams(
                RunShareHelper.dpToPx(this, 132), RunShareHelper.dpToPx(this, 56));
        thumbnailParams.rightMargin = RunShareHelper.dpToPx(this, 10);
        row.addView(thumbnail, thumbnailParams);

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView title = createLabel(name, 13, R.color.textPrimary, true);
        TextView subtitle = createLabel(detail, 10, R.color.textSecondary, false);
        if (shareCode != null) {
            title.setTag("preflight_route_name_" + shareCode);
            subtitle.setTag("preflight_route_detail_" + shareCode);
        }
        text.addView(title);
        text.addView(subtitle);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

        row.addView(createLabel(locked ? "!" : selected ? "◉" : "○", 20,
                selected && !locked ? R.color.accent : R.color.textSecondary, false));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.topMargin = RunShareHelper.dpToPx(this, 8);
        row.setLayoutParams(rowParams);
        if (!locked) {
            row.setOnClickListener(new PreflightStartClickListener(this, shareCode, dialog, dialogStatus, requestToken, routeList));
        }
        return row;
    }

    /**
     * The thumbnail is looked up by tag. If it is missing, for example because the list was
     * cleared by a newer load, the method returns without touching anything. A null summary turns
     * the row into a non-followable entry, removes its click listener and sets the dialog status
     * to invalid.
     */
    public final void bindRouteChoice(LinearLayout routeList, TextView status, String shareCode, RunSummary summary) {
        View thumbnailView = routeList.findViewWithTag("preflight_route_thumbnail_" + shareCode);
        if (!(thumbnailView instanceof FrameLayout)) return;
        FrameLayout thumbnail = (FrameLayout) thumbnailView;
        RouteMapView mapView = thumbnail.findViewWithTag("preflight_route_map_" + shareCode);
        TextView thumbnailStatus = thumbnail.findViewWithTag("preflight_route_thumbnail_status_" + shareCode);
        View rowView = routeList.findViewWithTag("preflight_route_choice_" + shareCode);
        if (summary == null) {
            mapView.setWaypoints(new ArrayList<>());
            mapView.setVisibility(View.GONE);
            thumbnailStatus.setText(getString(R.string.local_route_map_unavailable));
            thumbnailStatus.setVisibility(View.VISIBLE);
            thumbnail.setContentDescription(getString(R.string.local_route_map_unavailable_description)
                    + ((TextView) rowView.findViewWithTag("preflight_route_name_" + shareCode)).getText());
            rowView.setContentDescription(getString(R.string.cycling_route_state_unfollowable));
            rowView.setOnClickListener(null);
            status.setText(getString(R.string.cycling_route_invalid));
            return;
        }
        mapView.setWaypoints(summary.items);
        mapView.setVisibility(View.VISIBLE);
        thumbnailStatus.setVisibility(View.GONE);
        thumbnail.setContentDescription(getString(R.string.local_route_map_content_description)
                + summary.label);
        TextView title = rowView.findViewWithTag("preflight_route_name_" + shareCode);
        TextView subtitle = rowView.findViewWithTag("preflight_route_detail_" + shareCode);
        title.setText(summary.label);
        // summary.value is divided by 1000.0 before formatting, so 12345 becomes 12.345 as the
        // argument to the detail string.
        subtitle.setText(String.format(Locale.CHINA,
                getString(R.string.cycling_route_detail),
                summary.value / 1000.0));
        // Whether the row is selected is re-read from the stored selection at bind time, not taken
        // from the flag the row was built with.
        boolean selected = shareCode.equals(RouteUtils.getSelectedRoute(this, sportType));
        rowView.setContentDescription(getString(R.string.cycling_route_choice_description,
                summary.label,
                getString(selected
                        ? R.string.cycling_route_selected_current
                        : R.string.cycling_route_not_selected)));
    }

    /**
     * Builds a fresh SessionManager on each call, so a sign-out or user switch is seen
     * immediately. A destroyed activity always counts as invalid.
     */
    public final boolean isSessionValid() {
        return !isDestroyed()
                && AppSupport.isCurrentUser(new SessionManager(this), ownerId);
    }

    /**
     * A load is current only if it is still the active one, its recordedAtMs equals
     * loadGeneration, the screen is at least RESUMED, and the load's user id, token, sport and
     * route match the live session, sport mode and stored selection for that sport. Any single
     * mismatch makes it stale.
     */
    public final boolean isLoadCurrent(ShareCardInfo load) {
        SessionManager session = new SessionManager(this);
        return activeLoad == load
                && loadGeneration == load.recordedAtMs
                && !isFinishing()
                && isSessionValid()
                && getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)
                && load.durationMs == session.getUserId()
                && Objects.equals(load.distanceText, session.getToken())
                && Objects.equals(load.subtitle, CoachHelpers.getCurrentSportMode(this))
                && Objects.equals(load.shareCode,
                RouteUtils.getSelectedRoute(this, load.subtitle));
    }

    /**
     * Everything is re-checked just before starting the run, because the selection may have
     * changed while the load ran. A null load skips the user-id and token comparison. Route extras
     * are added only when a route is expected. The activity finishes after starting RunActivity,
     * so going back does not return here.
     */
    public final void launchRun(String expectedRouteId, ShareCardInfo load) {
        if (!isSessionValid()
                || !Objects.equals(sportType, CoachHelpers.getCurrentSportMode(this))
                || !Objects.equals(expectedRouteId, RouteUtils.getSelectedRoute(this, sportType))) {
            return;
        }
        SessionManager session = new SessionManager(this);
        if (load != null && (load.durationMs != session.getUserId()
                || !Objects.equals(load.distanceText, session.getToken()))) {
            return;
        }
        Intent intent = new Intent(this, RunActivity.class)
                .putExtra("workout_type_key", ActivityTypes.toFreeKey(sportType))
                .putExtra("start_from_preflight", true);
        if (expectedRouteId != null) {
            intent.putExtra("local_follow_route_id", expectedRouteId)
                    .putExtra("local_follow_route_owner", ownerId);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Returns the tile's third text line, which is its status view, so callers can update it
     * later. Compact tiles use smaller padding, margins and badge sizes, plus a 56 dp minimum
     * height. Each tile takes an equal share of its row's width through weight 1.
     */
    public final TextView createMetricTile(LinearLayout parent, String icon, String title, String subtitle, String status, String tag, boolean compact) {
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.HORIZONTAL);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        tile.setTag(tag);
        tile.setPadding(
                RunShareHelper.dpToPx(this, compact ? 7 : 8),
                RunShareHelper.dpToPx(this, compact ? 5 : 9),
                RunShareHelper.dpToPx(this, compact ? 7 : 8),
                RunShareHelper.dpToPx(this, compact ? 5 : 9)
        );
        if (compact) {
            tile.setMinimumHeight(RunShareHelper.dpToPx(this, 56));
        }
        tile.setBackground(roundedBackground(-14671840, 587202559, 13));
        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(0, -2, 1);
        tileParams.setMargins(
                RunShareHelper.dpToPx(this, compact ? 3 : 4),
                RunShareHelper.dpToPx(this, compact ? 2 : 4),
                RunShareHelper.dpToPx(this, compact ? 3 : 4),
                RunShareHelper.dpToPx(this, compact ? 2 : 4)
        );
        parent.addView(tile, tileParams);

        TextView badge = createLabel(icon, 11, R.color.accent, true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(roundedBackground(704400386, 0, 9));
        badge.setMinWidth(RunShareHelper.dpToPx(this, compact ? 28 : 30));
        badge.setMinHeight(RunShareHelper.dpToPx(this, compact ? 26 : 28));
        tile.addView(badge, new LinearLayout.LayoutParams(-2, -2));

        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.leftMargin = RunShareHelper.dpToPx(this, compact ? 5 : 7);
        tile.addView(textColumn, textParams);
        textColumn.addView(createLabel(title, 12, R.color.textPrimary, true));
        textColumn.addView(createLabel(subtitle, 10, R.color.textSecondary, false));
        TextView statusView = createLabel(status, 10, R.color.textSecondary, false);
        textColumn.addView(statusView);
        return statusView;
    }

    /**
     * Returns the empty, right-aligned status view. The label and status share the row width in a
     * 1 : 1.5 ratio after the fixed icon column.
     */
    public final TextView createStatRow(LinearLayout parent, String iconText, String labelText) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(RunShareHelper.dpToPx(this, 36));
        TextView iconView = createLabel(iconText, 16, R.color.accent, false);
        iconView.setMinWidth(RunShareHelper.dpToPx(this, 25));
        row.addView(iconView, new LinearLayout.LayoutParams(-2, -2));
        row.addView(createLabel(labelText, 13, R.color.textPrimary, false), new LinearLayout.LayoutParams(0, -2, 1));
        TextView statusView = createLabel("", 11, R.color.textSecondary, false);
        statusView.setGravity(Gravity.END);
        row.addView(statusView, new LinearLayout.LayoutParams(0, -2, 1.5f));
        parent.addView(row);
        return statusView;
    }

    /**
     * Styled as a bold accent label with a 44 dp minimum height. The click is passed to the
     * runnable through RunnableClickListener.
     */
    public final TextView createActionButton(String text, Runnable action) {
        TextView button = createLabel(text, 13, R.color.accent, true);
        button.setPadding(RunShareHelper.dpToPx(this, 8), RunShareHelper.dpToPx(this, 10), RunShareHelper.dpToPx(this, 8), RunShareHelper.dpToPx(this, 10));
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(RunShareHelper.dpToPx(this, 44));
        button.setOnClickListener(new app.ui4.RunnableClickListener(10, action));
        return button;
    }

    /**
     * The radius is given in dp and converted to pixels, and the stroke is always 1 dp wide. A
     * strokeColor of 0 is fully transparent in ARGB, so the border does not show.
     */
    public final GradientDrawable roundedBackground(int fillColor, int strokeColor, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(RunShareHelper.dpToPx(this, radiusDp));
        drawable.setStroke(RunShareHelper.dpToPx(this, 1), strokeColor);
        return drawable;
    }

    /**
     * setTextSize with a single float argument treats the value as sp. The colour is resolved from
     * a resource id, not passed as a raw colour.
     */
    public final TextView createLabel(String text, int textSizeSp, int colorRes, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(textSizeSp);
        textView.setTextColor(ColorResolver.color(this, colorRes));
        if (bold) {
            textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return textView;
    }
}
