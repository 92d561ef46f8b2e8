/*
 * Runs the invite screen's buttons, one action code per button, all working on the
 * InviteActivity's account, session and invite code. Loading, copying, sharing and the run-reading
 * step all first require a loaded account that is still valid for the session. Loading runs only
 * while the invite code is null; copying, sharing and the run-reading step need it set. Action 3
 * starts two reads of run records, one through RunSyncDispatcher and one as a server request,
 * which report into shared holders and a common finisher.
 */
package com.example.relay_apk.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.achievements.AppSupport;
import app.i18n.LanguageStrings;
import app.i18n.LanguageText;
import app.compat.ContentInfoCompat;
import app.plan.RequestCallback;
import app.session.Account;
import app.session.CoachApiClient;

import java.util.ArrayList;

import org.json.JSONArray;

import com.example.relay_apk.R;
import com.example.relay_apk.analytics.Analytics;

public final class InviteActionListener implements View.OnClickListener {
  public final int action;
  public final InviteActivity activity;

  public InviteActionListener(InviteActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    switch (action) {
      // Unlisted codes reach this branch. The request is skipped once an invite code is loaded.
      default:
        if (activity.account != null && activity.account.isValidFor(activity.session) && activity.inviteCode == null) {
          CoachApiClient api = CoachApiClient.getInstance(activity.session);
          Account account = activity.account;
          api.getWithOwner("/me/invite", account.ownerId, account.ownerToken, new ContentInfoCompat(29, activity));
        }
        return;
      case 1:
        if (activity.account != null && activity.account.isValidFor(activity.session) && activity.inviteCode != null) {
          try {
            ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            manager.setPrimaryClip(ClipData.newPlainText("invite", activity.inviteMessage()));
            Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "邀请文案已复制,发给好友吧"), Toast.LENGTH_SHORT).show();
            Analytics.logEvent(activity, "invite_copy", null);
          } catch (Throwable e) {
            Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "复制失败: ") + e.getMessage(), Toast.LENGTH_SHORT).show();
          }
        } else {
          Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "邀请码还没加载出来,稍等一下"), Toast.LENGTH_SHORT).show();
        }
        return;
      case 2:
        if (activity.account != null && activity.account.isValidFor(activity.session) && activity.inviteCode != null) {
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, activity.inviteMessage());
          activity.startActivity(Intent.createChooser(intent, "邀请好友"));
        } else {
          Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "邀请码还没加载出来,稍等一下"), Toast.LENGTH_SHORT).show();
        }
        return;
      case 3:
        if (activity.account != null && activity.account.isValidFor(activity.session) && activity.inviteCode != null) {
          // awaitingResult stops a second tap from starting another round while one is running.
          if (!activity.awaitingResult) {
            activity.awaitingResult = true;
            // Each round gets a new generation, which is passed to every callback of that round.
            long generation = activity.generation + 1;
            activity.generation = generation;
            Account loadedAccount = activity.account;
            // One-element arrays act as mutable holders shared by the callbacks and the finisher;
            // pending starts at 2, one per source.
            ArrayList list = new ArrayList<>();
            JSONArray[] arrays = {null};
            boolean[] flags = {false, false};
            int[] pending = {2};
            TextView statusView = activity.findViewById(R.id.invite_status);
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(LanguageStrings.localize(LanguageText.app, "正在读取可分享的运动记录…"));
            activity.findViewById(R.id.invite_allow_btn).setEnabled(false);
            activity.handler.postDelayed(activity.pendingRunnable, 8000L);
            UiTaskRunnable finisher = new UiTaskRunnable(activity, generation, loadedAccount, pending, flags, list, arrays, statusView);
            // This read and the /runs?limit=100 request below both report to the same finisher.
            RunSyncDispatcher.updateRun(activity, AppSupport.userKey(loadedAccount.ownerId), null, null, 0L, null, null, 100, new TrainingDurationCallback(activity, generation, loadedAccount, flags, list, finisher));
            activity.refreshTask = CoachApiClient.getInstance(activity.session).getWithOwnerResult("/runs?limit=100", loadedAccount.ownerId, loadedAccount.ownerToken, new RequestCallback(activity, generation, loadedAccount, arrays, flags, finisher));
          }
        } else {
          Toast.makeText(activity, LanguageStrings.localize(LanguageText.app, "邀请码还没加载出来，请稍后重试"), Toast.LENGTH_SHORT).show();
        }
        return;
      case 4:
        int launchState = InviteActivity.state;
        Context context = activity;
        // Opens the login screen without finishing this one.
        context.startActivity(new Intent(context, LoginActivity.class));
        return;
      case 0:
        int finishState = InviteActivity.state;
        activity.finish();
        return;
    }
  }
}
