/*
 * Shows a meal-entry form bound to the account that opened it, either blank or filled from an AI
 * estimate preview passed as JSON. onCreate checks the intent against the account loaded now,
 * validates the preview and restores saved state; a mismatch or a bad preview finishes the
 * activity. eventId, eatenAt and any frozen preview survive recreation, and a frozen preview locks
 * the form through disableEditing. The two buttons hand off to NutritionConfirmClickListener with
 * codes 0 and 1.
 */
package com.example.relay_apk.ui;

import android.content.Context;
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

import com.example.relay_apk.R;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import insets.InsetsListener;
import app.map.RecordSupport;
import app.session.Account;
import app.session.CoachApiClient;
import app.session.SessionManager;
import views.ViewInsets;
import views.ViewRegistry;

import java.time.Instant;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** Lets the user check and confirm a meal entry, typed in manually or taken from an AI estimate preview. */
public class NutritionConfirmActivity extends AppCompatActivity {
  /**
   * The order sets the spinner positions 0 to 3.
   */
  public static final String[] MEAL_TYPES = {"早餐", "午餐", "晚餐", "加餐"};
  /** The meal types under the name the window inset handler reads. */
  public static final String[] ITEMS = MEAL_TYPES;
  public SessionManager session;
  public Account loginState;
  public CoachApiClient repository;
  public EditText descriptionInput;
  public EditText kcalInput;
  public EditText proteinInput;
  public EditText carbInput;
  public EditText fatInput;
  public Spinner mealTypeSpinner;
  public TextView hintView;
  public Button retryButton;
  public Button backButton;
  public String eventId;
  public String eatenAt;
  /**
   * Non-null only when restored from saved state, and then the form is locked.
   */
  public JSONObject frozenPreview;
  /**
   * Stays manual unless a valid preview sets it to text or photo.
   */
  public String source = "manual";
  public boolean saved;

