/*
 * Runs a Health Kit authorization and sync-status screen whose layout is built in code in
 * onCreate. The flow methods gate on canProceed, which also closes the screen through abortFlow
 * once isServiceAvailable fails, so a lost, mismatched or expired session or outstanding consent
 * ends the activity. onResume starts a status check (phase 2) unless a result intent is waiting,
 * then processes any stored sign-in error or result intent. startAuthFlow launches the sign-in
 * through a lazily created HealthAuthController, and onPause, onStop and onDestroy cancel or tear
 * that controller down. The flags phase, state, ready, syncing, cancelled and canRetry are shared
 * by these methods and combined in updateButtons, which most of them call last.
 */
package com.example.relay_apk.ui;

import app.ui4.RunnableClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.hms.support.account.AccountAuthManager;

import compat.ColorResolver;
import app.insets.EdgeInsetsListener;
import app.session.Account;
import app.session.SessionManager;
import app.task.DeferredTask;
import app.journey.TextJoiner;
import app.view.InsetsHelper;
import app.view.InsetsRequestHelper;
import app.view.ViewSupport;
import hms.auth.relay.AuthResultListener;
import hms.auth.relay.HealthAuthController;

import java.util.WeakHashMap;

public final class HuaweiHealthActivity extends androidx.appcompat.app.l_2 {

    public static final int DEFAULT_STATE = 0;
    public SessionManager healthClient;
    public Account availability;
    public SharedPreferences sessionPrefs;
    public SharedPreferences consentPrefs;
    public HealthAuthController authHelper;
    /**
     * Lifecycle flags written from the callbacks and read by canProceed, isServiceAvailable and
     * updateButtons; onDestroy sets destroyed before anything else so later calls see the activity
     * as gone.
     */
    public volatile boolean resumed;
    public volatile boolean destroyed;
    /**
     * Set only by abortFlow and never cleared here; once true, isServiceAvailable returns false.
     */
    public volatile boolean finishing;
    public volatile boolean ready;
    /**
     * Incremented in onResume, cancelSession, abortFlow and onDestroy, so its value changes across
     * each of those transitions.
     */
    public volatile long generation;
    public boolean cancelled;
    /**
     * Stored sign-in outcome consumed by handleAuthIntent; resetPending clears it together with
     * cancelled.
     */
    public Intent pendingIntent;
    public int pendingError;
    /**
     * Gates the retry button; the error, cancel and abort paths here all clear it.
     */
    public boolean canRetry;
    /**
     * While true, refresh keeps re-posting its poll and continue can be enabled, while authorize,
     * sync and retry stay disabled.
     */
    public boolean syncing;
    public TextView statusView;
    public TextView metricOne;
    public TextView metricTwo;
    public TextView metricThree;
    public TextView metricFour;
    public TextView metricFive;
    public CheckBox consentCheckBox;
    public Button syncButton;
    public Button retryButton;
    public Button continueButton;
    public Button authorizeButton;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Last status shown: showState sets it, showError uses 12, cancelSession 10 and the error
     * branch of handleAuthIntent 5; updateButtons treats 13, 14 and 15 as terminal.
     */
    public int state = 1;
    /**
     * Starts at 1, so startAuthFlow refuses to run until startCheck has moved it to 2;
     * handleAuthIntent only parses a result while it is 1.
     */
    public int phase = 1;
    /**
     * Registered on both preference files in onCreate and unregistered from both in onDestroy.
     */
    public final PrefsChangeListener prefsListener = new PrefsChangeListener(2, this);
    /**
     * Posted by refresh and removed again by refresh, clearMetrics and onDestroy.
     */
    public final DeferredTask pollRunnable = new DeferredTask(19, this);

    /** Starts the HUAWEI ID sign-in; its result reaches MultiCallbackHandler kind 3. */
    public final androidx.activity.result.ActivityResultLauncher authLauncher;

    public HuaweiHealthActivity() {
        authLauncher = k(new androidx.fragment.app.G_2(5), new MultiCallbackHandler(3, this));
    }

