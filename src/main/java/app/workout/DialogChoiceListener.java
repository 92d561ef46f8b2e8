/*
 * Dialog click handler that opens location settings. It passes false when action is 0 and true for
 * any other action, and it ignores which button was clicked.
 */
package app.workout;

import android.app.Activity;
import android.content.DialogInterface;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
  public final Activity activity;
  public final int action;

  public DialogChoiceListener(Activity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface d, int w) {
    switch (action) {
      case 0: CoachHelpers.openLocationSettings(activity, false);  break;
      default: CoachHelpers.openLocationSettings(activity, true);
    }
  }
}
