/*
 * Runs a foreground service that relays watch workout messages for one owner and one watch session
 * at a time. onStartCommand checks the intent's owner and its "watch:"-prefixed session id, then
 * tears down any earlier relay. It then creates a WatchSessionTracker, installs a MessageCallback
 * as the device manager's app listener, registers apps on known devices and posts the status task.
 * isRelayValid rechecks the claim, the installed listener and the token store, and any failed
 * check ends both the relay and the service. stopRelay is the one teardown path, shared with
 * onDestroy and every rejection.
 */
package com.example.relay_apk.service;

import app.task.DeferredTask;

import app.jaldaren.session.JaldaRenManager;
import app.jaldaren.session.VersionedValue;

import app.i18n.LanguageStrings;
import app.i18n.LanguageText;

import app.achievements.AppSupport;
import app.session.SessionManager;
import app.device.HudSessionManager;
import app.device.WatchSessionTracker;
import app.workout.CoachHelpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.example.relay_apk.run.RunRecordingService;
import com.garmin.android.connectiq.IQDevice;

import java.util.concurrent.CopyOnWriteArrayList;

import broadcast2.LocalBroadcastManager;

import relay.MessageCallback;

public class RelayService extends Service {
    public JaldaRenManager deviceManager;
    public HudSessionManager tokenStore;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on handler at the end of onStartCommand; stopRelay removes it along with every other
     * callback on that handler.
     */
    public final DeferredTask statusRunnable = new DeferredTask(28, this);
    public long lastUpdateTime = 0;
    public static final int ZERO_CODE = 0;
    /**
     * Set together with relaySession in onStartCommand and cleared together in stopRelay; both
     * null means no relay is running.
     */
    public MessageCallback relayListener;
    public WatchSessionTracker relaySession;
    /**
     * While false, isRelayValid skips the token-store session match; stopRelay resets it to false.
     */
    public boolean started;

