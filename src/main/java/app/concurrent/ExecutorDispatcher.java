package app.concurrent;

import app.coroutine.CalendarEvent;

import java.util.concurrent.Executor;

public abstract class ExecutorDispatcher extends CalendarEvent {
    public BluetoothAction scheduler;

    public ExecutorDispatcher(){
    }

    @Override
    public final Executor getExecutor(){
        return this.scheduler;
    }

    @Override
    public final void dispatch(routeSpeedLabel.ActivityClickListener context, Runnable runnable){
        // Both dispatch paths feed the same scheduler call. They differ only in the flag and the
        // number passed: false and 6 here, true and 2 for tail dispatch.
        BluetoothAction.dispatchDefault(this.scheduler, runnable, false, 6);
    }

    @Override
    public final void dispatchTail(routeSpeedLabel.ActivityClickListener context, Runnable runnable){
        BluetoothAction.dispatchDefault(this.scheduler, runnable, true, 2);
    }
}
