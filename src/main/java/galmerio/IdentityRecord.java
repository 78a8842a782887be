package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Identity record: the default constructor uses type 0x81 and length 70. The body is a fixed part,
 * then extended fields when the header length or the format allows them.
 */
public class IdentityRecord extends Record {
	
	/**
	 * Codes come from the top four bits of typeWord.
	 */
	public enum IdType implements ValueCarrier {
		UNSPEC(0), UUID(1), HW_PLUS_MFG(2);
		private static IdType[] VALUES = null;
		private final int code;
		IdType(final int code) { this.code = code; }
		@Override
		public int value() { return code; }
		public static IdType fromCode(final int code) {
			// values() returns a new array on each call, so it is cached here; threads racing on
			// the first call only build equal arrays.
			if ( null == VALUES ) {
				VALUES = IdType.values();
			}
			return (IdType) ValueLookup.findByValue(VALUES,code);
		}
	}

	public byte formatVersion;
	public byte flags;
	public byte reserved;
	public short lengthCode;

	public int serial;
	/**
	 * uuidFirstHalf holds id bytes 0..7 and uuidSecondHalf bytes 8..15; deserialize rebuilds uuidBytes from both.
	 */
	private final byte[] uuidFirstHalf = new byte[8];
	private final byte[] uuidSecondHalf = new byte[8];
	public byte mode;
	/** the id type is kept in bits 28..31 */
	public int typeWord;
		
	public int gmtOffsetSecs;
	public int recordFilter;
	public int calibrationTimestamp;
	public byte status;
	/** number of id bytes shown by {@link #getUuidString()} */
	public byte length;
	public short extraShort;
	public int extraA;
	public int extraB;
	public final byte[] secondaryKey = new byte[16];
	public final byte[] uuidBytes = new byte[16];
	
	IdentityRecord(final RecordHeader2 h) {
		super(h);
	}
	
	public IdentityRecord() {
		super((byte)0x81,70);
	}
	
	@Override
	protected void deserialize(final byte[] b, int off) {
		formatVersion = b[off++];
		flags = b[off++];
		reserved = b[off++];
		lengthCode = (short) ByteUtil.readShortLE(b,off); off += 2;
		
		serial = ByteUtil.readIntLE(b,off); off += 4;
		
        System.arraycopy(b,off,uuidFirstHalf,0,uuidFirstHalf.length); off += uuidFirstHalf.length;
		
		mode = b[off++];
		typeWord = ByteUtil.readIntLE(b,off); off += 4;
		gmtOffsetSecs = ByteUtil.readIntLE(b,off); off += 4;
		recordFilter = ByteUtil.readIntLE(b,off); off += 4;
		calibrationTimestamp = ByteUtil.readIntLE(b,off); off += 4;
		status = b[off++];
		// the extended fields follow in long records and from format 13 on
	    boolean newFields = ( header.length >= 70 );
	    boolean newSerial = ( formatVersion >= 0x0d );
		if (newFields || newSerial) {
			length = b[off++];
	        System.arraycopy(b,off,uuidSecondHalf,0,8); off += 8;
			System.arraycopy(b,off,secondaryKey,0,16); off += 16;
			extraShort = (short) ByteUtil.readShortLE(b,off); off += 2;
			extraA = ByteUtil.readIntLE(b,off); off += 4;
			extraB = ByteUtil.readIntLE(b,off); off += 4;
		} else {
			// short records carry only uuidFirstHalf, so eight id bytes are shown; uuidSecondHalf keeps its earlier
			// content, which is zeros on a fresh record.
			length = 8;
		}
		
        // uuidBytes is always uuidFirstHalf followed by uuidSecondHalf; getUuidString reads only the first length
        // bytes.
        System.arraycopy(uuidFirstHalf,0,uuidBytes,0,8);
        System.arraycopy(uuidSecondHalf,0,uuidBytes,8,8);
	}
	
