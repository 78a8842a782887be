/*
 * Stores subtype 8 info records as two unsigned little-endian 16-bit values, the default and
 * maximum duration. They are read from consecutive offsets and written back in that order after
 * the parent header.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class InfoNap extends InfoRecord {

	public int           defaultDuration;
	public int           maxDuration;

	public InfoNap() {
		super( 8 );
	}

	InfoNap( int recordType, int subtype, int sizeCode, byte[] data, int index ) {
		super( 9, 8, sizeCode );
		assert (recordType == 9);
		assert (subtype == 8);

		this.defaultDuration = ByteUtil.readShortLE( data, index ) & 0xffff;
		// Reads at index + 2 instead of advancing index. With the body starting at 10, the two
		// values come from bytes 10-11 and 12-13.
		this.maxDuration = ByteUtil.readShortLE( data, index + 2 ) & 0xffff;
	}

	// Format data to byte stream.
	public int writeTo( byte[] data, int index ) {
		int originalIndex = index;
		index = super.writeTo( data, index );
		ByteUtil.writeShortLE( data, index, this.defaultDuration );
		index += 2;
		ByteUtil.writeShortLE( data, index, this.maxDuration );
		index += 2;
		assert (index - originalIndex == lengthOf( 9 ));
		return index;
	}

	public String toString() {
		return "INFO NAP: default duration: " + this.defaultDuration + " max duration: " + this.maxDuration;
	}
}
