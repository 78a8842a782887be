/*
 * Holds an 8-byte token in a type-0x99 record, copied verbatim in both directions.
 */
package galmerio;

public class TokenRecord extends Record {
	
	public final byte[] token = new byte[8];
	
	TokenRecord(final RecordHeader2 h) {
		super(h);
	}
	
	public TokenRecord() {
		super((byte)0x99,8);
	}
	
	@Override
	protected void deserialize(final byte[] b, final int off) {
		// Always 8 bytes, whatever the header length.
		System.arraycopy(b,off,token,0,8);
	}
	
	@Override
	protected void serialize(final byte[] b, final int off) {
		System.arraycopy(token,0,b,off,8);
	}

}
