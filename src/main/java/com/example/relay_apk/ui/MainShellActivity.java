/*
 * Hosts the main tabbed screen after login. onCreate restores the saved update-prompt,
 * location-consent and tab state and checks the login, then either shows the privacy dialog or
 * calls showMainShell, which builds the layout once and opens the first tab. selectTab switches
 * tabs by tinting the bar and swapping fragments in mainContent, and it rebuilds all of them when
 * the account-plus-sport scope changes. The lifecycle callbacks keep the shared
 * LocationConsentController and UpdatePromptManager singletons pointed at the live activity, and
 * onSaveInstanceState writes the keys that onCreate reads back. Resume, start and new intents also
 * refresh the sport icon and open the run screen for a run in progress.
 */
package com.example.relay_apk.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import app.achievements.AppSupport;
import app.backup.AppUtils;
import app.di.StorageLocationUtils;
import app.device.GlassAuthHelper;
import app.journey.TextJoiner;
import app.lock.DialogState;
import app.lock.UpdateManifestParser;
import app.lock.UpdatePromptManager;
import app.map.LocationConsentController;
import app.platform.PlatformInfo;
import app.request.RequestBuilder;
import app.route.SessionStateHolder;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.RoutePreloader;
import app.session.SessionManager;
import compat.ColorResolver;
import app.ui4.CoachPlanFragment;
import app.ui4.DiscoveryFragment;
import app.ui4.ProfileFragment;
import app.ui4.SportHomeFragment;
import app.ui4.SportsOverviewFragment;
import app.ui4.TaggedRunnable;
import app.util.EnumOrdinals;
import app.workout.ActivityTypes;
import app.workout.CoachHelpers;
import app.workout.RequestGuard;
import broadcast.MultiReceiver;
import com.example.relay_apk.R;
import com.example.relay_apk.analytics.Analytics;
import com.example.relay_apk.run.RunRecordingService;
import com.example.relay_apk.sync.PendingRunUploader;
import app.cache.RouteCacheKey;
import broadcast2.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public class MainShellActivity extends androidx.appcompat.app.l_2 {

    /**
     * Value of pendingTab meaning no tab is waiting; the tabs that selectTab handles are numbered
     * 1 to 4.
     */
    public static final int NO_PENDING_TAB = 0;
    public static final int DEFAULT_TAB = 1;

    public LinearLayout tabLayout1, tabLayout2, tabLayout3, tabLayout4;
    public ImageView tabIcon1, tabIcon2, tabIcon3, tabIcon4;
    public TextView tabLabel1, tabLabel2, tabLabel3, tabLabel4;
    /**
     * Tab currently shown; after selectTab it is never 2 or 3 while the sport is rowing.
     */
    public int selectedTab = 1;
    public long lastOpenMs = 0L;
    public boolean shellShown = false;

    /**
     * Registered in onStart and unregistered in onStop, so it only receives run broadcasts between
     * those two calls.
     */
    public final MultiReceiver statsReceiver = new MultiReceiver(3, this);
    public ImageView runningIcon;
    /**
     * Non-null only while the running icon animates; both onStop and updateRunningIcon cancel and
     * clear it.
     */
    public ObjectAnimator runningIconAnimator;
    /**
     * Sport and account scope seen when the shell was built or last refreshed; onResume compares
     * against them to decide whether the tabs need rebuilding.
     */
    public String lastSport;
    public String lastAccountScope;
    /**
     * Account scope plus sport last used by selectTab; a change drops every tab fragment. It is
     * saved across recreation so the check still works after it.
     */
    public String tabScope;
    /**
     * True between onResume and onPause; it gates maybeOpenRunScreen and the replay of resume
     * hooks in showMainShell.
     */
    public boolean resumed;
    /**
     * Set when the tab came from saved state, which then outranks the launch intent.
     */
    public boolean restoredTab;
    /**
     * Tab requested by onNewIntent before the shell existed; NO_PENDING_TAB when none is waiting.
     */
    public int pendingTab;
    /**
     * Owner, session and local run id of the last run screen opened, so each run is opened only
     * once.
     */
    public String lastLaunchedRunKey;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore an update prompt that was queued before the activity was recreated.
        UpdatePromptManager updatePrompts = UpdatePromptManager.getInstance(this);
        if (savedInstanceState != null) {
            String pendingManifestJson = savedInstanceState.getString("startup_update_pending_manifest");
            if (pendingManifestJson != null) {
                try {
                    // parseManifest may throw IllegalArgumentException, which the catch below
                    // swallows, leaving no prompt restored.
                    RequestGuard manifest = UpdateManifestParser.parseManifest(pendingManifestJson);
                    DialogState state = updatePrompts.state;
                    boolean restored = false;
                    // Checked and set under the state lock, and only when nothing was dismissed or
                    // is already pending, so a restored manifest never replaces a live one.
                    synchronized (state) {
                        if (!state.dismissed && state.pendingUpdate == null && manifest != null) {
                            state.pendingUpdate = manifest;
                            restored = true;
                        }
                    }
                    // The JSON is stored only for a manifest that was actually adopted;
                    // onSaveInstanceState writes it back out.
                    if (restored) {
                        updatePrompts.pendingVersion = pendingManifestJson;
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        // A pending location permission request moves over to the recreated activity.
        LocationConsentController consent = LocationConsentController.getInstance(this);
        Activity permissionActivity = (Activity) consent.permissionActivityRef.get();
        // Takes over the permission request only when it belongs to the current key and the
        // activity holding it is gone, destroyed or being recreated. onDestroy leaves the request
        // pending during a configuration change for this hand-off.
        if (consent.locationPending && Objects.equals(consent.currentKey, consent.buildKey())
                && permissionActivity != this
                && (permissionActivity == null || permissionActivity.isDestroyed()
                || permissionActivity.isChangingConfigurations())) {
            consent.permissionActivityRef = new WeakReference<>(this);
        }
        // Saved consent flags apply only when they were saved for the same key. After resetForKey
        // the saved values are OR-ed in, so a saved true sets a flag and a saved false leaves
        // whatever resetForKey left.
        if (savedInstanceState != null
                && Objects.equals(consent.buildKey(), savedInstanceState.getString("startup_map154_scope"))) {
            consent.resetForKey(consent.buildKey());
            consent.consented |= savedInstanceState.getBoolean("startup_map154_decided");
            consent.locationRequested |= savedInstanceState.getBoolean("startup_map154_location_requested");
        }

        // restoredTab is set even when the saved name fails to parse, in which case tab 1 is used;
        // a missing name reads as HOME.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_tab")) {
            tabScope = savedInstanceState.getString("retained_tab_scope");
            restoredTab = true;
            try {
                selectedTab = TextJoiner.parseTab(savedInstanceState.getString("selected_tab", "HOME"));
            } catch (IllegalArgumentException ignored) {
                selectedTab = 1;
            }
        }

        SessionManager session = new SessionManager(this);
        // Without a login the shell is never built: LoginActivity starts and this activity
        // finishes before any consent or layout work.
        if (!session.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // The shell is built here only when no privacy consent is outstanding; otherwise the
        // dialog is shown first.
        if (RunShareHelper.needsConsentAccepted(this)) {
            RunShareHelper.showPrivacyDialog(this, new MainShellRunnable(1, this));
        } else {
            showMainShell();
        }
    }

    public final void showMainShell() {
        // Runs at most once per activity, because shellShown blocks repeat calls. Nothing happens
        // while consent is still outstanding, so a later call can retry once it has been accepted.
        if (shellShown || RunShareHelper.needsConsentAccepted(this)) return;
        shellShown = true;
        SessionManager session = new SessionManager(this);
        // Guests skip submitting the policy acceptance.
        if (!session.isGuest()) {
            StorageLocationUtils.submitPolicyAcceptance(this, session, new PrivacyAcceptCallback());
        }
        Context context = getApplicationContext();

        PlatformInfo.registerDeviceIfNeeded(context);

        Analytics.logEvent(this, "app_open", null);
        GlassAuthHelper.checkAuthorization(this);

        // Resend a plan request that was stored before the shell could be shown.
        SharedPreferences pendingPlanPrefs = context.getSharedPreferences("fpsr_pending_plan", MODE_PRIVATE);
        SessionManager postRegSession = new SessionManager(this);
        Account postRegAccount = Account.fromSession(postRegSession);
        // An account is needed to find the stored request; the key from intentKey selects its
        // entry.
        if (postRegAccount != null) {
            String pendingKey = AppUtils.intentKey(postRegAccount);
            String pendingJson = pendingPlanPrefs.getString(pendingKey, null);
            if (pendingJson != null) {
                try {
                    JSONObject presetReq = new JSONObject(pendingJson);
                    String reqId = presetReq.optString("client_action_id");
                    // A stored request without a client_action_id is not resent and stays stored;
                    // otherwise the id is passed along with the request.
                    if (!reqId.isEmpty()) {
                        CoachApiClient.getInstance(postRegSession).sendAgentRequest(
                                "POST", "/coach/plan/preset/start", presetReq,
                                postRegAccount, reqId, 0L,
                                new RequestBuilder(postRegAccount, postRegSession, pendingJson, this, pendingKey, 8));
                    }
                } catch (Exception ex) {
                    // Unparseable JSON, or any exception while sending, deletes the stored entry
                    // with commit, which writes synchronously, so a bad entry is not retried on
                    // every launch.
                    getApplicationContext().getSharedPreferences("fpsr_pending_plan", MODE_PRIVATE).edit().remove(pendingKey).commit();
                }
            }
        }

        Analytics.trackSession(this);

        // shellShown is already true when onboarding finishes this activity before setContentView,
        // which is why onResume and onNewIntent also check that layout views exist.
        if (OnboardingActivity.needsOnboarding(this)) {
            startActivity(new Intent(this, OnboardingActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main_shell);
        // Baseline values for the change check in onResume.
        lastSport = CoachHelpers.getCurrentSportMode(this);
        AppSupport.currentUserKey(new SessionManager(this));
        lastAccountScope = computeAccountScope();

        TextView fab = findViewById(R.id.sportFab);
        if (fab != null) {
            MainShellRunnable showSportSelector = new MainShellRunnable(0, this);
            RunShareHelper.bindSportChip(this, fab);
            fab.setOnClickListener(new ActivityClickHandler(this, fab, showSportSelector, 5));
        }

        tabLayout1 = findViewById(R.id.tabLayout1);
        tabLayout2 = findViewById(R.id.tabLayout2);
        tabLayout3 = findViewById(R.id.tabLayout3);
        tabLayout4 = findViewById(R.id.tabLayout4);

        tabIcon1 = findViewById(R.id.tabIcon1);
        tabIcon2 = findViewById(R.id.tabIcon2);
        tabIcon3 = findViewById(R.id.tabIcon3);
        tabIcon4 = findViewById(R.id.tabIcon4);

        tabLabel1 = findViewById(R.id.tabLabel1);
        tabLabel2 = findViewById(R.id.tabLabel2);
        tabLabel3 = findViewById(R.id.tabLabel3);
        tabLabel4 = findViewById(R.id.tabLabel4);

        tabLayout1.setOnClickListener(new MainShellTabListener(0, this));
        tabLayout2.setOnClickListener(new MainShellTabListener(1, this));
        tabLayout3.setOnClickListener(new MainShellTabListener(2, this));
        tabLayout4.setOnClickListener(new MainShellTabListener(3, this));

        View runButton = findViewById(R.id.runButton);
        runButton.setOnClickListener(new MainShellTabListener(4, this));
        // Keep the run button above the tab bar.
        View runButtonView = findViewById(R.id.runButtonView);
        if (runButtonView != null) {
            runButtonView.bringToFront();
            // 24dp converted to pixels; for example, density 2.0 gives 48 px of elevation.
            runButtonView.setElevation(getResources().getDisplayMetrics().density * 24.0F);
        }

        runningIcon = findViewById(R.id.runningIcon);
        // A null run state sets the sport icon without starting the animation.
        updateRunningIcon(null);

        // A tab chosen before the shell existed wins, then the restored tab, then the launch intent.
        int tabToOpen = pendingTab;
        if (tabToOpen == 0) {
            if (restoredTab) {
                tabToOpen = selectedTab;
            } else {
                Intent intent = getIntent();
                tabToOpen = selectedTab;
                // OPEN_TRAINING outranks OPEN_TAB and selects tab 3; a tab name that fails to
                // parse leaves selectedTab unchanged.
                if (intent.getBooleanExtra("com.example.relay_apk.extra.OPEN_TRAINING", false)) {
                    tabToOpen = 3;
                } else {
                    String tabName = intent.getStringExtra("com.example.relay_apk.extra.OPEN_TAB");
                    if (tabName != null) {
                        try {
                            tabToOpen = TextJoiner.parseTab(tabName);
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
            }
        }
        // Saved fragments may be reused only when the tab itself came from saved state and no tab
        // was pending. pendingTab is cleared afterwards so it is not applied again.
        selectTab(tabToOpen, restoredTab && pendingTab == 0);
        pendingTab = 0;

        PendingRunUploader.enqueue(getApplicationContext());

        getOnBackPressedDispatcher().addCallback(this, new androidx.fragment.app.C_2(this, 3));

        // If onResume already ran while the privacy dialog held the shell back, its consent and
        // update-prompt hooks were skipped for lack of layout, so they are replayed now.
        if (resumed) {
            LocationConsentController.getInstance(this).onActivityResumed(this);
            UpdatePromptManager updatePrompts = UpdatePromptManager.getInstance(this);
            updatePrompts.runOnMain(new TaggedRunnable(updatePrompts, 20, this));
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GlassAuthHelper.onAuthResult(this, requestCode, resultCode, data);
    }

    @Override
    public final void onDestroy() {
        LocationConsentController consent = LocationConsentController.getInstance(this);
        // Cleans up only when the controller still points at this activity, so a newer instance
        // that already took over is left alone.
        if (consent.activityRef.get() == this) {
            consent.onActivityPaused(this);
            Dialog dialog = consent.dialog;
            // The field is cleared before dismiss so the controller no longer holds a dialog from
            // a dying window.
            consent.dialog = null;
            if (dialog != null) {
                dialog.dismiss();
            }
            consent.activityRef.clear();
            // During a configuration change the pending permission request is kept for the
            // recreated activity, which claims it in onCreate; otherwise it is cancelled here.
            if (consent.permissionActivityRef.get() == this && !isChangingConfigurations()) {
                consent.locationPending = false;
                consent.permissionActivityRef.clear();
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Cleared first so maybeOpenRunScreen cannot launch anything while paused.
        resumed = false;
        LocationConsentController.getInstance(this).onActivityPaused(this);
        UpdatePromptManager updatePrompts = UpdatePromptManager.getInstance(this);
        updatePrompts.runOnMain(new TaggedRunnable(updatePrompts, 21, this));
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LocationConsentController controller = LocationConsentController.getInstance(this);
        // Handled only for request code 4154, and only when this activity owns the request and the
        // key it was made for still matches the current one. Results for a stale key or for
        // another activity are ignored.
        if (requestCode == 4154 && controller.permissionActivityRef.get() == this
                && Objects.equals(controller.lastKey, controller.buildKey())) {
            controller.locationPending = false;
            controller.permissionActivityRef.clear();
            controller.refresh();
            UpdatePromptManager.getInstance(this).onActivityResumed(this);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;

        // Rebuild the tabs when the sport or the account changed while in the background.
        if (shellShown && findViewById(R.id.sportFab) != null) {
            String sport = CoachHelpers.getCurrentSportMode(this);
            AppSupport.currentUserKey(new SessionManager(this));
            String accountScope = computeAccountScope();
            // The sport chip is rebound on every resume, whether or not anything changed.
            TextView refreshFab = findViewById(R.id.sportFab);
            if (refreshFab != null) {
                MainShellRunnable showRefreshedSelector = new MainShellRunnable(0, this);
                RunShareHelper.bindSportChip(this, refreshFab);
                refreshFab.setOnClickListener(new ActivityClickHandler(this, refreshFab, showRefreshedSelector, 5));
            }
            if (!sport.equals(lastSport) || !Objects.equals(accountScope, lastAccountScope)) {
                lastSport = sport;
                lastAccountScope = accountScope;
                // Reselecting the same tab makes selectTab recompute tabScope, which drops and
                // rebuilds the fragments for the new sport or account.
                selectTab(selectedTab, false);
            }
        }

        if (shellShown) {
            RunRecordingService.startInProgress(this);
        }
        // Called on every resume; it returns early unless the shell is shown and a run is
        // recording or paused.
        maybeOpenRunScreen(null);

        // runItem exists only once the layout is set, so this skips any resume that happens before
        // the shell is built.
        if (shellShown && findViewById(R.id.runItem) != null) {
            LocationConsentController.getInstance(this).onActivityResumed(this);
            UpdatePromptManager updatePrompts = UpdatePromptManager.getInstance(this);
            updatePrompts.runOnMain(new TaggedRunnable(updatePrompts, 20, this));
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        UpdatePromptManager updatePrompts = UpdatePromptManager.getInstance(this);
        DialogState state = updatePrompts.state;
        boolean promptPending;
        synchronized (state) {
            // Read under the state lock, matching the restore in onCreate.
            promptPending = !state.dismissed && state.pendingUpdate != null;
        }
        String manifestJson;
        // The key is removed when nothing is pending, so an old manifest is not carried into the
        // next recreation.
        if (promptPending && (manifestJson = updatePrompts.pendingVersion) != null) {
            outState.putString("startup_update_pending_manifest", manifestJson);
        } else {
            outState.remove("startup_update_pending_manifest");
        }

        LocationConsentController consent = LocationConsentController.getInstance(this);
        String consentScope = consent.currentKey;
        // Saved only when the controller has a current key; onCreate reapplies the flags only if
        // that key still matches.
        if (consentScope != null) {
            outState.putString("startup_map154_scope", consentScope);
            outState.putBoolean("startup_map154_decided", consent.consented);
            outState.putBoolean("startup_map154_location_requested", consent.locationRequested);
        }

        int tabToSave;
        // Before the shell is shown, the tab it would have opened is saved with the same
        // precedence as showMainShell, so a pending or intent tab survives recreation.
        if (shellShown) {
            tabToSave = selectedTab;
        } else {
            tabToSave = pendingTab;
            if (tabToSave == 0) {
                if (restoredTab) {
                    tabToSave = selectedTab;
                } else {
                    Intent intent = getIntent();
                    tabToSave = selectedTab;
                    if (intent.getBooleanExtra("com.example.relay_apk.extra.OPEN_TRAINING", false)) {
                        tabToSave = 3;
                    } else {
                        String tabName = intent.getStringExtra("com.example.relay_apk.extra.OPEN_TAB");
                        if (tabName != null) {
                            try {
                                tabToSave = TextJoiner.parseTab(tabName);
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                    }
                }
            }
        }
        outState.putString("selected_tab", TextJoiner.tabName(tabToSave));
        // Saved even when null; onCreate restores it so selectTab can tell whether the account
        // changed across recreation.
        outState.putString("retained_tab_scope", tabScope);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the launch intent so later getIntent reads, such as in onSaveInstanceState, see
        // this one.
        setIntent(intent);
        if (intent.getBooleanExtra("com.example.relay_apk.extra.OPEN_TRAINING", false)
                || intent.hasExtra("com.example.relay_apk.extra.OPEN_TAB")) {
            // An OPEN_TAB extra whose value is null or fails to parse keeps the current tab.
            int tab = selectedTab;
            if (intent.getBooleanExtra("com.example.relay_apk.extra.OPEN_TRAINING", false)) {
                tab = 3;
            } else {
                String tabName = intent.getStringExtra("com.example.relay_apk.extra.OPEN_TAB");
                if (tabName != null) {
                    try {
                        tab = TextJoiner.parseTab(tabName);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            // Before the shell is shown the tab is kept and opened later.
            if (shellShown && findViewById(R.id.runItem) != null) {
                selectTab(tab, false);
            } else {
                pendingTab = tab;
            }
        }
    }

    public final void updateRunningIcon(String runState) {
        if (runningIcon == null) return;
        String sport = CoachHelpers.getCurrentSportMode(this);
        int iconRes;
        // Any sport without its own case gets the running icon, and the first tab icon uses the
        // same drawable.
        switch (sport) {
            case "cycling":
                iconRes = R.drawable.ic_sport_cycling;
                break;
            case "trail_running":
                iconRes = R.drawable.ic_sport_trail;
                break;
            case "mountaineering":
                iconRes = R.drawable.ic_sport_mountaineering;
                break;
            case "hiking":
                iconRes = R.drawable.ic_sport_hiking;
                break;
            case "citywalk":
                iconRes = R.drawable.ic_sport_citywalk;
                break;
            case "rowing":
                iconRes = R.drawable.ic_sport_rowing;
                break;
            case "running":
            default:
                iconRes = R.drawable.ic_sport_running;
                break;
        }
        if (tabIcon1 != null) tabIcon1.setImageResource(iconRes);
        runningIcon.setImageResource(iconRes);

        boolean isRunning = "running".equals(sport);
        boolean wasRunning = "running".equals(runState);
        // Animates only when both the sport and the passed run state are running, so a null run
        // state always stops it. An existing animator is left running rather than restarted.
        if (isRunning && wasRunning) {
            if (runningIconAnimator == null) {
                // One cycle lifts the icon 2dp and tilts it 2 degrees and back over 1400 ms,
                // repeating until it is cancelled.
                PropertyValuesHolder pYTY = PropertyValuesHolder.ofFloat(
                        View.TRANSLATION_Y, 0f, -RunShareHelper.dpToPx(this, 2), 0f);
                PropertyValuesHolder pR = PropertyValuesHolder.ofFloat(
                        View.ROTATION, 0f, -2f, 0f);
                runningIconAnimator = ObjectAnimator.ofPropertyValuesHolder(runningIcon, pYTY, pR);
                runningIconAnimator.setDuration(1400);
                runningIconAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                runningIconAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                runningIconAnimator.start();
            }
        } else {
            if (runningIconAnimator != null) {
                runningIconAnimator.cancel();
                runningIconAnimator = null;
            }
            // cancel leaves the view at whatever pose it had reached, so translation and rotation
            // are reset explicitly.
            runningIcon.setTranslationY(0f);
            runningIcon.setRotation(0f);
        }

        View runButton = findViewById(R.id.runButton);
        if (runButton != null) {
            // The accessibility text says track while a run is in progress and start otherwise,
            // with the sport label filled in.
            runButton.setContentDescription(
                    getString(CoachHelpers.isRunInProgress()
                            ? R.string.training_runshell_bottom_nav_track
                            : R.string.training_runshell_bottom_nav_start,
                            RunShareHelper.sportTypeLabel(this, sport)));
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("fpsr.run.STATS");
        filter.addAction("fpsr.run.FINISHED");
        // This registration pairs with the unregistration in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(statsReceiver, filter);
        // Refreshes the icon in case the sport changed while the activity was stopped.
        updateRunningIcon(null);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // The infinite animation is stopped here and only recreated through updateRunningIcon.
        if (runningIconAnimator != null) {
            runningIconAnimator.cancel();
            runningIconAnimator = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statsReceiver);
    }

    /**
     * Opens the run screen for a run that is still recording or paused, once per run.
     * With a status intent, only when it describes the same run and state.
     */
    public final void maybeOpenRunScreen(Intent runStatus) {
        // All four guards must hold; in particular, resumed keeps a launch from happening while
        // paused or before onResume.
        if (shellShown && resumed && !isFinishing() && !isDestroyed()) {
            String owner = AppSupport.currentUserKey(new SessionManager(this));
            if (owner == null) {
                return;
            }
            String state = CoachHelpers.getRunState(owner);
            if (!"running".equals(state) && !"paused".equals(state)) {
                return;
            }
            long localRunId = CoachHelpers.getLocalRunId(owner);
            String sessionId = RunRecordingService.getSessionId(owner);
            if (localRunId > 0L && sessionId != null) {
                // A status intent must agree on owner, session id, local run id and state. A
                // missing local_run_id reads as 0, which never matches because localRunId is above
                // 0 here.
                if (runStatus != null && (!owner.equals(runStatus.getStringExtra("activity_owner"))
                        || !sessionId.equals(runStatus.getStringExtra("activity_session_id"))
                        || localRunId != runStatus.getLongExtra("local_run_id", 0L)
                        || !state.equals(runStatus.getStringExtra("state")))) {
                    return;
                }
                // The key joins owner, session and run id with newlines; for example, u1, abc and
                // 7 give those three parts on separate lines.
                String runKey = owner + "\n" + sessionId + "\n" + localRunId;
                if (runKey.equals(lastLaunchedRunKey)) {
                    return;
                }
                String previousRunKey = lastLaunchedRunKey;
                // Recorded before launching; if no activity can handle the intent, the previous
                // key is put back so a later call can try again.
                lastLaunchedRunKey = runKey;
                try {
                    // SINGLE_TOP and REORDER_TO_FRONT bring an existing RunActivity forward
                    // instead of stacking a new one.
                    startActivity(new Intent(this, RunActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            .putExtra("activity_owner", owner)
                            .putExtra("activity_session_id", sessionId)
                            .putExtra("local_run_id", localRunId));
                } catch (ActivityNotFoundException e) {
                    lastLaunchedRunKey = previousRunKey;
                }
            }
        }
    }

    /**
     * Scope of the current account: user key plus a SHA-256 hash of the session token.
     */
    public final String computeAccountScope() {
        SessionManager session = new SessionManager(this);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(session.getToken()).getBytes(StandardCharsets.UTF_8));
            StringBuilder tokenHash = new StringBuilder();
            for (byte value : digest) {
                // Each byte is masked to 0 to 255 and written as two lowercase hex digits, so -1
                // becomes ff and the whole hash is 64 characters; Locale.ROOT keeps the digits
                // ASCII.
                tokenHash.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            }
            return AppSupport.currentUserKey(session) + "\n" + tokenHash;
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked so callers need no exception handling.
            throw new IllegalStateException(e);
        }
    }

    public final void selectTab(int tab, boolean restoreSaved) {
        String sport = CoachHelpers.getCurrentSportMode(this);
        // Rowing has no tab 2 or 3: both fall back to tab 1 with a toast, and selectedTab records
        // the tab actually shown.
        if (tab == 2 && "rowing".equals(sport)) {
            Toast.makeText(this, getString(R.string.dashboard_rowing_unsupported), Toast.LENGTH_SHORT).show();
            tab = 1;
        }
        if (tab == 3 && "rowing".equals(sport)) {
            Toast.makeText(this, getString(R.string.training_rowing_unsupported), Toast.LENGTH_SHORT).show();
            tab = 1;
        }
        updateRunningIcon(null);
        selectedTab = tab;

        // The route preload runs only for tabs 1 and 2 outside rowing. A preload that cannot start is ignored
        // so the tab still switches.
        if (!"rowing".equals(sport) && (tab == 1 || tab == 2)) {
            String user = SessionStateHolder.getToken(this);
            if (user != null) {
                RoutePreloader preloader = RoutePreloader.INSTANCE;
                try {
                    // Keyed by the token from SessionStateHolder and the sport; there is no
                    // preload without a token.
                    preloader.preload(new RouteCacheKey(user, sport), false);
                } catch (RuntimeException ignored) {
                }
            }
        }

        int accent      = ColorResolver.resolveColor(this, R.color.colorPrimary);
        int variant = ColorResolver.resolveColor(this, R.color.text_hint_variant);
        int gray        = ColorResolver.resolveColor(this, R.color.text_hint_color);

        // Tab 4 shows the sport header above the content.
        boolean workbench = tab == 4;
        View runItem = findViewById(R.id.runItem);
        // Tab 4 pushes the content down by runItem's layout height; every other tab hides the
        // header and removes the margin.
        runItem.setVisibility(workbench ? View.VISIBLE : View.GONE);
        findViewById(R.id.sportFab).setVisibility(workbench ? View.VISIBLE : View.GONE);
        View mainShellContent = findViewById(R.id.mainContent);
        ViewGroup.MarginLayoutParams contentLp =
                (ViewGroup.MarginLayoutParams) mainShellContent.getLayoutParams();
        contentLp.topMargin = workbench ? runItem.getLayoutParams().height : 0;
        mainShellContent.setLayoutParams(contentLp);

        // Tab 1 tints with SRC_IN and the variant hint colour; the others use setColorFilter's
        // default mode and the plain hint colour.
        tabIcon1.setColorFilter(tab == 1 ? accent : variant, PorterDuff.Mode.SRC_IN);
        tabLabel1.setTextColor(tab == 1 ? accent : variant);
        tabIcon4.setColorFilter(tab == 2 ? accent : gray);
        tabLabel2.setTextColor(tab == 2 ? accent : gray);
        tabIcon2.setColorFilter(tab == 3 ? accent : gray);
        tabLabel3.setTextColor(tab == 3 ? accent : gray);
        tabIcon3.setColorFilter(tab == 4 ? accent : gray);
        tabLabel4.setTextColor(tab == 4 ? accent : gray);

        // When the account or sport changed, all tab fragments are dropped and rebuilt.
        String scope = computeAccountScope() + "\n" + CoachHelpers.getCurrentSportMode(this);
        // A null tabScope means this is the first selection, which never counts as a switch; the
        // new scope is stored before the fragments change.
        boolean accountSwitched = tabScope != null && !tabScope.equals(scope);
        tabScope = scope;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        if (accountSwitched) {
            // After a switch every fragment in mainContent is removed, so none is reused and
            // createTab builds a fresh one.
            for (Fragment fragment : fm.getFragments()) {
                if (fragment.getId() == R.id.mainContent) {
                    tx.remove(fragment);
                }
            }
        }
        String tag = "shell_tab_" + TextJoiner.tabName(tab);
        Fragment target = null;
        if (!accountSwitched) {
            target = fm.findFragmentByTag(tag);
            if (target == null) {
                // Without a tagged match, tabs 1 and 2 also reuse a fragment in mainContent of the
                // matching type, such as one that exists under a different tag.
                List<Fragment> stored = fm.getFragments();
                for (Fragment fragment : stored) {
                    if (fragment.getId() == R.id.mainContent
                            && ((tab == 1 && fragment instanceof SportHomeFragment)
                            || (tab == 2 && fragment instanceof DiscoveryFragment))) {
                        target = fragment;
                        break;
                    }
                }
            }
        }
        // On restore, the fragment currently in mainContent is reused if its type fits the tab,
        // again only for tabs 1 and 2.
        Fragment hovered = (!accountSwitched && restoreSaved) ? fm.findFragmentById(R.id.mainContent) : null;
        if (target == null && !accountSwitched) {
            if (hovered != null && ((tab == 2 && hovered instanceof DiscoveryFragment)
                    || (tab == 1 && hovered instanceof SportHomeFragment))) {
                target = hovered;
            }
        }
        if (target == null) {
            target = createTab(tab);
        }
        if (!accountSwitched) {
            // Other tab fragments are hidden and capped at STARTED, so only the shown tab reaches
            // RESUMED.
            for (Fragment fragment : fm.getFragments()) {
                if (fragment.getId() == R.id.mainContent && fragment != target) {
                    tx.hide(fragment);
                    tx.setMaxLifecycle(fragment, Lifecycle.State.STARTED);
                }
            }
        }
        // A reused fragment is shown; a new one, or any fragment after a switch, is added under
        // the tab's tag for later lookup.
        if (target.isAdded() && !accountSwitched) {
            tx.show(target);
        } else {
            tx.add(R.id.mainContent, target, tag);
        }
        tx.setMaxLifecycle(target, Lifecycle.State.RESUMED);
        // commitNow applies the change synchronously, so the tag lookup in the next call already
        // sees it.
        tx.commitNow();
    }

    private Fragment createTab(int tab) {
        // Switches on the ordinal that EnumOrdinals gives for the tab. Case 2 builds
        // CoachPlanFragment for outdoor sports and SportsOverviewFragment otherwise; any unmatched
        // value gives SportHomeFragment.
        switch (EnumOrdinals.ordinal(tab)) {
            case 1: return new DiscoveryFragment();
            case 2:
                return ActivityTypes.isOutdoorType(CoachHelpers.getCurrentSportMode(this))
                        ? new CoachPlanFragment() : new SportsOverviewFragment();
            case 3: return new ProfileFragment();
            default: return new SportHomeFragment();
        }
    }
}
