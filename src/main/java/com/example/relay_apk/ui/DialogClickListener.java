/*
 * Handles a dialog button tap. action picks the branch, context is the owning fragment or
 * activity, and seconds supplies the number that branch needs. Branches 1 and 2 and the default
 * act on fitness-device, water or nutrition fragments. Branch 0 opens a delete confirmation on
 * RunActivity.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.e_2;

import com.example.relay_apk.R;

import app.ui.dialog.DialogBuilder;
import app.intercom.CallbackDispatcher;
import app.ui4.FitnessDevicesFragment;
import app.ui4.NutritionFragment;
import app.ui4.WaterSaveCallback;
import app.ui4.WaterLogFragment;
import app.session.Account;
import app.session.CoachApiClient;

public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final int action;
  public final Object context;
  /**
   * Serves as a selection session, as the id in a delete path or as the count in the delete
   * message, depending on action.
   */
  public final int seconds;

  public DialogClickListener(Object context, int seconds, int action) {
    this.action = action;
    this.context = context;
    this.seconds = seconds;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    int seconds = this.seconds;
    Object context = this.context;
    // default is written before case 0, but Java still sends action 0 to its own label; only
    // unlisted codes such as 3 reach default.
    switch (action) {
      case 1:
        FitnessDevicesFragment fragment = (FitnessDevicesFragment) context;
        // Stops the ring only if this dialog belongs to the current selection session and a ring
        // session is still open.
        if (seconds == fragment.selectionSession && fragment.smartRingSession != null) {
          fragment.stopSmartRing("已取消戒指接入 · 未保存新的心率来源");
        }
        return;
      case 2:
        WaterLogFragment fragment2 = (WaterLogFragment) context;
        Account userKey2 = fragment2.activeAccount();
        if (userKey2 != null) {
          // requestSeq is read at tap time and handed to the callback together with the account.
          long generation = fragment2.requestSeq;
          CoachApiClient api = fragment2.api;
          // seconds is the entry id here, so 42 gives /nutrition/water/42.
          String waterPath = "/nutrition/water/" + seconds;
          WaterSaveCallback waterCallback = new WaterSaveCallback(fragment2, userKey2, generation, 1);
          String waterToken = userKey2.ownerToken;
          api.deleteResource(waterPath, userKey2.ownerId, waterToken, waterCallback);
        }
        return;
      default:
        NutritionFragment fragment3 = (NutritionFragment) context;
        Account userKey = fragment3.currentProfile();
        if (userKey != null) {
          long generation2 = fragment3.generation;
          CoachApiClient api2 = fragment3.api;
          String logPath = "/nutrition/log/" + seconds;
          CallbackDispatcher logCallback = new CallbackDispatcher(fragment3, userKey, generation2, 17);
          String logToken = userKey.ownerToken;
          api2.deleteResource(logPath, userKey.ownerId, logToken, logCallback);
        }
        return;
      case 0:
        boolean promptShown = RunActivity.authPromptShown;
        RunActivity activity = (RunActivity) context;
        // No dialog is shown on an activity that is finishing or destroyed.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
          DialogBuilder builder = new DialogBuilder(activity);
          String title = activity.getString(R.string.runui_delete_title);
          e_2 params = (e_2) builder.target;
          params.d = title;
          params.f = activity.getString(R.string.runui_delete_message, Integer.valueOf(seconds));
          builder.setNegativeButton(activity.getString(R.string.runui_cancel), null);
          // Confirming hands off to RunDialogClickListener2 with code 7; cancel has no listener
          // and only dismisses.
          builder.setPositiveButton(activity.getString(R.string.runui_delete_confirm), new RunDialogClickListener2(activity, 7));
          activity.dialog = builder.show();
        }
        return;
    }
  }
}
