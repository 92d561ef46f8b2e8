/*
 * Schedules a single, network-bound upload job. When the job runs, it starts the training event
 * sync and blocks the worker thread on a latch until SyncCallback counts it down. The flag and the
 * latch are both handed to that callback. The run succeeds only when the flag reads true after the
 * latch opens; otherwise WorkManager retries it with exponential backoff starting at 30 seconds.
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
import app.plan.TrainingEventSync;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Uploads the stored coach agent events (recorded workout starts) once the network is up, retrying until they are sent. */
public class AgentEventUploadWorker extends Worker {
    static final String NAME = "fpsr.agent-event-upload";

    public AgentEventUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueue(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AgentEventUploadWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
                .build();
        // KEEP leaves an upload that is already queued or running in place, so repeated enqueue
        // calls do not stack jobs.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(NAME, ExistingWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        AtomicBoolean sent = new AtomicBoolean(false);
        CountDownLatch latch = new CountDownLatch(1);
        TrainingEventSync.startSync(getApplicationContext(), null, null, new SyncCallback(sent, latch, 1));
        try {
            // Waits at most 60 seconds; a sync that never reports gives a retry instead of holding
            // the worker.
            if (!latch.await(60, TimeUnit.SECONDS)) return Result.retry();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which await cleared, before the run is handed back for
            // a retry.
            Thread.currentThread().interrupt();
            return Result.retry();
        }
        return sent.get() ? Result.success() : Result.retry();
    }
}
