/*
 * Persists each user's smart alarms and reminders in the "alarms" table and arms Android system
 * alarms for enabled reminders. saveAlarms pairs a new array with the stored rows by position: it
 * saves rows whose fields differ, deletes surplus rows, and arms or cancels one system alarm per
 * slot through scheduleAlarmNotification. Slots are request codes
 * ALARM_PENDING_INTENT_REQUEST_BASE + alarmType*4 + position, so a given position of a given type
 * reuses one pending intent. Alarm fields travel to ScheduledAlarmReceiver as intent extras via
 * setAlarmToIntent and are read back with getAlarmFromBundle. getFirstScheduledAlarm expands day
 * masks over eight days and picks one enabled occurrence.
 */
package com.pridarix.up.datamodel;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Bundle;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.ScheduledAlarmReceiver;
import com.pridarix.up.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@DatabaseTable(name = "alarms")
public class Alarm extends Table {

    public static final String TAG = "com.pridarix.up.datamodel.Alarm";

    /**
     * Values of alarmType; the query overloads return an empty list for anything outside 0..1
     * without reading the database.
     */
    public static final int TYPE_SMART_ALARM = 0;
    public static final int TYPE_REMINDER = 1;

    /**
     * Values of reminderType; getSpartaReminderType maps them to the band's own codes, and only
     * REMINDER_TYPE_BEDTIME changes display and scheduling math.
     */
    public static final int REMINDER_TYPE_BEDTIME = 0;
    public static final int REMINDER_TYPE_PILL = 1;
    public static final int REMINDER_TYPE_MEAL = 2;
    public static final int REMINDER_TYPE_WORKOUT = 3;
    public static final int REMINDER_TYPE_CUSTOM = 4;

    public static int DEFAULT_BEDTIME_ROUTINE_MIN = 40;

    /**
     * Also the stride of the slot offset alarmType*MAX_COUNT_SMART_ALARM + position, so smart
     * alarms use offsets 0-3 and reminders 4-7.
     */
    public static final int MAX_COUNT_SMART_ALARM = 4;
    public static final int MAX_COUNT_REMINDER = 4;

    /**
     * Added to the slot offset to form the PendingIntent request code, e.g. a reminder at position
     * 2 gives 1404250 + 1*4 + 2 = 1404256.
     */
    public static final int ALARM_PENDING_INTENT_REQUEST_BASE = 1404250;

    /**
     * These keys are written by setAlarmToIntent and read by getAlarmFromBundle, so a renamed key
     * must change in both places.
     */
    public static final String FIELD_REMINDER_NAME = "reminderName";
    public static final String FIELD_REMINDER_TYPE = "reminderType";
    public static final String FIELD_REMINDER_BED_TIME_ROUTINE_MINS = "reminderBedtimeRoutineMins";
    public static final String FIELD_STOP_TIME_PAST_MIDNIGHT = "stopTimeMinsPastMidnight";
    public static final String FIELD_ALARM_ORDER = "alarmOrder";
    public static final String FIELD_DAY_MASK = "dayMask";
    public static final String FIELD_ALARM_TYPE = "alarmType";

    private static final DatabaseTableBuilder<Alarm> builder = new DatabaseTableBuilder<>(Alarm.class);

    @JsonIgnore
    @DatabaseField(name = "user_xid")
    public String user_xid;

    /**
     * Subtracted from the stop time when a bedtime reminder is displayed, and added to it in
     * getFirstScheduledAlarm.
     */
    @DatabaseField
    public int reminderBedtimeRoutineMins;

    /**
     * Time of day in minutes after midnight at which the system alarm is armed, e.g. 450 means
     * 07:30.
     */
    @DatabaseField
    public int stopTimeMinsPastMidnight;

    /**
     * Position within the user's list of one type; save matches rows by user_xid, alarmOrder and
     * alarmType, and every query sorts by it.
     */
    @JsonIgnore
    @DatabaseField
    public int alarmOrder = 0;

    /**
     * One bit per weekday, bit 0 for Sunday through bit 6 for Saturday, as getFirstScheduledAlarm
     * reads it; saveAlarms keeps only the low seven bits.
     */
    @DatabaseField
    public int dayMask = 0;

