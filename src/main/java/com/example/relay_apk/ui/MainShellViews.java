package com.example.relay_apk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import app.coach.GuidePlan;
import app.i18n.LanguageStrings;
import app.session.SessionManager;
import app.workout.CoachHelpers;

/** Views of the main shell shared with the steps that refresh them. */
public final class MainShellViews {
    private MainShellViews() {}

    /** The sport chip shows the sport that is currently chosen. */
    public static void bindSportChip(Activity activity, TextView chip) {
        chip.setText(RunShareHelper.sportTypeLabel(activity, CoachHelpers.getCurrentSportMode(activity)));
    }

    /**
     * Asks for the current privacy policy and terms. Accepting stores both versions for the
     * session's account (DialogActionClickListener kind 0) and then runs onAccepted; declining,
     * or a session that changed meanwhile, closes the app.
     */
    public static void showPrivacyDialog(AppCompatActivity activity, Runnable onAccepted) {
        GuidePlan failure = new GuidePlan(1);
        failure.tag = LanguageStrings.translate("同意状态未能保存，请重新打开应用",
                "Your consent could not be saved. Please reopen the app.");
        new AlertDialog.Builder(activity)
                .setTitle(LanguageStrings.translate("隐私政策与用户协议", "Privacy policy and terms"))
                .setMessage(LanguageStrings.translate("使用前请阅读并同意隐私政策与用户协议。",
                        "Please read and accept the privacy policy and terms to continue."))
                .setCancelable(false)
                .setNegativeButton(LanguageStrings.translate("不同意", "Decline"),
                        (dialog, which) -> activity.finishAffinity())
                .setPositiveButton(LanguageStrings.translate("同意", "Accept"),
                        new DialogActionClickListener(activity, new AsyncCallback(new SessionManager(activity)),
                                failure, onAccepted, 0))
                .show();
    }
}