    /** Status reload (task mode 0): the same check onResume runs. */
    public final void reloadStatus() {
        // Unlike onResume, startCheck runs even when a result intent is stored, moving phase to 2
        // so handleAuthIntent then discards that intent and shows the check status instead of
        // parsing it.
        if (!canProceed(false)) return;
        startCheck();
        handleAuthIntent();
        updateButtons();
    }

    /**
     * Ends the status check (phase 2) with the HUAWEI ID sign-in for the Health Kit grant, once
     * consent is given: phase 1 is the authorization step, where handleAuthIntent reads the result
     * intent that authLauncher brings back. In phase 1 (sync and retry call it there) nothing is
     * started again.
     */
    public final void startAuthFlow() {
        // Needs a resumed, available, ready screen in phase 2 with no pending cancellation;
        // because phase becomes 1 right away, repeated taps start at most one request per check.
        if (!canProceed(false) || phase == 1 || !ready || cancelled) return;
        phase = 1;
        // Created on first use and reused until abortFlow or onDestroy drops it.
        if (authHelper == null) {
            authHelper = new HealthAuthController(this, new callback.HostCallback(this), new ActivityCondition(this, 0));
        }
        try {
            // If request throws ActivityNotFoundException, phase stays 1 and showError replaces
            // the status; otherwise state 13 is terminal in updateButtons, which disables sync and
            // retry.
            authHelper.request(2, 0);
            showState(13, 0);
        } catch (android.content.ActivityNotFoundException e) {
            cancelled = false;
            showError(2131820897);
        }
    }

    /** One poll of the sync state (pollRunnable); polling goes on every second while syncing. */
    public final void refresh(boolean repeat) {
        // Removing first keeps at most one poll queued however often refresh runs; if canProceed
        // then fails, nothing is re-posted and polling stops.
        mainHandler.removeCallbacks(pollRunnable);
        if (!canProceed(true)) return;
        updateButtons();
        // With repeat false this is a one-off button update.
        if (repeat && syncing) mainHandler.postDelayed(pollRunnable, 1000L);
    }

    public final void clearMetrics() {
        mainHandler.removeCallbacks(pollRunnable);
        // The null checks matter because onDestroy calls this even when onCreate finished early
        // without building the metric views.
        TextView[] views = {metricOne, metricTwo, metricThree, metricFour, metricFive};
        for (int i = 0; i < 5; i++) {
            TextView view = views[i];
            if (view != null) {
                view.setText(2131820916);
            }
        }
    }

