/*
 * BandException subtype, built empty or wrapping a lower-level cause.
 */
package galmerio;

public class BandProtocolException extends BandException
{
	public BandProtocolException() {
	}
	
	public BandProtocolException(final Throwable cause) {
		super(cause);
	}
}