    @JsonIgnore
    @DatabaseField
    public int alarmType = TYPE_SMART_ALARM;

    @DatabaseField
    public int reminderType;

    @DatabaseField
    public String reminderName;

    /**
     * Compared by saveAlarms and equals, but scheduleAlarmNotification arms by
     * stopTimeMinsPastMidnight only.
     */
    @DatabaseField
    public int startTimeMinsPastMidnight = 0;

    @DatabaseField
    public boolean enable = true;

    @JsonIgnore
    @DatabaseField
    public String xid = null;

    @JsonIgnore
    @DatabaseField
    public int version = 0;

    @JsonIgnore
    @DatabaseField
    public long updatedTime = 0;

    @JsonIgnore
    @DatabaseField
    public boolean isDeleted = false;

    @JsonIgnore
    @DatabaseField
    public int sync_state = 0;

    /**
     * Resolves the current user and the shared provider database, then returns that user's
     * reminders ordered by alarmOrder.
     */
    public static List<Alarm> queryCurrentUsersReminders() {
        return queryReminders(ArmstrongProvider.getDatabase(), User.getCurrent().xid);
    }

    public static List<Alarm> queryCurrentUsersSmartAlarms() {
        return querySmartAlarms(ArmstrongProvider.getDatabase(), User.getCurrent().xid);
    }

    public static List<Alarm> querySmartAlarms(SQLiteDatabase db, String user_xid) {
        return query(db, user_xid, TYPE_SMART_ALARM);
    }

    public static List<Alarm> queryReminders(SQLiteDatabase db, String user_xid) {
        return query(db, user_xid, TYPE_REMINDER);
    }

    /**
     * Filters by user and type and orders by alarmOrder, which is the order saveAlarms relies on
     * to pair stored rows with new ones by index.
     */
    public static List<Alarm> query(SQLiteDatabase db, String user_xid, int alarmType) {
        if (alarmType < TYPE_SMART_ALARM || alarmType > TYPE_REMINDER) {
            return new ArrayList<Alarm>();
        }

        final String[] arguments = { user_xid, String.valueOf(alarmType) };
        return builder.queryAsList(db, null, "user_xid= ? AND alarmType = ?",
                arguments, FIELD_ALARM_ORDER, null);
    }

    /**
     * The enable flag is bound as the text "true" or "false" alongside the user and type filters.
     */
    public static List<Alarm> query(SQLiteDatabase db, String user_xid, int alarmType, boolean enable) {
        if (alarmType < TYPE_SMART_ALARM || alarmType > TYPE_REMINDER) {
            return new ArrayList<Alarm>();
        }

        final String[] arguments = { user_xid, String.valueOf(alarmType), Boolean.toString(enable) };
        return builder.queryAsList(db, null, "user_xid= ? AND alarmType = ? AND enable = ?",
                arguments, FIELD_ALARM_ORDER, null);
    }

    public static List<Alarm> queryBedtimeReminders(SQLiteDatabase db, String user_xid) {
        // Returns only enabled reminders whose reminderType is REMINDER_TYPE_BEDTIME.
        return query(db, user_xid, TYPE_REMINDER, true, REMINDER_TYPE_BEDTIME);
    }

    public static List<Alarm> query(SQLiteDatabase db, String user_xid, int alarmType, boolean enable, int reminderType) {
        if (alarmType < TYPE_SMART_ALARM || alarmType > TYPE_REMINDER) {
            return new ArrayList<Alarm>();
        }

        final String[] arguments = { user_xid, String.valueOf(alarmType), Boolean.toString(enable), String.valueOf(reminderType) };
        return builder.queryAsList(db, null, "user_xid= ? AND alarmType = ? AND enable = ? AND reminderType = ?",
                arguments, FIELD_ALARM_ORDER, null);
    }

