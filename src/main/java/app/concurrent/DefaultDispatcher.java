/*
 * Provides the shared default coroutine dispatcher: one instance backed by a CoroutineScheduler
 * sized from the library's core and maximum pool settings. Dispatching is inherited from
 * ExecutorDispatcher; this class narrows parallelism requests, refuses to close and names itself.
 */
package app.concurrent;

import kotlinx.coroutines.CoroutineDispatcher;

import kotlinx.coroutines.internal.LimitedDispatcherKt;
import kotlinx.coroutines.internal.NamedDispatcher;
import kotlinx.coroutines.scheduling.CoroutineScheduler;
import kotlinx.coroutines.scheduling.TasksKt;

public final class DefaultDispatcher extends ExecutorDispatcher {
    public final static DefaultDispatcher INSTANCE;

    static{
        int corePoolSize = TasksKt.CORE_POOL_SIZE;
        int maxPoolSize = TasksKt.MAX_POOL_SIZE;
        long idleTime = TasksKt.IDLE_WORKER_KEEP_ALIVE_NS;
        String schedulerName = TasksKt.DEFAULT_SCHEDULER_NAME;
        DefaultDispatcher dispatcher = new DefaultDispatcher();
        dispatcher.scheduler = new CoroutineScheduler(corePoolSize, maxPoolSize, idleTime, schedulerName);
        INSTANCE = dispatcher;
    }

    public DefaultDispatcher(){
        super();
    }

    @Override
    public final CoroutineDispatcher limitedParallelism(int parallelism, String name) {
        LimitedDispatcherKt.checkParallelism(parallelism);
        // When the limit is at least the core pool size, it narrows nothing. The
        // dispatcher itself, or a named wrapper, is returned.
        if(parallelism >= TasksKt.CORE_POOL_SIZE) {
            if(name == null) {
                return this;
            }
            return new NamedDispatcher(this, name);
        }
        // Below the core pool size the superclass builds a limited view. With a core size of 4, a
        // request of 2 lands here, while 4 or 8 return earlier.
        return super.limitedParallelism(parallelism, name);
    }

    @Override
    public final void close() {
        // close() always throws, so the shared scheduler cannot be shut down through this
        // instance.
        throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
    }

    @Override
    public final String toString() {
        return "Dispatchers.Default";
    }
}
