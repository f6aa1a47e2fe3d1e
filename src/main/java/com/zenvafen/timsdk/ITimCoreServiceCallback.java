/*
 * Defines a Binder IPC contract through which one component asks another to send an
 * MqttCustomMessage, to report whether it is connected and to list pending ids. The serving side
 * subclasses the nested stub. Its onTransact checks the interface token, reads the arguments from
 * the incoming Parcel, calls the matching abstract method and writes the result back. asInterface
 * gives callers either the local object, when the binder lives in the same process, or a proxy
 * that packs each call into a Parcel under the same transaction code. Both sides must therefore
 * agree on DESCRIPTOR and on codes 1 to 3.
 */
package com.zenvafen.timsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITimCoreServiceCallback extends IInterface{
    boolean sendMessage(MqttCustomMessage msg) throws RemoteException;
    boolean isConnected() throws RemoteException;
    String[] getPendingIds() throws RemoteException;

    /**
     * Serving-side base class. A subclass supplies the three methods and this class turns incoming
     * transactions into calls on them.
     */
    abstract class Stub extends Binder implements ITimCoreServiceCallback{
        private static final String DESCRIPTOR = "com.zenvafen.timsdk.ITimCoreServiceCallback";
        /**
         * The proxy sends these codes and onTransact dispatches on them, so renumbering one side
         * alone would route calls to the wrong method.
         */
        static final int TRANSACTION_sendMessage = 1;
        static final int TRANSACTION_isConnected = 2;
        static final int TRANSACTION_getPendingIds = 3;
        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface
            // return it directly to in-process callers instead of wrapping it in a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns the proxies' shared fallback. It is null unless assigned, and proxies consult it
         * only when transact returns false.
         */
        public static ITimCoreServiceCallback getDefaultImpl() {
            return TimCoreServiceCallbackProxy.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_sendMessage:
                    data.enforceInterface(DESCRIPTOR);
                    MqttCustomMessage _arg0;
                    // A leading int marks null: 0 means no message was sent, and any other value
                    // means a parcelled MqttCustomMessage follows. This matches the
                    // writeInt(1)/writeInt(0) in the proxy.
                    if (0 != data.readInt()) {
                        _arg0 = MqttCustomMessage.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    boolean _result = this.sendMessage(_arg0);
                    // The order of writes is the wire format: the proxy calls readException before
                    // reading the value, so the no-exception marker must come first.
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_isConnected:
                    data.enforceInterface(DESCRIPTOR);
                    boolean res = this.isConnected();
                    reply.writeNoException();
                    reply.writeInt(res ? 1 : 0);
                    return true;
                case TRANSACTION_getPendingIds:
                    data.enforceInterface(DESCRIPTOR);
                    String[] ids = this.getPendingIds();
                    reply.writeNoException();
                    reply.writeStringArray(ids);
                    return true;
                // This is the framework's descriptor query, answered without enforceInterface
                // because the caller sends no token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            // Codes not handled above fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static ITimCoreServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof ITimCoreServiceCallback) {
                return (ITimCoreServiceCallback) iInterface;
            }
            // The binder belongs to another process, or no matching local object exists, so calls
            // must be marshalled.
            return new TimCoreServiceCallbackProxy(binder);
        }

        private static class TimCoreServiceCallbackProxy implements ITimCoreServiceCallback {
            private IBinder remote;

            TimCoreServiceCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean sendMessage(MqttCustomMessage msg) throws RemoteException {
                // Both Parcels come from the pool. The finally block recycles them on every path,
                // including the fallback return and any thrown exception.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (msg != null) {
                        _data.writeInt(1);
                        msg.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flag 0 makes this a two-way call that waits for the reply. If transact
                    // returns false and no default implementation is set, execution still reaches
                    // readException below.
                    boolean _status = this.remote.transact(TRANSACTION_sendMessage, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().sendMessage(msg);
                    }
                    // readException rethrows any exception the stub reported. Only then is the int
                    // read, where any nonzero value means true.
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.remote.transact(TRANSACTION_isConnected, _data, _reply, 0);
                    // Same fallback rule as sendMessage, written the other way round: the reply is
                    // read unless the call was unhandled and a default implementation exists.
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        _result = 0 != _reply.readInt();
                    } else {
                        return Stub.getDefaultImpl().isConnected();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String[] getPendingIds() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = this.remote.transact(TRANSACTION_getPendingIds, _data, _reply, 0);
                    if (_status || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        // createStringArray returns null when the stub wrote a null array, so
                        // callers can receive null as well as an empty array.
                        _result = _reply.createStringArray();
                    } else {
                        return Stub.getDefaultImpl().getPendingIds();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Static fallback shared by every proxy instance. Nothing here assigns it, so by
             * default it stays null.
             */
            public static ITimCoreServiceCallback sDefaultImpl;
        }
    }
}
