/*
 * Profile editing screen. onCreate binds the session account, closes if a restored state belongs
 * to another owner or token, wires the pickers, gender buttons and other controls to
 * EditProfileClickListener codes, and starts loadProfile. loadProfile disables the form and
 * fetches /me with a new loadToken handed to CallbackDispatcher. Each new load and onDestroy
 * increment loadToken, so a token captured by an earlier request no longer equals
 * getRequestToken(). recordProfile stores heart rate policy only while the same user is still
 * signed in.
 */
package com.example.relay_apk.ui;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;

import compat.ColorResolver;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.intercom.CallbackDispatcher;
import app.map.RecordSupport;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.workout.HeartRatePolicyStore;

public class EditProfileActivity extends androidx.appcompat.app.l_2 {
    public static final int REQUEST_NONE = 0;

    /**
     * Session store created in onCreate; the api client and the account snapshot are both derived
     * from it.
     */
    public SessionManager authContext;
    /**
     * Expected values are "M", "F" or "NA" (the default). Any other value leaves all three gender
     * buttons unhighlighted.
     */
    public String gender;
    public NumberPicker heightPicker;
    public NumberPicker weightPicker;
    public EditText cityInput;
    public SwitchCompat shareLocationSwitch;
    public EditText restingHrInput;
    public EditText maxHrInput;
    public MaterialButton maleButton;
    public MaterialButton femaleButton;
    public MaterialButton otherButton;
    public CoachApiClient api;
    /**
     * Owner and token captured at onCreate. Null finishes the activity at once, and later
     * isCurrent checks confirm the session has not changed since.
     */
    public Account account;
    public boolean keepSession;
    public boolean saving;
    public EditText nicknameInput;
    public EditText heightInput;
    public EditText weightInput;
    /**
     * Incremented by every started load and by onDestroy, so a captured value matches
     * getRequestToken() only for the newest load on a live screen.
     */
    public long loadToken;
    /**
     * While true, loadProfile returns early, so no second /me request starts from here.
     */
    public boolean loading;
    public boolean loaded;
    public boolean paused;
    /** Whether the form holds edits not saved yet; a freshly loaded profile is clean. */
    public boolean dirty;

    public EditProfileActivity() {
        this.gender = "NA";
        this.keepSession = false;
        this.saving = false;
    }

    /**
     * Stores the policy stamped with the current time. It does so only when the screen is alive
     * with the same session, userId is positive, and userId equals the session's user id;
     * otherwise the profile is dropped silently.
     */
    public static void recordProfile(EditProfileActivity editProfileActivity, long userId, JSONObject profile) {
        if (!editProfileActivity.isSessionValid() || userId <= 0 || editProfileActivity.authContext.getUserId() != userId) {
            return;
        }
        new HeartRatePolicyStore(editProfileActivity).storePolicy(userId, System.currentTimeMillis(), profile);
    }

    public final void setGender(String str) {
        this.gender = str;
        // A selected button uses the first color for both stroke and text; an unselected one uses
        // the second color for stroke and the third for text.
        int selectedColor = ColorResolver.getColor(this, 2131034137);
        int strokeColor = ColorResolver.getColor(this, 2131034235);
        this.maleButton.setStrokeColor(ColorStateList.valueOf("M".equals(str) ? selectedColor : strokeColor));
        int maleTextColor = "M".equals(str) ? selectedColor : ColorResolver.getColor(this, 2131034925);
        this.maleButton.setTextColor(maleTextColor);
        this.femaleButton.setStrokeColor(ColorStateList.valueOf("F".equals(str) ? selectedColor : strokeColor));
        int femaleTextColor = "F".equals(str) ? selectedColor : ColorResolver.getColor(this, 2131034925);
        this.femaleButton.setTextColor(femaleTextColor);
        this.otherButton.setStrokeColor(ColorStateList.valueOf("NA".equals(str) ? selectedColor : strokeColor));
        MaterialButton materialButton = this.otherButton;
        boolean isOther = "NA".equals(str);
        // selectedColor is reused for the third button and overwritten with the unselected text
        // color when "NA" is not chosen.
        if (!isOther) {
            selectedColor = ColorResolver.getColor(this, 2131034925);
        }
        materialButton.setTextColor(selectedColor);
    }

