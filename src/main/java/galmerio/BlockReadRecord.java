/*
 * Carries a fixed 252-byte (0xfc) block, copied verbatim in both directions whatever the header
 * length says.
 */
package galmerio;

public class BlockReadRecord extends Record {
	
	public final byte[] buffer = new byte[0xfc];
	
	BlockReadRecord(final RecordHeader2 h) {
		super(h);
	}
	
	@Override
	protected void deserialize(final byte[] b, final int off) {
		System.arraycopy(b,off,buffer,0,0xfc);
	}

	@Override
	protected void serialize(final byte[] b, final int off) {
		System.arraycopy(buffer,0,b,off,0xfc);
	}

}
