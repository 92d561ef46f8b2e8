/*
 * Applies the result of a save from SaveRunActivity, carrying a success flag and error text. Both
 * branches drop the result if the activity session is no longer active, and otherwise clear the
 * saving flag. On success, kind 0 reloads the run and any other kind finishes the activity. On
 * failure, both refresh the action buttons and show a long toast with the mapped error.
 */
package com.example.relay_apk.ui;

import android.widget.Toast;

import app.achievements.AppSupport;

public final class SaveResultRunnable implements Runnable {
    public final int kind;
    public final SaveRunActivity activity;
    public final boolean succeeded;
    public final String error;

    public SaveResultRunnable(SaveRunActivity activity, boolean succeeded, String error, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.succeeded = succeeded;
      this.error = error;
    }

    @Override
    public void run() {
      String message = this.error;
      boolean saved = this.succeeded;
      SaveRunActivity activity = this.activity;
      switch (kind) {
        case 0: {
          // Returning before touching saving leaves a screen whose session ended untouched.
          if (!activity.isSessionActive()) return;
          activity.saving = false;

          if (saved) {
            Toast.makeText(activity, activity.getString(
                AppSupport.isUserKey(activity.ownerNamespace) ? 2131824174 : 2131824172), Toast.LENGTH_SHORT).show();
            activity.loadRun();
          } else {
            activity.updateActionButtons();
            // The error text is turned into a message by GuideDialogs.getErrorMessage and appended
            // to a fixed prefix.
            Toast.makeText(activity, activity.getString(2131824031) + GuideDialogs.getErrorMessage(activity, message), Toast.LENGTH_LONG).show();
          }

          return;
        }

        default: {
          if (!activity.isSessionActive()) return;
          activity.saving = false;

          if (saved) {
            Toast.makeText(activity, activity.getString(2131823942), Toast.LENGTH_SHORT).show();
            activity.finish();
          } else {
            activity.updateActionButtons();
            Toast.makeText(activity, activity.getString(2131824132) + GuideDialogs.getErrorMessage(activity, message), Toast.LENGTH_LONG).show();
          }

          return;
        }
      }
    }
}
