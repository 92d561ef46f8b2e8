/*
 * Suspend lambda of two arguments that hands the value it receives to a Function1 action and
 * finishes without suspending. invoke goes through create to build a fresh copy, so each call
 * binds its own value and completion. It then runs invokeSuspend on that copy and returns Unit.
 */
package app.flow;

public final class ActionSuspendLambda extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
	public Object value;

	public final kotlin.jvm.functions.Function1 action;

	public ActionSuspendLambda(kotlin.jvm.functions.Function1 action, kotlin.coroutines.Continuation completion) {
		super(2, completion);
		this.action = action;
	}

	@Override
	public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
		ActionSuspendLambda lambda = new ActionSuspendLambda(action, completion);
		lambda.value = value;
		return lambda;
	}

	@Override
	public final Object invoke(Object value, Object completion) {
		ActionSuspendLambda lambda = (ActionSuspendLambda) create(value, (kotlin.coroutines.Continuation) completion);
		kotlin.Unit unit = kotlin.Unit.INSTANCE;
		lambda.invokeSuspend(unit);
		return unit;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		action.invoke(value);
		return kotlin.Unit.INSTANCE;
	}
}
