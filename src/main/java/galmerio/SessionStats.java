/*
 * Holds one session's summary figures. copyFrom overwrites every field with those of another
 * instance, and isValid reports the valid flag.
 */
package galmerio;

public class SessionStats {
    public long id;

    public long startTime;
    public long endTime;
    public double minValue;
    public double maxValue;
    public double avgValue;
    public double totalValue;
    public int calories;
    public int count;
    public int laps;
    public int minutes;
    public int steps;
    public int level;
    public boolean valid;

    public boolean isValid() {
        return valid;
    }

    /**
     * copy must be non-null; all fourteen fields are copied, including id and valid.
     */
    public void copyFrom(SessionStats copy) {
        id = copy.id;
        startTime = copy.startTime;
        endTime = copy.endTime;
        minValue = copy.minValue;
        maxValue = copy.maxValue;
        avgValue = copy.avgValue;
        totalValue = copy.totalValue;
        count = copy.count;
        minutes = copy.minutes;
        steps = copy.steps;
        calories = copy.calories;
        laps = copy.laps;
        level = copy.level;
        valid = copy.valid;
    }
}
