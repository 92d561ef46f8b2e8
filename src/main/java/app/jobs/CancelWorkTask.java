/*
 * Defers cancelling one named unique work until run; construction only stores the worker, the name
 * and a flag.
 */
package app.jobs;

import app.task.BindingWorker;

/** Cancels the unique work of a name; run on BindingWorker.taskExecutor. */
public final class CancelWorkTask implements Runnable {
    public final BindingWorker worker;
    public final String name;
    public final boolean allowReschedule;

    public CancelWorkTask(BindingWorker worker, String name, boolean allowReschedule) {
        this.worker = worker;
        this.name = name;
        this.allowReschedule = allowReschedule;
    }

    @Override
    public void run() {
        // WorkManager cancels every request in the unique chain with this name.
        worker.workManager.cancelUniqueWork(name);
    }
}
