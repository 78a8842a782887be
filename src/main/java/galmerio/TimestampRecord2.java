package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * 16-byte body of four 32-bit fields; type 0x87.
 */
public class TimestampRecord2 extends Record {
	
	public int counter;
	public long timestamp;
	public int low;
	public int high;
	
	TimestampRecord2(final RecordHeader2 h) {
		super(h);
	}
	
	public TimestampRecord2() {
		super((byte)0x87,16);
	}
	
	@Override
	protected void deserialize(final byte[] b, int off) {
		counter = ByteUtil.readInt(b,off); off += 4;
		// read as unsigned: 0xFFFFFFFF becomes 4294967295, not -1.
		timestamp = ByteUtil.readInt(b,off); timestamp &= 0xffffffffl; off += 4;
		low = ByteUtil.readInt(b,off); off += 4;
		high = ByteUtil.readInt(b,off); off += 4;;
	}

	@Override
	protected void serialize(final byte[] b, int off) {
		ByteUtil.writeInt(b,off,counter); off += 4;
		// the cast writes the low 32 bits back, so unsigned values round-trip.
		ByteUtil.writeInt(b,off,(int)timestamp); off += 4;
		ByteUtil.writeInt(b,off,low); off += 4;
		ByteUtil.writeInt(b,off,high); off += 4;
	}

}
