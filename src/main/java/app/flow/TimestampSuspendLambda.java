/*
 * Suspend lambda that writes a fixed timestamp into a DataStore preferences edit. invoke copies
 * the lambda with the received value through create. invokeSuspend then sets target to timestampMs
 * on that value. It returns Unit and never suspends, so the write happens inside the invoke call.
 */
package app.flow;

public final class TimestampSuspendLambda extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
	public Object value;

	public final androidx.datastore.preferences.core.Preferences.Key target;

	public final Long timestampMs;

	public TimestampSuspendLambda(androidx.datastore.preferences.core.Preferences.Key target, Long timestampMs, kotlin.coroutines.Continuation completion) {
		super(2, completion);
		this.target = target;
		this.timestampMs = timestampMs;
	}

	@Override
	public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
		// The copy shares target and timestampMs with this instance; only value differs from call
		// to call.
		TimestampSuspendLambda lambda = new TimestampSuspendLambda(target, timestampMs, completion);
		lambda.value = value;
		return lambda;
	}

	@Override
	public final Object invoke(Object value, Object completion) {
		TimestampSuspendLambda lambda = (TimestampSuspendLambda) create(value, (kotlin.coroutines.Continuation) completion);
		kotlin.Unit unit = kotlin.Unit.INSTANCE;
		lambda.invokeSuspend(unit);
		return unit;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		// The received value must be a MutablePreferences. Anything else throws ClassCastException.
		androidx.datastore.preferences.core.MutablePreferences preferences = (androidx.datastore.preferences.core.MutablePreferences) value;
		preferences.set(target, timestampMs);
		return kotlin.Unit.INSTANCE;
	}
}
