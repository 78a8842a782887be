/*
 * Holds one 2-byte little-endian value in a type-0x91 record, read by deserialize and written back
 * by serialize.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class ValueRecord extends Record {
	
	public int value;
	
	ValueRecord(final RecordHeader2 h) {
		super(h);
	}
	
	public ValueRecord() {
		super((byte)0x91,2);
	}
	
	@Override
	protected void deserialize(final byte[] b, final int off) {
		value = ByteUtil.readShortLE(b,off);
	}
	
	@Override
	protected void serialize(final byte[] b, final int off) {
		ByteUtil.writeShortLE(b,off,value);
	}

}
