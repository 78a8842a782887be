package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Summary record.
 */
public class SummaryRecord extends DataRecord
{
    public int     type;
    public boolean highBit;
    public int     distM;
    public int     timeS;
    public int     steps;
    public int     calories;
    public int     elapsedTime;

    /**
     * Construct a new summary record.
     */
    public SummaryRecord()
    {
        super(5);
    }

    /**
     * Construct a new summary record from a source byte stream.
     * 
     * @param type record type
     * @param size payload size
     * @param source incoming galmerio stream
     * @param offset offset within galmerio stream
     */
    SummaryRecord(int type, int size, byte[] source, int offset)
    {
        super(5, size);
        assert (type == 5);

        // The low nibble is the type and bit 7 is highBit; bits 4-6 are not kept.
        int typeByte = source[offset++] & 0xff;
        this.type = typeByte & 0xf;
        highBit = ((typeByte & 0xf0) & 0x80) != 0;

        // Four unsigned 16-bit fields; the upper bits of steps and distM come from the final
        // 32-bit word.
        distM = ByteUtil.readShortLE(source, offset) & 0xffff;
        offset += 2;
        timeS = ByteUtil.readShortLE(source, offset) & 0xffff;
        offset += 2;
        steps = ByteUtil.readShortLE(source, offset) & 0xffff;
        offset += 2;
        calories = ByteUtil.readShortLE(source, offset) & 0xffff;
        offset += 2;

        // Bits 26-31 extend steps to 22 bits, bits 20-21 extend distM to 18 bits, and bits 0-19
        // hold elapsedTime (0..1048575). Bits 22-25 are not read.
        int packedWord = ByteUtil.readIntLE(source, offset);

        // the last word packs the upper bits of steps and distance together
        // with the elapsed time
        steps |= ((packedWord >> 26) & 0x3f) << 16;
        distM |= ((packedWord >> 20) & 3) << 16;
        elapsedTime = (packedWord & 0xfffff);
    }

    /*
     * (non-Javadoc)
     * @see galmerio.DataRecord#getPayloadSize()
     */
    @Override
    public int getPayloadSize()
    {
        return 15;
    }

    /*
     * (non-Javadoc)
     * @see galmerio.DataRecord#writeTo(byte[], int)
     */
    @Override
    public int writeTo(byte[] outBuffer, int offset)
    {
        offset = super.writeTo(outBuffer, offset);

        // highBit sets bit 7 of the first byte, where the constructor reads it.
        int t = (highBit) ? type | 0x80 : type;
        // Inverse of the constructor. For example, steps 70000 (0x11170) writes 0x1170 in the
        // steps short and 1 in bits 26-31. Bits 22-25 stay zero.
        int e = (distM >> 16 & 3) << 20 | (steps >> 16 & 0x3f) << 26
                | (elapsedTime & 0xfffff);

        outBuffer[offset++] = (byte)t;

        ByteUtil.writeShortLE(outBuffer, offset, distM);
        offset += 2;
        ByteUtil.writeShortLE(outBuffer, offset, timeS);
        offset += 2;
        ByteUtil.writeShortLE(outBuffer, offset, steps);
        offset += 2;
        ByteUtil.writeShortLE(outBuffer, offset, calories);
        offset += 2;
        ByteUtil.writeIntLE(outBuffer, offset, e);
        offset += 4;

        return offset;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "SUMMARY: type: " + type + " distM: " + distM + " timeS: "
                + timeS + " steps: " + steps + " calories: " + calories
                + " elapsed time: " + elapsedTime;
    }
}
