package app.task;

import android.content.Context;

import androidx.work.WorkManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The app's WorkManager with the executor that its background work tasks (e.g. CancelWorkTask) run on. */
public final class BindingWorker {
    private static BindingWorker instance;

    public final WorkManager workManager;
    public final Executor taskExecutor;

    private BindingWorker(WorkManager workManager) {
        this.workManager = workManager;
        this.taskExecutor = Executors.newSingleThreadExecutor();
    }

    public static synchronized BindingWorker getInstance(Context context) {
        if (instance == null) instance = new BindingWorker(WorkManager.getInstance(context.getApplicationContext()));
        return instance;
    }

    public static BindingWorker get(Context context) {
        return getInstance(context);
    }

    /** Cancels all work carrying tag. */
    public void cancelTag(String tag) {
        workManager.cancelAllWorkByTag(tag);
    }
}
