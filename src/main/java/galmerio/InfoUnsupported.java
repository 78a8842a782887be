/*
 * Represents info records of an unrecognised subtype. Its body bytes are skipped, and writeTo
 * emits only the header and subtype byte.
 */
package galmerio;

public class InfoUnsupported extends InfoRecord {

	InfoUnsupported( int recordType, int subtype, int sizeCode, byte[] data, int index ) {
		super( 9, subtype, sizeCode );
	}

	// Format data to byte stream.
	public int writeTo( byte[] data, int index ) {
		index = super.writeTo( data, index );
		return index;
	}

	public String toString() {
		return "INFO UNSUPPORTED RECORD (SUBTYPE " + this.subtype + ")";
	}
}
