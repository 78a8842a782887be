/*
 * Splits a payload into a leading 4-byte little-endian value and a data block with the rest; a
 * length of 0xfc gives 0xf8 (248) data bytes.
 */
package galmerio;

import com.telnonex.support.ByteUtil;
import com.telnonex.support.Logger;

public class DataBlockRecord extends Record {
	
    private static final Logger LOG = Logger.forClass(Record.class);
	
	/** leading 4-byte value, followed by the data block */
	public int value;
	public final byte[] data;
	
	DataBlockRecord(final RecordHeader2 h) {
		super(h);
		data = new byte[Math.max(0, h.length-4)];
	}
	
	public DataBlockRecord() {
		super((byte)0x8b,0xfc);
		data = new byte[0xf8];
	}
	
	@Override
	protected void deserialize(final byte[] b, final int off) {
		value = ByteUtil.readIntLE(b,off);
		// The copy is capped by the bytes left in b after the value, so short input leaves the
		// tail of data unset.
		System.arraycopy(b,off+4,data,0,Math.min(data.length, Math.max(0, b.length-off-4)));
	}

	@Override
	protected void serialize(final byte[] b, final int off) {
		ByteUtil.writeIntLE(b,off,value);
		System.arraycopy(data,0,b,off+4,data.length);
	}

}
