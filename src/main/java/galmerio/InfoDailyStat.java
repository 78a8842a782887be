/*
 * Holds subtype 11 info records as four unsigned bytes followed by five unsigned little-endian
 * 16-bit values, a 14-byte body. The constructor reads the body and writeTo writes it in the same
 * order after the header and subtype byte.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class InfoDailyStat extends InfoRecord {

	private int          first;
	private int          second;
	private int          third;
	private int          fourth;
	private int          fifth;
	private int          sixth;
	private int          seventh;
	private int          eighth;
	private int          ninth;

	public InfoDailyStat() {
		super( 11 );
	}

	InfoDailyStat( int recordType, int subtype, int sizeCode, byte[] data, int index ) {
		super( 9, 11, sizeCode );
		assert (recordType == 9);
		assert (subtype == 11);

		// Each byte is masked to 0..255, so 0xFF gives 255, not -1.
		this.first = (int) data[index++] & 0xff;
		this.second = (int) data[index++] & 0xff;
		this.third = (int) data[index++] & 0xff;
		this.fourth = (int) data[index++] & 0xff;

		// Body offsets 4, 6 and 8 hold these three 16-bit values, and offsets 10 and 12 hold the
		// last two.
		this.fifth = ByteUtil.readShortLE( data, index ) & 0xffff;
		index += 2;
		this.sixth = ByteUtil.readShortLE( data, index ) & 0xffff;
		index += 2;
		this.seventh = ByteUtil.readShortLE( data, index ) & 0xffff;
		index += 2;

		this.eighth = ByteUtil.readShortLE( data, index ) & 0xffff;
		index += 2;
		this.ninth = ByteUtil.readShortLE( data, index ) & 0xffff;
		index += 2;
	}

	// Format data to byte stream.
	public int writeTo( byte[] data, int index ) {
		int originalIndex = index;
		index = super.writeTo( data, index );
		data[index++] = ( byte ) this.first;
		data[index++] = ( byte ) this.second;
		data[index++] = ( byte ) this.third;
		data[index++] = ( byte ) this.fourth;

		ByteUtil.writeShortLE( data, index, this.fifth );
		index += 2;
		ByteUtil.writeShortLE( data, index, this.sixth );
		index += 2;
		ByteUtil.writeShortLE( data, index, this.seventh );
		index += 2;

		ByteUtil.writeShortLE( data, index, this.eighth );
		index += 2;
		ByteUtil.writeShortLE( data, index, this.ninth );
		index += 2;

		// Ties this layout to lengthOf(9). Adding or removing a field means that length must
		// change too, or the assert fails when assertions are enabled.
		assert (index - originalIndex == lengthOf( 9 ));
		return index;
	}

	public String toString() {
		return "INFO DAILY STAT";
	}
}
