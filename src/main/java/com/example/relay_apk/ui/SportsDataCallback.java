/*
 * Receives JSON results and always forwards them to the UI through activity.runOnUi, wrapped in an
 * ActionRunnable. Each ActionRunnable carries this object, the stored tile source and the payload.
 * Kind and outcome choose the action code: kind 0 uses 26 for errors and 25 for success, and any
 * other kind uses 28 and 27.
 */
package com.example.relay_apk.ui;

import tianditu.TiandituTileSource;
import org.json.JSONObject;

import app.task.ActionRunnable;

public final class SportsDataCallback implements
 app.session.JsonCallback2 {
 public final int kind;

 public final SportsPlatformsActivity activity;
 /**
  * Passed unchanged to every ActionRunnable this class creates; it is not called here.
  */
 public final TiandituTileSource callback;

 public SportsDataCallback(SportsPlatformsActivity activity, TiandituTileSource callback, int kind) {
 this.kind = kind;
 this.activity = activity;
 this.callback = callback;
 }

 @Override
 public void onError(String message) {
 SportsPlatformsActivity activity = this.activity;
 TiandituTileSource callback = this.callback;

 int kind = this.kind;
// Only kind 0 is special; every nonzero kind takes the second code.
if (kind == 0) {
 ActionRunnable r2 = new ActionRunnable(this, callback, message, 26);
 activity.runOnUi(r2);
}else {
 ActionRunnable r1 = new ActionRunnable(this, callback,
 message, 28);
 activity.runOnUi(r1);
}
 }

 @Override

 public void onSuccess(JSONObject json) {
 SportsPlatformsActivity activity = this.activity;
 TiandituTileSource callback = this.callback;

 int kind = this.kind;
if (kind == 0) {
 ActionRunnable r2 = new ActionRunnable(this, callback,
 json, 25);
 activity.runOnUi(r2);
}else {
 ActionRunnable r1 = new ActionRunnable(this, callback,
 json, 27);
 activity.runOnUi(r1);
}
 }
}
