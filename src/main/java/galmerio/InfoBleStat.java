/*
 * Parses and writes subtype 10 of the info records. The body is four single unsigned bytes
 * followed by four unsigned little-endian 16-bit values, and writeTo lays them out in the order
 * the constructor reads them.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class InfoBleStat extends InfoRecord {

    private int rssi;
    private int channel;
    private int txPower;
    private int flags;
    private int minInterval;
    private int maxInterval;
    private int latency;
    private int timeout;

    public InfoBleStat() {
        super(10);
    }

	/**
	 * The type and subtype arguments go unchecked here; InfoRecord.parse calls this only for
	 * subtype 10.
	 */
	InfoBleStat( int recordType, int subtype, int sizeCode, byte[] data, int index ) {
		super( 9, 10, sizeCode );

		this.rssi = data[index++] & 0xff;
		this.channel = data[index++] & 0xff;
		this.txPower = data[index++] & 0xff;
		this.flags = data[index++] & 0xff;
		this.minInterval = ByteUtil.readShortLE( data, index ) & 0xffff;
		index += 2;
		this.maxInterval = ByteUtil.readShortLE( data, index ) & 0xffff;
		index += 2;
		this.latency = ByteUtil.readShortLE( data, index ) & 0xffff;
		index += 2;
		this.timeout = ByteUtil.readShortLE( data, index ) & 0xffff;
		index += 2;
	}

	// Format data to byte stream.
	public int writeTo( byte[] data, int index ) {
		// After the parent header and subtype byte, the fields go where the constructor read them:
		// bytes at body offsets 0..3, then 16-bit values at 4, 6, 8 and 10.
		index = super.writeTo( data, index );
		data[index++] = ( byte ) this.rssi;
		data[index++] = ( byte ) this.channel;
		data[index++] = ( byte ) this.txPower;
		data[index++] = ( byte ) this.flags;
		ByteUtil.writeShortLE( data, index, this.minInterval );
		index += 2;
		ByteUtil.writeShortLE( data, index, this.maxInterval );
		index += 2;
		ByteUtil.writeShortLE( data, index, this.latency );
		index += 2;
		ByteUtil.writeShortLE( data, index, this.timeout );
		index += 2;
		return index;
	}

	/**
	 * Reports only the record kind, none of the fields.
	 */
	public String toString() {
		return "INFO BLE STAT";
	}
}
