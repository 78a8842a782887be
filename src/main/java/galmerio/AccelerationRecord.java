/*
 * Holds one type-1 sample, a signed microsecond time and three 16-bit axis readings, parsed from
 * little-endian bytes by the package constructor and written back by writeTo after the inherited
 * part.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class AccelerationRecord extends DataRecord {
	
	public int relTimeUs;
	public final int[] axes = new int[3];
	
	public AccelerationRecord() {
		super(1);
	}
	
	AccelerationRecord(final int type, final int length, final byte[] data, int off) {
		super(1,length);
		assert type == 1;
		this.relTimeUs = ByteUtil.readIntLE(data,off);
		off += 4;
		// Masking keeps each axis in 0..65535, so bytes FF FF read as 65535, not -1.
		this.axes[0] = ByteUtil.readShortLE(data,off) & 0xffff;
		off += 2;
		this.axes[1] = ByteUtil.readShortLE(data,off) & 0xffff;
		off += 2;
		this.axes[2] = ByteUtil.readShortLE(data,off) & 0xffff;
	}
	
	@Override
	public int getPayloadSize() {
		return 12;
	}
	
	@Override
	public int writeTo(final byte[] b, int off) {
		// The inherited writeTo runs first and returns the offset where these fields go.
		off = super.writeTo(b,off);
		ByteUtil.writeIntLE(b,off,this.relTimeUs);
		off += 4;
		ByteUtil.writeShortLE(b,off,this.axes[0]);
		off += 2;
		ByteUtil.writeShortLE(b,off,this.axes[1]);
		off += 2;
		ByteUtil.writeShortLE(b,off,this.axes[2]);
		off += 2;
		return off;
	}

	@Override
	public String toString() {
		return "ACC: relTimeUs: "+relTimeUs+" x: "+axes[0]+" y: "+axes[1]+" z: "+axes[2];
	}
	
}
