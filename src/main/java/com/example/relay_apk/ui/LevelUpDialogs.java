/*
 * Decides whether to give check-in feedback for an activity and its SessionViewModel, then shows
 * either a level-up bottom sheet or a toast. show2 acts only when the session state's index is 3
 * and the view model reports it eligible; in every other case it disposes any pending watcher. An
 * activity that is started but not yet resumed gets a SessionWatcher, stored in dialogsByActivity
 * and registered as both a preference-change listener and a lifecycle observer. A resumed activity
 * marks the session stamp as handled and uses per-user preferences so that each receipt's feedback
 * appears once.
 */
package com.example.relay_apk.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import java.util.WeakHashMap;

import com.example.relay_apk.R;

import app.achievements.AppSupport;
import app.backup.OwnerPreferences;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.journey.TextJoiner;
import json.JsonFields;
import app.text.StringFormat;

public abstract class LevelUpDialogs {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a destroyed activity's entry be collected. show2 disposes the old watcher
     * before putting a new one, so each activity keeps at most one watcher.
     */
    public static final WeakHashMap<AppCompatActivity, SessionWatcher> dialogsByActivity = new WeakHashMap<>();

    /**
     * Disposes the activity's watcher if there is one; this method does not remove the map entry
     * itself.
     */
    public static void dismiss(AppCompatActivity activity) {
        SessionWatcher watcher = (SessionWatcher) dialogsByActivity.get(activity);
        if (watcher != null) {
            watcher.dispose();
        }
    }

