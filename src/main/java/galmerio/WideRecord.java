/*
 * Mutable record of two bytes and four ints, compared field by field in equals.
 */
package galmerio;

public class WideRecord {

    public byte kind;
    public byte subkind;
    public int first;
    public int second;
    public int third;
    public int fourth;

    @Override
    public boolean equals(final Object o) {
        boolean result = true;
        // Null and other classes fail instanceof and are unequal; the same reference is equal
        // without any field being compared.
        if (!(o instanceof WideRecord)) result = false;
        else if (o != this) {
            final WideRecord record = (WideRecord)o;
            // All six fields must match, kind and subkind included.
            if (kind != record.kind ||
                subkind != record.subkind ||
                first != record.first ||
                second != record.second ||
                third != record.third ||
                fourth != record.fourth) result = false;
        }
        return result;
    }
}