    /**
     * Upserts inside a transaction: updates the row with the same user, position and type, and
     * inserts only when no row matched; returns false if SQLite throws.
     */
    @Override
    public boolean save(){
        final SQLiteDatabase db = ArmstrongProvider.getDatabase();
        boolean success = false;
        db.beginTransaction();
        // Integer key parts are turned into strings because selection arguments are bound as text.
        final String[] arguments = { user_xid, "" + alarmOrder, "" + alarmType };
        try {
            if (!builder.update(db, this, "user_xid = ? AND alarmOrder = ? AND  alarmType = ?", arguments)) {
                builder.insert(db, this);
            }
            db.setTransactionSuccessful();
            success = true;
            JBLog.error(TAG, "alarm reminder setTransactionSuccessful");
        } catch (SQLiteException e) {
            JBLog.error(TAG, "alarm reminder saving error " + e.getMessage());
        } finally {
            db.endTransaction();
        }

        return success;
    }

    /**
     * Deletes by the inherited row id, so it acts on instances loaded from the database, as
     * saveAlarms does with the surplus rows returned by query.
     */
    @Override
    public boolean delete() {
        final SQLiteDatabase db = ArmstrongProvider.getDatabase();
        db.beginTransaction();
        try {
            builder.delete(db, this.id);
            db.setTransactionSuccessful();
            return true;
        } catch (SQLiteException e) {
            JBLog.error(TAG, "reminder deleting error " + e.getMessage());
            return false;
        } finally {
            db.endTransaction();
        }
    }

    public static boolean saveAlarms(Context context, String user_xid, int alarmType,Alarm[]alarms){
        return saveAlarms(context, user_xid, alarmType, alarms, false);
    }

    /**
     * Re-arms system alarms for the current user's enabled reminders. MAX_COUNT_SMART_ALARM +
     * alarmOrder is the same offset saveAlarms computes for TYPE_REMINDER (1 * 4 + position). Arming the same request
     * code replaces the earlier alarm.
     */
    public static boolean rescheduleAlarmNotifications(){
        JBLog.debug("RMND", "rescheduleAlarmNotifications");
        List<Alarm > alarms = Alarm.query(ArmstrongProvider.getDatabase(), User.getCurrent().xid,  Alarm.TYPE_REMINDER, true);

        for (int i=0; i < alarms.size(); i++) {
            Alarm alarm = alarms.get(i);
            JBLog.debug("RMND", "reminder.enable ="+alarm.enable);
            if (alarm.enable) {
                // The application context is used because this static method has no
                // caller-supplied context.
                Context context = ArmstrongApplication.getInstance().getApplicationContext();
                Alarm.scheduleAlarmNotification(context, alarm,  Alarm.MAX_COUNT_SMART_ALARM + alarm.alarmOrder);
            }
        }
        return true;
    }

