/*
 * Schedules one unique, network-bound job that starts the pending feedback sync and waits on a
 * latch until SyncCallback reports. The flag starts true, so the worker retries unless the
 * callback clears it. A latch that does not open within 60 seconds also gives a retry, as does an
 * interrupt. Retries back off exponentially from 30 seconds.
 */
package com.example.relay_apk.coach;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.plan.SyncCallback;
import app.plan.TrainingPlanUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Sends the queued post-run feedback of the signed-in user once the network is up, retrying while some is left. */
public class PostRunFeedbackUploadWorker extends Worker {
    static final String NAME = "fpsr.post-run-feedback-uploader";

    public PostRunFeedbackUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueue(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PostRunFeedbackUploadWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
                .build();
        // KEEP leaves a job that is already queued or running in place rather than replacing it,
        // so several enqueue calls still give a single upload.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(NAME, ExistingWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Starting at true means a callback that never touches the flag counts as feedback still
        // pending.
        AtomicBoolean pending = new AtomicBoolean(true);
        CountDownLatch latch = new CountDownLatch(1);
        TrainingPlanUtils.syncPendingFeedback(getApplicationContext(), new SyncCallback(pending, latch, 1));
        try {
            if (!latch.await(60, TimeUnit.SECONDS)) return Result.retry();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which await cleared, before the run is handed back for
            // a retry.
            Thread.currentThread().interrupt();
            return Result.retry();
        }
        // True means feedback is still waiting to be sent.
        return pending.get() ? Result.retry() : Result.success();
    }
}
