/*
 * Holds a type-10 pair of unsigned 16-bit counts, cadence then step count, read little-endian by
 * the package constructor and appended by writeTo after the inherited part.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class CalStepHistoryRecord extends DataRecord {
	
	public int cadence;
	public int stepCount;
	
	public CalStepHistoryRecord() {
		super(10);
	}
	
	CalStepHistoryRecord(final int type, final int length, final byte[] data, int off) {
		super(10,length);
		assert type == 10;
		// Masking keeps both counts in 0..65535, so 0x8000 reads as 32768.
		cadence = ByteUtil.readShortLE(data,off) & 0xffff;
		off += 2;
		stepCount = ByteUtil.readShortLE(data,off) & 0xffff;
	}
	
	@Override
	public int getPayloadSize() {
		return 6;
	}
	
	@Override
	public int writeTo(final byte[] b, int off) {
		off = super.writeTo(b,off);
		ByteUtil.writeShortLE(b,off,cadence);
		off += 2;
		ByteUtil.writeShortLE(b,off,stepCount);
		off += 2;
		return off;
	}
	
	@Override
	public String toString() {
		return "CAL STEP HIST: cadence: "+cadence+" step count: "+stepCount;
	}
	
}
