/*
 * Mutable record of a kind byte and five ints, with equals comparing all six fields.
 */
package galmerio;

public class RecordEntry {
    public byte kind;
    public int first;
    public int second;
    public int third;
    public int fourth;
    public int fifth;

    @Override
    public boolean equals(final Object o) {
        // The same reference counts as equal at once; null or another class is unequal because
        // instanceof fails.
        boolean result = true;
        if (!(o instanceof RecordEntry)) result = false;
        else if (o != this) {
            final RecordEntry record = (RecordEntry)o;
            if (kind != record.kind || first != record.first ||
                second != record.second || third != record.third ||
                fourth != record.fourth || fifth != record.fifth) result = false;
        }
        return result;
    }
}
