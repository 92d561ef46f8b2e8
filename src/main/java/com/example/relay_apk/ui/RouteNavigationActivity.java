/*
 * Loads one route on a background executor, then keeps a screen of buttons in step with two
 * inputs. refreshUi and updateControls recompute those buttons from an owner, sport and route
 * check and from the snapshot RouteNavigationService publishes. Each click passes an action code
 * to RouteNavigationClickHandler. A distance check through LocationTracker and RouteLoadCallback
 * comes before navigation, and while navigating a DeferredTask polls refreshGuidance. Async
 * answers are matched against counters and re-checked targets, and onDestroy bumps the counters
 * and stops the executor so late work finds a mismatch.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.example.relay_apk.navigation.RouteNavigationService;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.achievements.AppSupport;
import app.device.HudSessionManager;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.jaldaren.session.TaskRunnable;
import app.route.LocationTracker;
import app.route.NavigationSnapshot;
import app.route.Route;
import app.route.RouteUtils;
import app.route.SportType;
import app.session.SessionManager;
import app.task.DeferredTask;
import app.workout.CoachHelpers;
import com.example.relay_apk.ui.widget.RouteMapView;

/**
 * Shows one local route (intent extra "route_id") of the signed-in owner and sport: its map and
 * elevation, rename, GPX export and delete, and follows it through RouteNavigationService with
 * lap, return and resume commands.
 */
public final class RouteNavigationActivity extends androidx.appcompat.app.l_2 {
    public static final int DEFAULT_RESULT_CODE = 0;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Both names point at the same main-looper handler, so clearing mainHandler in onDestroy also
     * removes the guidance polls posted through handler.
     */
    public final Handler handler = mainHandler;
    /**
     * A single thread runs the load and export tasks one at a time, in the order they were
     * submitted.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    public String owner;
    public String sportType;
    public String routeId;
    public Route loadedRoute;
    public Route displayedTrack;
    public TextView loadingText;
    public TextView statusText;
    public TextView guidanceText;
    public RouteMapView mapView;
    public ElevationProfileView profileView;
    public LinearLayout routeActions;
    public LinearLayout lapActions;
    public Button followButton;
    public Button stopButton;
    public Button returnButton;
    public Button resumeButton;
    public Button hudButton;
    public boolean resumed;
    /**
     * A local copy of whether a snapshot was last seen for this route; isNavigating asks the
     * service state directly instead.
     */
    public boolean navigating;
    /**
     * Set while a location fix is outstanding. It disables the follow button and blocks a second
     * check.
     */
    public boolean checkingDistance;
    /**
     * While set, route actions are disabled and canSendCommand is false; refreshIfVersion clears
     * it.
     */
    public boolean exportPending;
    /** Bumped for each distance check; RouteLoadCallback drops answers to older ones. */
    public long requestSequence;
    /** Bumped whenever the loaded route changes. */
    public long currentVersion;
    /** Bumped for each rename, export and delete; only the latest one updates the screen. */
    public long refreshVersion;
    public long exportVersion;
    /** Bumped for each GPX export started; the export keeps its own number in exportVersion. */
    public long exportRequestSeq;
    /**
     * The export target is captured at click time and consumed once in onActivityResult.
     */
    public String exportOwner;
    public String exportSport;
    public String exportId;
    /**
     * Holds the id of the command still waiting for an answer. While it is set, sendCommand does
     * nothing and the lap, return and resume buttons are disabled.
     */
    public String pendingCommandId;
    /**
     * An elapsedRealtime value; sendCommand ignores taps before it.
     */
    public long retryAfter;
    public ActivityResultLauncher locationPermissionLauncher;
    /**
     * Created once and reused, so removeCallbacks can find the pending instance.
     */
    public DeferredTask guidanceTask;
    public LocationTracker locationTracker;
    /** A sign-in or sign-out while the screen is open: RouteFinishTask 0 shows the switched account. */
    public final android.content.SharedPreferences.OnSharedPreferenceChangeListener sessionListener =
            (prefs, key) -> mainHandler.post(new RouteFinishTask(this, 0));
    /**
     * Results arrive on mainHandler, so onCommandResult runs on the main thread; the result code
     * is not used.
     */
    public final ResultReceiver commandReceiver = new ResultReceiver(mainHandler) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            onCommandResult(data);
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionManager session = new SessionManager(this);
        owner = AppSupport.currentUserKey(session);
        // The sport is normalized here, and isCommandTargetValid compares it with the current mode
        // later, so a sport switch elsewhere invalidates this screen.
        sportType = SportType.normalizeSport(CoachHelpers.getCurrentSportMode(this));
        routeId = getIntent().getStringExtra("route_id");
        locationTracker = new LocationTracker(this);
        // This registration is paired with the unregister in onDestroy. Without that, the listener
        // would keep posting to a destroyed screen.
        getSharedPreferences("fpsr_session", 0).registerOnSharedPreferenceChangeListener(sessionListener);
        locationPermissionLauncher = k(new ActivityResultContracts.RequestMultiplePermissions(), new MultiCallbackHandler(12, this));

