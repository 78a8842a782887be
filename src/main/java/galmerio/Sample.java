/*
 * Three-axis integer reading with horizontal and vertical offsets; copyFrom copies both but not
 * the timestamp.
 */
package galmerio;

public class Sample extends Offset {
    public final int[] values = new int[3];

    long timestamp;

    public void copyFrom(Sample sample) {
        values[0] = sample.values[0];
        values[1] = sample.values[1];
        values[2] = sample.values[2];
        horizontal = sample.horizontal;
        vertical = sample.vertical;
    }
}
