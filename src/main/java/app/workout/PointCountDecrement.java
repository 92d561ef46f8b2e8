/*
 * Coroutine body that subtracts a batch size from the service's fixCount and fails once the total
 * goes negative; create makes a fresh copy bound to the same service and count, and invoke runs
 * that copy with Unit.
 */
package app.workout;

import com.example.relay_apk.run.RunRecordingService;

public final class PointCountDecrement
    extends kotlin.coroutines.jvm.internal.SuspendLambda
    implements kotlin.jvm.functions.Function2<Object, Object, Object> {

  public final kotlin.coroutines.Continuation<kotlin.Unit> create(
      Object value,
      kotlin.coroutines.Continuation<?> completion) {
    return (kotlin.coroutines.Continuation) new PointCountDecrement(service, count, (kotlin.coroutines.Continuation) completion);
  }

  public final Object invoke(
      Object scope,
      Object completion) {
    PointCountDecrement lambda = (PointCountDecrement) (Object) create(
        (kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) completion);
    kotlin.Unit unit = kotlin.Unit.INSTANCE;
    lambda.invokeSuspend(unit);
    return unit;
  }

  public final Object invokeSuspend(Object result) {
    Object decision = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;
    // A coroutine resumed with a failure rethrows it here, before the count is touched.
    kotlin.ResultKt.throwOnFailure(result);
    service.fixCount -= count;
    // The subtraction is already stored when this throws; e.g. fixCount 3 with count 5 leaves -2
    // in the field and raises the exception.
    if (service.fixCount < 0) throw new IllegalStateException("GPS point write count underflow");
    return kotlin.Unit.INSTANCE;
  }
  public final RunRecordingService service;
  public final int count;

  public PointCountDecrement(
      RunRecordingService service,
      int count,
      kotlin.coroutines.Continuation completion) {
    super(2, completion);
    this.service = service;
    this.count = count;
  }
}