        LinearLayout layout = RunShareHelper.buildTrainerLayout(this, LanguageStrings.localize(LanguageText.app, "路线导航"));
        loadingText = RunShareHelper.makeTextLine(this, 18, LanguageStrings.localize(LanguageText.app, "正在读取路线…"));
        layout.addView(loadingText);
        mapView = new RouteMapView(this, null);
        // -1 is MATCH_PARENT for the width; the heights are dp converted by dp().
        layout.addView(mapView, new LinearLayout.LayoutParams(-1, dp(260)));
        profileView = new ElevationProfileView(this);
        layout.addView(profileView, new LinearLayout.LayoutParams(-1, dp(120)));
        statusText = RunShareHelper.makeTextLine(this, 14, "");
        layout.addView(statusText);
        guidanceText = RunShareHelper.makeTextLine(this, 16, "");
        layout.addView(guidanceText);

        // Each number is the action code handed to RouteNavigationClickHandler. The buttons kept
        // in fields are the ones refreshUi and updateControls enable or hide.
        followButton = addButton(layout, "沿路线开始导航", 2);
        stopButton = addButton(layout, "结束导航", 11);
        addButton(layout, "开始运动", 1);
        lapActions = new LinearLayout(this);
        lapActions.setOrientation(LinearLayout.VERTICAL);
        layout.addView(lapActions);
        addButton(lapActions, "增加一圈", 6);
        addButton(lapActions, "设置目标总圈数", 7);
        returnButton = addButton(layout, "原路返回", 8);
        resumeButton = addButton(layout, "继续参考路线", 9);
        hudButton = addButton(layout, "同步到眼镜", 10);
        routeActions = new LinearLayout(this);
        routeActions.setOrientation(LinearLayout.VERTICAL);
        layout.addView(routeActions);
        addButton(routeActions, "重命名路线", 0);
        addButton(routeActions, "导出 GPX", 4);
        addButton(routeActions, "删除本机路线", 5);

