/*
 * Holds an alarm entry: start and stop as unsigned 16-bit values and a one-byte day mask, five
 * bytes read by the package constructor and written by writeTo after the inherited part.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class InfoAlarmRecord extends InfoRecord {
	
	public int startTime;
	public int stopTime;
	public int dayMask;
	
	public InfoAlarmRecord() {
		super(4);
	}
	
	InfoAlarmRecord(final int type, final int length, final int id, final byte[] data, int off) {
		super(9,4,id);
		assert type == 9;
		assert length == 4;
		this.startTime = ByteUtil.readShortLE(data,off) & 0xffff;
		off += 2;
		this.stopTime = ByteUtil.readShortLE(data,off) & 0xffff;
		off += 2;
		// Only the low 8 bits are kept; toString prints the mask in binary, so 5 shows as 101.
		this.dayMask = data[off++] & 0xff;
	}
	
	@Override
	public int writeTo(final byte[] b, int off) {
		final int start = off;
		off = super.writeTo(b,off);
		ByteUtil.writeShortLE(b,off,startTime);
		off += 2;
		ByteUtil.writeShortLE(b,off,stopTime);
		off += 2;
		b[off++] = (byte) dayMask;
		assert (off-start) == lengthOf(9);
		return off;
	}
	
	@Override
	public String toString() {
		return "INFO ALARM: start: "+startTime+" stop: "+stopTime+" day mask: "+Integer.toBinaryString(dayMask);
	}
	
}
