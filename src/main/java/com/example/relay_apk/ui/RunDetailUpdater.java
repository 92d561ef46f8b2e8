/*
 * Holds a run detail screen and a time window, then posts a GattTask with code 7 carrying the
 * received run onto the UI thread.
 */
package com.example.relay_apk.ui;

import app.ble2.GattTask;
import com.example.relay_apk.db.RunEntity;

public final class RunDetailUpdater {
  public final RunDetailActivity activity;
  public final long timeFrom;
  public final long timeTo;

  public RunDetailUpdater(RunDetailActivity activity, long timeFrom, long timeTo) {
    this.activity = activity;
    this.timeFrom = timeFrom;
    this.timeTo = timeTo;
  }

  public final void showRun(RunEntity run) {
    // runOnUiThread runs the task at once on the UI thread, otherwise queues it there.
    activity.runOnUiThread(
        new GattTask(activity, timeFrom, this.timeTo, run, 7));
  }
}
