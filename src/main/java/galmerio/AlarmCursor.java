/*
 * Turns rows of an alarm query into Schedule objects: loadAlarms walks the cursor, readAlarm
 * builds one Schedule per row, and fillAlarm maps the columns by position, fetching an attached
 * blob from TBlob when the row names one.
 */
package galmerio;

import android.database.Cursor;

class AlarmCursor extends CursorWrapper {
    /**
     * The order of these names fixes the column indices that fillAlarm reads, so a query must
     * select them in exactly this order.
     */
    static final String[] alarmColumns = {"_id", "_userId", "_blobId", "eAlarmType", "bIsEnabled", "nAlarmStopTimeMins", "nAlarmDayMask", "win_nWindowMins", "dur_nDurationMins", "cyc_nCycles", "cyc_nDurationMins"};

    public AlarmCursor(Cursor cursor) {
        super(cursor);
    }

    Schedule readAlarm() {
        // Returns null when the cursor is not on a row.
        Schedule s = null;
        if (isWithinBounds()) {
            s = new Schedule();
            fillAlarm(s);
        }
        return s;
    }

    void fillAlarm(Schedule alarm) {
        if (isWithinBounds()) {
            alarm.id = this.cursor.getLong(0);
            alarm.interval = this.cursor.getLong(1);
            long blobId = this.cursor.getLong(2);
            alarm.setType(this.cursor.getInt(3));
            alarm.everyDay = this.cursor.getInt(4) != 0;
            alarm.stopTimeMins = this.cursor.getInt(5);
            alarm.dayMask = this.cursor.getInt(6);
            // Only the rule matching the type (1, 2 or 3) is filled; the columns for the other
            // types are ignored.
            if (alarm.type == 1) {
                alarm.dayRule.timeMins = this.cursor.getInt(7);
            }
            if (alarm.type == 2) {
                alarm.intervalRule.intervalMins = this.cursor.getInt(8);
            }
            if (alarm.type == 3) {
                alarm.timeRule.startMins = this.cursor.getInt(9);
                alarm.timeRule.endMins = this.cursor.getInt(10);
            }
            // A blob id of 0 or below means no blob, and data is left as it was.
            if (blobId > 0) {
                SleepDatabase db = SleepDatabase.getCurrent();
                SqlDatabase backend = db.getBackend();
                alarm.data = backend.queryBlobWhere("TBlob", "blob", "_id=?", new String[]{String.valueOf(blobId)});
            }
        }
    }

    public void loadAlarms(AlarmList alarms) {
        alarms.clear();
        while (moveToNext()) {
            Schedule s = readAlarm();
            alarms.add(s);
        }
        // Sorting happens after every row is loaded, so the list order does not follow the cursor
        // order.
        alarms.sortEnabledFirst();
    }
}
