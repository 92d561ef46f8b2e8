// Stand-in for the binder interface IAiEventCallback: the companion app's AI-assistant event callback (in-process binder, no IPC marshalling).
package com.qualerix.sprite.aiapp.externalapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAiEventCallback extends IInterface {
    void onAiKeyDown() throws RemoteException;
    void onAiKeyUp() throws RemoteException;
    void onAiExit() throws RemoteException;
    void onInterruptAiWake(boolean interruptWake) throws RemoteException;
    void onGlassAppResumeChange(String packageName, String activityName) throws RemoteException;

    abstract class Stub extends Binder implements IAiEventCallback {
        public static final String DESCRIPTOR = "com.qualerix.sprite.aiapp.externalapp.IAiEventCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here; AIDL-generated code wraps such a binder
         * in a Proxy.
         */
        public static IAiEventCallback asInterface(IBinder binder) {
            return binder == null ? null : (IAiEventCallback) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
