/*
 * Wraps a location fix in a subtype 9 info record. The fix is parsed with its own packed header
 * from just after the subtype byte, and writeTo appends the fix's writeTo output after the info
 * header.
 */
package galmerio;

// Location information record.
// Embedded InfoLocationFix holds the lat/lon data.
public class InfoLocation extends InfoRecord {

	public InfoLocationFix     location;

	public InfoLocation() {
		super( 9 );
	}

	InfoLocation( int recordType, int subtype, int sizeCode, byte[] data, int index ) {
		super( 9, 9, sizeCode );
		assert (recordType == 9);
		assert (subtype == 9);
		location = new InfoLocationFix( data, index );
	}

	// Format data to byte stream.
	public int writeTo( byte[] data, int index ) {
		int originalIndex = index;
		index = super.writeTo( data, index );
		// location must be set before writing, because the no-argument constructor leaves it null.
		index = this.location.writeTo( data, index );
		assert (index - originalIndex == lengthOf( 9 ));
		return index;
	}

	public String toString() {
		return "INFO LOCATION";
	}
}
