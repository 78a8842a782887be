/*
 * Service-side Binder interface for the band: a client registers a callback, unregisters, starts,
 * stops, and trades a Request for a Response. Stub.onTransact picks the call by transaction code
 * and checks the interface token. It then unmarshals any argument, invokes the matching abstract
 * method on the implementing service and writes the reply. The callback binder passed to register
 * is wrapped by IHareBandClient.Stub.asInterface.
 */
package galmerio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHareBand extends IInterface {

	public void register(IHareBandClient client);

	public void unregister();

	public void start();

	public void stop();

	public Response request(Request request);

    abstract class Stub extends Binder implements IHareBand {

        public Stub() {
            // attachInterface makes queryLocalInterface with this descriptor return this object to
            // callers in the same process.
            this.attachInterface(this, "com.telnonex.hareband.service.ipc.IHareBand");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Codes 1 to 5 select register, unregister, start, stop and request; the calling
                // side must use the same numbering and descriptor.
                case 1:
                    data.enforceInterface("com.telnonex.hareband.service.ipc.IHareBand");
                    // The strong binder read here becomes the local callback object, a Proxy, or
                    // null for a null binder.
                    this.register(IHareBandClient.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.telnonex.hareband.service.ipc.IHareBand");
                    this.unregister();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.telnonex.hareband.service.ipc.IHareBand");
                    this.start();
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.telnonex.hareband.service.ipc.IHareBand");
                    this.stop();
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.telnonex.hareband.service.ipc.IHareBand");
                    Request _arg0;
                    // A leading int of 0 means the Request is null; any other value means a
                    // parcelled Request follows.
                    if (0 != data.readInt()) {
                        _arg0 = (Request) Request.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }

                    Response _result = this.request(_arg0);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // A leading 1 marks a non-null Response. Flag 1 is
                        // Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                // This is IBinder.INTERFACE_TRANSACTION: it replies with the descriptor without
                // checking a token.
                case 1598968902:
                    reply.writeString("com.telnonex.hareband.service.ipc.IHareBand");
                    return true;
                default:
                    // Unknown codes go to Binder's default handling, which returns false for them.
                    return super.onTransact(code, data, reply, flags);
            }
        }

    }
}
