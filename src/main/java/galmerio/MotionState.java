package galmerio;

/**
 * Plain data holder; fields are public, mutable and unchecked, so callers keep them consistent.
 */
public class MotionState extends BaseSegment
{
    /**
     * The activity type
     */
    public ActivityType activity;
    /**
     * The average speed
     */
    public double averageSpeed;

    public int sampleCount;

    /**
     * The peak speed
     */
    public double peakSpeed;

    /**
     * Whether it was moving in this state
     */
    public boolean moving;

    /**
     * The distance covered in this state
     */
    public double distance;

    /**
     * How long it was in this state
     */
    public double elapsed;
}
