package gms.telemetry.client;

import android.os.IBinder;

import gpsRunnable.BinderProxy;

/** Binder proxy of the Play services client notification service. */
public final class NotificationService extends BinderProxy {
    public NotificationService(IBinder remote) {
        super(remote, "com.google.android.gms.common.internal.service.IClientNotificationService", 1);
    }
}
