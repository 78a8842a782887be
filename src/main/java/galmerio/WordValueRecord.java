/*
 * Holds one 2-byte little-endian value in a type-0xa0 record, read by deserialize and written back
 * by serialize.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class WordValueRecord extends Record {
	
	public int value;
	
	WordValueRecord(final RecordHeader2 h) {
		super(h);
	}
	
	public WordValueRecord() {
		super((byte)0xa0,2);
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