    /**
     * Pairs alarms[i] with the i-th stored row of the same type; e.g. with 3 stored rows and 2 new
     * alarms, positions 0 and 1 are compared and saved if changed, and the row at position 2 is
     * deleted and its slot cancelled. Failures of single saves or deletes turn the result false
     * but do not stop the loop.
     */
    public static boolean saveAlarms(Context context, String user_xid, int alarmType,Alarm[]alarms, boolean sendToTheBand){
        boolean success = true;

        //check the alarms saved in the DB
        // see if they are all the same
        // remove additional ones that are not in the new list
        // add the new ones

        List<Alarm> oldAlerts = query(ArmstrongProvider.getDatabase(), user_xid, alarmType);
        AlarmManager alarmManager = null;
        if (context != null ) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        int numberOfOldAlarms = oldAlerts.size();
        // A null array counts as empty, so every stored row of this type is deleted and its slot
        // cancelled.
        int numberOfNewAlarms = (alarms == null) ? 0 : alarms.length;

        // true if old/fresh alarm counts are not the same
        boolean alarmsHaveChanged = (numberOfNewAlarms != numberOfOldAlarms);

        int i, numToTake;
        // Loops over the longer of the two lists so surplus stored rows and surplus new alarms are
        // both visited.
        if (numberOfOldAlarms > numberOfNewAlarms)
            numToTake = numberOfOldAlarms;
        else
            numToTake = numberOfNewAlarms;

        for (i=0; i < numToTake; i++) {
            Alarm oldAlarm = null;
            Alarm newAlarm = null;


            if (i < numberOfOldAlarms) {
                oldAlarm = oldAlerts.get(i);
            }
            if (i < numberOfNewAlarms) {
                newAlarm = alarms[i];
            }

            if (newAlarm != null) {
                // Forces the type being saved so the upsert key and slot offset use it, whatever
                // the caller set.
                newAlarm.alarmType = alarmType;
                // contentsChanged == true is old or new alarms fields are different
                boolean contentsChanged = (oldAlarm == null);
                if (oldAlarm != null) {
                    // Names differ when exactly one is null or both are non-null and unequal; two
                    // null names count as unchanged.
                    contentsChanged = (contentsChanged ||
                            ((newAlarm.reminderName == null || oldAlarm.reminderName == null) && newAlarm.reminderName != oldAlarm.reminderName)||
                            (newAlarm.reminderName != null && oldAlarm.reminderName != null && newAlarm.reminderName.equals(oldAlarm.reminderName) == false));
                    // alarmOrder and user_xid are not compared because both are reassigned below.
                    contentsChanged = (contentsChanged ||
                            ((newAlarm.reminderType != oldAlarm.reminderType) ||
                                    (newAlarm.enable != oldAlarm.enable) ||
                                    (newAlarm.dayMask != oldAlarm.dayMask) ||
                                    (newAlarm.startTimeMinsPastMidnight != oldAlarm.startTimeMinsPastMidnight) ||
                                    (newAlarm.stopTimeMinsPastMidnight != oldAlarm.stopTimeMinsPastMidnight) ||
                                    (newAlarm.reminderBedtimeRoutineMins != oldAlarm.reminderBedtimeRoutineMins)));
                }

                // if old or new alarm fields are different, update the old alarm with the new fields
                if (contentsChanged) {
                    // Renumbering to the loop index keeps positions contiguous, so save overwrites
                    // the stored row at the same position.
                    newAlarm.alarmOrder = i;
                    newAlarm.user_xid = user_xid;
                    newAlarm.updatedTime = Calendar.getInstance().getTimeInMillis();

                    // Drops bits above the seven weekdays, e.g. 0xFF becomes 0x7F.
                    newAlarm.dayMask = (newAlarm.dayMask & 0x7f);
                    // Once any save fails, the accumulated result stays false.
                    success &= newAlarm.save();
                    alarmsHaveChanged = true;
                    JBLog.debug(TAG, "reminder about to schedule, enabled=" + newAlarm.enable + " alarmType=" + newAlarm.alarmType + " reminderType=" + newAlarm.reminderType) ;

                    // Only enabled reminders get a system alarm; smart alarms and disabled
                    // reminders cancel their slot instead.
                    if (newAlarm.enable && (newAlarm.alarmType == TYPE_REMINDER)){
                        // Slot offset for this type and position, e.g. a reminder at position 1
                        // gives 1*4 + 1 = 5.
                        Alarm.scheduleAlarmNotification(context, newAlarm,  alarmType*MAX_COUNT_SMART_ALARM + i);
                    } else {
                        Alarm.scheduleAlarmNotification(context,null,   alarmType*MAX_COUNT_SMART_ALARM + i);
                    }
                }
            } else {
                //deleting old alarm
                if (oldAlarm != null) {

                    success &= oldAlarm.delete();
                    alarmsHaveChanged = true;
                }
                // Runs even when there was no stored row, so a slot left armed at that position is
                // cleared too.
                Alarm.scheduleAlarmNotification(context, null, alarmType*MAX_COUNT_SMART_ALARM + i);
            }
        }
        // Marks band settings dirty with a different state code per alarm type, only when the
        // caller asked for band sync.
        if (alarmsHaveChanged && sendToTheBand) {
            if (alarmType == Alarm.TYPE_REMINDER) {
                User.getCurrent().setSettingsDirtyToBandForState(4, true);
            } else if (alarmType == Alarm.TYPE_SMART_ALARM) {
                User.getCurrent().setSettingsDirtyToBandForState(2, true);
            }
        }

        return success;
    }

