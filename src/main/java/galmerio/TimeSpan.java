/*
 * Mutable start and end pair; copyFrom copies both values, and toString appends them to the
 * default Object text.
 */
package galmerio;

public class TimeSpan {
    public long end;
    public long start;

    public TimeSpan(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public void copyFrom(TimeSpan src) {
        this.start = src.start;
        this.end = src.end;
    }

    @Override // java.lang.Object
    public String toString() {
        return super.toString() + " with (" + this.start + ", " + this.end + ")";
    }
}
