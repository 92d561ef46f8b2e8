/*
 * Broadcast receiver that waits until its pending worker reports itself available. It then hands
 * that worker to the owner's executor to run at once, unregisters itself and clears the worker, so
 * one registration schedules it only once.
 */
package app.push.retry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public final class NetworkRetryReceiver extends BroadcastReceiver {
    public ActionClickListener pendingWorker;

    @Override
    public final synchronized void onReceive(Context context, Intent intent) {
        ActionClickListener worker = this.pendingWorker;
        if (worker == null) {
            return;
        }
        boolean available = worker.isAvailable();
        if (!available) {
            return;
        }
        Log.isLoggable("FirebaseMessaging", 3);
        ActionClickListener worker2 = this.pendingWorker;
        worker2.owner.executor.schedule(worker2, 0L, TimeUnit.SECONDS);
        context.unregisterReceiver(this);
        this.pendingWorker = null;
    }
}
