/*
 * Runs a six-step body-profile form (gender, height, weight, birth date, training intent, then a
 * summary of local estimates), rebuilding the whole content area from the profile and step fields
 * each time renderStep runs. Signed-in accounts load their profile through a "/me" request tagged
 * with a request number, while guests start from a local draft that holds only height and weight.
 * Typed text is copied into the profile by captureInput before state is saved, and the owner keys,
 * step, flags and profile fields go into the instance bundle so a recreated screen resumes where
 * it was. isSessionValid ties all work to the account present at creation, and the screen finishes
 * once that account changes.
 */
package com.example.relay_apk.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.Period;
import java.util.Locale;

import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;
import app.callbacks.ProfileResponseCallback;
import app.i18n.LanguageText;
import app.i18n.Translations;
import app.onboarding.BodyDraft;
import app.onboarding.OnboardingDrafts;
import app.relay.Utils;
import compat.ColorResolver;
import app.map.RecordSupport;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import app.text.StringBuilders;
import app.journey.TextJoiner;
import app.view.InsetsHelper;
import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.ViewCompat;

/**
 * State lives in public fields, and the listener, inset and callback objects built in onCreate and
 * renderStep are each handed this activity.
 */
public final class BodyProfileWizardActivity extends AppCompatActivity {
    /**
     * Result extras: the two changed flags are set after a cloud-confirmed save, and the draft
     * flag after a guest keeps a local draft.
     */
    private static final String EXTRA_HEIGHT_CHANGED = "body_height_changed";
    private static final String EXTRA_LOCAL_DRAFT_SAVED = "body_local_draft_saved";
    private static final String EXTRA_WEIGHT_CHANGED = "body_weight_changed";
    /**
     * Editable copy of the profile. It stays null until loaded, and while null renderStep shows
     * only a placeholder header and the next button reads as a reload.
     */
    public BodyDraft profile;
    public ScrollView scrollView;
    public LinearLayout contentLayout;
    public TextView stepLabel;
    public TextView statusText;
    public TextView hintText;
    public LinearLayout progressBar;
    public Button backButton;
    public Button nextButton;
    public EditText valueInput;
    public EditText monthInput;
    public EditText dayInput;
    /**
     * Current page, kept in 0..5. Steps 0 to 4 collect input, and 5 is the summary and save page.
     */
    public int step;
    /**
     * Raised for each server load and again on destroy. A request keeps the value it was given, so
     * any value handed out earlier stops equalling getSaveToken.
     */
    public long requestCounter;
    /**
     * saving and loading both disable the next button, and saving also disables back, so a second
     * request cannot start while one is in flight.
     */
    public boolean saving;
    /**
     * saved locks the back button and turns the next label into the finish label. cloudConfirmed
     * marks that the account's server reply confirmed the save.
     */
    public boolean saved;
    public boolean cloudConfirmed;
    /**
     * Reported back to the caller in the result intent after a confirmed save, and kept across
     * recreation.
     */
    public boolean heightChanged;
    public boolean weightChanged;
    public boolean loading;
    /**
     * Set while a pre-draw scroll is queued, so repeated requests before the next frame add only
     * one listener.
     */
    public boolean scrollPending;
    /**
     * The open measurement sheet, if any; dismissDialog closes it and clears this field.
     */
    public BodyMeasureSheet dialog;
    /** The field that asked for the last scroll; it is scrolled into view while it keeps focus. */
    public View activeInput;
    /**
     * The signed-in account, or null for a guest. Nearly every branch between cloud saving and the
     * local draft tests this field.
     */
    public Account draft;
    public SessionManager session;
    public CoachApiClient remote;
    private static final String BUNDLE_NAMESPACE = "body_namespace";
    private static final String BUNDLE_DRAFTSESSION = "body_draft_session";
    private static final String BUNDLE_OWNER = "body_owner";
    private static final String BUNDLE_SESSION = "body_session";
    private static final String BUNDLE_LOADED = "body_loaded";
    private static final String BUNDLE_INTENT_TOUCHED = "intent_touched";
    /**
     * Owner and draft keys read in onCreate. isSessionValid compares them with the session's
     * current keys to notice an account switch.
     */
    public String namespace;
    public String draftSession;
    /**
     * Indexed by step, so both arrays need exactly six entries, one per step 0 to 5.
     */
    public static final String[] stepTitles = {"先认识一下", "你的身高", "你的体重", "出生日期", "这次想达成什么", "这样算出来的"};
    public static final String[] stepNotes = {"这项资料可不填；不选时不会替你猜测。", "脱鞋靠墙量一次，之后不用每天改", "早晨空腹测量最稳定，随时可以改", "原型只填出生年份；云端心率规则需要完整年月日。可以整项跳过，不会补造 1 月 1 日。", "选择训练意向不会自动创建公里数目标或 AI 计划。", "以下只是依据已填写资料的本机估算，不是医疗判断，也不代替实测最大心率。"};

    /**
     * True only while the activity is alive, both keys still match those read at creation, and the
     * signed-in account (if any) is still active for this session.
     */
    public final boolean isSessionValid() {
        return !isFinishing() && !isDestroyed() && namespace.equals(OnboardingDrafts.getOwnerKey(session)) && draftSession.equals(OnboardingDrafts.getUserDraftKey(session)) && (draft == null || draft.isActive(session));
    }

