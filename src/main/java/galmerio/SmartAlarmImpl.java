/*
 * Presents a stored Schedule as a band smart alarm, reading and writing its fields directly, so
 * every setter changes the shared Schedule. The window is stored as a stop time plus a length in
 * dayRule.timeMins. The start is derived from these two values, and the start setters turn a start
 * back into a length. needsSync reports a TimelineManager check on the current SleepDatabase, not
 * on this alarm's fields.
 */
package galmerio;

import com.telnonex.activeband.ABSmartAlarm;

public class SmartAlarmImpl implements ABSmartAlarm {

    private final Schedule alarmData;

    public SmartAlarmImpl(Schedule alarm) {
        alarmData = alarm;
    }

    @Override
    public boolean enabled() {
        return alarmData.everyDay;
    }

    @Override
    public int startTimeMinsPastMidnight() {
        // dayRule.timeMins holds the window length rather than a start. It is read only for type
        // 1 schedules; otherwise the length is 0 and start equals stop. Stop 420 with length 30
        // gives 390, and stop 15 with length 30 gives 1425.
        int ret = 0;
        if (alarmData.getType() == 1) {
            ret = alarmData.dayRule.timeMins;
        }
        // the window length wraps around midnight (1440 minutes per day)
        if (alarmData.stopTimeMins < ret){
            ret = (1440 - (ret - alarmData.stopTimeMins));
        } else {
            ret = alarmData.stopTimeMins - ret;
        }
        return ret;
    }

    @Override
    public int stopTimeMinsPastMidnight() {
        return alarmData.stopTimeMins;
    }

    @Override
    public int dayMask() {
        // Only the low seven bits are kept, so 0xFF reads as 0x7F; the setter masks the same way.
        return alarmData.dayMask & 0x7f;
    }

    @Override
    public byte[] userData() {
        return alarmData.data;
    }

    @Override
    public void setEnabled(boolean newEnabled) {
        alarmData.everyDay = newEnabled;
    }

    @Override
    public void setStartTimeMinsPastMidnight(int newStartTimeMinsPastMidnight) {
        // Keeps the current stop and recomputes the length from the new start.
        setMinutesPastMidnightStartAndStopTime(newStartTimeMinsPastMidnight, stopTimeMinsPastMidnight());
    }

    @Override
    public void setStopTimeMinsPastMidnight(int newStopTimeMinsPastMidnight) {
        // The current start is derived before the stop is replaced, so the start stays fixed and
        // only the length changes.
        setMinutesPastMidnightStartAndStopTime(startTimeMinsPastMidnight(), newStopTimeMinsPastMidnight);
    }

    @Override
    public void setDayMask(int newDayMask) {
        alarmData.dayMask = newDayMask & 0x7f;
    }

    @Override
    public void setUserData(byte[] newUserData) {
        alarmData.data = newUserData;
    }

    @Override
    public void setMinutesPastMidnightStartAndStopTime(int newStartTimeMinsPastMidnight, int newStopTimeMinsPastMidnight) {
        alarmData.stopTimeMins = newStopTimeMinsPastMidnight;
        // The length is stop minus start, plus 1440 when negative: start 1410 and stop 15 give
        // -1395 + 1440 = 45. It is written for every type, though the start getter reads it only
        // for type 1.
        alarmData.dayRule.timeMins = (((alarmData.stopTimeMins - newStartTimeMinsPastMidnight) < 0) ? 1440 : 0) + (alarmData.stopTimeMins - newStartTimeMinsPastMidnight);
    }

    @Override
    public boolean needsSync() {
        SleepDatabase db = SleepDatabase.getCurrent();
        // A new TimelineManager is built on every call, and the answer depends on the current
        // database rather than on this alarm.
        return new TimelineManager(db).hasAlarmDirty();
    }

    @Override
    public String toString() {
        return super.toString() + " with id=" + alarmData.id + ", dayMask=" + alarmData.dayMask + ", stopTimeMins=" + alarmData.stopTimeMins + ", type=" + alarmData.type;
    }

    public Schedule getAlarmData(){
        return alarmData;
    }
}
