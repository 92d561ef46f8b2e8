package app.flow;

/**
 * Two-argument suspend lambda that stores timestampMs under target on the value it receives.
 */
public final class TimestampSuspendLambda extends I3.i implements Q3.p_2 {
	public Object value;

	public final a0.d_2 target;

	public final Long timestampMs;

	public TimestampSuspendLambda(a0.d_2 target, Long timestampMs, G3.d_2 completion) {
		super(2, completion);
		this.target = target;
		this.timestampMs = timestampMs;
	}

	@Override
	public final G3.d_2 create(Object value, G3.d_2 completion) {
		TimestampSuspendLambda lambda = new TimestampSuspendLambda(target, timestampMs, completion);
		lambda.value = value;
		return lambda;
	}

	@Override
	public final Object invoke(Object value, Object completion) {
		TimestampSuspendLambda lambda = (TimestampSuspendLambda) create(value, (G3.d_2) completion);
		C3.m_2 unit = C3.m_2.a;
		lambda.invokeSuspend(unit);
		return unit;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		// The received value must be an a0.b_2. Anything else throws ClassCastException.
		a0.b_2 preferences = (a0.b_2) value;
		preferences.d(target, timestampMs);
		return C3.m_2.a;
	}
}
