// Stand-in for the binder interface ICustomCmdCallback: the companion app's custom-command result callback (in-process binder, no IPC marshalling).
package com.qualerix.sprite.aiapp.externalapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICustomCmdCallback extends IInterface {
    void onCustomCmdResult(String cmd, byte[] result) throws RemoteException;

    abstract class Stub extends Binder implements ICustomCmdCallback {
        public static final String DESCRIPTOR = "com.qualerix.sprite.aiapp.externalapp.ICustomCmdCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of another process gives null; AIDL-generated code wraps it in a Proxy.
         */
        public static ICustomCmdCallback asInterface(IBinder binder) {
            return binder == null ? null : (ICustomCmdCallback) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
