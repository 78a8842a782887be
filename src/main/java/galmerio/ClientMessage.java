/*
 * Parcelable that carries one PayloadWrapper across Binder as its serialized bytes, preceded by
 * their length.
 */
package galmerio;

import android.os.Parcel;
import android.os.Parcelable;

public final class ClientMessage implements Parcelable {

    private PayloadWrapper payload;

    public ClientMessage(PayloadWrapper payload) {
        this.payload = payload;
    }

    public final PayloadWrapper getPayload() {
        return payload;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        byte[] bytes = this.payload.toBytes();
        // The length travels as a single byte, and the private constructor reads it back with
        // readByte to size the array before readByteArray.
        out.writeByte((byte) bytes.length);
        out.writeByteArray(bytes);
    }

    public static final Creator CREATOR = new Creator() {
        public ClientMessage createFromParcel(Parcel in) {
            return new ClientMessage(in);
        }

        public ClientMessage[] newArray(int size) {
            return new ClientMessage[size];
        }
    };

    private ClientMessage(Parcel in) {
        try {
            int payload_size = in.readByte();
            byte[] bytes = new byte[payload_size];
            in.readByteArray(bytes);

            this.payload = new PayloadWrapper();
            this.payload.parse(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
