/*
 * Maps a 24-byte record of type 0x85 onto a Bucket: start and end, then four values, each a
 * little-endian 4-byte int, read and written in the same order.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class CalibrationRecord extends Record {
	
	public Bucket calibration;
	
	CalibrationRecord(final RecordHeader2 h) {
		super(h);
		// deserialize fills this Bucket in place, so it must exist before decoding.
		calibration = new Bucket();
	}
	
	public CalibrationRecord() {
		super((byte)0x85,24);
	}
	
	@Override
	protected void deserialize(final byte[] b, int off) {
		calibration.start = ByteUtil.readIntLE(b,off); off += 4;
		calibration.end = ByteUtil.readIntLE(b,off); off += 4;
		for ( int i = 0; i < 4; i++ ) {
			calibration.values[i] = ByteUtil.readIntLE(b,off); off += 4;
		}
	}
	
	@Override
	protected void serialize(final byte[] b, int off) {
		ByteUtil.writeIntLE(b,off,calibration.start); off += 4;
		ByteUtil.writeIntLE(b,off,calibration.end); off += 4;
		for ( int i = 0; i < 4; i++ ) {
			ByteUtil.writeIntLE(b,off,calibration.values[i]); off += 4;
		}
	}

}
