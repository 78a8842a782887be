/*
 * Keeps a subtype 7 info record as a type byte plus a 14-byte note buffer. The first 12 bytes of
 * the note can be read and set as three little-endian 32-bit slots. writeTo and writeHeader both
 * append the same body via writeBody, after the parent's writeTo or writeHeader output
 * respectively.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

public class InfoHostNote extends InfoRecord {

	/**
	 * The constructor copies exactly 14 bytes into this buffer, so data must hold that many after
	 * the type byte.
	 */
	private final byte[]   note             = new byte[14];
	public int             type;

	public InfoHostNote() {
		super( 7 );
	}

	InfoHostNote( int recordType, int subtype, int sizeCode, byte[] data, int index ) {
		super( 9, 7, sizeCode );
		assert (recordType == 9);
		assert (subtype == 7);

		this.type = data[index++] & 0xff;
		System.arraycopy( data, index, this.note, 0, this.note.length );
	}

	/**
	 * Slot n covers note bytes n*4 to n*4+3; for example, slot 2 is bytes 8..11. Slots outside
	 * 0..2 read as 0 and setSlot ignores them, so bytes 12 and 13 change only through parsing.
	 */
	public int getSlot( int slot ) {
		if ( slot < 0 || slot > 2 ) return 0;
		return ByteUtil.readIntLE( this.note, slot * 4 );
	}

	public void setSlot( int value, int slot ) {
		if ( slot < 0 || slot > 2 ) return;
		ByteUtil.writeIntLE( this.note, slot * 4, value );
	}

	// Format data to byte stream.
	public int writeTo( byte[] data, int index ) {
		int originalIndex = index;
		index = writeBody( data, super.writeTo( data, index ) );
		assert (index - originalIndex == lengthOf( 9 ));
		return index;
	}

	public int writeHeader( byte[] data, int index ) {
		return writeBody( data, super.writeHeader( data, index ) );
	}

	private int writeBody( byte[] data, int index ) {
		data[index++] = ( byte ) this.type;
		System.arraycopy( this.note, 0, data, index, 14 );
		index += 14;
		return index;
	}

	public String toString() {
		return "INFO HOST NOTE";
	}
}