    public final void broadcastStatus(String device, String status) {
        Intent intent = new Intent("com.example.relay_apk.STATUS_UPDATE");
        intent.putExtra("com.example.relay_apk.EXTRA_DEVICE", device);
        intent.putExtra("com.example.relay_apk.EXTRA_STATUS", status);
        // The field is read once into a local so that both extras come from the same tracker
        // object.
        WatchSessionTracker active = relaySession;
        if (active != null) {
            intent.putExtra("relay_owner", active.sessionId);
            intent.putExtra("relay_watch_session", active.watchId);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final void stopRelay() {
        // The queued status task is cancelled before session state is cleared, so it cannot run
        // against a half-torn-down relay.
        handler.removeCallbacksAndMessages(null);
        WatchSessionTracker active = relaySession;
        if (active != null) {
            // Marked inactive under the tracker's own lock, the same lock onStartCommand holds
            // when it reads this flag.
            synchronized (active) { active.active = false; }
            // The token store and the "stopped" broadcast are only notified when a session
            // existed, so a second stopRelay call sends nothing.
            tokenStore.onSessionEnd(relaySession.sessionId, relaySession.watchId);
            broadcastStatus("relay", "stopped");
        }
        if (deviceManager != null && relayListener != null) {
            VersionedValue appListeners = deviceManager.appListeners;
            synchronized (appListeners) {
                // The shared listener slot is cleared only if it still holds this service's
                // listener, so a listener that replaced it is left in place.
                if (appListeners.value == relayListener) appListeners.replace(null);
            }
        }
        relayListener = null;
        relaySession = null;
        started = false;
    }

    public final boolean isRelayValid() {
        WatchSessionTracker active = relaySession;
        if (active == null) return false;
        String owner = AppSupport.currentUserKey(new SessionManager(this));
        RunRecordingService recordingService = RunRecordingService.instance;
        // The session must still be claimable for the current user key, given whether the
        // recording service is running; otherwise the relay is torn down.
        if (active.claimSession(owner, CoachHelpers.isServiceRunning())) {
            MessageCallback listener = relayListener;
            boolean listenersCurrent;
            VersionedValue appListeners = deviceManager.appListeners;
            synchronized (appListeners) {
                listenersCurrent = listener != null && appListeners.value == listener;
            }
            if (listenersCurrent
                    && (!started || tokenStore.matchesSession(relaySession.sessionId, relaySession.watchId))) {
                return true;
            }
        }
        // Every failed check ends both the relay and the service, so a false result always means
        // the service is stopping.
        stopRelay();
        stopSelf();
        return false;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        int buildVersion = Build.VERSION.SDK_INT;
        // The channel is created before the notification is built so that startForeground has a
        // channel to post on; low importance keeps it silent.
        if (nm != null) nm.createNotificationChannel(new NotificationChannel("RelayServiceChannel", "手表运动转发", NotificationManager.IMPORTANCE_LOW));
        B.n_2 builder = new B.n_2(this, "RelayServiceChannel");
        builder.e = B.n_2.b(LanguageStrings.localize(LanguageText.app, "运动大师 · 手表运动"));
        builder.f = B.n_2.b(LanguageStrings.localize(LanguageText.app, "独立手表运动转发；手机记录开始后自动结束转发"));
        builder.t.icon = android.R.drawable.ic_dialog_info;
        Notification notification = builder.a();

        // From API 29 the service also names its foreground type (connected device); below that
        // startForeground is called with id 1 alone.
        if (buildVersion >= 29) {
            startForeground(1, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(1, notification);
        }

        // The managers are fetched after the service goes foreground; onStartCommand and stopRelay
        // dereference them and rely on onCreate having run.
        deviceManager = JaldaRenManager.getInstance(getApplicationContext());
        tokenStore = HudSessionManager.Companion.getInstance(getApplicationContext());
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null owner and session id, which the check below rejects.
        String owner = intent != null ? intent.getStringExtra("relay_owner") : null;
        String watchSessionId = intent != null ? intent.getStringExtra("relay_watch_session") : null;
        RunRecordingService recordingService = RunRecordingService.instance;
        // Rejected when the owner is not the current user, the session id is missing or lacks the
        // "watch:" prefix, or the recording service runs; for example, "watch:42" passes the
        // prefix test and "phone:42" stops the service.
        if (!AppSupport.isCurrentUser(new SessionManager(this), owner)
                || watchSessionId == null
                || !watchSessionId.startsWith("watch:")
                || CoachHelpers.isServiceRunning()) {
            stopRelay();
            stopSelf();
            return START_NOT_STICKY;
        }
        WatchSessionTracker current = relaySession;
        if (current != null) {
            boolean active;
            synchronized (current) { active = current.active; }
            // A repeated start for the same active owner and watch session returns early, keeping
            // the existing tracker and listener.
            if (active
                    && relaySession.sessionId.equals(owner)
                    && relaySession.watchId.equals(watchSessionId)) {
                return START_NOT_STICKY;
            }
        }
        // Any other start first tears down the previous relay, so at most one session and listener
        // exist.
        stopRelay();
        WatchSessionTracker session;
        // If the tracker constructor rejects its arguments, the service stops; the relay was
        // already cleared by the previous line.
        try { session = relaySession = new WatchSessionTracker(owner, watchSessionId); }
        catch (IllegalArgumentException ignored) { stopSelf(); return START_NOT_STICKY; }
        relayListener = new MessageCallback(this, session);
        if (!deviceManager.ready) deviceManager.initialize();

        JaldaRenManager manager = deviceManager;
        MessageCallback listener = relayListener;
        // The listener swap and device registration happen under the manager's lock; apps are
        // registered on devices only when the manager reports ready.
        synchronized (manager) {
            manager.appListeners.replace(listener);
            if (manager.ready) {
                for (IQDevice device : (CopyOnWriteArrayList<IQDevice>) manager.devices) {
                    manager.registerDeviceApps(device);
                }
            }
        }

        // The optional token is used only to reconnect a token store that is not ready yet.
        String qualerixToken = intent.getStringExtra("qualerix_token");
        if (qualerixToken != null && !tokenStore.isReady()) {
            tokenStore.reconnectIfAllowed(qualerixToken);
        }

        // The status task starts last, after the session and listener are in place.
        handler.post(statusRunnable);

        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onDestroy() {
        // Tearing the relay down here releases the shared listener slot even when the system
        // destroys the service.
        stopRelay();
        super.onDestroy();
    }
}