    /**
     * Links a picker and its text field both ways: picker changes go through
     * NumberPickerSyncListener, and typed text goes through ClampedTextWatcher with the same min
     * and max. The wheel does not wrap and starts at 170 for height or 70 for weight, both inside
     * the bounds set in onCreate.
     */
    public final void setupPicker(NumberPicker numberPicker, EditText editText, int min, int max, boolean isHeight) {
        numberPicker.setMinValue(min);
        numberPicker.setMaxValue(max);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setValue(isHeight ? 170 : 70);
        numberPicker.setOnValueChangedListener(new NumberPickerSyncListener(this, isHeight, editText));
        editText.addTextChangedListener(new ClampedTextWatcher(this, isHeight, min, max, numberPicker));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.authContext = new SessionManager(this);
        this.api = CoachApiClient.getInstance(this.authContext);
        this.account = Account.fromSession(this.authContext);
        if (this.account == null) {
            this.finish();
            return;
        }
        // On restore, the owner and the SHA-256 hex of the token must match what
        // onSaveInstanceState saved. A missing owner defaults to -1 and a missing hash is null, so
        // either normally fails and the screen closes instead of showing another account's data.
        if (bundle != null && (bundle.getLong("profile_owner", -1) != this.account.ownerId || !RecordSupport.sha256Hex(this.account.token).equals(bundle.getString("profile_session")))) {
            this.finish();
            return;
        }
        this.setContentView(2131427359);
        this.nicknameInput = (EditText)this.findViewById(2131231003);
        this.heightInput = (EditText)this.findViewById(2131231000);
        this.weightInput = (EditText)this.findViewById(2131231009);
        this.heightPicker = (NumberPicker)this.findViewById(2131231001);
        this.weightPicker = (NumberPicker)this.findViewById(2131231010);
        this.restingHrInput = (EditText)this.findViewById(2131231005);
        this.maxHrInput = (EditText)this.findViewById(2131231002);
        this.cityInput = (EditText)this.findViewById(2131230998);
        this.shareLocationSwitch = (SwitchCompat)this.findViewById(2131231007);
        this.maleButton = (MaterialButton)this.findViewById(2131231050);
        this.femaleButton = (MaterialButton)this.findViewById(2131231049);
        this.otherButton = (MaterialButton)this.findViewById(2131231051);
        // Height is bounded to 130–250 and weight to 30–150, and the same bounds also clamp the
        // typed text.
        this.setupPicker(this.heightPicker, this.heightInput, 130, 250, true);
        this.setupPicker(this.weightPicker, this.weightInput, 30, 150, false);
        // Each control gets its own action code, 0 through 8; codes 2, 3 and 4 go to the male,
        // female and other buttons.
        this.heightInput.setOnClickListener(new EditProfileClickListener(this, 0));
        this.weightInput.setOnClickListener(new EditProfileClickListener(this, 1));
        this.maleButton.setOnClickListener(new EditProfileClickListener(this, 2));
        this.femaleButton.setOnClickListener(new EditProfileClickListener(this, 3));
        this.otherButton.setOnClickListener(new EditProfileClickListener(this, 4));
        this.findViewById(2131230996).setOnClickListener(new EditProfileClickListener(this, 5));
        this.findViewById(2131231006).setOnClickListener(new EditProfileClickListener(this, 6));
        this.findViewById(2131230999).setOnClickListener(new EditProfileClickListener(this, 7));
        this.findViewById(2131230997).setOnClickListener(new EditProfileClickListener(this, 8));
        this.loadProfile();
    }

    @Override
    public final void onDestroy() {
        // Makes every in-flight load's captured token stale before teardown.
        ++this.loadToken;
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        Account account = this.account;
        // Returning after the session changed closes the screen rather than editing under a
        // different account.
        if (account != null && !account.isCurrent(this.authContext)) {
            this.finish();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        Account account = this.account;
        if (account != null) {
            bundle.putLong("profile_owner", account.ownerId);
            // Saved state holds only a SHA-256 hex of the token, never the token itself; onCreate
            // compares against this hash.
            bundle.putString("profile_session", RecordSupport.sha256Hex(this.account.token));
        }
        super.onSaveInstanceState(bundle);
    }

    /** The same values and checks under the names the reply handlers use. */
    public final long getRequestToken() {
        return this.loadToken;
    }

    public final SessionManager getSession() {
        return this.authContext;
    }

    public final boolean isActive() {
        return !this.isFinishing() && !this.isDestroyed();
    }

    public final void selectGender(String gender) {
        this.setGender(gender);
    }

    public static void cacheProfile(EditProfileActivity editProfileActivity, long userId, JSONObject profile) {
        recordProfile(editProfileActivity, userId, profile);
    }

    public final boolean isSessionValid() {
        // Valid means the activity is not finishing or destroyed and the account captured at
        // onCreate still matches the current session.
        if (this.isFinishing() || this.isDestroyed()) {
            return false;
        }
        Account account = this.account;
        return account != null && account.isCurrent(this.authContext);
    }

    public final void loadProfile() {
        // A call made while a load is running or while paused is ignored; an invalid session
        // closes the screen instead of loading.
        if (this.loading || this.paused) {
            return;
        }
        if (!this.isSessionValid()) {
            this.finish();
            return;
        }
        // The incremented token identifies this request. loaded is cleared and the form disabled
        // before the request goes out.
        long token = ++this.loadToken;
        this.loaded = false;
        this.loading = true;
        this.setFormEnabled(false);
        // This view is disabled and shows a localized loading string while pending; it is passed
        // to the callback with the token and code 4.
        TextView textView = (TextView)this.findViewById(2131231006);
        textView.setEnabled(false);
        textView.setText(LanguageStrings.localize(LanguageText.app, "加载中…"));
        // The request uses the owner id and token captured in account, not values re-read from the
        // session.
        this.api.getWithOwner("/me", this.account.ownerId, this.account.token, new CallbackDispatcher(this, token, textView, 4));
    }

    public final void setFormEnabled(boolean enabled) {
        // Every input, both pickers, the three gender buttons and the switch are toggled together.
        for (View view : new View[]{this.nicknameInput, this.heightInput, this.weightInput, this.restingHrInput, this.maxHrInput, this.cityInput, this.heightPicker, this.weightPicker, this.maleButton, this.femaleButton, this.otherButton, this.shareLocationSwitch}) {
            view.setEnabled(enabled);
        }
    }
}
