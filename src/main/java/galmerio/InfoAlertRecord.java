/*
 * Holds an alert entry: type and day-mask bytes, then start, stop, duration and threshold as
 * unsigned 16-bit little-endian values, ten bytes read by the package constructor and written by
 * writeTo after the inherited part.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class InfoAlertRecord extends InfoRecord {
	
	public int type;
	public int alertDayMask;
	public int alertStart;
	public int alertStop;
	public int duration;
	public int threshold;
	
	public InfoAlertRecord() {
		super(2);
	}
	
	InfoAlertRecord(final int type, final int length, final int id, final byte[] data, int off) {
		super(9,2,id);
		assert type == 9;
		assert length == 2;
		// this. is needed because the parameter type shadows the field; the field gets the first
		// data byte, masked to 0..255.
		this.type = data[off++] & 0xff;
		this.alertDayMask = data[off++] & 0xff;
		this.alertStart = ByteUtil.readShortLE(data,off) & 0xffff;
		off += 2;
		this.alertStop = ByteUtil.readShortLE(data,off) & 0xffff;
		off += 2;
		this.duration = ByteUtil.readShortLE(data,off) & 0xffff;
		off += 2;
		this.threshold = ByteUtil.readShortLE(data,off) & 0xffff;
		off += 2;
	}
	
	@Override
	public int writeTo(final byte[] b, int off) {
		final int start = off;
		off = super.writeTo(b,off);
		b[off++] = (byte) this.type;
		b[off++] = (byte) this.alertDayMask;
		ByteUtil.writeShortLE(b,off,alertStart);
		off += 2;
		ByteUtil.writeShortLE(b,off,alertStop);
		off += 2;
		ByteUtil.writeShortLE(b,off,duration);
		off += 2;
		ByteUtil.writeShortLE(b,off,threshold);
		off += 2;
		// With assertions enabled, checks that the bytes written since start equal lengthOf(9).
		assert (off-start) == lengthOf(9);
		return off;
	}
	
	@Override
	public String toString() {
		return "INFO ALERT: start: "+alertStart+" stop: "+alertStop+" day mask: "+Integer.toBinaryString(alertDayMask)+""
			+" type: "+type+" duration: "+duration+" threshold: "+threshold;
	}
	
}