    public static void show2(AppCompatActivity activity, SessionViewModel viewModel) {
        RouteDraftSnapshot currentSession = viewModel.getSessionState();
        // A finishing or destroyed activity, or a session that is not index 3 and eligible, only
        // drops any pending watcher.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            if (currentSession != null && currentSession.index == 3 && viewModel.isEligible(currentSession)) {
                if (activity.getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) < 0) {
                    // Not in front yet: wait for the activity to resume while it is at least started.
                    if (activity.getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) < 0) {
                        dismiss(activity);
                    } else {
                        SessionWatcher existing = (SessionWatcher) dialogsByActivity.get(activity);
                        // An existing watcher is kept only if it was made for the same view model
                        // and the same session object, compared by reference. Otherwise the old
                        // one is disposed before the replacement is registered.
                        if (existing == null || existing.owner != viewModel || existing.session != currentSession) {
                            dismiss(activity);
                            SessionWatcher watcher = new SessionWatcher(activity, viewModel, currentSession);
                            dialogsByActivity.put(activity, watcher);
                            watcher.prefs.registerOnSharedPreferenceChangeListener(watcher);
                            activity.getLifecycle().addObserver(watcher);
                        }
                    }
                    return;
                }
                // The activity is resumed at this point, so any waiting watcher is dropped before
                // feedback is decided.
                dismiss(activity);
                boolean shouldShow;
                // The session is read again and rechecked. Setting lastCheckinTime to the stamp
                // handles each stamp once, so a repeat call with an unchanged stamp shows nothing.
                if (currentSession == viewModel.getSessionState() && currentSession.index == 3 && viewModel.isEligible(currentSession) && viewModel.lastCheckinTime != currentSession.stamp) {
                    viewModel.lastCheckinTime = currentSession.stamp;
                    JsonFields jsonFields = currentSession.source;
                    // With no awarded XP or no receipt there is nothing to de-duplicate, so
                    // feedback always shows; zero XP leads to the plain toast below.
                    if (jsonFields.awardedXp == 0 || (CheckInReceipt) jsonFields.receipt == null) {
                        shouldShow = true;
                    } else {
                        // Each receipt is shown only once; the last one shown is remembered per user.
                        synchronized (SessionViewModel.sessionLock) {
                            // Preferences are scoped by the session track's user key, so the
                            // last-shown record is kept per user. The lock makes the read, compare
                            // and write one step across callers.
                            SharedPreferences prefs = OwnerPreferences.openScopedPreferences(viewModel.getApplication(), "fpsr_achievements", AppSupport.userKey(currentSession.track.id));
                            String lastReceiptDate = prefs.getString("growth_checkin_feedback_day", "");
                            long lastReceiptId = prefs.getLong("growth_checkin_feedback_receipt", 0L);
                            // Skipped when the stored day sorts after the receipt day (yyyy-MM-dd
                            // strings compare in date order), or when it is the same day with the
                            // same id. A later day, or a new id on the same day, is shown.
                            if (lastReceiptDate.compareTo(((CheckInReceipt) jsonFields.receipt).day) > 0 || (lastReceiptDate.equals(((CheckInReceipt) jsonFields.receipt).day) && lastReceiptId == ((CheckInReceipt) jsonFields.receipt).receiptId)) {
                                shouldShow = false;
                            } else {
                                // commit writes synchronously and returns false on failure. In
                                // that case nothing is shown, so a receipt is displayed only after
                                // it has been recorded.
                                shouldShow = prefs.edit().putString("growth_checkin_feedback_day", ((CheckInReceipt) jsonFields.receipt).day).putLong("growth_checkin_feedback_receipt", ((CheckInReceipt) jsonFields.receipt).receiptId).commit();
                            }
                        }
                    }
                } else {
                    shouldShow = false;
                }
                if (!shouldShow) {
                    return;
                }
                JsonFields jsonFields = currentSession.source;
                CheckInReceipt receipt = (CheckInReceipt) jsonFields.receipt;
                int xpAwarded = jsonFields.awardedXp;
                // The sheet needs a positive award, a receipt, and levelAfter.a above
                // levelBefore.a. Any other positive award falls through to the toast.
                if (xpAwarded > 0 && receipt != null && receipt.levelAfter.a > receipt.levelBefore.a) {
                    sheet.SheetDialog dialog = new sheet.SheetDialog(activity);
                    View view = activity.getLayoutInflater().inflate(R.layout.dialog_level_up, null);
                    // The title's length marks where the smaller second line begins. The span
                    // starts one character after it, past the joined newline.
                    String levelTitle = "Lv." + receipt.levelAfter.a;
                    SpannableString titleStr = new SpannableString(TextJoiner.joinWith(levelTitle, "\n").append((String) receipt.levelAfter.e).toString());
                    titleStr.setSpan(new RelativeSizeSpan(0.4f), levelTitle.length() + 1, titleStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView) view.findViewById(R.id.levelTitle)).setText(titleStr);

                    String levelRange = StringFormat.concat(new StringBuilder("Lv."), receipt.levelBefore.a, " → ");
                    SpannableString rangeStr = new SpannableString(TextJoiner.joinWith(levelRange, "Lv.").append(receipt.levelAfter.a).toString());
                    // All three spans start at levelRange.length(), so only the trailing "Lv." and
                    // levelAfter.a are enlarged, bolded and colored.
                    rangeStr.setSpan(new RelativeSizeSpan(1.4285715f), levelRange.length(), rangeStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    rangeStr.setSpan(new StyleSpan(Typeface.BOLD), levelRange.length(), rangeStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    rangeStr.setSpan(new ForegroundColorSpan(activity.getColor(R.color.primary_blue)), levelRange.length(), rangeStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView) view.findViewById(R.id.levelRange)).setText(rangeStr);

                    ((TextView) view.findViewById(R.id.levelXp)).setText(LanguageStrings.localize(LanguageText.app, "累计 ") + receipt.xpAfter + LanguageStrings.localize(LanguageText.app, " XP · 签到 +") + receipt.awardedXp + " XP");
                    ((ProgressBar) view.findViewById(R.id.levelProgress)).setProgress(receipt.levelAfter.c);

                    String progressText;
                    // A null f on levelAfter selects the fixed top-level text. Otherwise the text
                    // names levelAfter.a + 1 and levelAfter.d.
                    if ((Integer) receipt.levelAfter.f == null) {
                        progressText = LanguageStrings.localize(LanguageText.app, "已达到最高等级");
                    } else {
                        progressText = StringFormat.concat(new StringBuilder().append(LanguageStrings.localize(LanguageText.app, "距 Lv.")).append(receipt.levelAfter.a + 1).append(LanguageStrings.localize(LanguageText.app, " 还差 ")), receipt.levelAfter.d, " XP");
                    }
                    ((TextView) view.findViewById(R.id.levelProgressText)).setText(progressText);

                    view.findViewById(R.id.levelContinue).setOnClickListener(new DialogDismissListener(dialog, 0));
                    view.findViewById(R.id.levelRecords).setOnClickListener(new DialogClickHandler(dialog, viewModel, currentSession, activity, 1));
                    dialog.setContentView(view);

                    // The preference listener and the lifecycle observer are handed to the dismiss
                    // listener together with these prefs. SharedPreferences holds its listeners
                    // weakly, so that reference is what keeps the listener alive while the sheet
                    // is open.
                    SharedPreferences sessionPrefs = activity.getSharedPreferences("fpsr_session", Context.MODE_PRIVATE);
                    PreferenceDismissListener prefChangeListener = new PreferenceDismissListener(viewModel, currentSession, dialog);
                    LifecycleCallbacks dialogLifecycle = new LifecycleCallbacks(0, dialog);
                    activity.getLifecycle().addObserver(dialogLifecycle);
                    sessionPrefs.registerOnSharedPreferenceChangeListener(prefChangeListener);
                    dialog.setOnDismissListener(new ActivityDismissListener2((androidx.appcompat.app.l_2) activity, dialogLifecycle, sessionPrefs, prefChangeListener, 0));
                    dialog.show();
                    return;
                }

                String toastText;
                if (xpAwarded > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(LanguageStrings.localize(LanguageText.app, "签到成功 · +")).append(jsonFields.awardedXp).append(" XP");
                    // An award of 50 appends the streak-bonus phrase; an award of 20 appends
                    // nothing.
                    if (jsonFields.awardedXp == 50) {
                        sb.append(LanguageStrings.localize(LanguageText.app, " · 连签 7 天额外 +30 XP"));
                    } else {
                        sb.append("");
                    }
                    // growthState is cast to GrowthState to append the streak count before the day
                    // suffix.
                    sb.append(LanguageStrings.localize(LanguageText.app, " · 已连签 ")).append(((GrowthState) jsonFields.growthState).streak);
                    toastText = TextJoiner.join(LanguageText.app, " 天", sb);
                } else {
                    toastText = LanguageStrings.localize(LanguageText.app, "今日已签到");
                }
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(activity, toastText, 0).show();
            } else {
                dismiss(activity);
            }
        } else {
            dismiss(activity);
        }
    }
}
