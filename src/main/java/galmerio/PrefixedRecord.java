/*
 * Splits the payload into one leading byte, kept in prefix, and a raw body sized from
 * header.length.
 */
package galmerio;

public class PrefixedRecord extends Record {
	
	private int prefix;
	public final byte[] body = new byte[ Math.max(0, header.length) ];
	
	PrefixedRecord(final RecordHeader2 h) {
		super(h);
	}
	
	@Override
	protected void deserialize(final byte[] b, final int off) {
		prefix = b[off];
		System.arraycopy(b,off+1,body,0,Math.min(body.length, Math.max(0, b.length-off-1)));
	}

	@Override
	protected void serialize(final byte[] b, final int off) {
		// The cast restores the byte that was read as a sign-extended int.
		b[off] = (byte) this.prefix;
		System.arraycopy(body,0,b,off+1,body.length);
	}

}
