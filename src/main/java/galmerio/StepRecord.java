package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Step record.
 */
public class StepRecord extends DataRecord
{
    /**
     * Sub-type from the payload, separate from the record type held by DataRecord.
     */
    private int type;
    public int  stepType;
    public int  steps;
    public int  distanceM;
    public int  timeS;

    /**
     * Construct a new step record.
     */
    public StepRecord()
    {
        super(3);
    }

    /**
     * Construct a new step record (binary form).
     * 
     * @param type io record type
     * @param size payload size
     * @param source incoming galmerio stream
     * @param offset offset within galmerio stream
     */
    StepRecord(int type, int size, byte[] source, int offset)
    {
        super(3, size);
        assert (type == 3);

        // The byte is read signed, but both masks below discard the sign bits: bits 0-4 give type
        // and bits 5-6 give stepType.
        int firstByte = source[offset++];
        this.type = (firstByte & 0x1f);
        stepType = (firstByte >> 5) & 3;
        steps = source[offset++] & 0xff;
        int secondWord = ByteUtil.readShortLE(source, offset);
        offset += 2;
        // The low 10 bits are the distance (0..1023) and the top 6 bits the time (0..63); e.g.
        // 0x0C05 gives distanceM 5, timeS 3.
        distanceM = (secondWord & 0x3ff);
        timeS = (secondWord >> 10) & 0x3f;
    }

    /*
     * (non-Javadoc)
     * @see galmerio.DataRecord#getPayloadSize()
     */
    @Override
    public int getPayloadSize()
    {
        return 6;
    }

    /*
     * (non-Javadoc)
     * @see galmerio.DataRecord#writeTo(byte[], int)
     */
    @Override
    public int writeTo(byte[] outBuffer, int offset)
    {
        offset = super.writeTo(outBuffer, offset);

        byte firstbyte = (byte)(type | stepType << 5);
        // An out-of-range distance or time is cut to its own field rather than spilling into the
        // other.
        int secondWord = distanceM & 0x3ff | (timeS & 0x3f) << 10;

        outBuffer[offset++] = firstbyte;
        outBuffer[offset++] = (byte)steps;
        ByteUtil.writeShortLE(outBuffer, offset, secondWord);
        offset += 2;

        return offset;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "STEP: type: " + type + " step type: " + stepType + " steps: "
                + steps + " distanceM: " + distanceM + " timeS: " + timeS;
    }
}
