/*
 * Base of all type 9 records. It keeps a subtype byte, writes it right after the parent header in
 * both writeTo and writeHeader, and fixes the payload size at 18. parse reads the subtype byte and
 * hands the buffer to the matching subclass constructor, which reads its fields from just past
 * that byte.
 */
package galmerio;

import com.telnonex.support.Logger;

public abstract class InfoRecord extends DataRecord {

	private static final Logger LOG = Logger.forClass( InfoRecord.class );
	public int                   subtype;

	protected InfoRecord( int subtype ) {
		super( 9 );
		this.subtype = subtype;
	}

	/**
	 * Parsing constructors use this; sizeCode is stored as read rather than derived.
	 */
	protected InfoRecord( int recordType, int subtype, int sizeCode ) {
		this( subtype );
		assert recordType == 9;
		this.sizeCode = sizeCode;
	}

	// Create subtype information records on the basis of subtype.
	public static DataRecord parse( int recordType, int sizeCode, byte[] data, int index ) {
		assert recordType == 9;
		// The byte is signed, so values from 0x80 up become negative. They reach the default case
		// along with 6 and every other unlisted subtype.
		int subtype = data[index++];
		switch ( subtype ) {
			case 1:
				return new InfoVersion( recordType, subtype, sizeCode, data, index );
			case 2:
				return new InfoAlertRecord( recordType, subtype, sizeCode, data, index );
			case 3:
				return new InfoGoal( recordType, subtype, sizeCode, data, index );
			case 5:
				return new InfoBattery( recordType, subtype, sizeCode, data, index );
			case 4:
				return new InfoAlarmRecord( recordType, subtype, sizeCode, data, index );
			case 7:
				return new InfoHostNote( recordType, subtype, sizeCode, data, index );
			case 8:
				return new InfoNap( recordType, subtype, sizeCode, data, index );
			case 9:
				return new InfoLocation( recordType, subtype, sizeCode, data, index );
			case 11:
				return new InfoDailyStat( recordType, subtype, sizeCode, data, index );
            case 13:
                return new InfoSleepMetadata(recordType, subtype, sizeCode, data, index );
			case 10:
				return new InfoBleStat(recordType, subtype, sizeCode, data, index);
			case 12:
				return new InfoBleStatExtended(recordType, subtype, sizeCode, data, index);
			// An unlisted subtype still yields a record, InfoUnsupported, which keeps the subtype
			// so that toString reports it and writeTo writes it back.
			default: {
				String message = "Info record subtype = " + subtype + ", index= " + index;
				return new InfoUnsupported( recordType, subtype, sizeCode, data, index );
			}
		}
	}

	// Format data to byte stream.
	public int writeTo( byte[] data, int index ) {
		index = super.writeTo( data, index );
		data[index++] = ( byte ) this.subtype;
		return index;
	}

	public int writeHeader( byte[] data, int index ) {
		index = super.writeHeader( data, index );
		data[index++] = ( byte ) this.subtype;
		return index;
	}

	/**
	 * Being final, this stops any subclass from reporting a different size, whatever its body
	 * length.
	 */
	public final int getPayloadSize() {
		return 18;
	}
}
