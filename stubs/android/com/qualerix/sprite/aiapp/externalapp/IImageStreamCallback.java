// Stand-in for the binder interface IImageStreamCallback: the companion app's camera-image callback (in-process binder, no IPC marshalling).
package com.qualerix.sprite.aiapp.externalapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IImageStreamCallback extends IInterface {
    void onImageReceived(byte[] imageData) throws RemoteException;
    void onImageError(int errorCode, String errorMessage) throws RemoteException;

    abstract class Stub extends Binder implements IImageStreamCallback {
        public static final String DESCRIPTOR = "com.qualerix.sprite.aiapp.externalapp.IImageStreamCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of another process gives null; AIDL-generated code wraps it in a Proxy.
         */
        public static IImageStreamCallback asInterface(IBinder binder) {
            return binder == null ? null : (IImageStreamCallback) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
