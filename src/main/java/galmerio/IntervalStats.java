/*
 * Plain mutable holder for a count, time bounds, and high and low minute totals.
 */
package galmerio;

public class IntervalStats {
    public int count;
    public long endTime;
    public int highMins;
    public int lowMins;
    public long startTime;
}
