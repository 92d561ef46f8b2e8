// Stand-in for the binder interface IDeviceStatusCallback: the companion app's glasses-status callback (in-process binder, no IPC marshalling).
package com.qualerix.sprite.aiapp.externalapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDeviceStatusCallback extends IInterface {
    void onDeviceInfoNotifiy(String deviceInfo) throws RemoteException;
    void onWearingStatusNotify(boolean wearing) throws RemoteException;
    void onDeviceConnectChanged(boolean connected) throws RemoteException;
    void onDisconnectByServer() throws RemoteException;
    void onCurrentScenesNotify(String currentScenes) throws RemoteException;

    abstract class Stub extends Binder implements IDeviceStatusCallback {
        public static final String DESCRIPTOR = "com.qualerix.sprite.aiapp.externalapp.IDeviceStatusCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here; AIDL-generated code wraps such a binder
         * in a Proxy instead.
         */
        public static IDeviceStatusCallback asInterface(IBinder binder) {
            return binder == null ? null : (IDeviceStatusCallback) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