    /**
     * Does nothing when context is null. A non-null alarm arms the slot alarmID; a null alarm
     * cancels it.
     */
    public static void scheduleAlarmNotification(Context context, Alarm alarm, int alarmID) {

        if (context != null) {
            // schedule next notification
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The request code identifies the slot, so arming it again replaces the earlier alarm
            // and cancelling uses the same code.
            int alarmPendingIntentRequest = ALARM_PENDING_INTENT_REQUEST_BASE + alarmID;
            Intent intentAlarm = new Intent(context, ScheduledAlarmReceiver.class);
            if (alarm != null) {
                // set extras in the intent
                alarm.setAlarmToIntent(intentAlarm);
                // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent for this
                // slot with this alarm's fields.
                PendingIntent pendingIntentAlarm = PendingIntent.getBroadcast(context, alarmPendingIntentRequest, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
                Calendar nextEventCal = Calendar.getInstance();
                int hour = alarm.stopTimeMinsPastMidnight / 60;
                int minutes = alarm.stopTimeMinsPastMidnight % 60;
                nextEventCal.set(Calendar.HOUR_OF_DAY, hour);
                nextEventCal.set(Calendar.MINUTE, minutes);
                nextEventCal.set(Calendar.SECOND, 0);

                long timeInMsec = nextEventCal.getTimeInMillis();
                long calNow = Calendar.getInstance().getTimeInMillis();
                // A time already passed today moves to tomorrow, e.g. 07:30 armed at 09:00 fires
                // the next day at 07:30; dayMask is not consulted here.
                if (timeInMsec < calNow) {
                    timeInMsec += 86400000L;
                }
                JBLog.debug(TAG, "reminder ScheduledAlarm at " + timeInMsec + " request code  " + alarmPendingIntentRequest + " dayMask " + alarm.dayMask + " stopTimeMinsPastMidnight " + alarm.stopTimeMinsPastMidnight);
                // From API 19 the alarm fires once and is armed again only by another call here,
                // e.g. via rescheduleAlarmNotifications; older devices get a daily repeat.
                if(Build.VERSION.SDK_INT >= 19) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMsec, pendingIntentAlarm);
                }else {
                    //old handsets
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeInMsec, 86400000L, pendingIntentAlarm);
                }
            } else {
                // we need to cancel alarm if exists
                alarmManager.cancel(PendingIntent.getBroadcast(context, alarmPendingIntentRequest, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT));

            }
        }
    }

    public String getDisplayTimeString(Context ctx) {
        return getDisplayTimeString(ctx, stopTimeMinsPastMidnight);
    }

    /**
     * Bedtime reminders show the start of the routine, e.g. stop 1380 (23:00) minus 40 gives 1340,
     * shown as 22:20; stop 20 minus 40 gives -20, which the calendar rolls back to 23:40.
     */
    public String getDisplayTimeString(Context ctx, int stopTime) {
        int startTime = stopTime;
        if(reminderType==REMINDER_TYPE_BEDTIME) {
            startTime -= reminderBedtimeRoutineMins;
        }

        return getTimeStringFromStartTimeMinPastMidnight(ctx, startTime);
    }

    /**
     * Places the minutes on a fixed date and formats only the time using the device's 12 or 24
     * hour setting.
     */
    public static String getTimeStringFromStartTimeMinPastMidnight(Context ctx, int startTimeMinutesPastMidnight) {
        Calendar ca = new GregorianCalendar();
        //set 1970.Jan.1 time and given time
        ca.set(1970, 0, 1,startTimeMinutesPastMidnight / 60, startTimeMinutesPastMidnight  % 60);

        java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(ctx);
        return dateFormat.format(ca.getTime());
    }

    public static String getTimeStringFromHourAndMin(Context ctx, int hour, int minutes) {
        Calendar ca = new GregorianCalendar();
        //set 1970.Jan.1 time and given time
        ca.set(1970, 0, 1, hour, minutes);

        java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(ctx);
        return dateFormat.format(ca.getTime());
    }

    /**
     * Formats the time of day of an epoch timestamp with the device's time format.
     */
    public static String getTimeString(Context ctx, long millis) {
        Calendar ca = new GregorianCalendar();
        ca.setTimeInMillis(millis);
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(ctx);
        return dateFormat.format(ca.getTime());
    }

    /**
     * Copies the user-editable fields and position only; ids, user_xid, xid, version and sync
     * fields stay at their defaults.
     */
    public Alarm copyForOriginalModel() {
        Alarm toReturn = new Alarm();
        toReturn.enable = enable;
        toReturn.reminderType =reminderType;
        toReturn.reminderBedtimeRoutineMins = reminderBedtimeRoutineMins;
        toReturn.stopTimeMinsPastMidnight = stopTimeMinsPastMidnight;
        toReturn.alarmType = alarmType;
        toReturn.startTimeMinsPastMidnight = startTimeMinsPastMidnight;
        toReturn.dayMask = dayMask;
        toReturn.reminderName = reminderName;
        toReturn.alarmOrder = alarmOrder;
        return toReturn;
    }

    /**
     * Unknown reminder types fall through to the same code as REMINDER_TYPE_CUSTOM.
     */
    public int getSpartaReminderType() {
        switch(reminderType) {
            case REMINDER_TYPE_BEDTIME: {
                return 0;
            }
            case REMINDER_TYPE_PILL: {
                return 5;
            }
            case REMINDER_TYPE_MEAL: {
                return 4;
            }
            case REMINDER_TYPE_WORKOUT: {
                return 1;
            }
            case REMINDER_TYPE_CUSTOM: {
                return 6;
            }

        }
        return 6;
    }

    /**
     * Compares only dayMask, enable, routine minutes, start and stop time; names, reminderType,
     * alarmType and position are ignored, so two reminders differing only by name are equal.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Alarm alarm = (Alarm) o;
        JBLog.debug(TAG, "setBandAlarms reminder alarm equals");

        if (dayMask != alarm.dayMask) {
            return false;
        }
        if (enable != alarm.enable) {
            return false;
        }
        if (reminderBedtimeRoutineMins != alarm.reminderBedtimeRoutineMins) {
            return false;
        }
        if (startTimeMinsPastMidnight != alarm.startTimeMinsPastMidnight) {
            return false;
        }
        if (stopTimeMinsPastMidnight != alarm.stopTimeMinsPastMidnight) {
            return false;
        }
        JBLog.debug(TAG, "setBandAlarms reminder alarm equals true");
        return true;
    }

    /**
     * Uses the same five fields as equals, so equal alarms hash alike.
     */
    @Override
    public int hashCode() {
        int result = startTimeMinsPastMidnight;
        result = 31 * result + stopTimeMinsPastMidnight;
        result = 31 * result + dayMask;
        result = 31 * result + reminderBedtimeRoutineMins;
        result = 31 * result + (enable ? 1 : 0);
        return result;
    }


    /**
     * Keys absent from the bundle yield null or 0; enable and startTimeMinsPastMidnight are not
     * carried, so enable keeps its default true.
     */
    public static Alarm getAlarmFromBundle(Bundle b) {
        Alarm alarm = new Alarm();
        alarm.reminderName  = b.getString(FIELD_REMINDER_NAME);
        alarm.reminderType = b .getInt(FIELD_REMINDER_TYPE);
        alarm.alarmType = b .getInt(FIELD_ALARM_TYPE);
        alarm.dayMask = b .getInt(FIELD_DAY_MASK);
        alarm.alarmOrder = b .getInt(FIELD_ALARM_ORDER);
        alarm.stopTimeMinsPastMidnight = b.getInt(FIELD_STOP_TIME_PAST_MIDNIGHT);
        alarm.reminderBedtimeRoutineMins = b.getInt(FIELD_REMINDER_BED_TIME_ROUTINE_MINS);
        return alarm;
    }

    /**
     * Writes the fields getAlarmFromBundle reads, onto the given intent, and returns that same
     * intent.
     */
    public Intent setAlarmToIntent(Intent intentReleaseNotification) {

        intentReleaseNotification.putExtra(FIELD_REMINDER_NAME, reminderName) ;
        intentReleaseNotification.putExtra(FIELD_ALARM_TYPE, alarmType);
        intentReleaseNotification.putExtra(FIELD_STOP_TIME_PAST_MIDNIGHT, stopTimeMinsPastMidnight);
        intentReleaseNotification.putExtra(FIELD_REMINDER_BED_TIME_ROUTINE_MINS,reminderBedtimeRoutineMins);
        intentReleaseNotification.putExtra(FIELD_ALARM_TYPE, alarmType);
        intentReleaseNotification.putExtra(FIELD_REMINDER_TYPE,reminderType);
        intentReleaseNotification.putExtra(FIELD_DAY_MASK, dayMask);
        intentReleaseNotification.putExtra(FIELD_ALARM_ORDER, alarmOrder);
        return intentReleaseNotification;
    }

    /**
     * Builds one entry per set weekday bit over eight days starting at today's midnight, timed at
     * day start plus stop time plus routine minutes. It returns the enabled entry with the
     * smallest signed gap to now among entries later than two hours after today's midnight, or
     * null if none qualifies.
     */
    public static SmartAlarmEntry getFirstScheduledAlarm(List<Alarm> smartAlarms){

        long msec_today = Calendar.getInstance().getTimeInMillis();
        long msec_first_day = Utils.getStartOfToday();
        // Bit values indexed by getCurrentDayOfWeek, 0 for Sunday through 6 for Saturday.
        int[] ints = {1, 2, 4, 8, 16, 32, 64};

        ArrayList<SmartAlarmEntry> alarmsList = new ArrayList<SmartAlarmEntry>();
        // build a list of timestamps
        for (int indexAlarm = 0; indexAlarm < smartAlarms.size(); indexAlarm++) {
            Alarm alarm = smartAlarms.get(indexAlarm);
            int dayMask = alarm.dayMask;

            // Minutes to milliseconds, e.g. stop 420 plus routine 0 gives 25,200,000 ms after the
            // day's start.
            int msecOffset =  (alarm.stopTimeMinsPastMidnight + alarm.reminderBedtimeRoutineMins) * 60*1000;

            // Eight days so today's weekday occurs twice, covering a full week ahead of any time
            // today.
            for (int i=0; i < 8; i++) {
                long msec_day = msec_first_day + i*86400000L;
                int dayBitmaskIndex = getCurrentDayOfWeek(msec_day);
                if ((dayMask & (ints[dayBitmaskIndex])) > 0) {
                    SmartAlarmEntry smartAlarmEntry = new SmartAlarmEntry();
                    smartAlarmEntry.alarm = alarm;
                    smartAlarmEntry.enabled = alarm.enable;
                    smartAlarmEntry.stopTimeInMsec = (msec_day + msecOffset);
                    alarmsList.add(smartAlarmEntry);
                }
            }
        }

        long minMsecGap = Long.MAX_VALUE;
        SmartAlarmEntry nextSmartAlarmEntry=null;

        // Entries at or before two hours past today's midnight are never chosen.
        long msecThreshold = msec_first_day + 7200000L;
        for (SmartAlarmEntry entry : alarmsList){
            long tmpGapMSec = entry.stopTimeInMsec-msec_today;
            // With <= a tie goes to the later entry in the list.
            if(entry.stopTimeInMsec > msecThreshold && tmpGapMSec <= minMsecGap && entry.enabled){
                minMsecGap = tmpGapMSec;
                nextSmartAlarmEntry = entry;
            }
        }
        return nextSmartAlarmEntry;
    }

    /**
     * Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so subtracting one gives an index into
     * the bit table.
     */
    private static int getCurrentDayOfWeek(long l) {
        Calendar gc = Calendar.getInstance();
        gc.setTimeInMillis(l);
        return (gc.get(gc.DAY_OF_WEEK))-1;
    }

    /**
     * One dated occurrence of an alarm; enabled is copied from the alarm when the entry is built.
     */
    public static class SmartAlarmEntry {
        boolean enabled;
        Alarm alarm;
        long stopTimeInMsec;

        public Alarm getAlarm() {
            return alarm;
        }

        public void setAlarm(Alarm alarm) {
            this.alarm = alarm;
        }

        public long getStopTimeInMsec() {
            return stopTimeInMsec;
        }

        public void setStopTimeInMsec(long stopTimeInMsec) {
            this.stopTimeInMsec = stopTimeInMsec;
        }
    }

}
