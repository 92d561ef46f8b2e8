package com.example.relay_apk.push;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.plan.RequestCallback;
import app.workout.ActivityTypes;

import com.example.relay_apk.R;

import java.time.Instant;

import org.json.JSONObject;

import push.PushPayloads;
import push.PushStateStore;

/**
 * Handles one received remote push: checks it against the current registration, fetches its
 * content and shows it as a notification that opens {@link PushOpenActivity}.
 */
public class PushReceiveWorker extends Worker {
    public static final String TAG = "coach_remote_push";
    static final String CHANNEL = "coach_remote_push";

    public PushReceiveWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Queues the handling of a push with its id and nonce, under the tag that disabling cancels. */
    public static void enqueue(Context context, String pushId, String nonce) {
        Data input = new Data.Builder().putString("push_id", pushId).putString("nonce", nonce).build();
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(PushReceiveWorker.class)
                .setInputData(input).addTag(TAG).build());
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String pushId = getInputData().getString("push_id");
        String nonce = getInputData().getString("nonce");
        PushStateStore store = new PushStateStore(context);
        RequestCallback registration = store.loadRegistration();
        // A push for another account or an earlier registration, or one already shown, is dropped.
        if (registration == null || pushId == null) {
            return Result.success();
        }
        JSONObject payload;
        try {
            payload = PushPayloads.load(registration, pushId, false);
        } catch (Exception e) {
            return Result.retry();
        }
        if (!store.markShown(registration, nonce)) {
            return Result.success();
        }
        if (!isCurrentPush(registration, pushId, payload) || !store.bindingMatches(registration)
                || !notificationsEnabled(context)) {
            return Result.success();
        }
        JSONObject episode = payload.optJSONObject("episode");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "教练关怀",
                NotificationManager.IMPORTANCE_DEFAULT));
        // Its own action per push, so each notification keeps its own pending intent and push id.
        Intent open = new Intent(context, PushOpenActivity.class).setAction("com.example.relay_apk.PUSH_OPEN." + pushId)
                .putExtra("push_id", pushId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent tap = PendingIntent.getActivity(context, PushOpenActivity.requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(TAG + ":" + pushId, 1, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("教练关怀")
                .setContentText(episode == null ? "" : episode.optString("summary"))
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build());
        return Result.success();
    }

    /** True when the system lets this app post notifications. */
    public static boolean notificationsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * The payload belongs to this push and this registration's binding, and names a coach episode
     * with its id.
     */
    public static boolean isValidPayload(RequestCallback registration, String pushId, JSONObject payload) {
        if (registration == null || pushId == null || payload == null) return false;
        JSONObject episode = payload.optJSONObject("episode");
        return pushId.equals(payload.optString("push_id"))
                && registration.owner.equals(payload.optString("binding_id"))
                && !payload.optString("episode_id").isEmpty()
                && episode != null;
    }

    /** A valid payload that has not expired. */
    public static boolean isCurrentPush(RequestCallback registration, String pushId, JSONObject payload) {
        if (!isValidPayload(registration, pushId, payload)) return false;
        try {
            return Instant.parse(payload.getString("expires_at")).isAfter(Instant.now());
        } catch (Exception e) {
            return false;
        }
    }

    /** A current push whose episode is about a sport the coach serves. */
    public static boolean shouldOpenCoach(RequestCallback registration, String pushId, JSONObject payload) {
        return isCurrentPush(registration, pushId, payload)
                && ActivityTypes.supportedTypes.contains(payload.optJSONObject("episode").optString("sport"));
    }
}
