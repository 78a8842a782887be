/*
 * Reads and writes four little-endian 4-byte fields in order, counter, timestamp, low, high,
 * filling the 16-byte record of type 0x87.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class PageInfoRecord extends Record {
	
	public int counter;
	public long timestamp;
	public int low;
	public int high;
	
	PageInfoRecord(final RecordHeader2 h) {
		super(h);
	}
	
	public PageInfoRecord() {
		super((byte)0x87,16);
	}
	
	@Override
	protected void deserialize(final byte[] b, int off) {
		counter = ByteUtil.readIntLE(b,off); off += 4;
		// Masking to 32 bits makes timestamp unsigned, so an int of -1 becomes 4294967295;
		// serialize casts back to int, restoring the same bytes.
		timestamp = ByteUtil.readIntLE(b,off); timestamp &= 0xffffffffl; off += 4;
		low = ByteUtil.readIntLE(b,off); off += 4;
		high = ByteUtil.readIntLE(b,off); off += 4;;
	}

	@Override
	protected void serialize(final byte[] b, int off) {
		ByteUtil.writeIntLE(b,off,counter); off += 4;
		ByteUtil.writeIntLE(b,off,(int)timestamp); off += 4;
		ByteUtil.writeIntLE(b,off,low); off += 4;
		ByteUtil.writeIntLE(b,off,high); off += 4;
	}

}
