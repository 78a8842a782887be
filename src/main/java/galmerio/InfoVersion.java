/*
 * Holds subtype 1 info records: major, minor and build, one byte each. They are read after the
 * subtype byte and written back in that order.
 */
package galmerio;

public class InfoVersion extends InfoRecord {

	public int           major;
	public int           minor;
	public int           build;

	public InfoVersion() {
		super( 1 );
	}

	InfoVersion( int recordType, int subtype, int sizeCode, byte[] data, int index ) {
		super( 9, 1, sizeCode );
		assert (recordType == 9);
		assert (subtype == 1);

		// These bytes are not masked, so they are sign-extended: 0xC8 gives -56, and writeTo casts
		// it back to the same byte.
		this.major = data[index++];
		this.minor = data[index++];
		this.build = data[index++];
	}

	// Format data to byte stream.
	public int writeTo( byte[] data, int index ) {
		int originalIndex = index;
		index = super.writeTo( data, index );
		data[index++] = ( byte ) this.major;
		data[index++] = ( byte ) this.minor;
		data[index++] = ( byte ) this.build;
		assert (index - originalIndex == lengthOf( 9 ));
		return index;
	}

	public String toString() {
		return "INFO VERSION: major: " + this.major + " minor: " + this.minor + " build: " + this.build;
	}
}
