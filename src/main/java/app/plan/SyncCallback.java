/*
 * Turns a boolean outcome into an AtomicBoolean plus CountDownLatch handshake, so a thread blocked
 * on the latch reads the result once it is released. Mode 1 sets the result and releases the latch
 * itself; every other mode hands the same pair to TrainingSessionUploadWorker.reportResult.
 */
package app.plan;

import app.upload.ErrorSink;
import com.example.relay_apk.workouts.TrainingSessionUploadWorker;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SyncCallback implements BooleanCallback, ErrorSink
{
    public final int mode;
    public final AtomicBoolean result;
    public final CountDownLatch latch;
    
    public SyncCallback(final AtomicBoolean result, final CountDownLatch latch, final int mode) {
        this.mode = mode;
        this.result = result;
        this.latch = latch;
    }
    
    @Override
    public void onResult(final boolean b) {
        switch (this.mode) {
            case 1:
                // The result is set before countDown so the waiter sees it as soon as await
                // returns.
                this.result.set(b);
                this.latch.countDown();
                return;
            default:
                TrainingSessionUploadWorker.reportResult(this.result, this.latch, b);
                return;
        }
    }
}
