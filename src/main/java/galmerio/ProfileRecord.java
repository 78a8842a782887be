/*
 * User profile carried as a tagged item with tag 60, giving a 12-byte payload. Sex, age, height
 * and weight take one byte each, then step length and a goal follow as little-endian 32-bit ints.
 */
package galmerio;

import com.telnonex.support.ByteUtil;

/**
 * User profile tagged item.
 */
public class ProfileRecord extends TaggedItem
{
    public int sex;
    public int age;
    public int heightCm;
    public int weightKg;
    public int stepLength;
    private int goal;

    /**
     * Construct empty user profile.
     */
    public ProfileRecord()
    {
        super(60);
    }

    /**
     * Construct user profile by copying another.
     * 
     * @param p existing user profile
     */
    public ProfileRecord(ProfileRecord p)
    {
        // Copies each of the six fields, including the private goal; the tag is always 60.
        super(60);
        sex = p.sex;
        age = p.age;
        heightCm = p.heightCm;
        weightKg = p.weightKg;
        stepLength = p.stepLength;
        goal = p.goal;
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#writeTo(byte[], int)
     */
    @Override
    public int writeTo(byte[] outBuffer, int offset)
    {
        super.writeTo(outBuffer, offset++);
        outBuffer[offset++] = (byte)sex;
        outBuffer[offset++] = (byte)age;
        // Casting keeps only the low 8 bits, so a height of 300 cm would be written as 44.
        outBuffer[offset++] = (byte)heightCm;
        outBuffer[offset++] = (byte)weightKg;
        ByteUtil.writeIntLE(outBuffer, offset, stepLength);
        offset += 4;
        ByteUtil.writeIntLE(outBuffer, offset, goal);
        offset += 4;
        return (getSize());
    }

    /*
     * (non-Javadoc)
     * @see galmerio.TaggedItem#readFrom(byte[], int)
     */
    @Override
    public void readFrom(byte[] inBuffer, int offset)
    {
        // Sex and age are sign-extended, so a byte of 0xFF reads as -1, while height and weight
        // are masked into 0 to 255.
        sex = inBuffer[offset++];
        age = inBuffer[offset++];
        heightCm = inBuffer[offset++] & 0xFF;
        weightKg = inBuffer[offset++] & 0xFF;
        stepLength = ByteUtil.readIntLE(inBuffer, offset);
        offset += 4;
        goal = ByteUtil.readIntLE(inBuffer, offset);
        offset += 4;
    }
}