	@Override
	protected void serialize(final byte[] b, int off) {
	    boolean newFields = ( header.length >= 70 );
	    boolean newSerial = ( formatVersion >= 0x0d );
		// the check is empty, so every format/length combination is written.
		if ( !newSerial && header.length != 35 || !newSerial || header.length != 70 ) {
			// unexpected format/length combinations are written as they are
		}

		b[off++] = formatVersion;
		b[off++] = flags;
		b[off++] = reserved;
		ByteUtil.writeShortLE(b,off,lengthCode); off += 2;
		ByteUtil.writeIntLE(b,off,serial); off += 4;

        // output comes from uuidBytes, not uuidFirstHalf/uuidSecondHalf. Extended fields are written in long records
        // and from format 13 on, as deserialize reads them.
        System.arraycopy(uuidBytes,0,b,off,8); off += 8;
		
		b[off++] = mode;
		ByteUtil.writeIntLE(b,off,typeWord); off += 4;
		ByteUtil.writeIntLE(b,off,gmtOffsetSecs); off += 4;
		ByteUtil.writeIntLE(b,off,recordFilter); off += 4;
		ByteUtil.writeIntLE(b,off,calibrationTimestamp); off += 4;
		b[off++] = status;
		if (newFields || newSerial) {
			b[off++] = length;
	        System.arraycopy(uuidBytes,8,b,off,8); off += 8;
			System.arraycopy(secondaryKey,0,b,off,16); off += 16;
			ByteUtil.writeShortLE(b,off,extraShort); off += 2;
			ByteUtil.writeIntLE(b,off,extraA); off += 4;
			ByteUtil.writeIntLE(b,off,extraB); off += 4;
		}
	}
	
	/**
	 * Two uppercase hex digits per id byte. The type is consulted only below format 13; later
	 * formats never get dashes.
	 */
	public String getUuidString() {
		final IdType t = formatVersion < 13 ? getType() : IdType.UNSPEC;
		final StringBuilder sb = new StringBuilder();
		// a negative length (byte 0x80 and up) gives an empty string; more than 16 throws
		// ArrayIndexOutOfBoundsException.
		for ( int i = 0; i < length; i++ ) {
			int nyb = ( uuidBytes[i] >> 4 ) & 0xf;
			if ( nyb < 10 ) {
				nyb += '0';
			} else {
				nyb += 'A';
				nyb -= 10;
			}			
			sb.append((char)nyb);
			nyb = ( uuidBytes[i] ) & 0xf;
			if ( nyb < 10 ) {
				nyb += '0';
			} else {
				nyb += 'A';
				nyb -= 10;
			}			
			sb.append((char)nyb);
		}
		// an id of fewer than 10 bytes, such as the 8 of a short record, has no room for the dashes
		// and is shown without them.
		if ( t == IdType.UUID && length >= 10 ) {
			if ( length != 16 ) {
				// a UUID is expected to be 16 bytes long
			}
			// insert from the highest position down so lower offsets stay valid; 32 digits become
			// 8-4-4-4-12.
			sb.insert(20,'-');
			sb.insert(16,'-');
			sb.insert(12,'-');
			sb.insert(8,'-');
		}
		return sb.toString();
	}
	
	/**
	 * get a hex representation of the "second part"
	 * of the UUID
	 * @return string representation
	 */
	public String getUuidSecondHalfHex() {
		if ( getType() != IdType.HW_PLUS_MFG ) {
			// only meaningful for HW_PLUS_MFG ids
		}
		final StringBuilder sb = new StringBuilder();
		// always all 8 bytes of uuidSecondHalf, 16 digits, whatever the type.
		for ( int i = 0; i < 8; i++ ) {
			int nyb = ( uuidSecondHalf[i] >> 4 ) & 0xf;
			if ( nyb < 10 ) {
				nyb += '0';
			} else {
				nyb += 'A';
				nyb -= 10;
			}			
			sb.append((char)nyb);
			nyb = ( uuidSecondHalf[i] ) & 0xf;
			if ( nyb < 10 ) {
				nyb += '0';
			} else {
				nyb += 'A';
				nyb -= 10;
			}			
			sb.append((char)nyb);
		}
		return sb.toString();
	}

	public IdType getType() {
		return typeFromWord(this.typeWord);
	}
	
	public static IdType typeFromWord(final int typeWord) {
		// the mask drops sign extension from the shift: 0x20000000 gives code 2, HW_PLUS_MFG.
		return IdType.fromCode((typeWord>>28) & 0xf);
	}

}
