package app.task;

import androidx.work.impl.ExecutionListener;
import androidx.work.impl.WorkerWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The workers running under their work spec ids and the listeners told when one ends
 * (ActionRunnable kind 0). All access is under lock.
 */
public final class WorkerRegistry {
    public final Object lock = new Object();
    public final List<ExecutionListener> resultListeners = new ArrayList<>();
    public final HashMap<String, WorkerWrapper> workers = new HashMap<>();

    public WorkerWrapper findWorker(String workSpecId) {
        return workers.get(workSpecId);
    }

    public WorkerWrapper cleanUpWorker(String workSpecId) {
        return workers.remove(workSpecId);
    }
}
