/*
 * Shows a per-session goal editor for an outdoor sport, with fields for distance, duration,
 * optional ascent and a rest-check reminder interval, plus cards that open multi-week plan
 * building, route choice, preflight and an AI coach. At creation the screen binds itself to the
 * current user key, client epoch and sport mode, and isSessionValid compares those three with live
 * values. When any of them changes, the inputs are wiped and saving is disabled. Such changes are
 * caught on resume and through a listener on two SharedPreferences files, registered at the end of
 * onCreate and unregistered in onDestroy. saveTarget parses the fields with TrainingPlan.create,
 * passes the result to u_2.P and reports the outcome in the status line.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.l_2;
import androidx.appcompat.app.u_2;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.achievements.AppSupport;
import app.coach.GuidePlan;
import com.example.relay_apk.R;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.SessionManager;
import training.TrainingPlan;
import app.workout.ActivityTypes;
import app.workout.CoachHelpers;
import app.workout.OutdoorGoalGate;

import java.util.Locale;

public final class OutdoorPlanActivity extends l_2 {
  /**
   * Intent extra key for the sport; createIntent only sets it for sports where
   * GuidePlan.hasTemplate is true.
   */
  private static final String EXTRA_SPORT = "outdoor_plan_sport";
  /**
   * Saved-state keys; the first three record which owner, sport and epoch the field texts belong
   * to.
   */
  private static final String STATE_OWNER = "owner";
  private static final String STATE_SPORT = "sport";
  private static final String STATE_EPOCH = "epoch";
  private static final String STATE_DISTANCE = "distance";
  private static final String STATE_DURATION = "duration";
  private static final String STATE_ASCENT = "ascent";
  private static final String STATE_REMINDER = "reminder";
  /**
   * Throws IllegalArgumentException for a sport without a guide template, so callers cannot open
   * the screen for an unsupported sport.
   */
  public static Intent createIntent(Context context, String sport) {
    if (!GuidePlan.hasTemplate(sport)) {
      throw new IllegalArgumentException("unsupported_outdoor_sport");
    }
    return new Intent(context, OutdoorPlanActivity.class).putExtra(EXTRA_SPORT, sport);
  }

  /**
   * owner, sport and epoch are captured once in onCreate and never updated. The views stay null
   * when onCreate finishes early, which is why later callbacks test saveButton or distanceInput
   * for null.
   */
  public String owner; public String sport; public String epoch; public EditText distanceInput; public EditText durationInput; public EditText ascentInput; public EditText reminderInput; public Button saveButton; public Button startButton; public TextView statusText; public SharedPreferences sessionPrefs; public SharedPreferences sportModePrefs;
  /**
   * Any key change in either watched preferences file runs clearInputsIfInvalid through
   * runOnUiThread, so the view updates happen on the UI thread.
   */
  public final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (prefs, key) -> runOnUiThread(this::clearInputsIfInvalid);

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SessionManager session = new SessionManager(this);
    owner = AppSupport.currentUserKey(session);
    epoch = session.getClientEpoch();
    sport = getIntent().getStringExtra(EXTRA_SPORT);
    // Without the extra, the current sport mode is used, so the sport-mode check below passes for
    // this case.
    if (sport == null) sport = CoachHelpers.getCurrentSportMode(this);
    GuidePlan plan = GuidePlan.localized(sport, LanguageText.resolveLanguage(this));
    // Closes without building any views when the sport has no localized plan, the owner is neither
    // a guest nor a local user, or the sport differs from the current sport mode.
    if (plan == null || !AppSupport.isGuestOrLocalUser(owner) || !sport.equals(CoachHelpers.getCurrentSportMode(this))) {
      finish();
      return;
    }

    AppSupport.setEdgeToEdge(getWindow(), false);
    LinearLayout root = RunShareHelper.buildTrainerLayout(this, LanguageText.chooseByLocale(LanguageText.resolveLanguage(this), plan.owner + " · 练前规划", plan.owner + " · Pre-activity plan", plan.owner + " · 運動前の計画", plan.owner + " · Préparation de l’activité"));
    // Top padding follows the system bars and display cutout, and bottom padding follows the IME
    // inset so the inputs stay above the keyboard. The insets are returned so they still reach
    // child views.
    ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      v.setPadding(v.getPaddingLeft(), bars.top, v.getPaddingRight(), insets.getInsets(WindowInsetsCompat.Type.ime()).bottom);
      return insets;
    });
    ViewCompat.requestApplyInsets(root);

    LinearLayout content = RunShareHelper.addScrollSection(this, root);
    content.addView(RunShareHelper.makeTextLine(this, 16, (String) plan.target));
    // Only outdoor types get the multi-week plan link, which passes the sport as coach_domain.
    if (ActivityTypes.isOutdoorType(sport)) {
      content.addView(RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, "制定多周专项训练计划"), () -> startActivity(new Intent(this, CoachPlanBuilderActivity.class).putExtra("coach_domain", sport))));
      content.addView(RunShareHelper.makeTextLine(this, 13, LanguageStrings.localize(LanguageText.app, "多周课程需在云端生成并由本人采用；下方是独立的本次自由出发目标。")));
    }
    LinearLayout planCard = RunShareHelper.addCard(this, content);
    planCard.addView(RunShareHelper.makeTextLine(this, 19, LanguageStrings.localize(LanguageText.app, "本次目标")));
    planCard.addView(RunShareHelper.makeTextLine(this, 14, LanguageStrings.localize(LanguageText.app, "按你的体力自定，途中可放慢或提前返回。")));
    // Only distance accepts a decimal point; the other three take whole numbers. The ranges appear
    // only in the labels, and the text is parsed later by TrainingPlan.create.
    distanceInput = addInputField(planCard, "目标距离 · km（0.10—200）", "outdoor_distance", true);
    durationInput = addInputField(planCard, "预计时长 · 分钟（5—1440）", "outdoor_duration", false);
    ascentInput = addInputField(planCard, "预计爬升 · m（可留空，0—10000）", "outdoor_ascent", false);
    // The reminder starts at 0, which the label marks as off, before a stored plan or saved state
    // replaces it.
    reminderInput = addInputField(planCard, "补水休息检查 · 每几分钟（5—180；0 关闭）", "outdoor_reminder", false); reminderInput.setText("0");
    // A non-null result from u_2.G fills the fields. Seconds become whole minutes by integer
    // division, so 5430 s gives 90, and a null ascent is left blank.
    TrainingPlan currentPlan = u_2.G(this, owner, sport);
    if (currentPlan != null) {
      // Locale.ROOT keeps a dot as the decimal separator on every device, so 12.5 becomes "12.50"
      // and never "12,50".
      distanceInput.setText(String.format(Locale.ROOT, "%.2f", currentPlan.targetDistanceKm));
      durationInput.setText(Long.toString(currentPlan.targetDurationSeconds / 60L));
      ascentInput.setText(currentPlan.targetAscentM == null ? "" : String.format(Locale.ROOT, "%.0f", currentPlan.targetAscentM));
      reminderInput.setText(Integer.toString(currentPlan.reminderMinutes));
    }
    // Saved field texts take priority over the stored plan, but only when the saved owner, sport
    // and epoch all equal the current ones, so state from another account or epoch is dropped. A
    // missing key keeps that field's current text.
    if (savedInstanceState != null && owner.equals(savedInstanceState.getString(STATE_OWNER)) && sport.equals(savedInstanceState.getString(STATE_SPORT)) && epoch.equals(savedInstanceState.getString(STATE_EPOCH))) {
      distanceInput.setText(savedInstanceState.getString(STATE_DISTANCE, distanceInput.getText().toString()));
      durationInput.setText(savedInstanceState.getString(STATE_DURATION, durationInput.getText().toString()));
      ascentInput.setText(savedInstanceState.getString(STATE_ASCENT, ascentInput.getText().toString()));
      reminderInput.setText(savedInstanceState.getString(STATE_REMINDER, reminderInput.getText().toString()));
    }
    String language = LanguageText.resolveLanguage(this);
    // The status line says either that a stored goal was restored or that saving will restore it
    // next time.
    statusText = RunShareHelper.makeTextLine(this, 14, currentPlan != null
        ? LanguageText.chooseByLocale(language, "已恢复本人的" + ActivityTypes.localizedName(sport, "zh") + "目标", "Your " + LanguageText.getSportNameEn(sport) + " goal has been restored.", ActivityTypes.localizedName(sport, "ja") + "の目標を復元しました。", "Votre objectif " + LanguageText.getSportNameFr(sport) + " a été restauré.")
        : LanguageText.chooseByLocale(language, "保存后，下次打开会恢复这次目标。", "After saving, this goal will be restored next time you open the page.", "保存すると、次にこのページを開いたときに今回の目標を復元します。", "Après l’enregistrement, cet objectif sera restauré à la prochaine ouverture de la page."));
    statusText.setTag("outdoor_status");
    planCard.addView(statusText);
    saveButton = RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, "保存本次目标"), this::saveTarget); saveButton.setTag("outdoor_save"); planCard.addView(saveButton);
    // Start saves first and opens the preflight screen only when saveTarget returns true, passing
    // the sport and planned_tripping set to true.
    startButton = RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, "保存目标并准备出发"), () -> { if (saveTarget()) startActivity(new Intent(this, SportPreflightActivity.class).putExtra("sport", sport).putExtra("planned_tripping", true)); }); startButton.setTag("outdoor_start"); planCard.addView(startButton);
    LinearLayout prepCard = RunShareHelper.addCard(this, content);
    prepCard.addView(RunShareHelper.makeTextLine(this, 19, LanguageStrings.localize(LanguageText.app, "出发前准备")));
    prepCard.addView(RunShareHelper.makeTextLine(this, 15, (String) plan.data));
    prepCard.addView(RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, "选择本次参考路线"), () -> startActivity(new Intent(this, RouteLibraryActivity.class).putExtra("owner", owner).putExtra("sport", sport))));
    LinearLayout coachCard = RunShareHelper.addCard(this, content);
    coachCard.addView(RunShareHelper.makeTextLine(this, 19, LanguageText.chooseByLocale(LanguageText.resolveLanguage(this), "和" + ActivityTypes.localizedName(sport, "zh") + "教练讨论", "Talk to your " + LanguageText.getSportNameEn(sport) + " coach", ActivityTypes.localizedName(sport, "ja") + "コーチと相談", "Échanger avec votre coach " + LanguageText.getSportNameFr(sport))));
    coachCard.addView(RunShareHelper.makeTextLine(this, 14, LanguageStrings.localize(LanguageText.app, "AI 可结合已提供的本人资料讨论安排；这里保存的是你的本次目标。")));
    coachCard.addView(RunShareHelper.makeButton(this, LanguageStrings.localize(LanguageText.app, "向专项 AI 教练提问"), new OutdoorPlanRunnable(this, 4)));
    coachCard.addView(RunShareHelper.makeTextLine(this, 14, LanguageText.chooseByLocale(LanguageText.resolveLanguage(this), "运动中 · " + plan.extra + "\n运动后 · " + plan.tag, "During activity · " + plan.extra + "\nAfter activity · " + plan.tag, "運動中 · " + plan.extra + "\n運動後 · " + plan.tag, "Pendant l’activité · " + plan.extra + "\nAprès l’activité · " + plan.tag)));
    // Both preference files are fetched and watched only after all views exist, so the listener
    // never runs before the fields are built.
    sessionPrefs = getSharedPreferences("fpsr_session", MODE_PRIVATE); sportModePrefs = getSharedPreferences("aisportagent_sport_mode_v1", MODE_PRIVATE);
    sessionPrefs.registerOnSharedPreferenceChangeListener(prefsListener); sportModePrefs.registerOnSharedPreferenceChangeListener(prefsListener);
  }

  /**
   * Unregisters the same listener instance. The null checks cover the early finish in onCreate,
   * where no preferences were fetched.
   */
  @Override public void onDestroy() { if (sessionPrefs != null) sessionPrefs.unregisterOnSharedPreferenceChangeListener(prefsListener); if (sportModePrefs != null) sportModePrefs.unregisterOnSharedPreferenceChangeListener(prefsListener); super.onDestroy(); }
  /**
   * Re-checked on every resume, since the session or sport may change while the screen is in the
   * background. Save and start are enabled only when the session is valid and OutdoorGoalGate.canEdit(this, owner,
   * sport) holds. An invalid session also wipes every field; otherwise a blocked state only
   * updates the status line.
   */
  @Override public void onResume() { super.onResume(); if (saveButton == null) return; boolean ready = isSessionValid() && OutdoorGoalGate.canEdit(this, owner, sport); saveButton.setEnabled(ready); startButton.setEnabled(ready); if (!isSessionValid()) { distanceInput.setText(""); durationInput.setText(""); ascentInput.setText(""); reminderInput.setText(""); statusText.setText(LanguageStrings.localize(LanguageText.app, "账号或运动已切换，请返回重新打开练前规划。")); } else if (!ready) statusText.setText(LanguageStrings.localize(LanguageText.app, "正在运动或导航，结束后可编辑下一次目标。")); }
  /**
   * Field texts are saved only while the session is still valid, together with owner, sport and
   * epoch. This lets onCreate reject state from another session after recreation.
   */
  @Override public void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); if (distanceInput != null && isSessionValid()) { outState.putString(STATE_OWNER, owner); outState.putString(STATE_SPORT, sport); outState.putString(STATE_EPOCH, epoch); outState.putString(STATE_DISTANCE, distanceInput.getText().toString()); outState.putString(STATE_DURATION, durationInput.getText().toString()); outState.putString(STATE_ASCENT, ascentInput.getText().toString()); outState.putString(STATE_REMINDER, reminderInput.getText().toString()); } }
  /**
   * Returns true only when editing is allowed, TrainingPlan.create accepts the four texts and
   * u_2.P returns true. Each failure leaves a message in the status line, and an
   * IllegalArgumentException from create shows its own message.
   */
  public boolean saveTarget() {
    if (!isSessionValid() || !OutdoorGoalGate.canEdit(this, owner, sport)) { statusText.setText(LanguageStrings.localize(LanguageText.app, "账号或运动已变化，或正在运动/导航；请结束后重新打开规划。")); return false; }
    try { TrainingPlan lastSaved = TrainingPlan.create(sport, distanceInput.getText().toString(), durationInput.getText().toString(), ascentInput.getText().toString(), reminderInput.getText().toString());
      if (!u_2.P(this, owner, lastSaved)) { statusText.setText(LanguageStrings.localize(LanguageText.app, "目标未保存，请检查当前账号和运动状态后重试。")); return false; }
      statusText.setText(LanguageStrings.localize(LanguageText.app, "目标已保存\n") + lastSaved.describe()); return true; }
    catch (IllegalArgumentException invalid) { statusText.setText(invalid.getMessage()); return false; }
  }
  /**
   * Valid means the activity is neither finishing nor destroyed, and the user key, client epoch
   * and sport mode all still match the values captured in onCreate.
   */
  public boolean isSessionValid() { return !isFinishing() && !isDestroyed() && AppSupport.isCurrentUser(new SessionManager(this), owner) && epoch.equals(new SessionManager(this).getClientEpoch()) && sport.equals(CoachHelpers.getCurrentSportMode(this)); }
  /**
   * Runs from the preferences listener and acts only when the session is invalid: it wipes the
   * inputs, disables both buttons and asks the user to reopen the screen. The saveButton check
   * skips screens that finished early.
   */
  public void clearInputsIfInvalid() { if (saveButton != null && !isSessionValid()) { distanceInput.setText(""); durationInput.setText(""); ascentInput.setText(""); reminderInput.setText(""); saveButton.setEnabled(false); startButton.setEnabled(false); statusText.setText(LanguageStrings.localize(LanguageText.app, "账号或运动已切换，请返回重新打开练前规划。")); } }
  /**
   * The label doubles as the content description for accessibility, and the tag identifies the
   * field. Layout params -1 and -2 mean match parent width and wrap content height, with a 48 dp
   * minimum height.
   */
  public EditText addInputField(LinearLayout parent, String label, String tag, boolean decimal) { parent.addView(RunShareHelper.makeTextLine(this, 14, label)); EditText field = new EditText(this); field.setTag(tag); field.setContentDescription(label); field.setTextColor(getColor(R.color.run_green)); field.setHintTextColor(getColor(R.color.white_soft)); field.setSingleLine(true); field.setMinHeight(RunShareHelper.dpToPx(this, 48)); field.setInputType(InputType.TYPE_CLASS_NUMBER | (decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0)); parent.addView(field, new LinearLayout.LayoutParams(-1, -2)); return field; }
}
