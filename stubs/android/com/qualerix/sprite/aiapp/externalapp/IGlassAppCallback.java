// Stand-in for the binder interface IGlassAppCallback: the companion app's glasses-app callback (in-process binder, no IPC marshalling).
package com.qualerix.sprite.aiapp.externalapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IGlassAppCallback extends IInterface {
    void onInstallAppResult(boolean success) throws RemoteException;
    void onUnInstallAppResult(boolean success) throws RemoteException;
    void onOpenAppResult(boolean success) throws RemoteException;
    void onQueryAppResult(String packageName, boolean installed) throws RemoteException;
    void onStopAppResult(boolean success) throws RemoteException;

    abstract class Stub extends Binder implements IGlassAppCallback {
        public static final String DESCRIPTOR = "com.qualerix.sprite.aiapp.externalapp.IGlassAppCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here; AIDL-generated code wraps such a binder
         * in a Proxy instead.
         */
        public static IGlassAppCallback asInterface(IBinder binder) {
            return binder == null ? null : (IGlassAppCallback) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
