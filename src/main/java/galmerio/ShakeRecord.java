/*
 * Shake event as a tagged item with tag 53, whose low nibble gives a 5-byte payload: a shake type
 * code followed by two 16-bit little-endian values. TaggedItem.parse builds it empty and fills it
 * through readFrom, and writeTo emits the tag and then the same layout.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * Shake record tagged item.
 */
public class ShakeRecord extends TaggedItem
{
    public int       firstValue;
    public int       secondValue;
    public ShakeType shakeType;

    /**
     * Enumerates shake types.
     */
    public enum ShakeType implements ValueCarrier
    {
        BUTTON_PRESS(0x01), SHAKE_SHAKE(0x02), MULTI_SHAKE(0x3);

        /**
         * Filled with the constants on the first fromValue call.
         */
        private static ShakeType[] VALUES = null;
        private final int          code;

        ShakeType(int code)
        {
            this.code = code;
        }

        /*
         * (non-Javadoc)
         * @see galmerio.ValueCarrier#value()
         */
        @Override
        public int value()
        {
            return code;
        }

        public static ShakeType fromValue(int value)
        {
            if (VALUES == null)
            {
                VALUES = ShakeType.values();
            }
            return (ShakeType)ValueLookup.findByValue(VALUES, value);
        }
    }

    /**
     * Construct shake record with a shake type.
     */
    public ShakeRecord(ShakeType type)
    {
        super(53);
        shakeType = type;
    }

    /**
     * Construct empty shake record.
     */
    public ShakeRecord()
    {
        super(53);
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#writeTo(byte[], int)
     */
    @Override
    public int writeTo(byte[] outBuffer, int offset)
    {
        super.writeTo(outBuffer, offset++);
        // shakeType must be set before writing, since value() is called on it here; the
        // no-argument constructor leaves it null.
        outBuffer[offset++] = (byte)shakeType.value();
        ByteUtil.writeShortLE(outBuffer, offset, firstValue);
        offset += 2;
        ByteUtil.writeShortLE(outBuffer, offset, secondValue);
        // Returns 6, the tag byte plus 5 payload bytes.
        return getSize();
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#readFrom(byte[], int)
     */
    @Override
    public void readFrom(byte[] inBuffer, int offset)
    {
        // The type byte is passed as a signed value; codes 1 to 3 are positive, so sign extension
        // leaves them unchanged.
        shakeType = ShakeType.fromValue(inBuffer[offset++]);

        firstValue = ByteUtil.readShortLE(inBuffer, offset);
        offset += 2;
        secondValue = ByteUtil.readShortLE(inBuffer, offset);
    }
}