    // The same state and steps under the names the save reply reads them by.
    public final boolean isActive() {
        return isSessionValid();
    }

    /**
     * The current request number; a reply whose number differs belongs to an older request.
     */
    public final long getSaveToken() {
        return requestCounter;
    }

    public final boolean getConfirmed() {
        return cloudConfirmed;
    }

    public final void setConfirmed(boolean confirmed) {
        cloudConfirmed = confirmed;
    }

    public final String formatStatus(String text) {
        return localize(text);
    }

    public final void render() {
        renderStep();
    }

    public final boolean canAutoScroll() {
        return isSessionValid();
    }

    /** The gender choices are redrawn with the step. */
    public final void refreshGenderButtons() {
        renderStep();
    }

    /**
     * Clearing the field makes repeated calls from pause, state saving, destroy and re-render
     * harmless.
     */
    public final void dismissDialog() {
        if (dialog == null) {
            return;
        }
        dialog.dialog.dismiss();
        dialog = null;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session and account must be read first, because the keys and the owner checks below
        // depend on them.
        session = new SessionManager(this);
        draft = Account.from(session);
        namespace = OnboardingDrafts.getOwnerKey(session);
        draftSession = OnboardingDrafts.getUserDraftKey(session);
        // A bundle written under another owner or draft key is not reused; the screen closes
        // instead of showing another account's data.
        if (savedInstanceState != null && (!namespace.equals(savedInstanceState.getString("body_namespace")) || !draftSession.equals(savedInstanceState.getString("body_draft_session")))) {
            finish();
            return;
        }
        // The saved owner id and token hash must both match the current account. A bundle saved by
        // a guest carries neither, so it is checked only by the keys above.
        if (savedInstanceState != null && draft != null && (savedInstanceState.getLong("body_owner", -1L) != draft.ownerId || !RecordSupport.sha256Hex(draft.token).equals(savedInstanceState.getString("body_session")))) {
            finish();
            return;
        }
        // Only signed-in users get a server client; the guest path never touches remote.
        if (draft != null) {
            remote = CoachApiClient.getInstance(session);
        }
        setContentView(2131427358);
        getWindow().setSoftInputMode(16);
        ((TextView) findViewById(2131230861)).setText(localize("身体资料"));
        findViewById(2131230858).setContentDescription(localize("返回上一页"));
        contentLayout = (LinearLayout) findViewById(2131230870);
        stepLabel = (TextView) findViewById(2131230865);
        statusText = (TextView) findViewById(2131230869);
        hintText = (TextView) findViewById(2131230864);
        progressBar = (LinearLayout) findViewById(2131230866);
        progressBar.setContentDescription(localize("身体资料填写进度"));
        // One progress segment per step (six), each of equal weight, with a 5dp gap before all but
        // the first. renderStep recolours them by index.
        int i = 0;
        while (i < 6) {
            View segment = new View(this);
            segment.setTag("body_progress_segment_" + i);
            LinearLayout.LayoutParams segmentParams = new LinearLayout.LayoutParams(0, -1, 1.0F);
            if (i > 0) {
                segmentParams.setMargins(dp(5.0F), 0, 0, 0);
            }
            progressBar.addView(segment, segmentParams);
            i++;
        }
        scrollView = (ScrollView) findViewById(2131230868);
        backButton = (Button) findViewById(2131230857);
        nextButton = (Button) findViewById(2131230863);
        scrollView.setFitsSystemWindows(false);
        InsetsHelper.setOnApplyInsetsListener(scrollView, new DispatchingInsetsListener(2, this));
        ViewCompat.setWindowInsetsAnimationCallback(scrollView, new BodyProfileInsetsCallback(this));
        ViewCompat.requestApplyInsets(scrollView);
        scrollView.addOnLayoutChangeListener(new DispatchingLayoutListener(this, 0));
        findViewById(2131230858).setOnClickListener(new DispatchingClickListener(this, 0));
        backButton.setOnClickListener(new DispatchingClickListener(this, 1));
        getOnBackPressedDispatcher().addCallback(this, new androidx.fragment.app.C_2(this, 1));
        nextButton.setOnClickListener(new DispatchingClickListener(this, 2));
        // Restores the profile only when a profile had been loaded before. Otherwise loadProfile
        // below fetches it again.
        if (savedInstanceState != null && savedInstanceState.getBoolean("body_loaded", false)) {
            BodyDraft restoredProfile = new BodyDraft();
            restoredProfile.gender = savedInstanceState.getString("gender", "");
            restoredProfile.height = savedInstanceState.getString("height", "");
            restoredProfile.weight = savedInstanceState.getString("weight", "");
            restoredProfile.birthYear = savedInstanceState.getString("birth_year", "");
            restoredProfile.birthMonth = savedInstanceState.getString("birth_month", "");
            restoredProfile.birthDay = savedInstanceState.getString("birth_day", "");
            restoredProfile.trainingIntent = savedInstanceState.getString("training_intent", "");
            restoredProfile.intentTouched = savedInstanceState.getBoolean("intent_touched", false);
            restoredProfile.originalGender = savedInstanceState.getString("original_gender", "");
            restoredProfile.originalHeight = savedInstanceState.getString("original_height", "");
            restoredProfile.originalWeight = savedInstanceState.getString("original_weight", "");
            restoredProfile.originalBirth = savedInstanceState.getString("original_birth", "");
            restoredProfile.originalIntent = savedInstanceState.getString("original_intent", "");
            profile = restoredProfile;
            // Clamped so a bad bundle value cannot index past stepTitles; for example 9 becomes 5
            // and -1 becomes 0.
            step = Math.max(0, Math.min(5, savedInstanceState.getInt("body_step", 0)));
            saved = savedInstanceState.getBoolean("body_saved", false);
            cloudConfirmed = savedInstanceState.getBoolean("body_cloud_confirmed", false);
            heightChanged = savedInstanceState.getBoolean("body_confirmed_height_changed", false);
            weightChanged = savedInstanceState.getBoolean("body_confirmed_weight_changed", false);
            // Rebuilds the result the caller would have received. A saved guest gets the
            // local-draft flag, and a saved and cloud-confirmed account gets the changed flags.
            if (!saved || draft != null) {
                if (saved && cloudConfirmed) {
                    setResult(-1, new Intent().putExtra(EXTRA_HEIGHT_CHANGED, heightChanged).putExtra(EXTRA_WEIGHT_CHANGED, weightChanged));
                    statusText.setText(localize("已由当前账号云端回执确认；估算结果只在本机展示。"));
                }
            } else {
                setResult(-1, new Intent().putExtra(EXTRA_LOCAL_DRAFT_SAVED, true));
                statusText.setText(localize("已保存本机身高和体重草稿，未上传；其他资料仅本次展示，不会转入登录账号。"));
            }
            renderStep();
            return;
        }
        // Reached on a fresh start, or when the bundle had no loaded profile.
        loadProfile();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // The dialog is closed and the typed value copied into the profile first, so the current
        // step's text is in the bundle.
        dismissDialog();
        captureInput();
        outState.putString(BUNDLE_NAMESPACE, namespace);
        outState.putString(BUNDLE_DRAFTSESSION, draftSession);
        if (draft != null) {
            outState.putLong(BUNDLE_OWNER, draft.ownerId);
            // Only a SHA-256 hex of the token is stored, which is enough for the comparison in
            // onCreate.
            outState.putString(BUNDLE_SESSION, RecordSupport.sha256Hex(draft.token));
        }
        outState.putInt("body_step", step);
        outState.putBoolean("body_saved", saved);
        outState.putBoolean("body_cloud_confirmed", cloudConfirmed);
        outState.putBoolean("body_confirmed_height_changed", heightChanged);
        outState.putBoolean("body_confirmed_weight_changed", weightChanged);
        // Without a profile no loaded flag is written, so the recreated screen starts a new load.
        if (profile != null) {
            outState.putBoolean(BUNDLE_LOADED, true);
            outState.putString("gender", profile.gender);
            outState.putString("height", profile.height);
            outState.putString("weight", profile.weight);
            outState.putString("birth_year", profile.birthYear);
            outState.putString("birth_month", profile.birthMonth);
            outState.putString("birth_day", profile.birthDay);
            outState.putString("training_intent", profile.trainingIntent);
            outState.putBoolean(BUNDLE_INTENT_TOUCHED, profile.intentTouched);
            outState.putString("original_gender", profile.originalGender);
            outState.putString("original_height", profile.originalHeight);
            outState.putString("original_weight", profile.originalWeight);
            outState.putString("original_birth", profile.originalBirth);
            outState.putString("original_intent", profile.originalIntent);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onPause() {
        dismissDialog();
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        dismissDialog();
        // Moves the request number on, so a reply arriving after destroy no longer matches
        // getSaveToken.
        requestCounter++;
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Closes the screen if the account or draft keys changed while it was in the background.
        if (namespace != null && !isSessionValid()) {
            finish();
        }
    }

    public final void loadProfile() {
        // Skips while a load or save is running, so a repeated tap on the reload button starts no
        // second request.
        if (!isSessionValid() || loading || saving) {
            return;
        }
        // Guests only keep a local draft; signed-in users load their profile from the server.
        if (draft == null) {
            // The guest draft supplies only height and weight. Gender, birth date and intent start
            // empty.
            JSONObject local = OnboardingDrafts.loadDraft(this, namespace);
            BodyDraft localProfile = new BodyDraft();
            profile = localProfile;
            String draftHeight = local.optString("height", "");
            // Original and current values start equal, so nothing counts as changed until the user
            // edits.
            localProfile.originalHeight = draftHeight;
            localProfile.height = draftHeight;
            String draftWeight = local.optString("weight", "");
            localProfile.originalWeight = draftWeight;
            localProfile.weight = draftWeight;
            statusText.setText(localize("本机游客草稿 · 仅身高和体重可保存；其他资料只在本次页面展示，不会转入登录账号。"));
            renderStep();
            return;
        }
        // The number is taken before the request and passed to the callback for matching against
        // getSaveToken.
        final long myRequest = ++requestCounter;
        loading = true;
        statusText.setText(localize("正在读取当前账号身体资料…"));
        // Rendering here shows the loading text with the next button disabled, because loading is
        // already true.
        renderStep();
        remote.getWithOwner("/me", draft.ownerId, draft.token, new ProfileResponseCallback(this, myRequest, 2));
    }

    /**
     * Builds the large value display, a button that opens the measurement sheet with the given
     * range and wheel step, and an underlined direct-entry field. The field becomes valueInput, so
     * captureInput reads it.
     */
    public final void addMeasurementRow(String label, String unit, String value, double wheelStep, int minimum, int maximum) {
        LinearLayout valueRow = new LinearLayout(this);
        valueRow.setOrientation(0);
        valueRow.setGravity(17);
        valueRow.setPadding(0, dp(6.0F), 0, dp(14.0F));
        valueRow.setBaselineAligned(true);
        valueRow.setTag("body_value_row");
        // Shows the formatted value (for example "70.5" with unit kg); the text watcher added
        // below keeps it in step with the field.
        TextView valueText = createTextView(formatValue(value, unit), 52, 2131034925, true);
        valueText.setTag("body_value_".concat(label));
        valueText.setFontFeatureSettings("tnum");
        valueText.setIncludeFontPadding(false);
        valueText.setLetterSpacing(-0.045F);
        valueText.setTypeface(Typeface.create(Typeface.create("sans-serif", 0), 800, false));
        valueRow.addView(valueText);
        TextView unitText = createTextView(unit, 14, 2131034927, true);
        unitText.setTag("body_measurement_unit");
        unitText.setTextColor(1811939327);
        unitText.setIncludeFontPadding(false);
        unitText.setTypeface(Typeface.create(Typeface.create("sans-serif", 0), 600, false));
        LinearLayout.LayoutParams unitParams = new LinearLayout.LayoutParams(-2, -2);
        unitParams.setMargins(dp(6.0F), 0, 0, 0);
        valueRow.addView(unitText, unitParams);
        contentLayout.addView(valueRow);
        // The hint is the label with the unit in full-width brackets, such as 身高（cm）;
        // createInputField also builds the field's tag from it.
        EditText input = createInputField(label + "（" + unit + "）", value, true);
        valueInput = input;
        Button pickerButton = new Button(this);
        pickerButton.setTag("body_open_measurement");
        String language = LanguageText.resolveLanguage(this);
        String unitName = LanguageText.unitLabel(unit, language);
        pickerButton.setText(LanguageText.pickByLocaleTag(language, Utils.concat3("滑动选择", unitName, ""), Utils.concat3("Swipe to choose ", unitName, ""),
                TextJoiner.join(unitName, "をスワイプして選択"),
                Utils.concat3("Faites glisser pour choisir votre ", unitName, "")));
        pickerButton.setAllCaps(false);
        pickerButton.setTextSize(17.0F);
        pickerButton.setTextColor(ColorResolver.getColor(this, 2131034137));
        pickerButton.setSingleLine(false);
        pickerButton.setMaxLines(Integer.MAX_VALUE);
        pickerButton.setEllipsize(null);
        pickerButton.setMinHeight(Math.max(pickerButton.getMinHeight(), dp(48.0F)));
        pickerButton.setMinimumHeight(Math.max(pickerButton.getMinimumHeight(), dp(48.0F)));
        pickerButton.setBackgroundTintList(null);
        pickerButton.setBackground(createCardBackground(false));
        pickerButton.setPadding(dp(18.0F), dp(22.0F), dp(18.0F), dp(22.0F));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, -2);
        buttonParams.setMargins(0, dp(12.0F), 0, dp(24.0F));
        contentLayout.addView(pickerButton, buttonParams);
        // The step and profile are captured now, so the sheet's listener holds the values that
        // were current when the row was built.
        int currentStep = step;
        BodyDraft currentProfile = profile;
        pickerButton.setOnClickListener(new BodyProfileClickListener(this, label, unit, input, minimum, maximum, wheelStep, currentStep, currentProfile));
        LinearLayout directRow = new LinearLayout(this);
        directRow.setGravity(17);
        directRow.setTag("body_direct_input_row");
        directRow.setPadding(0, dp(2.0F), 0, 0);
        input.setTextSize(13.0F);
        input.setTextColor(ColorResolver.getColor(this, 2131034926));
        input.setGravity(17);
        input.setIncludeFontPadding(false);
        input.setPadding(dp(10.0F), dp(7.0F), dp(10.0F), dp(7.0F));
        input.setHint(localize("直接输入"));
        String descriptionLanguage = LanguageText.resolveLanguage(this);
        input.setContentDescription(Translations.translate(descriptionLanguage, label + "（" + unit + "）") + "· "
                + Translations.translate(descriptionLanguage, "直接输入"));
        GradientDrawable underline = new GradientDrawable();
        underline.setColor(ColorResolver.getColor(this, 2131034235));
        LayerDrawable underlineLayer = new LayerDrawable(new Drawable[]{underline});
        underlineLayer.setLayerGravity(0, 80);
        underlineLayer.setLayerHeight(0, dp(1.0F));
        input.setBackgroundTintList(null);
        input.setBackground(underlineLayer);
        // The focus listener receives the underline drawable so it can restyle it on focus
        // changes.
        input.setOnFocusChangeListener(new BodyProfileFocusListener(this, underline));
        input.setImeOptions(6);
        input.setMinWidth(Math.max(input.getMinWidth(), dp(96.0F)));
        input.setMinHeight(Math.max(input.getMinHeight(), dp(31.0F)));
        directRow.addView(input, new LinearLayout.LayoutParams(-2, -2));
        contentLayout.addView(directRow);
        input.addTextChangedListener(new BodyProfileTextWatcher(this, valueText, unit, input));
        // The hint tells guests that only a local draft is kept, and signed-in users that nothing
        // changes until the save is confirmed.
        showHint(draft == null ? "上拉滑动选择，点确定应用；也可直接输入 · 留空表示未填写；仅保存本机草稿，不会转入登录账号。" : "上拉滑动选择，点确定应用；也可直接输入 · 留空表示未填写；确认保存后才更新资料。");
    }

    /**
     * Restyles both buttons and resets their labels and enabled state from step, profile, saved,
     * loading and saving. renderStep calls it last.
     */
    public final void updateButtons() {
        if (nextButton == null) {
            return;
        }
        ((LinearLayout.LayoutParams) nextButton.getLayoutParams()).weight = 1.0F;
        nextButton.setLayoutParams(((LinearLayout.LayoutParams) nextButton.getLayoutParams()));
        backButton.setBackgroundTintList(null);
        nextButton.setBackgroundTintList(null);
        GradientDrawable back = new GradientDrawable();
        back.setColor(0);
        back.setCornerRadius(dp(23.0F));
        back.setStroke(dp(1.0F), ColorResolver.getColor(this, 2131034235));
        GradientDrawable next = new GradientDrawable();
        next.setColor(ColorResolver.getColor(this, 2131034137));
        next.setCornerRadius(dp(23.0F));
        backButton.setBackground(back);
        nextButton.setBackground(next);
        backButton.setTextColor(ColorResolver.getColor(this, 2131034925));
        nextButton.setTextColor(-16777216);
        backButton.setText(localize(step == 0 ? "取消" : "上一步"));
        // The next label depends on state, checked in this order. No profile gives reload, saved
        // gives finish, step 4 gives view results, step 5 gives save (local draft for guests), and
        // any other step gives next.
        nextButton.setText(localize(profile == null ? "重新读取" : saved ? "完成" : step == 4 ? "看看结果" : step == 5 ? (draft == null ? "保存本机草稿" : "保存资料") : "下一步"));
        backButton.setContentDescription(backButton.getText());
        nextButton.setContentDescription(nextButton.getText());
        // Back stays enabled during loading but not while saving or after a save.
        nextButton.setEnabled(isSessionValid() && !loading && !saving);
        backButton.setEnabled(isSessionValid() && !saving && !saved);
    }

    /**
     * Converts dp to pixels with the display density, rounded; at density 2.75, 5dp gives 13.75,
     * which rounds to 14.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Rounded card with fill and border colours; selected cards use the accent border.
     */
    public final GradientDrawable createCardBackground(boolean selected) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(17.0F));
        background.setColor(ColorResolver.getColor(this, selected ? 2131034142 : 2131034917));
        background.setStroke(dp(1.0F), ColorResolver.getColor(this, selected ? 2131034137 : 2131034235));
        return background;
    }

    public final TextView createTextView(String text, int sp, int colorRes, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(sp);
        textView.setTextColor(ColorResolver.getColor(this, colorRes));
        if (bold) {
            textView.setTypeface(null, 1);
        }
        return textView;
    }

    public final EditText createInputField(String hint, String value, boolean decimal) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setText(value);
        // The tag uses the untranslated hint, so it stays the same in every language.
        field.setTag("body_input_" + hint);
        field.setHint(localize(hint));
        field.setContentDescription(localize(hint));
        field.setTextColor(ColorResolver.getColor(this, 2131034925));
        field.setHintTextColor(ColorResolver.getColor(this, 2131034927));
        field.setTextSize(20.0F);
        field.setPadding(dp(15.0F), 0, dp(15.0F), 0);
        field.setBackground(createCardBackground(false));
        field.setInputType(decimal ? 8194 : 2);
        return field;
    }

    public final void showHint(String text) {
        hintText.setText(localize(text));
        hintText.setVisibility(View.VISIBLE);
    }

    public final String localize(String text) {
        return Translations.translate(LanguageText.resolveLanguage(this), text);
    }

    /**
     * Rebuilds the whole content area for the current step from profile. Every choice tap and
     * intent change calls it again, so no view survives a re-render.
     */
    public final void renderStep() {
        if (contentLayout == null) {
            return;
        }
        // Old input references are cleared because removeAllViews discards those fields; otherwise
        // captureInput could read a removed field.
        dismissDialog();
        dayInput = null;
        monthInput = null;
        valueInput = null;
        contentLayout.removeAllViews();
        hintText.setText("");
        hintText.setVisibility(View.GONE);
        String resolved = LanguageText.resolveLanguage(this);
        int stepNumber = step + 1;
        // Steps 0 to 4 are labelled n of 5 (step 2 shows "2 / 5"); step 5 gets a confirm label
        // instead of a number.
        stepLabel.setText(step == 5 ? LanguageText.pickByLocaleTag(resolved, "资料确认", "Confirm details", "プロフィールの確認", "Confirmer le profil") : LanguageText.pickByLocaleTag(resolved, "第 " + stepNumber + " / 5 步", Utils.concatIntStrings(stepNumber, "Step ", " of 5"), Utils.concatIntStrings(stepNumber, "ステップ ", " / 5"), Utils.concatIntStrings(stepNumber, "Étape ", " sur 5")));
        int i = 0;
        while (i < progressBar.getChildCount()) {
            GradientDrawable segment = new GradientDrawable();
            segment.setCornerRadius(dp(2.0F));
            // Segments before the current step, the current one and later ones each get their own
            // colour.
            segment.setColor(i < step ? 1946114591 : (i == step ? ColorResolver.getColor(this, 2131034137) : 620756991));
            progressBar.getChildAt(i).setBackground(segment);
            i++;
        }
        // Without a profile only the header and buttons are drawn.
        if (profile == null) {
            addStepHeader("身体资料", "资料读取后才可编辑；未知值不会用原型示例替代。", false);
            updateButtons();
            return;
        }
        addStepHeader(stepTitles[step], stepNotes[step], true);
        switch (step) {
            case 0:
                // Each choice stores its code and re-renders, so the selection marks update at
                // once.
                addChoice("女", "用于个性化运动资料", "F".equals(profile.gender), () -> {
                    profile.gender = "F";
                    renderStep();
                });
                addChoice("男", "用于个性化运动资料", "M".equals(profile.gender), () -> {
                    profile.gender = "M";
                    renderStep();
                });
                addChoice("不愿透露", "尊重你的选择", "NA".equals(profile.gender), () -> {
                    profile.gender = "NA";
                    renderStep();
                });
                showHint(draft == null ? "性别仅本次页面展示，不保存或上传。" : "未选择就不会写入性别；已有资料不会因跳过被改写。");
                break;
            case 1:
                // These ranges match the checks on the summary page: height 100 to 250 cm in steps
                // of 1, and weight 30 to 200 kg in steps of 0.5.
                addMeasurementRow("身高", "cm", profile.height, 1.0, 100, 250);
                break;
            case 2:
                addMeasurementRow("体重", "kg", profile.weight, 0.5, 30, 200);
                break;
            case 3:
                valueInput = createInputField("出生年份", profile.birthYear, false);
                // Length filters cap the year at four characters and the month and day at two. The
                // values are only checked when the summary parses them.
                valueInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(-1, dp(58.0F));
                pickerParams.setMargins(0, dp(17.0F), 0, dp(12.0F));
                contentLayout.addView(valueInput, pickerParams);
                LinearLayout dateRow = new LinearLayout(this);
                dateRow.setOrientation(0);
                monthInput = createInputField("月", profile.birthMonth, false);
                monthInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                dateRow.addView(monthInput, new LinearLayout.LayoutParams(0, dp(58.0F), 1.0F));
                dateRow.addView(new Space(this), new LinearLayout.LayoutParams(dp(12.0F), 1));
                dayInput = (createInputField("日", profile.birthDay, false));
                dayInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                dateRow.addView(dayInput, new LinearLayout.LayoutParams(0, dp(58.0F), 1.0F));
                contentLayout.addView(dateRow);
                showHint(draft == null ? "日期仅本次页面估算，不保存或上传；只填年份不会被补成完整生日。" : "完整日期才会用于账号的心率估算。三项都留空即可跳过；只填年份不会被伪造成生日。");
                break;
            case 4:
                addChoice("保持活力", "每周动几次，维持身体状态", "保持活力".equals(profile.trainingIntent), () -> setTrainingIntent("保持活力"));
                addChoice("提升耐力", "跑得更远，也更轻松", "提升耐力".equals(profile.trainingIntent), () -> setTrainingIntent("提升耐力"));
                addChoice("体重管理", "配合饮食记录建立运动节奏", "体重管理".equals(profile.trainingIntent), () -> setTrainingIntent("体重管理"));
                addChoice("备赛", "为具体比赛逐步准备", "备赛".equals(profile.trainingIntent), () -> setTrainingIntent("备赛"));
                // This choice is selected whenever the intent is empty, including before any
                // choice is made.
                addChoice("暂不设置", "不生成训练计划；已有意向选择将被清除", profile.trainingIntent.isEmpty(), () -> setTrainingIntent(""));
                showHint(draft == null ? "训练意向仅本次页面展示，不保存或上传，也不会创建训练目标。" : "这里保存的是训练意向。具体公里数目标需在目标管理中单独设定。");
                break;
            default:
                BodyDraft summaryProfile = profile;
                LocalDate today = LocalDate.now();
                String bmiText = "未填写身高与体重";
                String birthText = "未填写完整生日";
                String maxHrText = "缺少完整生日";
                String zoneText = "缺少完整生日";
                String waterText = "未填写体重";
                // Water is set as soon as the weight parses in range, before the height is parsed.
                // An unreadable height therefore still leaves a water value, with BMI left at its
                // default.
                try {
                    double weightKg = Double.parseDouble(summaryProfile.weight.trim());
                    if (weightKg >= 30.0 && weightKg <= 200.0) {
                        // 35 ml per kg, rounded to the nearest 10; 72.5 kg gives 2537.5, and
                        // 253.75 rounds to 254, so the result is 2540 ml/天.
                        waterText = String.valueOf(Math.round(35.0 * weightKg / 10.0) * 10L) + " ml/天";
                        double heightCm = Double.parseDouble(summaryProfile.height.trim());
                        if (heightCm >= 100.0 && heightCm <= 250.0) {
                            // 70 kg at 175 cm gives 70 / 1.75² = 22.857, shown as "22.9".
                            bmiText = String.format(Locale.US, "%.1f", weightKg / Math.pow(heightCm / 100.0, 2.0));
                        }
                    }
                } catch (NumberFormatException ignored) {
                }
                try {
                    // Age counts completed years up to today. Blank parts fail to parse, and an
                    // impossible date such as month 13 makes LocalDate.of throw. Both are caught
                    // below and leave the defaults.
                    int age = Period.between(LocalDate.of(Integer.parseInt(summaryProfile.birthYear.trim()),
                            Integer.parseInt(summaryProfile.birthMonth.trim()), Integer.parseInt(summaryProfile.birthDay.trim())), today)
                            .getYears();
                    // Heart-rate estimates are only shown for ages 18 to 99.
                    if (age >= 18 && age <= 99) {
                        // At age 30: 208 − 21 = 187 bpm, and the zone is 0.6 × 187 = 112.2 and 0.7
                        // × 187 = 130.9, shown as "112–131 bpm".
                        int maxHr = (int) Math.round(208.0 - age * 0.7);
                        birthText = age + " 岁";
                        maxHrText = maxHr + " bpm";
                        double maxheartrange = maxHr;
                        zoneText = Math.round(0.6 * maxheartrange) + "–" + Math.round(maxheartrange * 0.7) + " bpm";
                    }
                } catch (RuntimeException ignored) {
                }
                addResultRow("BMI", bmiText, "身高与体重共同决定；只是体重指数参考");
                addResultRow("年龄", birthText, "只按完整出生日期计算");
                addResultRow("估算最大心率", maxHrText, "Tanaka 公式：208 − 0.7 × 年龄");
                addResultRow("估算有氧区间 Z2", zoneText, "估算最大心率的 60%–70%；实测优先");
                addResultRow("日常饮水参考", waterText, "体重 × 35 ml；天气、运动与身体状况可改变需求");
                addResultRow("训练意向", profile.trainingIntent.isEmpty() ? "未选择" : profile.trainingIntent, "不会自动创建量化目标或 AI 训练计划");
                showHint(draft == null ? "只保存本机身高和体重草稿；性别、生日、意向与估算仅本次展示，不会上传或迁入登录账号。" : "点“保存资料”后，只有当前账号云端回执确认的字段才算保存。已有资料中的空白不能通过此页清除。");
                break;
        }
        updateButtons();
    }

    /**
     * Adds one result card with label, value and note. Values built in Chinese on the summary page
     * are rewritten here for other languages.
     */
    public final void addResultRow(String label, String value, String note) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(1);
        card.setPadding(dp(15.0F), dp(12.0F), dp(15.0F), dp(12.0F));
        card.setBackground(createCardBackground(false));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.setMargins(0, 0, 0, dp(8.0F));
        contentLayout.addView(card, cardParams);
        card.setTag("body_result_".concat(label));
        card.addView(createTextView(localize(label), 12, 2131034927, false));
        String language = LanguageText.resolveLanguage(this);
        // Values built in Chinese are translated or re-suffixed for other languages.
        if (value != null && !"zh".equals(LanguageText.toLanguageCode(language))) {
            String languageCode = LanguageText.toLanguageCode(language);
            // "30 岁" drops its last two characters, " 岁", leaving "30", then gains " years", "
            // ans" or "歳".
            if ("年龄".equals(label) && value.matches("[0-9]{1,2} 岁")) {
                value = StringBuilders.of(value.substring(0, value.length() - 2))
                        .append("ja".equals(languageCode) ? "歳" : "fr".equals(languageCode) ? " ans" : " years").toString();
            } else if ("日常饮水参考".equals(label) && value.matches("[0-9]+ ml/天")) {
                // "2540 ml/天" drops its final 天 and gains "day", "jour" or "日", so it becomes
                // "2540 ml/day".
                value = new StringBuilder().append(value.substring(0, value.length() - 1))
                        .append("ja".equals(languageCode) ? "日" : "fr".equals(languageCode) ? "jour" : "day").toString();
            } else if ("训练意向".equals(label)) {
                if ("保持活力".equals(value) || "提升耐力".equals(value)
                        || "体重管理".equals(value) || "备赛".equals(value)
                        || "未选择".equals(value)) {
                    value = Translations.translate(language, value);
                }
            } else if ("BMI".equals(label) && "未填写身高与体重".equals(value)
                    || "年龄".equals(label) && "未填写完整生日".equals(value)
                    || ("估算最大心率".equals(label)
                    || "估算有氧区间 Z2".equals(label))
                    && "缺少完整生日".equals(value)
                    || "日常饮水参考".equals(label) && "未填写体重".equals(value)) {
                value = Translations.translate(language, value);
            }
        }
        // The tag uses the untranslated label, so it is the same in every language.
        TextView valueText = createTextView(value, 22, 2131034925, true);
        valueText.setTag("body_result_value_".concat(label));
        card.addView(valueText);
        card.addView(createTextView(localize(note), 11, 2131034926, false));
    }

    /**
     * Adds the step title and note. On steps other than height and weight, when showState is set,
     * it also adds a line naming where the data is kept.
     */
    public final void addStepHeader(String title, String body, boolean showState) {
        String localTitle = localize(title);
        String localBody = localize(body);
        boolean measureStep = step == 1 || step == 2;
        TextView heading = createTextView(localTitle, 26, 2131034925, true);
        heading.setTag("body_step_heading");
        heading.setIncludeFontPadding(false);
        heading.setLetterSpacing(-0.03F);
        heading.setTypeface(Typeface.create(Typeface.create("sans-serif", 0), 800, false));
        heading.setPadding(0, 0, 0, dp(8.0F));
        contentLayout.addView(heading);
        TextView copy = createTextView(localBody, 13, 2131034926, false);
        copy.setTag("body_step_hint");
        copy.setLineSpacing(0.0F, 1.7F);
        copy.setPadding(0, 0, 0, dp(8.0F));
        contentLayout.addView(copy);
        if (showState && !measureStep) {
            TextView state = createTextView(localize(draft == null ? "本机游客草稿 · 其他资料仅本次展示" : "仅当前登录账号 · 每一步都可返回修改"), 12, 2131034137, false);
            state.setPadding(0, dp(18.0F), 0, dp(10.0F));
            contentLayout.addView(state);
        }
    }

    /**
     * Adds a tappable card for one option. A filled or hollow dot and the card colours show
     * whether it is selected, and a tap runs click.
     */
    public final void addChoice(String title, String body, boolean selected, Runnable click) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(1);
        card.setPadding(dp(17.0F), dp(14.0F), dp(17.0F), dp(14.0F));
        card.setBackground(createCardBackground(selected));
        card.setTag("body_choice_" + title);
        card.setClickable(true);
        card.setFocusable(true);
        String bodyLang = LanguageText.resolveLanguage(this);
        String separator = "zh".equals(LanguageText.toLanguageCode(bodyLang)) ? "，" : ("ja".equals(LanguageText.toLanguageCode(bodyLang)) ? "、" : ", ");
        // The spoken description joins title and body with a separator for the language and
        // appends the selected marker when needed.
        card.setContentDescription(Translations.translate(bodyLang, title) + separator + Translations.translate(bodyLang, body) + (selected ? Translations.translate(bodyLang, "，已选择") : ""));
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, -2);
        bodyParams.setMargins(0, 0, 0, dp(10.0F));
        contentLayout.addView(card, bodyParams);
        card.addView(createTextView((selected ? "●  " : "○  ") + localize(title), 16, selected ? 2131034137 : 2131034925, true));
        card.addView(createTextView(localize(body), 12, 2131034926, false));
        card.setOnClickListener(new ActionClickListener(0, click));
    }

    /**
     * intentTouched is set even when the intent is cleared, so choosing "none" is told apart from
     * never making a choice.
     */
    public final void setTrainingIntent(String selectedIntent) {
        profile.trainingIntent = selectedIntent;
        profile.intentTouched = true;
        renderStep();
    }

    /**
     * Copies the visible text fields into profile for steps 1 to 3. Gender and intent are written
     * directly by their taps, and on the other steps valueInput is null, so nothing is copied.
     */
    public final void captureInput() {
        if (profile == null || valueInput == null) {
            return;
        }
        String input = Utils.readText(valueInput);
        if (step == 1) {
            profile.height = input;
        } else if (step == 2) {
            profile.weight = input;
        } else if (step == 3) {
            profile.birthYear = input;
            profile.birthMonth = Utils.readText(monthInput);
            profile.birthDay = Utils.readText(dayInput);
        }
    }

    /**
     * Records the focused view and queues one scroll on the next pre-draw; invalidate makes sure a
     * draw, and so the action, happens.
     */
    public final void scrollToEnd() {
        if (!isSessionValid() || scrollPending) {
            return;
        }
        activeInput = getCurrentFocus();
        scrollPending = true;
        OneShotPreDrawListener.add(scrollView, new BodyProfileAction(this, 8));
        scrollView.invalidate();
    }

    /**
     * Formats a typed number for display. For example "175.0" with cm gives "175", "70" with kg
     * gives "70.0", and "70.50" with kg gives "70.5".
     */
    public static String formatValue(String value, String unit) {
        try {
            // Text that does not parse, or parses to NaN or infinity, falls through to the dash.
            // So does text that double parsing accepts but BigDecimal rejects, such as "1d".
            double number = Double.parseDouble(value.trim());
            if (Double.isFinite(number)) {
                BigDecimal decimal = new BigDecimal(value.trim());
                // Zero is rebuilt at scale 0 rather than stripped, so "0.00" shows as "0", or
                // "0.0" in kg.
                if (decimal.signum() == 0) {
                    decimal = new BigDecimal(BigInteger.ZERO, 0);
                } else {
                    decimal = decimal.stripTrailingZeros();
                }
                // Kilograms always keep at least one decimal place; other units keep only the
                // digits left after stripping.
                return ("kg".equals(unit) ? decimal.setScale(Math.max(1, decimal.scale())) : decimal).toPlainString();
            }
        } catch (NumberFormatException ignored) {
        }
        // Empty or unreadable values show as a dash.
        return "—";
    }
}
