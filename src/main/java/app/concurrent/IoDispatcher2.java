/*
 * Provides the IO dispatcher, which owns no threads of its own and sends every task to
 * DefaultDispatcher's scheduler marked as blocking. Reading DefaultDispatcher.INSTANCE initializes
 * that class, so the scheduler exists by the first dispatch.
 */
package app.concurrent;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;

import kotlinx.coroutines.internal.LimitedDispatcherKt;
import kotlinx.coroutines.internal.NamedDispatcher;
import kotlinx.coroutines.scheduling.TasksKt;

public final class IoDispatcher2 extends CoroutineDispatcher {
    public final static IoDispatcher2 IO_INSTANCE;

    static{
        IO_INSTANCE = new IoDispatcher2();
    }

    public IoDispatcher2(){
        super();
    }

    @Override
    public final CoroutineDispatcher limitedParallelism(int parallelism, String name){
        LimitedDispatcherKt.checkParallelism(parallelism);
        // The cutoff is the maximum pool size rather than the core size. With a maximum of 512, a
        // request of 64 still gets a limited view.
        if(parallelism >= TasksKt.MAX_POOL_SIZE) {
            return name == null ? this : new NamedDispatcher(this, name);
        }
        return super.limitedParallelism(parallelism, name);
    }

    @Override
    public final void dispatch(CoroutineContext context, Runnable runnable){
        DefaultDispatcher.INSTANCE.scheduler.dispatch(runnable, true, false);
    }

    @Override
    public final String toString(){
        return "Dispatchers.IO";
    }

    @Override
    public final void dispatchYield(CoroutineContext context, Runnable runnable){
        // Like dispatch, the task is marked blocking, with the third flag set to true for yields.
        DefaultDispatcher.INSTANCE.scheduler.dispatch(runnable, true, true);
    }
}