        // With no signed-in owner or a missing extra, nothing loads. refreshUi then leaves follow
        // disabled and the route actions hidden, because loadedRoute stays null.
        if (owner == null || sportType == null || routeId == null) {
            statusText.setText(LanguageStrings.localize(LanguageText.app, "路线不可用，请重新选择"));
            refreshUi();
            return;
        }
        // refreshUi runs right away so the buttons start disabled until the background load sets
        // loadedRoute.
        ioExecutor.execute(new RouteLoadTask2(this, owner, routeId, sportType, 1));
        refreshUi();
    }

    public final Button addButton(LinearLayout parent, String text, int action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(LanguageStrings.localize(LanguageText.app, text));
        button.setOnClickListener(new RouteNavigationClickHandler(this, action));
        parent.addView(button);
        return button;
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        refreshUi();
        refreshGuidance();
        // Polling restarts on return to the screen, first after 1.5 s.
        if (navigating) scheduleGuidance(1500L);
    }

    @Override
    public final void onPause() {
        resumed = false;
        locationTracker.cancelRequest();
        // The fix request was cancelled just above, so the flag is reset to let the follow button
        // work again after resuming.
        checkingDistance = false;
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // The bumps make in-flight rename, export, delete and distance answers see an old number
        // and drop themselves.
        refreshVersion++;
        requestSequence++;
        navigating = false;
        // A null token removes every pending post, including the guidance poll and command
        // timeouts.
        mainHandler.removeCallbacksAndMessages(null);
        getSharedPreferences("fpsr_session", 0).unregisterOnSharedPreferenceChangeListener(sessionListener);
        locationTracker.cancelRequest();
        // shutdownNow interrupts the running task and discards the queued ones.
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1810) return;
        // Copying and clearing the fields first means a cancelled or failed pick still consumes
        // the captured target.
        String exportOwner = this.exportOwner, exportSport = this.exportSport, exportId = this.exportId;
        this.exportOwner = null;
        this.exportSport = null;
        this.exportId = null;
        // The export target chosen at click time must still be the route shown.
        if (resultCode != RESULT_OK || data == null || data.getData() == null
                || !isCommandTargetValid(exportOwner, exportSport, exportId)) {
            // refreshIfVersion clears exportPending only if refreshVersion still equals
            // exportVersion, meaning no later rename, export, delete or onDestroy has bumped it.
            refreshIfVersion(exportVersion);
            return;
        }
        statusText.setText(LanguageStrings.localize(LanguageText.app, "正在导出路线文件…"));
        // The export task gets the target captured at click time, not the current fields, along
        // with exportVersion for its own check.
        ioExecutor.execute(new TaskRunnable(this, exportVersion, exportOwner, exportSport, exportId, data.getData(), 4));
    }

    /** True while the screen lives and the owner it was opened for is still signed in. */
    public final boolean isOwnerCurrent() {
        // A fresh SessionManager on each call reads the session as it is now.
        return owner != null && AppSupport.isCurrentUser(new SessionManager(this), owner);
    }

    public final boolean isCommandTargetValid(String owner, String sport, String routeId) {
        // The last clause re-reads the app's sport mode, so switching sport anywhere disables this
        // screen's commands.
        return !isFinishing() && !isDestroyed() && isOwnerCurrent()
                && Objects.equals(this.owner, owner) && Objects.equals(this.sportType, sport)
                && Objects.equals(this.routeId, routeId)
                && Objects.equals(sportType, SportType.normalizeSport(CoachHelpers.getCurrentSportMode(this)));
    }

    public final boolean isCurrentRequest(String owner, String sport, String routeId) {
        return isCommandTargetValid(owner, sport, routeId);
    }

    /** Rename, export and delete need a loaded route and no other of them running. */
    public final boolean canSendCommand() {
        return loadedRoute != null && !exportPending && isCommandTargetValid(owner, sportType, routeId);
    }

    public final void refreshIfVersion(long version) {
        // For example, an export started at version 4 that finishes after refreshVersion reached 5
        // returns here, leaving exportPending and the buttons to the newer action.
        if (version != refreshVersion) return;
        exportPending = false;
        refreshUi();
    }

    public final NavigationSnapshot getActiveRoute() {
        // The owner's published navigation counts only if it is for this route and sport.
        // Navigating a different route reads as not navigating here.
        NavigationSnapshot snapshot = RouteUtils.getActiveRoute(owner);
        return snapshot != null && Objects.equals(snapshot.routeId, routeId) && Objects.equals(snapshot.sportType, sportType)
                ? snapshot : null;
    }

    public final boolean isNavigating() {
        return getActiveRoute() != null;
    }

    public final boolean isHudReady() {
        return HudSessionManager.Companion.getInstance(this).isReady();
    }

    public final void showTrack(Route route) {
        displayedTrack = route;
        mapView.setReferenceRoute(route);
        // profileView.profile is set directly, so invalidate() is needed to redraw it.
        profileView.profile = route;
        profileView.invalidate();
    }

    public final void refreshUi() {
        boolean valid = isCommandTargetValid(owner, sportType, routeId);
        // The account message appears only when an owner was set and is no longer signed in. Other
        // reasons for invalidity, such as finishing or a sport change, leave the status text
        // unchanged.
        if (!valid && owner != null && !isOwnerCurrent()) {
            statusText.setText(LanguageStrings.localize(LanguageText.app, "账号已切换，请重新打开路线"));
        }
        boolean routeReady = valid && loadedRoute != null;
        boolean active = routeReady && isNavigating();
        followButton.setEnabled(routeReady && !active && !checkingDistance);
        stopButton.setEnabled(active);
        routeActions.setVisibility(routeReady && !active ? View.VISIBLE : View.GONE);
        // Route actions stay disabled while exportPending is set, even when they are visible.
        for (int i = 0; i < routeActions.getChildCount(); i++) routeActions.getChildAt(i).setEnabled(!exportPending);
        updateControls();
    }

    /** Lap, return and resume follow the published state and wait for the last command's answer. */
    public final void updateControls() {
        NavigationSnapshot snapshot = getActiveRoute();
        boolean idle = snapshot != null && pendingCommandId == null;
        // Return shows when not returning and resume shows when returning, so at most one of them
        // is visible. Laps show only in lap mode outside a return.
        lapActions.setVisibility(snapshot != null && snapshot.lapMode && !snapshot.returning ? View.VISIBLE : View.GONE);
        for (int i = 0; i < lapActions.getChildCount(); i++) lapActions.getChildAt(i).setEnabled(idle);
        returnButton.setVisibility(snapshot != null && !snapshot.returning ? View.VISIBLE : View.GONE);
        returnButton.setEnabled(idle);
        resumeButton.setVisibility(snapshot != null && snapshot.returning ? View.VISIBLE : View.GONE);
        resumeButton.setEnabled(idle);
        hudButton.setVisibility(snapshot != null && isHudReady() ? View.VISIBLE : View.GONE);
    }

    /** Shows the service's latest state; DeferredTask 21 calls it again while navigating. */
    public final void refreshGuidance() {
        NavigationSnapshot snapshot = getActiveRoute();
        // The flag is recomputed from the snapshot, so once the service stops publishing this
        // route, navigating turns false.
        navigating = snapshot != null;
        if (snapshot == null) {
            guidanceText.setText("");
        } else {
            StringBuilder text = new StringBuilder(snapshot.error);
            // Distance is shown only when finite. For example, 1500 m appears as 1.50 km, and
            // Locale.CHINA keeps '.' as the decimal separator.
            if (Double.isFinite(snapshot.remainingMeters)) {
                text.append(String.format(Locale.CHINA, LanguageStrings.localize(LanguageText.app, " · 剩余 %.2f 公里"), snapshot.remainingMeters / 1000.0));
            }
            if (snapshot.lapMode) {
                text.append(String.format(Locale.CHINA, LanguageStrings.localize(LanguageText.app, " · 已完成 %d / %d 圈"), snapshot.completedLaps, snapshot.targetLaps));
            }
            guidanceText.setText(text);
            // The map marker moves only when the service reports active navigation with finite
            // coordinates.
            if (snapshot.isNavigating && Double.isFinite(snapshot.lat) && Double.isFinite(snapshot.lng)) {
                mapView.setCurrentLocation(snapshot.lat, snapshot.lng);
            }
        }
        // refreshUi runs last so the buttons follow the navigating value just set.
        refreshUi();
    }

    public final void startLocationUpdates() {
        checkDistanceToRoute();
    }

    /** Navigation starts only once a fresh fix shows the runner within 500 m of the route. */
    public final void checkDistanceToRoute() {
        // A repeated tap, a missing route, active navigation or a stale target returns without any
        // message.
        if (loadedRoute == null || checkingDistance || isNavigating() || !isCommandTargetValid(owner, sportType, routeId)) return;
        checkingDistance = true;
        // The request number and currentVersion are captured with the route, user id and token. A
        // newer check, a route change or onDestroy makes RouteLoadCallback drop this answer.
        long request = ++requestSequence;
        SessionManager session = new SessionManager(this);
        statusText.setText(LanguageStrings.localize(LanguageText.app, "正在确认你与路线的距离…"));
        refreshUi();
        locationTracker.requestFix(loadedRoute, new RouteLoadCallback(this, request, currentVersion, loadedRoute,
                owner, sportType, routeId, session.getUserId(), session, session.getToken()));
    }

    public final void startNavigationService() {
        // If the service already publishes this route, no second start intent is sent.
        if (isNavigating()) return;
        startService(new Intent(this, RouteNavigationService.class).setAction("aisportagent.navigation.START")
                .putExtra("owner", owner).putExtra("sport_type", sportType).putExtra("route_id", routeId));
        statusText.setText(LanguageStrings.localize(LanguageText.app, "导航已开始，运动记录不受影响"));
        navigating = true;
        // The first poll comes after 300 ms, and DeferredTask 21 takes over the polling from
        // there.
        scheduleGuidance(300L);
    }

    /** One polling task at a time; DeferredTask 21 posts itself again while navigating. */
    public final void scheduleGuidance(long delayMs) {
        if (guidanceTask == null) guidanceTask = new DeferredTask(21, this);
        // Removing first means a repeated call moves the single pending poll instead of adding
        // another.
        handler.removeCallbacks(guidanceTask);
        handler.postDelayed(guidanceTask, delayMs);
    }

    /** Opens the workout start with this route selected for the sport. */
    public final void startRun() {
        if (loadedRoute == null || !isCommandTargetValid(owner, sportType, routeId)) {
            refreshUi();
            return;
        }
        // When the route cannot be selected, the workout screen is not opened.
        if (!RouteUtils.setSelectedRoute(this, owner, sportType, routeId)) {
            statusText.setText(LanguageStrings.localize(LanguageText.app, "无法选用这条路线，请重新打开"));
            return;
        }
        startActivity(new Intent(this, SportPreflightActivity.class));
    }

    /**
     * Sends one command for the published session. The answer arrives in commandReceiver; a command
     * that gets none within 8 s is given up by ActivityAction3 kind 16.
     */
    public final void sendCommand(NavigationSnapshot snapshot, String kind, int amount) {
        // Taps are dropped silently while a command is pending, during the retry window, or after
        // the account changes.
        if (pendingCommandId != null || SystemClock.elapsedRealtime() < retryAfter || !isOwnerCurrent()) return;
        // The random id lets both the answer and the 8 s timeout find this one command. The
        // snapshot's revision goes with it as expected_revision.
        String commandId = UUID.randomUUID().toString();
        pendingCommandId = commandId;
        startService(new Intent(this, RouteNavigationService.class).setAction("aisportagent.navigation.COMMAND")
                .putExtra("owner", snapshot.owner).putExtra("sport_type", snapshot.sportType)
                .putExtra("route_id", snapshot.routeId).putExtra("session_id", snapshot.sessionId)
                .putExtra("command_id", commandId).putExtra("expected_revision", snapshot.revision)
                .putExtra("command_kind", kind).putExtra("command_amount", amount)
                .putExtra("command_receiver", commandReceiver));
        statusText.setText(LanguageStrings.localize(LanguageText.app, "正在发送路线指令…"));
        updateControls();
        mainHandler.postDelayed(new ActivityAction3(this, 16, commandId), 8000L);
    }

    public final void onCommandResult(Bundle data) {
        String commandId = data.getString("command_id");
        // An answer with no id, or for a command already answered or timed out, does not match
        // pendingCommandId and is ignored.
        if (commandId == null || !commandId.equals(pendingCommandId)) return;
        pendingCommandId = null;
        statusText.setText(data.getString("message", ""));
        refreshGuidance();
    }

    public final int dp(float value) {
        // Converts dp to pixels, rounded; for example, 260 dp at density 2.75 gives 715 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
