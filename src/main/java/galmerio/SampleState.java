/*
 * Mutable holder for a start time, a state and a last value; reset sets all three to zero.
 */
package galmerio;

public class SampleState
{
    public long startTime;
    public int state;
    public int lastValue;

    public void reset()
    {
        this.state = 0;
        this.startTime = 0L;
        this.lastValue = 0;
    }
}
