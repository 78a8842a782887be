package galmerio;

import com.telnonex.support.ByteUtil;
import com.telnonex.support.Logger;

/**
 * Data record base class.
 */
public abstract class DataRecord
{
    private static final Logger LOG = Logger.forClass(DataRecord.class);

    private final int  recordType;
    public int         sizeCode;
    public int         counter;
    public long        timestamp;
    public int         sequence;

    /**
     * Payload length in bytes for each record type, indexed by type; slot 0 is unused because
     * types start at 1.
     */
    private static final int c_RecordLength[] =
            {
                    0, 12, 10, 6, 4, 15, 3, 8, 6, 18, 6, 7
            };

    public abstract int getPayloadSize();

    /**
     * calculate bitflag corresponding to given record num
     *
     * @param recNum
     * @return bitFlag
     */
    public static int bitFlag(int recNum)
    {
        // One bit per record number, starting at 1: recNum 1 gives 0x1 and recNum 3 gives 0x4.
        // Java uses only the low 5 bits of the shift count, so only 1..32 map to distinct bits.
        return (1 << (recNum - 1));
    }

    public static int lengthOf(int type)
    {
        // Types outside 1..11 report -1 instead of indexing the table.
        int length = -1;

        if (type >= 1 && type <= 11)
        {
            length = c_RecordLength[type];
        }
        return length;
    }

    public static int getMaxLength()
    {
        // Equals the largest entry in the length table, 18 for type 9.
        return 18;
    }

    /**
     * Parse an incoming data record into type and payload.
     * 
     * @param source incoming byte stream
     * @param offset offset within stream
     * @return new data record
     */
    public static DataRecord parse(byte[] source, int offset)
    {
        // Uses the non-big-endian read of the header.
        return parse(source, offset, false);
    }

    /**
     * Parse an incoming data record into type and payload.
     * 
     * @param source incoming byte stream
     * @param offset offset within stream
     * @param bigEndian whether or not multi-byte values are in big endian format
     * @return new data record
     */
    public static DataRecord parse(byte[] source, int offset, boolean bigEndian)
    {
        int header = (bigEndian) ? ByteUtil.readShortBE(source, offset) : ByteUtil.readShortLE(source, offset);

        // The header packs the type in the low 6 bits and the length in the next 10; e.g. 0x0103
        // gives type 3, length 4.
        int type = header & 0x3f;
        // Masking to 16 bits first drops any sign bits above bit 15.
        int length = (header & 0xffff) >> 6 & 0x3ff;

        // The payload starts right after the 2-byte header.
        return create(source, offset + 2, type, length);
    }

    /**
     * Create a new data record of the specified type and payload size.
     * 
     * @param source incoming byte stream
     * @param offset offset within stream
     * @param type data record type
     * @param size payload
     * @return new data record
     */
    public static DataRecord create(byte[] source, int offset, int type, int size)
    {
        // Type 9 is built through InfoRecord.parse rather than a constructor. Any type outside
        // 1..11 throws UnsupportedOperationException.
        switch (type)
        {
        case 1:
            return new AccelerationRecord(type, size, source, offset);
        case 2:
            return new EpochRecord(type, size, source, offset);
        case 3:
            return new StepRecord(type, size, source, offset);
        case 4:
            return new SleepRecord(type, size, source, offset);
        case 5:
            return new SummaryRecord(type, size, source, offset);
        case 6:
            return new EventRecord(type, size, source, offset);
        case 7:
            return new StatsRecord(type, size, source, offset);
        case 8:
            return new GmtOffsetRecord(type, size, source, offset);
        case 9:
            return InfoRecord.parse(type, size, source, offset);
        case 10:
            return new CalStepHistoryRecord(type, size, source, offset);
        case 11:
            return new InfoLocationFix(type, size, source, offset);
        }
        throw new UnsupportedOperationException("Record type = " + type);
    }

    /**
     * Constructor with specified record type.
     * 
     * @param _type
     */
    protected DataRecord(int _type)
    {
        if (_type < 1 && _type > 11)
        {
            recordType = -1;
        } else
        {
            recordType = _type;
        }
    }

    /**
     * Constructor with specified record type and size.
     * 
     * @param _type
     */
    protected DataRecord(int _type, int _size)
    {
        if (_type < 1 && _type > 11)
        {
            recordType = -1;
        } else
        {
            recordType = _type;
        }
        // sizeCode keeps the length field from the header so that writeTo can emit it again. The
        // one-argument constructor leaves it 0.
        sizeCode = _size;
    }

    /**
     * write to a byte buffer header (big endian)
     * 
     * @param outBuffer
     * @param offset
     */
    public int writeHeader(byte[] outBuffer, int offset)
    {
        // Same layout as writeTo, but big-endian. A sizeCode above 1023 does not survive parse,
        // which keeps only 10 bits.
        ByteUtil.writeShortBE(outBuffer, offset, recordType | sizeCode << 6);
        offset += 2;
        return offset;
    }

    /**
     * Write the record header; derived classes append their payloads.
     * 
     * @param outBuffer
     * @param offset
     * @return offset after the written data
     */
    public int writeTo(byte[] outBuffer, int offset)
    {
        // Written with writeShort, the counterpart of the read used by parse(source, offset).
        // Returns the offset just past the 2 header bytes.
        ByteUtil.writeShortLE(outBuffer, offset, recordType | sizeCode << 6);
        offset += 2;
        return (offset);
    }

    /**
     * Return the io record type.
     */
    public int getRecordType()
    {
        return recordType;
    }
}