  public static Intent createIntent(Context context, Account account, JSONObject preview) {
    // Binds the intent to the account by client epoch, owner id and a SHA-256 hex fingerprint of
    // the owner token, so the token itself is not put in the extras.
    Intent intent = new Intent(context, NutritionConfirmActivity.class)
        .putExtra("client_epoch", account.clientEpoch)
        .putExtra("owner_id", account.ownerId)
        .putExtra("owner_fingerprint", RecordSupport.sha256Hex(account.ownerToken));
    if (preview != null) intent.putExtra("preview", preview.toString());
    return intent;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    session = new SessionManager(this);
    loginState = Account.load(session);
    repository = CoachApiClient.getInstance(session);
    Account active = loginState;
    // All three must match the account loaded now. A missing owner_id reads as -1 and fails the
    // check.
    if (active == null || !active.clientEpoch.equals(getIntent().getStringExtra("client_epoch"))
        || active.ownerId != getIntent().getLongExtra("owner_id", -1L)
        || !RecordSupport.sha256Hex(active.ownerToken).equals(getIntent().getStringExtra("owner_fingerprint"))) {
      Toast.makeText(this, LanguageStrings.localize(LanguageText.app, "登录状态已变化，请重新打开餐食表单"), Toast.LENGTH_LONG).show();
      finish(); return;
    }
    setContentView(R.layout.activity_nutrition_confirm);
    View root = findViewById(R.id.root);
    InsetsListener insetsListener = new InsetsListener(23);
    WeakHashMap viewRegistry = ViewRegistry.views;
    ViewInsets.setInsetsListener(root, insetsListener);
    descriptionInput = findViewById(R.id.input_description);
    kcalInput = findViewById(R.id.input_calories);
    proteinInput = findViewById(R.id.input_protein);
    carbInput = findViewById(R.id.input_carbs);
    fatInput = findViewById(R.id.input_fat);
    mealTypeSpinner = findViewById(R.id.spinner_meal_type);
    mealTypeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, MEAL_TYPES));
    hintView = findViewById(R.id.text_hint);
    retryButton = findViewById(R.id.button_retry);
    backButton = findViewById(R.id.button_cancel);
    // First creation draws a new id and the current time as an ISO-8601 UTC instant; after
    // recreation both come from saved state.
    eventId = savedInstanceState == null ? UUID.randomUUID().toString() : savedInstanceState.getString("event_id");
    eatenAt = savedInstanceState == null ? Instant.now().toString() : savedInstanceState.getString("eaten_at");
    try {
      String json = getIntent().getStringExtra("preview");
      if (json != null) {
        JSONObject preview = new JSONObject(json);
        // optBoolean treats a missing saved as true, so a preview must state requires_confirmation
        // true and saved false explicitly.
        if (!preview.optBoolean("requires_confirmation") || preview.optBoolean("saved", true)) {
          throw new IllegalArgumentException();
        }
        source = preview.getString("source");
        // A preview's eaten_at replaces the time set above, also after recreation.
        eatenAt = preview.getString("eaten_at");
        // Only text and photo sources pass. A missing key makes its getter throw JSONException,
        // which also ends in finish.
        if (!"text".equals(source) && !"photo".equals(source)) throw new IllegalArgumentException();
        descriptionInput.setText(preview.getString("description"));
        // kcal is shown as an integer and the macros as doubles, so 25 grams of protein reads
        // 25.0.
        kcalInput.setText(String.valueOf(preview.getInt("kcal")));
        proteinInput.setText(String.valueOf(preview.getDouble("protein_g")));
        carbInput.setText(String.valueOf(preview.getDouble("carb_g")));
        fatInput.setText(String.valueOf(preview.getDouble("fat_g")));
        // A meal type outside the list leaves the spinner on its first entry.
        for (int i = 0; i < MEAL_TYPES.length; i++)
          if (MEAL_TYPES[i].equals(preview.optString("meal_type"))) mealTypeSpinner.setSelection(i);
      }
      if (savedInstanceState != null && savedInstanceState.containsKey("frozen"))
        frozenPreview = new JSONObject(savedInstanceState.getString("frozen"));
    } catch (Exception e) { finish(); return; }
    ((TextView) findViewById(R.id.text_source)).setText("manual".equals(source)
        ? LanguageStrings.localize(LanguageText.app, "手动填写食物、分量和营养数值，无需 AI 分享授权。确认后计入餐食记录。")
        : LanguageStrings.localize(LanguageText.app, "以下为 AI 估算，尚未保存。请核对分量并修正数值，确认后才计入记录。取消会放弃本次预览。"));
    hintView.setText(LanguageStrings.localize(LanguageText.app, "检查总热量与三项营养值后，再确认保存。"));
    retryButton.setOnClickListener(new NutritionConfirmClickListener(this, 0));
    backButton.setOnClickListener(new NutritionConfirmClickListener(this, 1));
    // A restored frozen preview locks the form again after recreation.
    if (frozenPreview != null) disableEditing();
  }

  @Override
  public final void onResume() {
    super.onResume();
    // The screen closes on return if the account is no longer valid for the session.
    if (loginState != null && !loginState.isValidFor(session)) finish();
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    // Saving the id, time and frozen preview lets a recreated screen continue with the same entry.
    outState.putString("event_id", eventId); outState.putString("eaten_at", eatenAt);
    if (frozenPreview != null) outState.putString("frozen", frozenPreview.toString());
    super.onSaveInstanceState(outState);
  }

  public final boolean isSessionActive() {
    // True only while the activity is live and its account is still valid for the session.
    return !isFinishing() && !isDestroyed() && loginState != null && loginState.isValidFor(session);
  }

  /**
   * Locks every input and the spinner, relabels the buttons for retrying and going back, and
   * replaces the hint; the click listeners stay the same.
   */
  public final void disableEditing() {
    for (EditText input : new EditText[]{descriptionInput, kcalInput, proteinInput, carbInput, fatInput})
      input.setEnabled(false);
    mealTypeSpinner.setEnabled(false);
    backButton.setText(LanguageStrings.localize(LanguageText.app, "返回记录"));
    retryButton.setText(LanguageStrings.localize(LanguageText.app, "重试保存同一条记录"));
    hintView.setText(LanguageStrings.localize(LanguageText.app, "该记录已提交，若网络中断可重试；不会重复记餐。返回后可在今日记录查看结果。"));
  }
}
