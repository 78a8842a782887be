/*
 * Keeps the whole payload as raw bytes.
 */
package galmerio;

public class PayloadRecord extends Record {
	
	/**
	 * super(h) sets header before field initializers run, so the array already sees the decoded
	 * length.
	 */
	public final byte[] payload = new byte[ Math.max(0, header.length) ];
	
	PayloadRecord(final RecordHeader2 h) {
		super(h);
	}
	
	@Override
	protected void deserialize(final byte[] b, final int off) {
		System.arraycopy(b,off,payload,0,Math.min(payload.length, Math.max(0, b.length-off)));
	}

	@Override
	protected void serialize(final byte[] b, final int off) {
		System.arraycopy(payload,0,b,off,payload.length);
	}

}
