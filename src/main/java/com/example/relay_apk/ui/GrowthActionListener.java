/*
 * Routes clicks on the growth screen to GrowthActivity, choosing the branch from the integer
 * action fixed at construction, so one listener class serves every button by index. Each branch
 * reads the activity's state (account, invite summary, growth state, tab flag) at click time, not
 * at construction, so a listener stays correct after that state changes. Branches that need an
 * account send the user to LoginActivity when there is none. Any action outside 0 to 11 falls
 * through to refreshing the invite list.
 */
package com.example.relay_apk.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.session.SessionManager;
import app.workout.CoachHelpers;

public final class GrowthActionListener implements View.OnClickListener {
  public final int action;
  public final GrowthActivity activity;

  public GrowthActionListener(GrowthActivity activity, int value) {
    this.action = value;
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    switch (action) {
      case 0:
        GrowthActivity activity11 = activity;
        // Both checks come before the clipboard work because the copy below reads the summary's
        // code field. A missing summary is handled like a missing account and leads to login.
        if (!activity11.hasAccount() || activity11.getInviteSummary() == null) {
          activity11.startActivity(new Intent(activity11, LoginActivity.class));
          return;
        }

        ClipboardManager manager = (ClipboardManager) activity11.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // getSystemService can return null here, so the user gets a short "copy unavailable" toast
        // instead of a crash.
        if (manager == null) {
          android.widget.Toast.makeText(activity11, LanguageStrings.localize(LanguageText.app, "复制不可用"), Toast.LENGTH_SHORT).show();
          return;
        }

        manager.setPrimaryClip(ClipData.newPlainText("运动大师邀请码", activity11.getInviteSummary().code));
        android.widget.Toast.makeText(activity11, LanguageStrings.localize(LanguageText.app, "邀请码已复制"), Toast.LENGTH_SHORT).show();
        return;
      case 1:
        GrowthActivity activity12 = activity;
        // Without an account this tap does nothing, while action 0 redirects to login.
        if (activity12.hasAccount()) {
          activity12.startActivity(new Intent(activity12, InviteActivity.class));
        }
        return;
      case 2:
        GrowthActivity activity10 = activity;
        GrowthState reward = activity10.getGrowthState();
        // A null growth state means nothing has loaded yet, so the tap starts a refresh instead of
        // a check-in.
        if (reward == null) {
          activity10.refreshGrowth();
          return;
        }

        // Prevents a duplicate check-in: a day already checked in or a check-in still running
        // makes the tap a no-op. This is tested before the account check, so such a state never
        // leads to the login screen.
        if (reward.checkedInToday || activity10.getCheckingIn()) {
          return;
        }

        if (!activity10.hasAccount()) {
          activity10.startActivity(new Intent(activity10, LoginActivity.class));
          return;
        }

        activity10.getViewModel().checkIn(reward);
        return;
      case 3:
        activity.openMainTab("HOME");
        return;
      case 4:
        activity.openMainTab("TRAINING");
        return;
      case 5:
        activity.openMainTab("CALENDAR");
        return;
      case 6:
        activity.openMainTab("ME");
        return;
      case 7:
        Context context = activity;
        // Login is checked through a new SessionManager rather than hasAccount. After login,
        // resuming an active run takes priority over opening the preflight screen.
        if (!new SessionManager(context).isLoggedIn()) {
          context.startActivity(new Intent(context, LoginActivity.class));
        } else if (CoachHelpers.hasActiveRun()) {
          // Bring the running session back to the front instead of starting a new one
          context.startActivity(new Intent(context, RunActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } else {
          context.startActivity(new Intent(context, SportPreflightActivity.class));
        }
        return;
      case 8:
        activity.finish();
        return;
      case 9:
        GrowthActivity activity9 = activity;
        // Tabs switch only on a real change, so tapping the current tab skips updateTabs. Only the
        // switch to achievements also calls openAchievements.
        if (activity9.getAchievementsTab()) {
          activity9.setAchievementsTab(false);
          activity9.updateTabs();
        }

        return;

      case 10:
        GrowthActivity activity8 = activity;
        if (!activity8.getAchievementsTab()) {
          activity8.setAchievementsTab(true);
          activity8.updateTabs();
          activity8.openAchievements();
        }

        return;

      case 11:
        Context context2 = activity;
        Intent intent = new Intent(context2, LoginActivity.class);
        context2.startActivity(intent);
        return;

      default:
        // Reached for any action outside 0 to 11.
        activity.refreshInvites();
        return;
    }
  }
}
