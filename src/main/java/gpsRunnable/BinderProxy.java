package gpsRunnable;

import android.os.IBinder;
import android.os.IInterface;

/** Client side of a binder interface: the remote binder, its interface descriptor and a code. */
public class BinderProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;
    public final int code;

    public BinderProxy(IBinder remote, String descriptor, int code) {
        this.remote = remote;
        this.descriptor = descriptor;
        this.code = code;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
