// Stand-in for the binder interface ICustomViewCallback: the companion app's custom-view (HUD) callback (in-process binder, no IPC marshalling).
package com.qualerix.sprite.aiapp.externalapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICustomViewCallback extends IInterface {
    void onCustomViewOpened() throws RemoteException;
    void onCustomViewUpdated() throws RemoteException;
    void onCustomViewError(int errorCode, String errorMessage) throws RemoteException;
    void onCustomViewIconsSent() throws RemoteException;
    void onCustomViewClosed() throws RemoteException;

    abstract class Stub extends Binder implements ICustomViewCallback {
        public static final String DESCRIPTOR = "com.qualerix.sprite.aiapp.externalapp.ICustomViewCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here; AIDL-generated code wraps such a binder
         * in a Proxy.
         */
        public static ICustomViewCallback asInterface(IBinder binder) {
            return binder == null ? null : (ICustomViewCallback) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
