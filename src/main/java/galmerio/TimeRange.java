package galmerio;

/**
 * Time range with slot details.
 */
public class TimeRange {

    /**
     * Plain mutable holder. No field is checked or kept consistent with another.
     */
    public long start;

    public long end;

    public int slotType;

    public int count;

    public int flags;
}
