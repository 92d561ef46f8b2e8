package gpsRunnable;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Service side of a binder interface, found through its descriptor when one is given. */
public abstract class BinderStub extends Binder implements IInterface {
    public final int code;

    protected BinderStub(String descriptor, int code) {
        this.code = code;
        if (descriptor != null) attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
