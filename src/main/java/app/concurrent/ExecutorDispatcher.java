/*
 * Routes coroutine dispatch to a CoroutineScheduler kept in a field. A subclass must set that
 * field before use, as DefaultDispatcher does in its static initializer.
 */
package app.concurrent;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.scheduling.CoroutineScheduler;

import java.util.concurrent.Executor;

public abstract class ExecutorDispatcher extends ExecutorCoroutineDispatcher {
    public CoroutineScheduler scheduler;

    public ExecutorDispatcher(){
    }

    @Override
    public final Executor getExecutor(){
        return this.scheduler;
    }

    @Override
    public final void dispatch(CoroutineContext context, Runnable runnable){
        this.scheduler.dispatch(runnable, false, false);
    }

    @Override
    public final void dispatchYield(CoroutineContext context, Runnable runnable){
        // Same as dispatch, except that the third flag is true for yields.
        this.scheduler.dispatch(runnable, false, true);
    }
}
