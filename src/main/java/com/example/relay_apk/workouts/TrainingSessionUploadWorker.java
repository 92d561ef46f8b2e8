package com.example.relay_apk.workouts;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.plan.SyncCallback;
import app.upload.RunUploads;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Sends the pending training reports (structured workouts done against the plan), one sync per run of the worker. */
public final class TrainingSessionUploadWorker extends Worker {
    static final String NAME = "fpsr.training-session-upload";

    public TrainingSessionUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Queues one upload once a network is there; a queued one is kept. */
    public static void enqueue(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TrainingSessionUploadWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(NAME, ExistingWorkPolicy.KEEP, request);
    }

    /** Drops a queued upload, as when the account signs out. */
    public static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(NAME);
    }

    /** The sync's answer: whether reports remain to be sent. */
    public static void reportResult(AtomicBoolean result, CountDownLatch latch, boolean pendingRemain) {
        result.set(pendingRemain);
        latch.countDown();
    }

    @NonNull
    @Override
    public Result doWork() {
        AtomicBoolean pending = new AtomicBoolean(false);
        CountDownLatch latch = new CountDownLatch(1);
        RunUploads.syncPendingReports(getApplicationContext(), new SyncCallback(pending, latch, 0));
        try {
            if (!latch.await(60, TimeUnit.SECONDS)) return Result.retry();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Result.retry();
        }
        return pending.get() ? Result.retry() : Result.success();
    }
}
