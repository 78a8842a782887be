/*
 * Reads subtype 12 info records: a status byte and two little-endian 16-bit values. When status
 * exceeds 5, it also copies up to status - 5 following bytes into a private payload. writeTo emits
 * only the status and the two 16-bit values.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class InfoBleStatExtended extends InfoRecord {

    public int status;
    public int rssi;
    public int channel;
    private byte[] payload;

    public InfoBleStatExtended() {
        super(12);
    }

	InfoBleStatExtended( int recordType, int subtype, int sizeCode, byte[] data, int index ) {
		super( 9, 12, sizeCode );

		this.status = data[index++] & 0xff;
		this.rssi = ByteUtil.readShortLE( data, index ) & 0xffff;
		index += 2;
		this.channel = ByteUtil.readShortLE( data, index ) & 0xffff;
		index += 2;
        if (this.status > 5) {
            // The copy is capped by the bytes left in data and floored at 0. For example, status 9
            // with 2 bytes left gives a 2-byte payload, and status 9 with 10 bytes left gives 4.
            int payloadLength = Math.min( this.status - 5, Math.max( 0, data.length - index ) );
            payload = new byte[payloadLength];
            System.arraycopy( data, index, payload, 0, payloadLength);
        }
	}

	// Format data to byte stream.
	public int writeTo( byte[] data, int index ) {
		index = super.writeTo( data, index );
		data[index++] = ( byte ) this.status;
		ByteUtil.writeShortLE( data, index, this.rssi );
		index += 2;
		ByteUtil.writeShortLE( data, index, this.channel );
		index += 2;
		return index;
	}

	public String toString() {
		return "INFO BLE STAT";
	}
}
