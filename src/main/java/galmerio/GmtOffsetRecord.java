package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Data record type 8; the offset is a signed 32-bit int.
 */
public class GmtOffsetRecord extends DataRecord {
	
	public int offset;
	
	public GmtOffsetRecord() {
		super(8);
	}
	
	GmtOffsetRecord(final int type, final int length, final byte[] data, int off) {
		super(8,length);
		assert type == 8;
		// not masked, so negative offsets stay negative.
		this.offset = ByteUtil.readIntLE(data,off);
	}
	
	@Override
	public int getPayloadSize() {
		return 6;
	}
	
	@Override
	public int writeTo(final byte[] b, int off) {
		off = super.writeTo(b,off);
		ByteUtil.writeIntLE(b,off,this.offset);
		off += 4;
		return off;
	}
	
	@Override
	public String toString() {
		return "GMT: offset: "+offset;
	}
	
}
