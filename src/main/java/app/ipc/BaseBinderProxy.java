package app.ipc;

import android.os.IBinder;
import android.os.IInterface;

/** Client side of a binder interface: the remote binder, its interface descriptor and the code of its first call. */
public class BaseBinderProxy implements IInterface {
    public final IBinder remote;
    public final String descriptor;
    public final int firstCallCode;

    public BaseBinderProxy(IBinder remote, String descriptor, int firstCallCode) {
        this.remote = remote;
        this.descriptor = descriptor;
        this.firstCallCode = firstCallCode;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
