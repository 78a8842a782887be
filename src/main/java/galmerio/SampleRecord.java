package galmerio;

/**
 * Single sample.
 */
public class SampleRecord extends Message implements Loggable {

    private final float x;
    private final float y;
    private final float z;
    private final int index;
    private final int reserved;

    /**
     * Construct with a designated index.
     * @param x axis x value
     * @param y axis y value
     * @param z axis z value
     * @param index of the sample
     */
    public SampleRecord(final float x, final float y, final float z,
                        final int index) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.index = index;
        // Always 0 and not included in toString.
        this.reserved = 0;
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public String toString() {
        // Index 5 with x 1.0, y 0.5 and z -2.0 gives "a,5,1.0,0.5,-2.0" followed by a newline.
        return "a," + index + "," + x + "," + y + "," + z + '\n';
    }
}
