package com.example.relay_apk.ui;

import android.view.KeyEvent;

import com.example.relay_apk.db.RunEntity;

import app.ble2.CallbackTask;

/**
 * Forwards a note-save result to the UI thread with the index and timestamp fixed at creation. The
 * owner must be a SaveRunActivity.
 */
public final class RunSaveCallback implements RunNoteListener {
  public final long timestamp;
  public final int index;
  public final KeyEvent.Callback owner;

  public RunSaveCallback(KeyEvent.Callback owner, int index, long timestamp) {
    this.owner = owner;
    this.index = index;
    this.timestamp = timestamp;
  }

  @Override
  public void onNoteSaved(RunEntity entity, String message) {
    int[] stageTitleIds = SaveRunActivity.STAGE_TITLE_IDS;
    SaveRunActivity activity = (SaveRunActivity) owner;
    activity.runOnUiThread(new CallbackTask(activity, index, entity, timestamp));
  }
}
