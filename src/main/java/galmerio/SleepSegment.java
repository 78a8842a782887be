/*
 * A staged time slice: seconds spent per stage plus its chosen stage.
 */
package galmerio;

public class SleepSegment extends TimedRecord {
    public int awakeSeconds;
    public int deepSeconds;
    public int lightSeconds;
    public SleepState stage;
}
