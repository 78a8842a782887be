/*
 * Carries a one-byte error code in a type-0xff record, and toString renders it as the number plus
 * a name for known codes.
 */
package galmerio;

import com.telnonex.support.Logger;

public class NakRecord extends Record {
	
    private static final Logger LOG = Logger.forClass(Record.class);
	
	/** error code */
	public byte code;
	
	NakRecord(final RecordHeader2 h) {
		super(h);
	}
	
	public NakRecord(final int code) {
		super((byte)0xff,1);
		this.code = (byte) code;
	}
	
	@Override
	public String toString() {
		return "NAK error: "+describeCode();
	}
	
	@Override
	protected void deserialize(final byte[] b, final int off) {
		code = b[off];
	}
	
	/**
	 * Codes 0 to 4 and 10 to 19 get a name, so 13 gives "13 - RC_BAD_KEY"; any other code is the
	 * number alone, and as code is a signed byte, 0xff prints as -1.
	 */
	private String describeCode() {
		String rval = Integer.toString(code);
		switch( code ) {
		case 0:
			rval += " - STATUS_OK"; 
			break;
		case 1:
			rval += " - PARAMETER_ERROR"; 
			break;
		case 2:
			rval += " - NOT_FOUND"; 
			break;
		case 3:
			rval +=" - NO_RECORD";
			break;
		case 4:
			rval += " - UNKNOWN_PDU"; 
			break;
		case 10:
			rval += " - RC_GENERAL_FAILURE"; 
			break;
		case 11:
			rval += " - RC_READ_ONLY"; 
			break;
		case 12:
			rval += " - RC_WRITE_ONLY"; 
			break;
		case 13:
			rval += " - RC_BAD_KEY"; 
			break;
		case 14:
			rval += " - RC_INVALID_REQ"; 
			break;
		case 15:
			rval += " - RC_PARAM_ERROR"; 
			break;
		case 16:
			rval += " - CHANNEG_LEN"; 
			break;
		case 17:
			rval += " - CHANNEG_ID"; 
			break;
		case 18:
			rval += " - CHANNEG_PROT"; 
			break;
		case 19:
			rval += " - RC_COMMAND_FAILED"; 
			break;
		} 
		return rval;
	}

	@Override
	protected void serialize(final byte[] b, final int off) {
		// Writes the byte back unchanged, so a round trip keeps the original code.
		b[off] = this.code;
	}

}
