/*
 * Clears one dialog reference held by RunActivity when that dialog is dismissed, so the activity
 * no longer points at a closed dialog. The slot number given at construction picks which field is
 * cleared.
 */
package com.example.relay_apk.ui;

import android.content.DialogInterface;

public final class ActivityDismissListener implements DialogInterface.OnDismissListener {
   public final int slot;
   public final RunActivity activity;

   public ActivityDismissListener(RunActivity activity, int slot) {
      this.slot = slot;
      this.activity = activity;
   }

   @Override
   public final void onDismiss(DialogInterface dialog) {
      // Slots 0 to 4 all clear activeDialog, slot 5 clears secondaryDialog, and any other value,
      // negatives included, clears pipModel.
      switch (this.slot) {
         case 0:
            this.activity.activeDialog = null;
            break;
         case 1:
            this.activity.activeDialog = null;
            break;
         case 2:
            this.activity.activeDialog = null;
            break;
         case 3:
            this.activity.activeDialog = null;
            break;
         case 4:
            this.activity.activeDialog = null;
            break;
         case 5:
            this.activity.secondaryDialog = null;
            break;
         default:
            this.activity.pipModel = null;
      }

   }
}
