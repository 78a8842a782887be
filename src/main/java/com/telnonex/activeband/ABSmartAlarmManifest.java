package com.telnonex.activeband;


/**
 * Public view of a SmartAlarmManifest; implemented by galmerio.SmartAlarmManifestImpl.
 */
public interface ABSmartAlarmManifest {

    ABSmartAlarm getAlarm(int alarmIndex);
    void setAlarm(int alarmIndex, ABSmartAlarm abSmartAlarm);
    int getSnoozeDurationMins();
    void setSnoozeDurationMins(int newSnoozeDurationsMins);
}
