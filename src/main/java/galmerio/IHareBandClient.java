/*
 * Callback interface through which the service pushes ClientMessage objects to a client. On the
 * client, Stub.onTransact receives code 1 and calls onMessage. On the service side,
 * Stub.asInterface turns the received binder into the local implementation or a Proxy.
 * Proxy.onMessage marshals the message with the same token, null flag and code that onTransact
 * expects.
 */
package galmerio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHareBandClient extends IInterface {

	public void onMessage(ClientMessage message) throws RemoteException;

	abstract class Stub extends Binder implements IHareBandClient {

        public static IHareBandClient asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.telnonex.hareband.service.ipc.IHareBandClient");
                // queryLocalInterface finds the object only in the binder's own process; a binder
                // from another process is wrapped in a new Proxy.
                return iin != null && iin instanceof IHareBandClient ? (IHareBandClient) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.telnonex.hareband.service.ipc.IHareBandClient");
                    ClientMessage _arg0;
                    // A leading 0 stands for a null message, matching the flag written by
                    // Proxy.onMessage.
                    if (0 != data.readInt()) {
                        _arg0 = (ClientMessage) ClientMessage.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }

                    this.onMessage(_arg0);
                    reply.writeNoException();
                    return true;
                case 1598968902:
                    reply.writeString("com.telnonex.hareband.service.ipc.IHareBandClient");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IHareBandClient {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onMessage(ClientMessage message) throws RemoteException {
                // Both parcels come from Parcel's pool and are recycled in the finally block even
                // when transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.telnonex.hareband.service.ipc.IHareBandClient");
                    if (message != null) {
                        _data.writeInt(1);
                        message.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Flags 0 make this a synchronous call that blocks until the reply is written.
                    this.mRemote.transact(1, _data, _reply, 0);
                    // Rethrows here an exception the remote side wrote into the reply; after
                    // writeNoException it returns normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }
}
