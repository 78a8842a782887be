/*
 * Calibration values as a tagged item with tag 40, whose low nibble gives an 8-byte payload. The
 * payload holds four 16-bit little-endian values, written and read in field order from first to
 * fourth.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Calibration record tagged item.
 */
public class TaggedCalibrationRecord extends TaggedItem
{
    public int first;
    public int second;
    public int third;
    public int fourth;

    /**
     * Construct new calibration record with initial values.
     */
    public TaggedCalibrationRecord(int sec, int fir, int thr, int fou)
    {
        // Mind the argument order: the first argument sets second and the second sets first, so
        // new TaggedCalibrationRecord(1, 2, 3, 4) gives first 2 and second 1.
        super(40);
        first = fir;
        second = sec;
        third = thr;
        fourth = fou;
    }

    /**
     * Construct new calibration record with no values.
     */
    public TaggedCalibrationRecord()
    {
        super(40);
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#writeTo(byte[], int)
     */
    @Override
    public int writeTo(byte[] outBuffer, int offset)
    {
        super.writeTo(outBuffer, offset++);
        ByteUtil.writeShortLE(outBuffer, offset, first);
        offset += 2;
        ByteUtil.writeShortLE(outBuffer, offset, second);
        offset += 2;
        ByteUtil.writeShortLE(outBuffer, offset, third);
        offset += 2;
        ByteUtil.writeShortLE(outBuffer, offset, fourth);
        // Returns 9, the tag byte plus 8 payload bytes.
        return getSize();
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#readFrom(byte[], int)
     */
    @Override
    public void readFrom(byte[] inBuffer, int offset)
    {
        // Offset points just past the tag byte.
        first = ByteUtil.readShortLE(inBuffer, offset);
        offset += 2;
        second = ByteUtil.readShortLE(inBuffer, offset);
        offset += 2;
        third = ByteUtil.readShortLE(inBuffer, offset);
        offset += 2;
        fourth = ByteUtil.readShortLE(inBuffer, offset);
    }
}
