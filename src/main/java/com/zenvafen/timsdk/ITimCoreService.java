/*
 * Binder interface for a messaging core service. Its Stub unpacks incoming transactions and calls
 * the matching method on the implementing service. Transaction codes 1 to 5 map to sendMessage2,
 * connect, registerCallback, unregisterCallback and setDebugEnabled. Each case checks the
 * interface token, reads arguments in a fixed order and writes a no-exception header to the reply,
 * so a caller must write its parcel in exactly the layout that case reads.
 */
package com.zenvafen.timsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITimCoreService extends IInterface {
    void connect(String host, int port) throws RemoteException;

    boolean sendMessage2(MqttCustomMessage message) throws RemoteException;

    void registerCallback(ITimCoreServiceCallback callback) throws RemoteException;

    void unregisterCallback(ITimCoreServiceCallback callback) throws RemoteException;

    void setDebugEnabled(boolean enabled) throws RemoteException;

    public abstract static class Stub extends Binder implements ITimCoreService {
        public Stub() {
            // The object is registered under the descriptor string, so queryLocalInterface with
            // the same string returns it directly within the same process.
            this.attachInterface(this, "com.zenvafen.timsdk.ITimCoreService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes do not follow the order of the declarations: 1 is sendMessage2 and 2 is
            // connect.
            switch(code) {
                case 1:
                    data.enforceInterface("com.zenvafen.timsdk.ITimCoreService");
                    MqttCustomMessage message;
                    // A leading int tells whether a message follows. Nonzero means a parceled
                    // message comes next; 0 means null is passed to sendMessage2.
                    if (0 != data.readInt()) {
                        message = MqttCustomMessage.CREATOR.createFromParcel(data);
                    } else {
                        message = null;
                    }

                    boolean result = this.sendMessage2(message);
                    // Reply layout: the no-exception header, the boolean result as an int, then a
                    // presence flag and the message written back, so changes made by sendMessage2
                    // reach the caller.
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    if (message != null) {
                        reply.writeInt(1);
                        message.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 2:
                    data.enforceInterface("com.zenvafen.timsdk.ITimCoreService");
                    String host = data.readString();
                    // host is read before port, so the caller must write them in that order.
                    int port = data.readInt();
                    this.connect(host, port);
                    reply.writeNoException();
                    return true;
                case 3: {
                    data.enforceInterface("com.zenvafen.timsdk.ITimCoreService");
                    // The strong binder from the parcel is wrapped as a callback interface before
                    // it is handed to the implementation.
                    ITimCoreServiceCallback callback = ITimCoreServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.zenvafen.timsdk.ITimCoreService");
                    ITimCoreServiceCallback callback = ITimCoreServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case 5:
                    data.enforceInterface("com.zenvafen.timsdk.ITimCoreService");
                    // Booleans travel as ints, and any nonzero value enables debugging.
                    boolean enabled = 0 != data.readInt();
                    this.setDebugEnabled(enabled);
                    reply.writeNoException();
                    return true;
                // This code is answered with the descriptor string alone, without enforceInterface
                // and without the no-exception header.
                case 1598968902:
                    reply.writeString("com.zenvafen.timsdk.ITimCoreService");
                    return true;
                default:
                    // Codes not listed here fall through to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
