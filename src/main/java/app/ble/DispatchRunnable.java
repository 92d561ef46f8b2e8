/*
 * Lets an Action be posted wherever a Runnable is expected; run calls the action's invoke once and
 * discards whatever it returns.
 */
package app.ble;

import app.listener.Action;


/**
 * Wraps an Action so it can be posted as a Runnable. Every kind calls invoke directly.
 */
public final class DispatchRunnable implements Runnable {

    /**
     * The wrapped action is invoked on each call to run, so posting the same instance twice runs
     * it twice.
     */
    public final Action task;
    public final int kind;

    public DispatchRunnable(int kind, Action task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                task.invoke();
                break;
            case 1:
                task.invoke();
                break;
            case 2:
                task.invoke();
                break;
            case 3:
                task.invoke();
                break;
            case 4:
                task.invoke();
                break;
            default:
                task.invoke();
                break;
        }
    }

}
