/*
 * Parcelable that returns a Record from the service, with the same layout as Request: an int
 * length, then the bytes, parsed back with Record.parse.
 */
package galmerio;

import com.telnonex.support.Logger;

import android.os.Parcel;
import android.os.Parcelable;

public class Response implements Parcelable {

	private final Record response;
    private static final Logger LOG = Logger.forClass(Response.class);

	public Response(Record response) {
        this.response = response;
	}

	private Response(Parcel in) {
		byte[] bytes = new byte[readLength(in)];
		in.readByteArray(bytes);
		this.response = Record.parse(bytes);
	}

	private static int readLength(Parcel in) {
		int length = in.readInt();
		// A negative length, or one beyond the remaining parcel data, fails here rather than in
		// the allocation below.
		if (length < 0 || length > in.dataAvail()) {
			throw new IllegalArgumentException("Invalid response length: " + length);
		}
		return length;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		byte[] bytes = this.response.toBytes();
		dest.writeInt(bytes.length);
		// The length is written twice, once above and once inside writeByteArray; the reading side
		// relies on both agreeing.
		dest.writeByteArray(bytes, 0, bytes.length);
	}

    public static final Creator CREATOR = new ResponseCreator();

    public Record getResponse() {
        return response;
    }

    static final class ResponseCreator implements Creator<Response> {

        @Override
        public Response createFromParcel(Parcel in) {
            return new Response(in);
        }

        @Override
        public Response[] newArray(int size) {
            return new Response[size];
        }
    }
}
