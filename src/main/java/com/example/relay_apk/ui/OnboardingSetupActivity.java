/*
 * Runs the last onboarding step, where the user enters height, weight, a weekly amount and a goal
 * kind, and keeps these entries in a draft stored per owner. Without an account the entries are
 * only saved locally; with an account the screen loads the profile and goals from the server.
 * onCreate captures the owner and session keys once, and isSessionValid compares them with the
 * current session before actions run. The busy flags and requestCounter decide what refreshButtons
 * enables, and each request carries the counter value so that replies can be matched to it.
 * finishSetup marks the draft complete and opens the main shell.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.example.relay_apk.R;

import app.coach.MediaImportHandler;
import app.onboarding.OnboardingDrafts;
import app.relay.Utils;
import app.results.ActivityLauncher;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.view.InsetsHelper;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class OnboardingSetupActivity extends androidx.appcompat.app.l_2 {
    /** The onboarding step this screen is (the pager pages are 0 to 3). */
    public static final int DEFAULT_STEP = 4;
    public EditText heightInput, weightInput, amountInput;
    public Spinner kindSpinner;
    public TextView statusText, goalText, summaryText, hintText, timeText;
    public Button primaryButton, secondaryButton, removeButton, skipButton, continueButton;
    public SwitchCompat shareSwitch;

    public SessionManager authStore;
    public CoachApiClient apiClient;
    public Account account;
    public String ownerId, sessionId;
    /**
     * Set while onCreate fills the inputs from the draft, so that saveDraft returns false instead
     * of writing half-filled fields back.
     */
    public boolean updatingFields;
    /**
     * If any of saving, goalPending, removing or profilePending is set, most controls are disabled
     * in refreshButtons. fetchProfile clears firstSaved and secondSaved, which gate the primary
     * and secondary buttons and choose the subtitle text in updateSubtitleTime.
     */
    public boolean goalPending, saving, removing, firstSaved, secondSaved, profilePending;
    /**
     * Incremented by fetchProfile and by onDestroy. Its current value is the id given to the
     * profile and goal requests and is exposed through getSaveToken.
     */
    public long requestCounter;

    /**
     * Registered in a field initializer, so the registration happens before the activity is
     * started, as registerForActivityResult requires.
     */
    public final ActivityLauncher resultLauncher = new ActivityLauncher(registerForActivityResult(
        new androidx.fragment.app.G_2(5), new IndexedCallback(7, this)));

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authStore = new SessionManager(this);
        account = Account.fromSession(authStore);
        // These keys are captured once here. Later checks compare them with the live session to
        // detect a user or session change.
        ownerId = OnboardingDrafts.getOwnerKey(authStore);
        OnboardingDrafts.markLegacySeenOwner(this, ownerId);
        sessionId = OnboardingDrafts.getUserDraftKey(authStore);
        // After recreation, a saved owner or session that differs from the current one means the
        // screen belongs to another session, so it closes before any view is built.
        if (savedInstanceState != null && (!ownerId.equals(savedInstanceState.getString("setup_owner"))
            || !sessionId.equals(savedInstanceState.getString("setup_session")))) {
            finish(); return;
        }
        apiClient = CoachApiClient.getInstance(authStore);

        setContentView(R.layout.activity_onboarding_setup);
        View root = findViewById(R.id.onboarding_root);
        InsetsHelper.setOnApplyInsetsListener(root, new MediaImportHandler(25));
        heightInput = findViewById(R.id.input_height);
        weightInput = findViewById(R.id.input_weight);
        amountInput = findViewById(R.id.input_weekly_amount);
        kindSpinner = findViewById(R.id.input_goal_kind);
        shareSwitch = findViewById(R.id.switch_share_location);
        statusText = findViewById(R.id.text_setup_status);
        goalText = findViewById(R.id.text_goal_status);
        summaryText = findViewById(R.id.text_imported_profile);
        hintText = findViewById(R.id.text_setup_hint);
        primaryButton = findViewById(R.id.button_save_setup);
        secondaryButton = findViewById(R.id.button_save_goal);
        removeButton = findViewById(R.id.button_remove_setup);
        skipButton = findViewById(R.id.button_setup_skip);
        timeText = findViewById(R.id.text_setup_time);

        // Spinner positions 0 to 3 map to these four strings, and the draft stores the position as
        // "kind", so reordering them would change the meaning of saved drafts.
        ArrayAdapter<String> kinds = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
            new String[]{ getString(R.string.goal_weight_loss), getString(R.string.goal_fat_loss),
                getString(R.string.goal_muscle_gain), getString(R.string.goal_maintenance) });
        kinds.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        kindSpinner.setAdapter(kinds);

        JSONObject draft = OnboardingDrafts.loadDraft(this, ownerId);
        updatingFields = true;
        heightInput.setText(draft.optString("height", ""));
        weightInput.setText(draft.optString("weight", ""));
        amountInput.setText(draft.optString("amount", ""));
        // Clamps the stored kind into 0..3; for example, a stored 7 selects 3 and a stored -2
        // selects 0.
        kindSpinner.setSelection(Math.max(0, Math.min(3, draft.optInt("kind", 0))));
        updatingFields = false;
        // On a fresh start, the share choice from the intent is applied only when its owner and
        // session extras match the current ones. After recreation the saved switch state is used
        // instead, and without an account the switch stays unchecked.
        if (account != null && savedInstanceState == null && ownerId.equals(getIntent().getStringExtra("choice_owner"))
            && sessionId.equals(getIntent().getStringExtra("choice_session"))) {
            shareSwitch.setChecked(getIntent().getBooleanExtra("choice_share", false));
        } else if (account != null && savedInstanceState != null) shareSwitch.setChecked(savedInstanceState.getBoolean("setup_choice_share", false));
        androidx.appcompat.widget.Q0_2 draftWatcher = new androidx.appcompat.widget.Q0_2(3, this);
        heightInput.addTextChangedListener(draftWatcher);
        weightInput.addTextChangedListener(draftWatcher);
        amountInput.addTextChangedListener(draftWatcher);
        kindSpinner.setOnItemSelectedListener(new androidx.appcompat.widget.z0(2, this));
        findViewById(R.id.button_setup_back).setOnClickListener(view -> goBackToOnboarding());
        getOnBackPressedDispatcher().addCallback(this, new androidx.fragment.app.C_2(this, 4));
        findViewById(R.id.button_open_consent).setOnClickListener(new OnboardingClickHandler(this, 1));
        continueButton = findViewById(R.id.button_setup_continue);
        if (account == null) continueButton.setText(getString(R.string.setup_finish));
        continueButton.setOnClickListener(view -> finishSetup());
        primaryButton.setOnClickListener(new OnboardingClickHandler(this, 3));
        secondaryButton.setOnClickListener(new OnboardingClickHandler(this, 4));
        removeButton.setOnClickListener(new OnboardingClickHandler(this, 5));
        skipButton.setOnClickListener(view -> {
            if (!isSessionValid()) { finish(); return; } finishSetup();
        });
        ((TextView) findViewById(R.id.text_location_mode)).setText(account == null
            ? getString(R.string.setup_location_account) : getString(R.string.setup_location_auto));
        // Writes step 4 and the restored fields right away, so the draft records this step as soon
        // as the screen opens.
        saveDraft();
        // Without an account, nothing is fetched: the status shows a local summary, the buttons
        // switch to local save and account start, and remove, share and skip are unavailable.
        if (account == null) {
            statusText.setText(buildSummary(false)); goalText.setText(getString(R.string.goal_needs_account));
            primaryButton.setText(getString(R.string.setup_save_local));
            secondaryButton.setText(getString(R.string.setup_start_account));
            removeButton.setVisibility(View.GONE); shareSwitch.setEnabled(false); skipButton.setVisibility(View.GONE);
            summaryText.setText(getString(R.string.setup_imported_prompt));
        } else fetchProfile(false, false);
        refreshButtons();
    }

    @Override public final void onResume() {
        // Closes the screen when the session changed while it was in the background.
        super.onResume(); if (authStore == null || isSessionValid()) return; finish();
    }

    // Bumping the counter makes responses to earlier requests stale.
    @Override public final void onDestroy() { requestCounter++; super.onDestroy(); }

    @Override public final void onSaveInstanceState(Bundle outState) {
        // These are the keys the recreation check in onCreate compares against.
        outState.putString("setup_owner", ownerId); outState.putString("setup_session", sessionId);
        if (account != null && shareSwitch != null) outState.putBoolean("setup_choice_share", shareSwitch.isChecked());
        super.onSaveInstanceState(outState);
    }

    public final void goBackToOnboarding() {
        // Saves the draft, then sets the step back to 3 so the onboarding pager reopens on its
        // last page. A failure of that merge is ignored, and navigation still happens.
        if (!isSessionValid()) { finish(); return; } saveDraft();
        try { OnboardingDrafts.mergeDraft(this, ownerId, new JSONObject().put("step", 3)); }
        catch (Exception ignored) { }
        startActivity(new Intent(this, OnboardingActivity.class)); finish();
    }

    // The same state under the names the profile save reply reads it by.
    public final boolean isActive() { return isSessionValid(); }
    public final long getSaveToken() { return requestCounter; }
    public final SessionManager getSession() { return authStore; }
    public final void render() { refreshButtons(); }

    /**
     * True only while the activity is alive and both keys captured in onCreate still equal the
     * store's current keys. With an account, the account must also still be valid for the store.
     */
    public final boolean isSessionValid() {
        return !isFinishing() && !isDestroyed()
            && ownerId.equals(OnboardingDrafts.getOwnerKey(authStore))
            && sessionId.equals(OnboardingDrafts.getUserDraftKey(authStore))
            && (account == null || account.isValidFor(authStore));
    }

    /**
     * The flag picks the female or male label. An empty height or weight becomes the missing
     * placeholder; otherwise, for example, "180" is shown as "180 cm".
     */
    public final String buildSummary(boolean body_fat) {
        String height = Utils.readText(heightInput), weight = Utils.readText(weightInput);
        return getString(R.string.imported_profile_summary,
            getString(body_fat ? R.string.body_sex_female : R.string.body_sex_male),
            height.isEmpty() ? getString(R.string.summary_missing) : height + " cm",
            weight.isEmpty() ? getString(R.string.summary_missing) : weight + " kg");
    }

    /**
     * Writes the time only after both the profile load and the goal load have finished. It reads
     * "imported" only when both firstSaved and secondSaved are set, and "manual" otherwise, using
     * the locale's medium time format.
     */
    public static void updateSubtitleTime(OnboardingSetupActivity activity) {
        if (activity.profilePending || activity.goalPending || activity.timeText == null) return;
        activity.timeText.setText(activity.getString(activity.firstSaved && activity.secondSaved
            ? R.string.setup_status_updated_imported
            : R.string.setup_status_updated_manual, DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date())));
    }

    public final boolean saveDraft() {
        // Returns false while the fields are being filled, before the views exist, or after the
        // session changed. Otherwise it merges step 4, complete false and the raw field texts, and
        // returns mergeDraft's result; a JSON exception also yields false.
        if (updatingFields || heightInput == null || !isSessionValid()) return false;
        try { return OnboardingDrafts.mergeDraft(this, ownerId, new JSONObject()
            .put("step", 4).put("complete", false).put("height", heightInput.getText().toString())
            .put("weight", weightInput.getText().toString()).put("kind", kindSpinner.getSelectedItemPosition())
            .put("amount", amountInput.getText().toString())); }
        catch (Exception exception) { return false; }
    }

    public final void postGoal(long requestId, JSONObject
        localRateChangeKg, boolean preserve) {
        // A second goal request is refused while one is pending. goalPending is set before the
        // call, so refreshButtons already reflects the request.
        if (!isSessionValid() || account == null || goalPending) return; goalPending = true;
        goalText.setText(getString(R.string.goal_saving)); refreshButtons();
        apiClient.getWithOwnerResult("/goals", account.userId, account.token,
            new AsyncCallback(this, requestId, localRateChangeKg, preserve, 3));
    }

    public final void fetchProfile(boolean granted, boolean confirmed) {
        // Refuses to start while any operation is in flight, so at most one profile load runs at a
        // time. The pre-increment gives the new request a fresh id, which makes replies to earlier
        // ids stale.
        if (!isSessionValid() || account == null || saving || goalPending || removing || profilePending) return;
        long requestId = ++requestCounter; profilePending = true; timeText.setText(getString(R.string.restore_loading));
        firstSaved = false; secondSaved = false;
        statusText.setText(getString(R.string.summary_loading)); refreshButtons();
        // The "/me" reply handler carries this activity, the request id and both flags, so the
        // reply can check it is still current.
        app.ble2.ControlSession session = new app.ble2.ControlSession();
        session.state = this;
        session.generation = requestId;
        session.controlGranted = granted;
        session.unknownOutcome = confirmed;
        apiClient.getWithOwner("/me", account.userId, account.token, session);
        // The goal fetch starts right away under the same id, with no local payload.
        postGoal(requestId, null, false);
    }

    public final void refreshButtons() {
        if (primaryButton == null) return;
        boolean ready = isSessionValid();
        // The draft is re-read on each refresh. A stored goal_attempt means a goal save is
        // awaiting retry: it locks kind and amount and relabels the secondary button as retry.
        JSONObject attempt = OnboardingDrafts.loadDraft(this, ownerId).optJSONObject("goal_attempt");
        boolean retrying = attempt != null, action = saving || goalPending || removing || profilePending;
        // With an account, saving needs the profile to have loaded (firstSaved); for example, a
        // loaded profile with nothing in flight enables the button.
        primaryButton.setEnabled(ready && !action && (account == null || firstSaved));
        secondaryButton.setEnabled(ready && !action && (account == null || secondSaved || retrying));
        kindSpinner.setEnabled(ready && !goalPending && !retrying);
        amountInput.setEnabled(ready && !goalPending && !retrying);
        heightInput.setEnabled(ready && !saving); weightInput.setEnabled(ready && !saving);
        removeButton.setEnabled(ready && account != null && firstSaved && !action);
        skipButton.setEnabled(ready && !action);
        // Shows a waiting label while the profile or goal load is still running.
        skipButton.setText(getString(profilePending || goalPending ? R.string.setup_continue_wait : R.string.setup_skip));
        shareSwitch.setEnabled(ready && account != null && !removing);
        removeButton.setText(removing ? getString(R.string.saving) : getString(R.string.setup_remove));
        primaryButton.setText(saving ? getString(R.string.saving) : getString(account == null ? R.string.setup_save_local : R.string.setup_save_goal));
        findViewById(R.id.button_open_consent).setEnabled(ready);
        // Continuing is blocked while any load, save or removal is in flight.
        if (continueButton != null) continueButton.setEnabled(ready && !saving && !goalPending && !removing && !profilePending);
        if (account != null) secondaryButton.setText(getString(retrying
            ? R.string.setup_retry_goal : R.string.setup_skip_goal));
    }

    public final void finishSetup() {
        if (!isSessionValid()) { finish(); return; }
        // The three steps are chained with ||: save the draft, mark it complete at step 4, then
        // commit the preference change. A false from any step skips the later ones and shows the
        // failure toast. commit writes synchronously, so "seen" is stored before the main shell
        // opens.
        try { if (!saveDraft() || !OnboardingDrafts.mergeDraft(this, ownerId,
                new JSONObject().put("complete", true).put("step", 4))
            || !getSharedPreferences("fpsr_onboarding", MODE_PRIVATE).edit()
                .remove("share_location_pref").putBoolean("seen", true).commit()) {
            Toast.makeText(this, R.string.setup_complete_failed, Toast.LENGTH_LONG).show();
        } else {
            startActivity(new Intent(this, MainShellActivity.class)); finish();
        } }
        catch (Exception exception) { Toast.makeText(this, R.string.setup_draft_failed, Toast.LENGTH_LONG).show(); }
    }
}
