package app.concurrent;

import app.coroutine.BindingScreen;

import app.coroutine.internal.CharacteristicReadTask;
import app.coroutine.internal.EntryStore;

public final class IoDispatcher2 extends BindingScreen {
    public final static IoDispatcher2 IO_INSTANCE;

    static{
        IO_INSTANCE = new IoDispatcher2();
    }

    public IoDispatcher2(){
        super();
    }

    @Override
    public final BindingScreen limitParallelism(int parallelism, String name){
        EntryStore.checkParallelism(parallelism);
        // At or above the max pool size, a limit cannot narrow anything, so no limited view is
        // built.
        if(parallelism >= ControlCharPredicate.maxPoolSize) {
            return name == null ? this : new CharacteristicReadTask(this, name);
        }
        return super.limitParallelism(parallelism, name);
    }

    @Override
    public final void dispatch(routeSpeedLabel.ActivityClickListener context, Runnable runnable){
        // IO has no scheduler of its own. It shares the default dispatcher's scheduler, and
        // dispatchTail differs only in the last argument.
        DefaultDispatcher.INSTANCE.scheduler.dispatch(runnable, true, false);
    }

    @Override
    public final String toString(){
        return "Dispatchers.IO";
    }

    @Override
    public final void dispatchTail(routeSpeedLabel.ActivityClickListener context, Runnable runnable){
        DefaultDispatcher.INSTANCE.scheduler.dispatch(runnable, true, true);
    }
}
