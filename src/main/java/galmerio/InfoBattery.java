/*
 * Holds a battery info record, subtype 5 of record type 9. Its body is one percent byte, two
 * little-endian 16-bit readings and one level byte. The package-private constructor parses them in
 * this order and writeTo writes them back in the same order.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class InfoBattery extends InfoRecord {

	public int				percent;
	public int				adcReading;
	public int				adcScaling;
	private int				level;

	public InfoBattery() {
		super( 5 );
	}

	InfoBattery( int recordType, int subtype, int sizeCode, byte[] data, int index ) {
		super( 9, 5, sizeCode );
		assert (recordType == 9);
		assert (subtype == 5);

		this.percent = data[index++] & 0xff;
		// The 0xffff mask keeps each 16-bit value unsigned, in 0..65535.
		this.adcReading = ByteUtil.readShortLE( data, index ) & 0xffff;
		index += 2;
		this.adcScaling = ByteUtil.readShortLE( data, index ) & 0xffff;
		index += 2;
		this.level = data[index++] & 0xff;
	}

	// Format data to byte stream.
	public int writeTo( byte[] data, int index ) {
		int originalIndex = index;
		index = super.writeTo( data, index );
		data[index++] = ( byte ) this.percent;
		ByteUtil.writeShortLE( data, index, this.adcReading );
		index += 2;
		ByteUtil.writeShortLE( data, index, this.adcScaling );
		index += 2;
		data[index++] = ( byte ) this.level;
		// Checks that the bytes written, header included, equal what lengthOf reports for type 9.
		assert (index - originalIndex == lengthOf( 9 ));
		return index;
	}

	public String toString() {
		return "INFO BATTERY: percent: " + this.percent + " ADC reading: " + this.adcReading + " ADC scaling: " + this.adcScaling + " level: " + this.level;
	}
}
