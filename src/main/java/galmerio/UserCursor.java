/*
 * Reads one user row into a UserState, converting height, weight and birth time into derived
 * values, then queries that user's alarm rows and loads them through AlarmCursor into the state's
 * alarm list. Columns are read by position, so the columns array and the indices in readUser must
 * stay in step.
 */
package galmerio;

import android.database.Cursor;

/**
 * Cursor wrapper for reading user records.
 */
class UserCursor extends CursorWrapper {

    public static final String[] columns = new String[] {
            "_id", "nUserHeightCm", "tUserBirthtime", "nUserWeightKg", "bIsFemale",
            "eAlertType", "nAlertDayMask", "nAlertStartTimeMins", "nAlertStopTimeMins",
            "nAlertDurationMins", "nAlertThreshold", "eGoalType", "nGoalStartTimeMins",
            "nGoalStopTimeMins", "nGoalThresholdCompleted", "nGoalThresholdMajority",
            "nGoalThresholdPartial", "bNapUseMxCalculatedDuration", "nNapDefaultDurationSecs",
            "nNapMaxDurationSecs", "nGoalAerobicSteps", "nGoalSleepSecs",
            "nNapMxCalculatedDurationSecs", "szUUID", "nSnoozeDurMins", "szDisplayName", "szTeamName"};
    /**
     * Set through setUserId; readUser passes it as the first argument of the alarm query.
     */
    private String userId;

    public UserCursor(Cursor cursor) {
        super(cursor);
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    String getUserId() {
        return userId;
    }

    /**
     * Reads the current record into the given UserState and loads the user's alarms.
     * @return false if no record could be read or the alarm query failed.
     */
    public boolean readUser(UserState sdkUserState) {
        // Stays false when the cursor is off a row or the alarm query returns null; in the latter
        // case the user fields have already been written.
        boolean success = false;

        // Ensure we can access a record in the cursor
        if (isWithinBounds()) {

            // Initialize locals
            boolean isFemale;

            // What is the current time? We'll want to know for later calculations.
            // This is seconds since midnight GMT 1/1/1970
            double now = System.currentTimeMillis() / 1000.0;

            // Read the record into the given userState member
            sdkUserState.userId = this.cursor.getLong(0);
            sdkUserState.profile.heightCm = this.cursor.getDouble(1);
            // Centimetres to inches, truncated: 180 cm gives about 70.87, stored as 70.
            sdkUserState.profile.heightInches = (int) (sdkUserState.profile.heightCm * 0.393700787);
            sdkUserState.profile.birthTime = this.cursor.getDouble(2);
            // Age in whole years uses 31556926 seconds per year and truncates; a birth time
            // 946707780 seconds before now gives exactly 30.
            sdkUserState.profile.age = (int) ((now - sdkUserState.profile.birthTime) / 3.1556926E7);
            sdkUserState.profile.weightKg = this.cursor.getDouble(3);
            // Kilograms to pounds, truncated: 70 kg gives about 154.32, stored as 154.
            sdkUserState.profile.weightLbs = (int) (sdkUserState.profile.weightKg * 2.20462262);
            isFemale = this.cursor.getInt(4) != 0;
            sdkUserState.profile.isFemale = isFemale;
            sdkUserState.alert.type = this.cursor.getInt(5);
            sdkUserState.alert.dayMask = this.cursor.getInt(6);
            sdkUserState.alert.startTimeMins = this.cursor.getInt(7);
            sdkUserState.alert.stopTimeMins = this.cursor.getInt(8);
            sdkUserState.alert.durationMins = this.cursor.getInt(9);
            sdkUserState.alert.threshold = this.cursor.getInt(10);
            sdkUserState.goal.type = this.cursor.getInt(11);
            sdkUserState.goal.startTimeMins = this.cursor.getInt(12);
            sdkUserState.goal.stopTimeMins = this.cursor.getInt(13);
            sdkUserState.goal.thresholdCompleted = this.cursor.getInt(14);
            sdkUserState.goal.thresholdMajorityComplete = this.cursor.getInt(15);
            sdkUserState.goal.thresholdPartialComplete = this.cursor.getInt(16);
            sdkUserState.nap.useCalculatedDuration = this.cursor.getInt(17) != 0;
            sdkUserState.nap.defaultDurationSecs = this.cursor.getInt(18);
            sdkUserState.nap.maxDurationSecs = this.cursor.getInt(19);
            sdkUserState.goal.aerobicStepsGoal = this.cursor.getInt(20);
            sdkUserState.goal.sleepGoalSecs = this.cursor.getInt(21);
            sdkUserState.nap.calculatedDurationSecs = this.cursor.getInt(22);
            // The uuid is read as given; a null here would later make UserProfile.sameAs fail on
            // this profile.
            sdkUserState.profile.uuid = this.cursor.getString(23);
            sdkUserState.snoozeDurMins = this.cursor.getInt(24);
            // A SQL NULL or any non-string value in these two columns yields null rather than a
            // converted value.
            sdkUserState.profile.displayName = this.cursor.getType(25) == Cursor.FIELD_TYPE_STRING ? this.cursor.getString(25) : null;
            sdkUserState.profile.teamName = this.cursor.getType(26) == Cursor.FIELD_TYPE_STRING ? this.cursor.getString(26) : null;

            // Query the alarms that belong to this user.
            SleepDatabase db = SleepDatabase.getCurrent();
            SqlDatabase be = db.getBackend();
            String id = getUserId();

            // Alarm rows are matched on _userId equal to the user id just read from column 0.
            Cursor alarmCursor = be.query(
                    id,
                    AlarmCursor.alarmColumns,
                    "_userId=?",
                    new String[]{String.valueOf(sdkUserState.userId)});

            // Ensure we didn't fail reading the alarms
            if (alarmCursor != null) {
                AlarmCursor alarms = new AlarmCursor(alarmCursor);
                alarms.loadAlarms(sdkUserState.alarms);
                // The alarm cursor is closed once loading completes, while the user cursor stays
                // open for the caller.
                alarms.close();
                success = true;
            }
        }

        return success;
    }
}
