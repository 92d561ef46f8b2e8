// Stand-in for the binder interface IAudioStreamCallback: the companion app's microphone-stream callback (in-process binder, no IPC marshalling).
package com.qualerix.sprite.aiapp.externalapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAudioStreamCallback extends IInterface {
    void onAudioStreamStateChanged(boolean isStreaming) throws RemoteException;
    void onAudioReceived(byte[] audioData, int offset, int length) throws RemoteException;
    void onAudioError(int errorCode, String errorMessage) throws RemoteException;

    abstract class Stub extends Binder implements IAudioStreamCallback {
        public static final String DESCRIPTOR = "com.qualerix.sprite.aiapp.externalapp.IAudioStreamCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here; AIDL-generated code wraps it in a Proxy.
         */
        public static IAudioStreamCallback asInterface(IBinder binder) {
            return binder == null ? null : (IAudioStreamCallback) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
