package gms.telemetry.client;

import android.os.IBinder;

import gpsRunnable.BinderProxy;

/** Binder proxy of the Play services client telemetry service. */
public final class TelemetryService extends BinderProxy {
    public TelemetryService(IBinder remote) {
        super(remote, "com.google.android.gms.common.internal.service.IClientTelemetryService", 1);
    }
}
