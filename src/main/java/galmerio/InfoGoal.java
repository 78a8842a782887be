/*
 * Holds the goal settings of subtype 3 info records: a type byte, then start, stop and three
 * thresholds, each an unsigned little-endian 16-bit value. The constructor reads these from just
 * after the subtype byte, and writeTo writes them back in the same sequence after the parent
 * header, so the two must change together.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class InfoGoal extends InfoRecord {

	public int           type;
	public int           start;
	public int           stop;
	public int           yellowFlashThreshold;
	public int           greenFlashThreshold;
	public int           greenSolidThreshold;

	public InfoGoal() {
		super( 3 );
	}

	InfoGoal( int recordType, int subtype, int sizeCode, byte[] data, int index ) {
		super( 9, 3, sizeCode );
		assert (recordType == 9);
		assert (subtype == 3);

		// Body layout is type at offset 0, start at 1 and stop at 3. The yellow flash, green flash
		// and green solid thresholds follow at 5, 7 and 9, for 11 bytes in all.
		this.type = data[index++] & 0xff;
		this.start = ByteUtil.readShortLE( data, index ) & 0xffff;
		index += 2;
		this.stop = ByteUtil.readShortLE( data, index ) & 0xffff;
		index += 2;
		this.yellowFlashThreshold = ByteUtil.readShortLE( data, index ) & 0xffff;
		index += 2;
		this.greenFlashThreshold = ByteUtil.readShortLE( data, index ) & 0xffff;
		index += 2;
		this.greenSolidThreshold = ByteUtil.readShortLE( data, index ) & 0xffff;
		index += 2;
	}

	// Format data to byte stream.
	public int writeTo( byte[] data, int index ) {
		int originalIndex = index;
		index = super.writeTo( data, index );
		data[index++] = ( byte ) this.type;
		ByteUtil.writeShortLE( data, index, this.start );
		index += 2;
		ByteUtil.writeShortLE( data, index, this.stop );
		index += 2;
		ByteUtil.writeShortLE( data, index, this.yellowFlashThreshold );
		index += 2;
		ByteUtil.writeShortLE( data, index, this.greenFlashThreshold );
		index += 2;
		ByteUtil.writeShortLE( data, index, this.greenSolidThreshold );
		index += 2;

		// Fails under enabled assertions if the 11-byte body plus the header differs from
		// lengthOf(9).
		assert (index - originalIndex == lengthOf( 9 ));
		return index;
	}

	public String toString() {
		return "INFO GOAL: start: " + this.start + " stop: " + this.stop + " type: " + this.type + " yellow flash threshold: "
				+ this.yellowFlashThreshold + " green flash threshold: " + this.greenFlashThreshold + " green solid threshold: " +
				this.greenSolidThreshold;
	}
}
