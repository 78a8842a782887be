/*
 * Parcelable carrying one Record across Binder, written as an int length followed by the record's
 * bytes and rebuilt with Record.parse on the receiving side.
 */
package galmerio;

import android.os.Parcel;
import android.os.Parcelable;

public class Request implements Parcelable {

	public final Record getRequest() {
		return request;
	}

	private final Record request;

	public Request(Record request) {
		this.request = request;
	}

	private Request(Parcel in) {
		byte[] bytes = new byte[readLength(in)];
		in.readByteArray(bytes);
		this.request = Record.parse(bytes);
	}

	private static int readLength(Parcel in) {
		int length = in.readInt();
		// Rejects a bad length before any array is allocated: 40 with 20 bytes left throws
		// IllegalArgumentException.
		if (length < 0 || length > in.dataAvail()) {
			throw new IllegalArgumentException("Invalid request length: " + length);
		}
		return length;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		byte[] bytes = this.request.toBytes();
		dest.writeInt(bytes.length);
		// writeByteArray also writes its own length, which readByteArray checks against the array
		// sized from the first int.
		dest.writeByteArray(bytes, 0, bytes.length);
	}

    public static final Creator CREATOR = new RequestCreator();

    static final class RequestCreator implements Creator<Request> {

        @Override
        public Request createFromParcel(Parcel in) {
            return new Request(in);
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    }
}
