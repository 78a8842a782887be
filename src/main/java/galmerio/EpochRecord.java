/*
 * Pairs a Unix time in seconds with the inherited timestamp, which toString prints as a record id;
 * both are little-endian 4-byte ints.
 */
package galmerio;

import com.telnonex.support.ByteUtil;
import java.util.Date;

public class EpochRecord extends DataRecord {
	
	public int epochSeconds;
	
	public EpochRecord() {
		super(2);
	}
	
	EpochRecord(final int type, final int length, final byte[] data, int off) {
		super(2,length);
		assert type == 2;
		this.epochSeconds = ByteUtil.readIntLE(data,off);
		off += 4;
		this.timestamp = ByteUtil.readIntLE(data,off);
		off += 4;
	}
	
	@Override
	public int getPayloadSize() {
		return 10;
	}
	
	@Override
	public int writeTo(final byte[] b, int off) {
		off = super.writeTo(b,off);
		ByteUtil.writeIntLE(b,off,this.epochSeconds);
		off += 4;
		ByteUtil.writeIntLE(b,off,(int)this.timestamp);
		off += 4;
		return off;
	}

	@Override
	public String toString() {
		// The long factor 1000L avoids int overflow: 2,000,000,000 seconds exceeds int range once
		// turned into milliseconds.
		return "EPOCH: recordId: "+timestamp+" time: "+new Date(epochSeconds*1000L).toString();
	}
	
}
