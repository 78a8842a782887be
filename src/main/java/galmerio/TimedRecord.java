/*
 * Plain holder for a start time, a duration in seconds, a live flag and a source point.
 */
package galmerio;

public class TimedRecord
{
    public long startTime;
    public int durationSecs;
    public boolean isLive;
    public GeoPoint source;
}
