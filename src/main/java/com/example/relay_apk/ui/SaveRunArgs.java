/*
 * Immutable bundle of the save screen, a run id, a timestamp and the handler to call back, passed
 * around as one value.
 */
package com.example.relay_apk.ui;

public final class SaveRunArgs {
   public final SaveRunActivity activity;
   public final long runId;
   public final long timestamp;
   public final ReviewResultHandler callback;

   public SaveRunArgs(SaveRunActivity activity, long runId, long timestamp, ReviewResultHandler callback) {
      this.activity = activity;
      this.runId = runId;
      this.timestamp = timestamp;
      this.callback = callback;
   }
}
