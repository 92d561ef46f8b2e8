package work;

import com.example.relay_apk.ui.CloudRouteLibraryActivity;
import com.example.relay_apk.ui.IoCallable2;
import com.example.relay_apk.ui.ResultCallback4;

/**
 * Runs one network call of the cloud route screen (kind 6) on its worker and hands the outcome to
 * the main thread. Only the call of the current generation may change the screen: its result goes
 * to the result handler, its failure to the status line, and either way the screen is no longer
 * busy. A login change meanwhile resets the screen instead.
 */
public final class BackgroundCallRunner implements Runnable {
    public final CloudRouteLibraryActivity activity;
    public final long sequence;
    public final IoCallable2 call;
    public final ResultCallback4 onResult;
    public final int kind;

    public BackgroundCallRunner(CloudRouteLibraryActivity activity, long sequence, IoCallable2 call, ResultCallback4 onResult, int kind) {
        this.activity = activity;
        this.sequence = sequence;
        this.call = call;
        this.onResult = onResult;
        this.kind = kind;
    }

    @Override
    public void run() {
        Object result;
        Exception failure = null;
        try {
            result = call.run();
        } catch (Exception e) {
            result = null;
            failure = e;
        }
        final Object value = result;
        final Exception error = failure;
        activity.mainHandler.post(() -> {
            if (sequence != activity.generation || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            activity.busy = false;
            if (!activity.isCloudAvailable()) {
                activity.resetOnLoginChange();
                return;
            }
            if (error != null) {
                activity.statusView.setText(error.getMessage() == null ? error.toString() : error.getMessage());
            } else {
                onResult.accept(value);
            }
            activity.updateButtons();
        });
    }
}
