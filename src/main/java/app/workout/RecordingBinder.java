/*
 * A Binder that hands a bound client the RunRecordingService it was built with.
 */
package app.workout;

import android.os.Binder;

import com.example.relay_apk.run.RunRecordingService;

public final class RecordingBinder extends Binder {
  public final RunRecordingService service;

  public RecordingBinder(RunRecordingService service) {
    this.service = service;
  }
}
