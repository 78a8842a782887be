/*
 * Keeps a fixed array of eight alarms, copied from an AlarmList and padded with alarms on new
 * Schedule objects. toData turns it back into a list whose entries are the same Schedule objects
 * the alarms edit.
 */
package galmerio;

import com.telnonex.activeband.ABSmartAlarm;
import com.telnonex.activeband.ABSmartAlarmManifest;

public class SmartAlarmManifestImpl implements ABSmartAlarmManifest {

    private final SmartAlarmImpl[] alarms;
    private int snoozeDurationMins;

    public SmartAlarmManifestImpl(AlarmList list, int duration) {
        this.alarms = new SmartAlarmImpl[8];
        int i = 0;
        // Copying stops at the first null entry, and the list must not hold more than eight
        // entries before it, or the store runs past the array.
        for(; i < list.size(); i++){
            Schedule s = list.get(i);
            if (s == null) {
                break;
            }
            alarms[i] = new SmartAlarmImpl(s);
        }
        for(;i < alarms.length; i++) {
            alarms[i] = new SmartAlarmImpl(new Schedule());
        }
        snoozeDurationMins = duration;
    }

    @Override
    public ABSmartAlarm getAlarm(int alarmIndex) {
        return alarms[alarmIndex];
    }

    @Override
    public void setAlarm(int alarmIndex, ABSmartAlarm abSmartAlarm) {
        // Only SmartAlarmImpl instances fit, because the cast throws ClassCastException for other
        // ABSmartAlarm implementations.
        alarms[alarmIndex] = (SmartAlarmImpl)abSmartAlarm;
    }

    @Override
    public int getSnoozeDurationMins() {
        return snoozeDurationMins;
    }

    @Override
    public void setSnoozeDurationMins(int newSnoozeDurationsMins) {
        // Values above 255 are capped at 255, so 300 becomes 255; the constructor stores its
        // duration without this cap.
        snoozeDurationMins = newSnoozeDurationsMins > 255 ?  255 : newSnoozeDurationsMins;
    }

    public AlarmList toData(){
        AlarmList list = new AlarmList();
        for(SmartAlarmImpl a : alarms){
            list.add(a.getAlarmData());
        }
        return list;
    }
}
