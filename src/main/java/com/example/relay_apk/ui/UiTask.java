package com.example.relay_apk.ui;

import android.widget.TextView;

import app.achievements.WeeklyDraftHolder;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.ui4.CoachChatFragment;

import org.json.JSONObject;

/**
 * An answer handed to the UI thread. Kind 0: the badges a saved run earned (trusted segments of the
 * achievement summary), shown on the save screen. Kind 8: the save screen's post-run sheets, once
 * its run is bound. Kind 26: the coach chat's meal preview, shown with a link that opens the meal
 * confirmation prefilled with it.
 */
public final class UiTask implements Runnable {
    public final Object target;
    public final int kind;
    public final Object payload;

    public UiTask(Object target, int kind, Object payload) {
        this.target = target;
        this.kind = kind;
        this.payload = payload;
    }

    public UiTask(Object target, int kind) {
        this(target, kind, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (kind == 0) {
            SaveRunActivity activity = (SaveRunActivity) ((androidx.appcompat.app.u_2) target).c;
            if (!activity.isSessionActive()) return;
            activity.pendingBadges = (java.util.List<app.achievements.AchievementBadge>) payload;
            activity.showBadgesDialog();
            return;
        }
        if (kind == 8) {
            SaveRunActivity activity = (SaveRunActivity) target;
            activity.maybeShowPostRunDialog();
            activity.showBadgesDialog();
            return;
        }
        CoachChatFragment fragment = (CoachChatFragment) ((WeeklyDraftHolder) target).weekStart;
        JSONObject preview = (JSONObject) payload;
        fragment.removeTypingIndicator();
        fragment.sending = false;
        fragment.addSystemMessage(LanguageStrings.localize(LanguageText.app, "识别结果：")
                + preview.optString("description", "")
                + " · " + preview.optInt("kcal", 0) + " kcal");
        TextView confirm = new TextView(fragment.O());
        confirm.setText(LanguageStrings.localize(LanguageText.app, "核对并记录这餐"));
        confirm.setPadding(fragment.dp(16), fragment.dp(12), fragment.dp(16), fragment.dp(12));
        confirm.setOnClickListener(v -> fragment.S(
                NutritionConfirmActivity.createIntent(fragment.O(), fragment.chatSession, preview)));
        fragment.messageList.addView(confirm);
        fragment.scrollToBottom();
    }
}
