/*
 * Defines a one-method Binder callback that delivers an integer code and a map across processes,
 * in the usual AIDL shape. Stub is the receiving side: onTransact unpacks transaction 1 and calls
 * the abstract onResult. asInterface returns the local object when the binder lives in this
 * process and otherwise wraps it in Proxy, which packs the same arguments into a Parcel and sends
 * them. Default is a no-op implementation.
 */
package com.huawei.hihealth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IBaseCallback extends IInterface {
    void onResult(int i, Map map) throws RemoteException;

    class Default implements IBaseCallback {
        @Override
        public final void onResult(int errorCode, Map result) {
        }

        @Override
        public final IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements IBaseCallback {
        private static final String DESCRIPTOR = "com.huawei.hihealth.IBaseCallback";
        static final int TRANSACTION_onResult = 1;

        @Override
        public abstract void onResult(int errorCode, Map result);

        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface on it returns the
            // object itself, letting asInterface skip the Proxy in-process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IBaseCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IBaseCallback)) {
                return new Proxy(obj);
            }
            return (IBaseCallback) iin;
        }

        @Override
        public final IBinder asBinder() {
            return this;
        }

        @Override
        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 1 is the onResult transaction; the interface query code answers with the
            // descriptor, and any other code goes to Binder's default handling.
            if (code != 1) {
                // 1598968902 = IBinder.INTERFACE_TRANSACTION
                if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Throws SecurityException if the caller's interface token differs; the arguments are
            // read in the order Proxy wrote them.
            data.enforceInterface(DESCRIPTOR);
            onResult(data.readInt(), data.readHashMap(getClass().getClassLoader()));
            reply.writeNoException();
            return true;
        }

        public static class Proxy implements IBaseCallback {
            public static IBaseCallback sDefaultImpl;
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.mRemote;
            }

            public final String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public final void onResult(int errorCode, Map result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeMap(result);
                    // If transact returns false and a default implementation is set, the call is
                    // handed to that local object instead; otherwise any exception written by the
                    // remote side is rethrown by readException.
                    if (this.mRemote.transact(1, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().onResult(errorCode, result);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static IBaseCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * The fallback can be set only once: a second call throws, and a null argument returns
         * false without setting anything.
         */
        public static boolean setDefaultImpl(IBaseCallback impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }
    }
}
