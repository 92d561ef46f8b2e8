package app.flow;

/**
 * Two-argument suspend lambda that passes its received value to action and completes without
 * suspending.
 */
public final class ActionSuspendLambda extends I3.i implements Q3.p_2 {
	public Object value;

	public final Q3.l_2 action;

	public ActionSuspendLambda(Q3.l_2 action, G3.d_2 completion) {
		super(2, completion);
		this.action = action;
	}

	@Override
	public final G3.d_2 create(Object value, G3.d_2 completion) {
		ActionSuspendLambda lambda = new ActionSuspendLambda(action, completion);
		lambda.value = value;
		return lambda;
	}

	@Override
	public final Object invoke(Object value, Object completion) {
		// Each call works on a fresh copy, so concurrent invocations never share the value field.
		ActionSuspendLambda lambda = (ActionSuspendLambda) create(value, (G3.d_2) completion);
		C3.m_2 unit = C3.m_2.a;
		lambda.invokeSuspend(unit);
		return unit;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		action.invoke(value);
		return C3.m_2.a;
	}
}