    /**
     * Consumes the stored outcome only once: resetPending clears it before any handling, so a
     * second call finds nothing to do.
     */
    public final void handleAuthIntent() {
        if (!canProceed(false)) {
            return;
        }
        // A stored error takes precedence over a stored result intent.
        int error = pendingError;
        if (error != 0) {
            resetPending();
            canRetry = false;
            clearMetrics();
            state = 5;
            statusView.setText(error);
            updateButtons();
            return;
        }
        Intent intent = pendingIntent;
        if (intent == null) {
            return;
        }
        resetPending();
        // If the screen is not ready at this point, the already cleared intent is dropped rather
        // than kept.
        if (canProceed(true)) {
            HealthAuthController controller = authHelper;
            if (controller != null) {
                int currentPhase = this.phase;
                // Outside phase 1 the intent is discarded and the current phase's status is shown
                // instead.
                if (currentPhase != 1) {
                    canRetry = false;
                    showState(currentPhase, 0);
                    return;
                }
                try {
                    HealthAuthController.checkThread();
                    if (controller.isAvailable()) {
                        // Advances the controller's sequence and tags both listeners with the new
                        // value, e.g. sequence 4 becomes 5 and both listeners for this intent
                        // carry 5.
                        long requestId = controller.sequence + 1L;
                        controller.sequence = requestId;
                        try {
                            AccountAuthManager.parseAuthResultFromIntent(intent)
                                    .addOnSuccessListener(new AuthResultListener(controller, requestId))
                                    .addOnFailureListener(new AuthResultListener(controller, requestId));
                        } catch (RuntimeException e) {
                            // A synchronous parse failure is reported through controller.finish
                            // with code 5 instead of through the listeners.
                            controller.finish(5, 0);
                        }
                    }
                } catch (RuntimeException e) {
                    // A RuntimeException from checkThread or isAvailable ends the flow through
                    // showError.
                    showError(2131820880);
                }
            }
        }
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(18) is round(49.5) = 50.
     */
    public final int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Stops syncing and clears metrics too; state 12 shows the given message, whereas
     * showState(12, code) formats a nonzero code into its text.
     */
    public final void showError(int messageRes) {
        canRetry = false;
        syncing = false;
        clearMetrics();
        state = 12;
        statusView.setText(messageRes);
        updateButtons();
    }

    /**
     * Adds a label and a value view, returning the value view, which starts with the same
     * placeholder clearMetrics restores.
     */
    public final TextView addMetric(LinearLayout layout, int labelRes) {
        layout.addView(createText(labelRes, 13, 2131034926, false));
        TextView view = createText(2131820916, 22, 2131034925, true);
        layout.addView(view);
        return view;
    }

    /**
     * Begins a status check: phase 2 lets startAuthFlow run, and the metrics are reset to
     * placeholders first.
     */
    public final void startCheck() {
        if (!canProceed(false)) {
            return;
        }
        phase = 2;
        clearMetrics();
        showState(phase, 0);
        updateButtons();
    }

    /**
     * The destroyed guard skips this once onDestroy has run, because onDestroy performs the same
     * controller teardown itself.
     */
    public final void abortFlow() {
        if (destroyed) {
            return;
        }
        // Setting finishing makes isAvailable false, so canProceed fails from here on.
        finishing = true;
        resumed = false;
        ready = false;
        canRetry = false;
        resetPending();
        syncing = false;
        generation += 1L;
        clearMetrics();
        HealthAuthController controller = authHelper;
        if (controller != null) {
            HealthAuthController.checkThread();
            if (!controller.cancelled) {
                controller.advanceSession();
                controller.cancelled = true;
                controller.activityRef = null;
                controller.availability = null;
            }
            authHelper = null;
        }
        // After finish() isFinishing() is true, so a second abort neither shows another toast nor
        // finishes again.
        if (!isFinishing()) {
            Toast.makeText(this, 2131820878, 1).show();
            finish();
        }
    }

    public final void showState(int newState, int code) {
        this.state = newState;
        int messageRes;
        // The switch is over the value TextJoiner.ordinal returns, not newState itself; any
        // unmatched value falls to the default message.
        switch (TextJoiner.ordinal(newState)) {
            case 1:
                messageRes = 2131820874;
                break;
            case 2:
                messageRes = 2131820875;
                break;
            case 3:
                messageRes = 2131820876;
                break;
            case 4:
                messageRes = 2131820877;
                break;
            case 5:
                messageRes = 2131820883;
                break;
            case 6:
                messageRes = 2131820921;
                break;
            case 7:
                messageRes = 2131820896;
                break;
            case 8:
                messageRes = 2131820901;
                break;
            case 9:
                messageRes = 2131820911;
                break;
            case 10:
                messageRes = 2131820908;
                break;
            case 11:
                messageRes = 2131820903;
                break;
            case 12:
                messageRes = 2131820886;
                break;
            case 13:
                messageRes = 2131820912;
                break;
            case 14:
                messageRes = 2131820905;
                break;
            default:
                messageRes = 2131820904;
                break;
        }
        // Only state 12 with a nonzero code uses the formatted string, e.g. showState(12, 7)
        // passes 7 as its format argument.
        if (newState == 12 && code != 0) {
            statusView.setText(getString(2131820891, Integer.valueOf(code)));
        } else {
            statusView.setText(messageRes);
        }
        updateButtons();
    }

    /**
     * Runs on pause and stop: stops syncing and advances the controller's session but, unlike
     * abortFlow, keeps the controller for reuse on the next resume.
     */
    public final void cancelSession() {
        generation += 1L;
        canRetry = false;
        syncing = false;
        clearMetrics();
        HealthAuthController controller = authHelper;
        if (controller != null) {
            HealthAuthController.checkThread();
            controller.advanceSession();
        }
        TextView view = statusView;
        // While cancelled is set, the state and status text are left unchanged.
        if (view != null && !cancelled) {
            state = 10;
            view.setText(2131820885);
        }
        updateButtons();
    }

    public final TextView createText(int textRes, int sizeSp, int colorRes, boolean bold) {
        TextView view = new TextView(this);
        view.setText(textRes);
        // setTextSize(float) takes scaled pixels (sp), so sizeSp follows the user's font scale.
        view.setTextSize(sizeSp);
        view.setTextColor(ColorResolver.getColor(this, colorRes));
        view.setPadding(0, dp(6), 0, dp(6));
        // Views here do not save their own state, since onCreate rebuilds the whole layout.
        view.setSaveEnabled(false);
        if (bold) {
            // Style 1 is Typeface.BOLD.
            view.setTypeface(Typeface.DEFAULT, 1);
        }
        return view;
    }

    public final void updateButtons() {
        // The buttons exist only once onCreate has built the layout, so calls before that or after
        // an early finish are no-ops.
        if (syncButton == null) {
            return;
        }
        boolean active = resumed && isServiceAvailable() && !isFinishing();
        boolean idle = phase == 1;
        int current = this.state;
        // Terminal states block sync and retry; continue is blocked only by 14.
        boolean terminal = current == 13 || current == 14 || current == 15;
        authorizeButton.setEnabled(active && !cancelled && !syncing);
        consentCheckBox.setEnabled(active && !cancelled);
        syncButton.setEnabled(active && ready && idle && !cancelled && !syncing && !terminal);
        retryButton.setEnabled(active && ready && idle && canRetry && !cancelled && !syncing && !terminal);
        // Continue requires syncing while sync and retry require not syncing, so continue is never
        // enabled together with them.
        continueButton.setEnabled(active && ready && syncing && this.state != 14);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        healthClient = new SessionManager(this);
        availability = Account.resolve(healthClient);
        // The layout is built only with a resolved, unexpired session and no consent outstanding;
        // otherwise the activity toasts and finishes without views or preference listeners, which
        // the null checks in clearMetrics, updateButtons and onDestroy rely on.
        if (availability != null && !healthClient.isExpired() && !RunShareHelper.needsConsentAccepted(this)) {
            ScrollView view = new ScrollView(this);
            view.setFillViewport(true);
            view.setSaveEnabled(false);
            view.setSaveFromParentEnabled(false);
            view.setBackgroundColor(ColorResolver.getColor(this, 2131034900));
            LinearLayout layout = new LinearLayout(this);
            // Orientation 1 is LinearLayout.VERTICAL.
            layout.setOrientation(1);
            layout.setPadding(dp(18), dp(14), dp(18), dp(28));
            view.addView(layout);
            addButton(layout, 2131820884, new HuaweiHealthTask(this, 1));
            layout.addView(createText(2131820913, 24, 2131034925, true));
            layout.addView(createText(2131820906, 15, 2131034137, true));
            layout.addView(createText(2131820892, 14, 2131034926, false));
            layout.addView(createText(2131820895, 14, 2131034926, false));
            layout.addView(createText(2131820902, 13, 2131034927, false));
            TextView packageView = createText(2131820899, 13, 2131034927, false);
            // Replaces the initial text with the same format resource filled with this app's
            // package name.
            packageView.setText(getString(2131820899, getPackageName()));
            layout.addView(packageView);
            statusView = createText(2131820904, 15, 2131034925, true);
            // Live region 1 (polite) makes accessibility services announce status text changes.
            statusView.setAccessibilityLiveRegion(1);
            layout.addView(statusView);
            authorizeButton = addButton(layout, 2131820887, new HuaweiHealthTask(this, 2));
            consentCheckBox = new CheckBox(this);
            consentCheckBox.setText(2131820900);
            consentCheckBox.setTextColor(ColorResolver.getColor(this, 2131034925));
            consentCheckBox.setSaveEnabled(false);
            consentCheckBox.setMinHeight(dp(48));
            consentCheckBox.setOnCheckedChangeListener(new CheckedChangeDispatcher(this, 0));
            layout.addView(consentCheckBox);
            syncButton = addButton(layout, 2131820882, new HuaweiHealthTask(this, 3));
            retryButton = addButton(layout, 2131820909, new HuaweiHealthTask(this, 4));
            continueButton = addButton(layout, 2131820910, new HuaweiHealthTask(this, 5));
            metricOne = addMetric(layout, 2131820907);
            metricTwo = addMetric(layout, 2131820898);
            metricThree = addMetric(layout, 2131820889);
            metricFour = addMetric(layout, 2131820890);
            metricFive = addMetric(layout, 2131820894);
            layout.addView(createText(2131820893, 12, 2131034927, false));
            setContentView(view);
            EdgeInsetsListener insetsListener = new EdgeInsetsListener(22);
            WeakHashMap viewMap = ViewSupport.viewMap;
            InsetsHelper.setInsetsListener(view, insetsListener);
            InsetsRequestHelper.requestInsets(view);
            updateButtons();
            // Listeners are registered only after the views exist, and the same listener instance
            // is used for both files so onDestroy can remove it from each.
            sessionPrefs = getSharedPreferences("fpsr_session", 0);
            consentPrefs = getSharedPreferences("fpsr_consent", 0);
            SharedPreferences preferences = sessionPrefs;
            PrefsChangeListener listener = this.prefsListener;
            preferences.registerOnSharedPreferenceChangeListener(listener);
            consentPrefs.registerOnSharedPreferenceChangeListener(listener);
            return;
        }
        Toast.makeText(this, 2131820897, 1).show();
        finish();
    }

    @Override
    public final void onDestroy() {
        // Set before anything else so canProceed and abortFlow stop acting during teardown.
        destroyed = true;
        resumed = false;
        ready = false;
        resetPending();
        generation += 1L;
        // A null token removes every pending callback and message on mainHandler, including
        // pollRunnable.
        mainHandler.removeCallbacksAndMessages(null);
        clearMetrics();
        SharedPreferences session = sessionPrefs;
        // The preference files are null when onCreate took its early-finish path.
        if (session != null) {
            session.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
        SharedPreferences consent = consentPrefs;
        if (consent != null) {
            consent.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
        HealthAuthController controller = authHelper;
        authHelper = null;
        if (controller != null) {
            HealthAuthController.checkThread();
            if (!controller.cancelled) {
                controller.advanceSession();
                controller.cancelled = true;
                controller.activityRef = null;
                controller.availability = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Cleared before cancelSession so the updateButtons call at its end disables every button.
        resumed = false;
        cancelSession();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Must be true before canProceed, which requires resumed.
        resumed = true;
        generation += 1L;
        if (!canProceed(false)) {
            return;
        }
        // A stored result intent keeps the current phase, so handleAuthIntent can parse it in
        // phase 1.
        if (pendingIntent == null) {
            startCheck();
        }
        handleAuthIntent();
        updateButtons();
    }

    @Override
    public final void onStop() {
        resumed = false;
        cancelSession();
        super.onStop();
    }

    public final boolean isServiceAvailable() {
        // Stricter than the onCreate check, since it also requires the stored account to match the
        // current session.
        if (!destroyed && !finishing) {
            Account account = availability;
            if (account != null && account.matches(healthClient) && !healthClient.isExpired() && !RunShareHelper.needsConsentAccepted(this)) {
                return true;
            }
        }
        return false;
    }

    public final Button addButton(LinearLayout layout, int textRes, Runnable action) {
        Button button = new Button(this);
        button.setText(textRes);
        button.setAllCaps(false);
        button.setSaveEnabled(false);
        // Keeps each button at least 48dp tall whatever its text.
        button.setMinHeight(dp(48));
        button.setOnClickListener(new RunnableClickListener(6, action));
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        layout.addView(button, new LinearLayout.LayoutParams(-1, -2));
        return button;
    }

    /**
     * Has a side effect: when the service is unavailable it calls abortFlow, which finishes the
     * activity, before returning false.
     */
    public final boolean canProceed(boolean requireReady) {
        boolean isDestroyed = destroyed;
        boolean result = false;
        if (!isDestroyed && !isFinishing() && !isDestroyed()) {
            // The activity closes itself once the feature is no longer available.
            if (!isServiceAvailable()) {
                abortFlow();
                return false;
            }
            if (resumed && (!requireReady || ready)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Clears cancelled along with the stored intent and error, so a cancelled outcome does not
     * block the next startAuthFlow.
     */
    public final void resetPending() {
        cancelled = false;
        pendingIntent = null;
        pendingError = 0;
    }
}
