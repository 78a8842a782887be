package galmerio;

/**
 * Plain data holder; fields are public, mutable and unchecked, so callers keep them consistent.
 */
public class MotionState extends TimedRecord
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

    /**
     * Idle seconds carried into this state; an activity slot clears it.
     */
    public int idleSecs;

    /**
     * Generator id of the slot that last filled this state.
     */
    public long sourceId;

    public boolean valid;
}
