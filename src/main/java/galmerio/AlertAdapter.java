/*
 * Exposes a TimeRule as an ABActiveAlert: getters read and setters write the wrapped TimeRule
 * directly, so changes made through the adapter land in the same object that was passed in and
 * that toRecord returns.
 */
package galmerio;

import com.telnonex.activeband.ABActiveAlert;
import com.telnonex.activeband.ABDefs;

public class AlertAdapter implements ABActiveAlert {
    private final TimeRule alert;

    public AlertAdapter(TimeRule alert) {
        this.alert = alert;
    }

    @Override // com.telnonex.activeband.ABActiveAlert
    public ABDefs.ABAlertType type() {
        // Type codes 1, 2 and 3 map to STEPS, CALORIES and DISTANCE; any other code, including 0,
        // gives UNDEF.
        return this.alert.type == 1 ? ABDefs.ABAlertType.STEPS : this.alert.type == 2 ? ABDefs.ABAlertType.CALORIES : this.alert.type == 3 ? ABDefs.ABAlertType.DISTANCE : ABDefs.ABAlertType.UNDEF;
    }

    @Override // com.telnonex.activeband.ABActiveAlert
    public int startTimeMinsPastMidnight() {
        return this.alert.startTimeMins;
    }

    @Override // com.telnonex.activeband.ABActiveAlert
    public int stopTimeMinsPastMidnight() {
        return this.alert.stopTimeMins;
    }

    @Override // com.telnonex.activeband.ABActiveAlert
    public int durationMins() {
        return this.alert.durationMins;
    }

    @Override // com.telnonex.activeband.ABActiveAlert
    public int threshold() {
        return this.alert.threshold;
    }

    @Override // com.telnonex.activeband.ABActiveAlert
    public void setType(ABDefs.ABAlertType type) {
        // The enum's own alert code is stored, so the getter maps it back only when that code is
        // 1, 2 or 3.
        this.alert.type = type.getAlertCode();
    }

    @Override // com.telnonex.activeband.ABActiveAlert
    public void setStartTimeMinsPastMidnight(int mins) {
        this.alert.startTimeMins = mins;
    }

    @Override // com.telnonex.activeband.ABActiveAlert
    public void setStopTimeMinsPastMidnight(int mins) {
        this.alert.stopTimeMins = mins;
    }

    @Override // com.telnonex.activeband.ABActiveAlert
    public void setDurationMins(int mins) {
        this.alert.durationMins = mins;
    }

    @Override // com.telnonex.activeband.ABActiveAlert
    public void setThreshold(int threshold) {
        this.alert.threshold = threshold;
    }

    @Override // com.telnonex.activeband.ABActiveAlert
    public boolean needsSync() {
        // The answer comes from the current database's alert dirty flag, not from this alert's
        // values, and a new TimelineManager is built on every call.
        SleepDatabase db = SleepDatabase.getCurrent();
        TimelineManager tlm = new TimelineManager(db);
        return tlm.hasAlertDirty();
    }

    public TimeRule toRecord() {
        // No days are set when start and stop times are equal; otherwise all 7 days of the week.
        alert.dayMask = (this.alert.startTimeMins == this.alert.stopTimeMins? 0 : 0x7F);
        // The same wrapped object is returned, now carrying the recomputed dayMask.
        return this.alert;
    }
}
