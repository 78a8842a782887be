package galmerio;

import com.telnonex.support.ByteUtil;
import com.telnonex.support.Logger;

public class InfoLocationFix extends DataRecord {

	private static final Logger LOG = Logger.forClass(InfoLocationFix.class);

	public int latitude;
	public int longitude;
	public int altitude;

	public InfoLocationFix() {
		super( 11);
	}

	/**
	 * Latitude and longitude are kept unmasked, while altitude is masked to 0..255.
	 */
	InfoLocationFix(int recordType, int sizeCode, byte[] data, int index) {
		super( 11, sizeCode);
		assert recordType == 11;

		this.latitude = ByteUtil.readShortLE( data, index );
		index += 2;
		this.longitude = ByteUtil.readShortLE( data, index );
		index += 2;
		this.altitude = data[index++] & 0xff;
	}

	// Parse a location fix preceded by its packed record header.
	InfoLocationFix(byte[] data, int index) {
		super(11);

		// Low 6 bits hold the record type, the next 10 bits the size code.
		int packedRecordHeader = ByteUtil.readShortLE( data, index ) & 0xffff;
		// For example, 0x01CB gives type 0x1CB & 0x3F = 11 and size code 0x1CB >> 6 = 7.
		assert ((packedRecordHeader & 0x3f) == 11);
		index += 2;
		this.sizeCode = (packedRecordHeader >> 6) & 0x3ff;

		// Header and coordinates are little-endian, as writeTo writes them when an InfoLocation
		// carries this fix.
		this.latitude = ByteUtil.readShortLE( data, index );
		index += 2;
		this.longitude = ByteUtil.readShortLE( data, index );
		index += 2;
		this.altitude = data[index++] & 0xff;
	}

	/**
	 * The payload is 2 + 2 + 1 = 5 data bytes plus the base overhead counted elsewhere, giving 7.
	 */
	public int getPayloadSize() {
		return 7;
	}

	// Format data to byte stream.
	public int writeTo( byte[] data, int index ) {
		index = super.writeTo( data, index );
		ByteUtil.writeShortLE( data, index, this.latitude );
		index += 2;
		ByteUtil.writeShortLE( data, index, this.longitude );
		index += 2;
		data[index++] = (byte) this.altitude;
		return index;
	}

	public int writeHeader( byte[] data, int index ) {
		index = super.writeHeader( data, index );
		// The swapped writes are the big-endian form of writeTo.
		ByteUtil.writeShortBE( data, index, this.latitude );
		index += 2;
		ByteUtil.writeShortBE( data, index, this.longitude );
		index += 2;
		data[index++] = (byte) this.altitude;
		return index;
	}

	public String toString()
	{
		// Values are hundredths and tenths, so latitude 3712 prints as 37.12 and altitude 125
		// prints as 12.5.
		return "LOCATION: lat: " + this.latitude / 100.0 + " lon: " + this.longitude / 100.0 + " alt: " + this.altitude / 10.0;
	}
}
