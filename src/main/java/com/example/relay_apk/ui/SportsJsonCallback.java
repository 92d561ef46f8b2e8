/*
 * Forwards JSON results to the UI thread in two ways, chosen by mode. Mode 0 posts an
 * ActionRunnable3 with code 9 for errors, or a JsonDispatchRunnable with code 0 for the handler,
 * through runOnUi. Other modes build the same kind of inner runnable with code 10 or 1. They wrap
 * it in an ActionRunnable3 with code 11 and post it through runOnUiThread.
 */
package com.example.relay_apk.ui;

import org.json.JSONObject;
import app.session.JsonCallback2;

public final class SportsJsonCallback implements JsonCallback2 {
  public final int mode;

  public final SportsPlatformsActivity activity;
  public final JsonResultCallback handler;

  public SportsJsonCallback(SportsPlatformsActivity activity, JsonResultCallback handler, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.handler = handler;
  }

  @Override
  public void onError(String msg) {
    if (mode == 0) {
      ActionRunnable3 r = new ActionRunnable3(this, 9, msg);
      activity.runOnUi(r);
    } else {
      ActionRunnable3 r2 = new ActionRunnable3(this, 10, msg);
      // The inner error runnable is not posted itself; it is handed to the code-11 wrapper as its
      // argument.
      ActionRunnable3 r = new ActionRunnable3(this, 11, r2);
      activity.runOnUiThread(r);
    }
  }

  @Override
  public void onSuccess(JSONObject json) {
    if (mode == 0) {
      JsonDispatchRunnable r = new JsonDispatchRunnable(handler, json, 0);
      activity.runOnUi(r);
    } else {
      JsonDispatchRunnable r2 = new JsonDispatchRunnable(handler, json, 1);
      ActionRunnable3 r = new ActionRunnable3(this, 11, r2);
      activity.runOnUiThread(r);
    }
  }
}
