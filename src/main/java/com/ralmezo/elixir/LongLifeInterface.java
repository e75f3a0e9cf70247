/*
 * Defines a Binder IPC contract with a single call that returns a string from a service. Stub is
 * the service side: a subclass supplies getServiceName, and onTransact decodes each incoming
 * transaction, checks the interface token, runs the call and writes the result into the reply. A
 * client passes the IBinder it receives to asInterface. Inside the same process this returns the
 * local object directly; otherwise it returns a Proxy that marshals the call into a Parcel and
 * sends it through transact. A default implementation can be registered once per process, and
 * Proxy uses it when the remote side does not handle the call.
 */
package com.ralmezo.elixir;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LongLifeInterface extends IInterface{
    public String getServiceName() throws RemoteException;


    public static abstract class Stub extends Binder implements LongLifeInterface{

        /**
         * The proxy writes this token into every request and the stub checks it, so both sides
         * must use the same string; it is also the answer to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.ralmezo.elixir.LongLifeInterface";

        /**
         * Construct the stub and attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an LongLifeInterface interface,
         * generating a proxy if needed.
         */
        public static LongLifeInterface asInterface(android.os.IBinder obj){
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the object registered by attachInterface only when the
            // binder lives in this process, so same-process callers skip Parcel marshalling
            // entirely.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof LongLifeInterface))) {
                return ((LongLifeInterface) iin);
            }
            return new Proxy(obj);
        }

        /**
         * Transaction code shared by Proxy.getServiceName and the matching case in onTransact; the
         * two must stay equal.
         */
        static final int TRANSACTION_getServiceName = 1;

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Descriptor queries are answered without enforcing the token, because the
                    // caller is asking what the token is.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getServiceName: {
                    // Reads the token written by writeInterfaceToken and throws if it differs, so
                    // a request meant for another interface never reaches getServiceName.
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getServiceName();
                    // The no-exception marker must come before the string, because the proxy calls
                    // readException and only then readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's own handling, which reports them as not
                    // handled.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements LongLifeInterface {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public String getServiceName() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the remote side did not handle the code; only in
                    // that case, and only when a default implementation is set, the call is
                    // answered locally.
                    if (!mRemote.transact(TRANSACTION_getServiceName, _data, _reply, 0) && getDefaultImpl() != null) {
                        return getDefaultImpl().getServiceName();
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Static, so it is shared by every Proxy; it is written only through
             * Stub.setDefaultImpl.
             */
            public static LongLifeInterface sDefaultImpl;

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }


        }

        /**
         * Set the default implementation, used when a remote transaction is not handled.
         * Throws if a default implementation was already set.
         */
        public static boolean setDefaultImpl(LongLifeInterface impl) {
            // Any call after a successful one throws, even with null; a null argument while
            // nothing is set returns false and leaves it unset.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /** Get the default implementation for AIDL interface methods. */
        public static LongLifeInterface getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Returns null from both methods, so it supplies no binder and no service name.
     */
    public static class Default implements LongLifeInterface {

        @Override
        public String getServiceName() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
