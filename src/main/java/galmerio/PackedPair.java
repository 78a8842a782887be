/*
 * Two ints and a tag byte; copy and clone both build a new instance field by field.
 */
package galmerio;

public class PackedPair {
    
    public int first;
    public int second;
    public byte tag;

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Keeps the low 12 bits: 0x5ABC gives 0xABC, and -1 gives 4095.
     */
    public int getMaskedFirst() {
        return first & 0xFFF;
    }

    public int getMaskedSecond() {
        return second & 0xFFF;
    }

    public PackedPair copy() {
        final PackedPair ret = new PackedPair();
        ret.first = first;
        ret.second = second;
        ret.tag = tag;
        return ret;
    }
}
