/*
 * Resume state for RunRecordingService.localRunId: on resume it stores the result and re-enters
 * localRunId with itself as the continuation.
 */
package app.workout;

import com.example.relay_apk.run.RunRecordingService;

public final class RunRecordingContinuation
    extends kotlin.coroutines.jvm.internal.ContinuationImpl {
  public RunRecordingService savedService;
  public Object store;
  public long offset;
  public Object result;
  public int label;

  public final Object invokeSuspend(Object r) {
    result = r;
    // Sets the sign bit of label while keeping its low bits, before re-entering with offset 0L.
    label |= Integer.MIN_VALUE;
    return RunRecordingService.localRunId(service, 0L, this);
  }
  public final RunRecordingService service;

  public RunRecordingContinuation(
      RunRecordingService service,
      kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
    super(continuation);
    this.service = service;
  }
}
