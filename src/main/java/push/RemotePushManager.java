/*
 * Static entry points for remote push: setting up the messaging library, summarising state for the
 * settings screen, turning push off, and handing fresh tokens to background registration.
 * Background tasks queued here share one single-thread executor, so they run one at a time in
 * submission order. disable and describeStatus read and edit the PushStateStore preferences
 * directly under PushStateStore.LOCK, so they see the same state that the store's own methods
 * guard.
 */
package push;

import app.task.BindingWorker;

import app.dispatch.DispatchRunnable;

import app.plan.RequestCallback;

import app.setup.ActivityClickListener;
import app.setup.DialogHelper;

import routeLabel.DialogShowListener;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.text.format.DateFormat;

import app.journey.TextJoiner;

import com.example.relay_apk.push.PushReceiveWorker;
import com.example.relay_apk.ui.ActionRunnable;
import com.example.relay_apk.ui.RunShareHelper;
import com.google.firebase.messaging.FirebaseMessaging;

import app.session.Account;
import app.session.SessionManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class RemotePushManager {
    /**
     * One worker thread, also used by the settings screen, so queued tasks never overlap.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Returns true only when consent no longer needs accepting, the availability check returns 0,
     * and initialisation either already happened (the instances list is non-empty) or succeeds. A
     * RuntimeException from the required-value checks or from initialisation yields false.
     */
    public static boolean ensureRegistered(Context context) {
        if (!RunShareHelper.needsConsentAccepted(context)
                && app.ui.PhotoTask.instance.checkAvailability(context, app.ui.BluetoothAction.minimumVersion) == 0) {
            try {
                if (DialogHelper.instances().isEmpty()) {
                    DialogShowListener.requireNotEmpty("YOUR_FIREBASE_APP_ID", "ApplicationId must be set.");
                    DialogShowListener.requireNotEmpty("YOUR_FIREBASE_API_KEY", "ApiKey must be set.");
                    DialogHelper.initialize(
                            context,
                            new ActivityClickListener(
                                    "YOUR_FIREBASE_APP_ID",
                                    "YOUR_FIREBASE_API_KEY",
                                    null,
                                    null,
                                    "YOUR_GCM_SENDER_ID",
                                    null,
                                    "YOUR_FIREBASE_PROJECT_ID"));
                }
                return true;
            } catch (RuntimeException ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Builds multi-line status text from local state only. The server line comes from the last
     * saved status and is shown only when that status belongs to the current account and epoch;
     * otherwise the line says no online check has been done.
     */
    public static String describeStatus(Context context) {
        PushStateStore prefs = new PushStateStore(context);
        StringBuilder builder = new StringBuilder()
                .append(app.ui.PhotoTask.instance.checkAvailability(context, app.ui.BluetoothAction.minimumVersion) == 0
                        ? "可登记 Google 系统推送；实际送达仍取决于网络和系统设置"
                        : "本机 Google 推送服务不可用；尚未配置厂商通道，站内关怀照常可用")
                .append("\n系统通知：")
                .append(PushReceiveWorker.notificationsEnabled(context) ? "已允许" : "未允许")
                .append("\n本人远程开关：")
                .append(prefs.isWanted() ? "已开启" : "未开启"
                ).append("\n本机登记：").append(
                        prefs.loadRegistration() == null ? "当前账号尚未登记" : "当前账号已登记；不代表送达"
                ).append("\n");
        String serverStatus;
        // Locking keeps the owner, epoch and flags consistent with a single saveStatus commit.
        synchronized (PushStateStore.LOCK) {
            Account current = Account.current(prefs.tokenProvider);
            if (current == null
                    || prefs.prefs.getLong("status_owner", 0L) != current.id
                    || !current.epoch.equals(prefs.prefs.getString("status_epoch", ""))) {
                serverStatus = "服务器状态：尚未联网核对";
            } else {
                // saveStatus only stores positive times, so a shown status always has a real check
                // time; DateFormat renders it in the device's time zone.
                long checked = prefs.prefs.getLong("status_checked_at", 0L);
                serverStatus = "服务器状态："
                        + (!prefs.prefs.getBoolean("server_configured", false)
                                ? "尚未配置"
                                : prefs.prefs.getBoolean("server_send_enabled", false)
                                        ? "已启用发送；实际收件未验证"
                                        : "发送关闭")
                        + "（上次核对 "
                        + DateFormat.format("MM-dd HH:mm", checked)
                        + "）";
            }
        }
        return TextJoiner.join(
                builder,
                serverStatus,
                "\n站内消息：登录后联网可查看；不属于远程推送\n" +
                        "每课提醒：本人已确认预约后在手机本地安排，到时在线复核；不属于远程推送"
        );
    }

    /**
     * Turns push off for this device. The stored flags are committed first under the lock, and
     * only then are notifications, queued work and auto-init cleared. Each cleanup step swallows
     * its own RuntimeException so one failure does not skip the rest; only a failed commit
     * propagates.
     */
    public static void disable(Context context) {
        Context appContext = context.getApplicationContext();
        PushStateStore prefs = new PushStateStore(appContext);
        RequestCallback registration;
        synchronized (PushStateStore.LOCK) {
            // Read before the wipe, because loadRegistration returns null once wanted is false and
            // the binding is removed.
            registration = prefs.loadRegistration();
            // 同步提交，失败时抛出异常。
            if (!prefs.prefs
                    .edit()
                    .putBoolean("wanted", false)
                    .putLong("generation", prefs.prefs.getLong("generation", 0L) + 1L)
                    .remove("binding")
                    .remove("owner")
                    .remove("epoch")
                    .remove("provider_hash")
                    .remove("shown_v1")
                    .remove("status_owner")
                    .remove("status_epoch")
                    .remove("status_checked_at")
                    .remove("server_configured")
                    .remove("server_send_enabled")
                    .commit()) {
                throw new IllegalStateException("push_state_unavailable");
            }
        }
        // 撤回已显示的远程通知和本机待处理任务。
        try {
            NotificationManager notifications =
                    (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notifications != null) {
                for (StatusBarNotification notification : notifications.getActiveNotifications()) {
                    // Only notifications whose tag starts with coach_remote_push: are cancelled;
                    // the app's other notifications stay.
                    if (notification.getTag() != null
                            && notification.getTag().startsWith("coach_remote_push:")) {
                        notifications.cancel(notification.getTag(), notification.getId());
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        try {
            BindingWorker.get(appContext).cancelTag("coach_remote_push");
        } catch (RuntimeException ignored) {
        }
        try {
            // Auto-init is changed only when an app instance exists; the catch covers any error
            // either way.
            if (!DialogHelper.instances().isEmpty()) {
                FirebaseMessaging.getInstance().setAutoInitEnabled(false);
            }
        } catch (RuntimeException ignored) {
        }
        if (registration != null) {
            // The registration saved before the wipe, if any, is handed to a task on the shared
            // executor after local state is already off.
            executor.execute(new DispatchRunnable(25, registration));
        }
    }

    /**
     * Drops the token unless the target account is still active and push is wanted. Otherwise it
     * queues the registration task and passes the notifier through, which may be null.
     */
    public static void syncToken(Context context, String token, StatusPoster notifier, Account target) {
        PushStateStore prefs = new PushStateStore(context);
        if (target != null && target.isActive(new SessionManager(context)) && prefs.isWanted()) {
            executor.execute(new ActionRunnable(prefs, target, token, notifier, context, 11));
        }
    }
}
