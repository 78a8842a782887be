/*
 * Holds one account's profile, band settings, goals, alarms and sharing flags, stored as a row of
 * the users table through the static ORM builder and mapped to and from JSON by the Jackson
 * annotations. A process-wide current user is cached behind a lock and loaded from the database on
 * first request. The save methods read the stored row by xid inside a transaction, copy only their
 * own group of columns from this object and write the row back, so other columns keep their stored
 * values. A change to a setting the band holds sets a bit in a mask kept in the app preferences;
 * saveSettings then calls a band method for each flagged group and clears the bit when that call
 * returns true. update merges another User into this one field by field and then runs the saves in
 * turn.
 */
package com.pridarix.up.datamodel;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telnonex.activeband.ABUserProfile;
import com.pridarix.ble.sparta.SpartaManager;
import com.pridarix.framework.datamodel.AnalyticsEvent;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandSparta;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Every query, update and delete below finds the row by xid, so a User without an xid can be
 * neither loaded nor saved.
 */
@DatabaseTable(name = "users")
public class User extends Xid {
    private static final String TAG = "armstrong.datamodel.User";

    /**
     * isFemale needs gender to equal Female exactly, while BasicInfo.isFemale treats any gender
     * other than Male as female.
     */
    public static final String Male = "Male";
    public static final String Female = "Female";
    /**
     * These match the column names given to the three request-id fields further down.
     */
    public static final String SHARING_REQUEST_ID = "sharing_request_id";
    public static final String GOALS_REQUEST_ID = "goals_request_id";
    public static final String SETTINGS_REQUEST_ID = "settings_request_id";

    public static final DatabaseTableBuilder<User> builder = new DatabaseTableBuilder<>(User.class);
    public static SimpleDateFormat dobFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Bits of the persisted sync_state field; the save methods OR a NeedsSync bit in only when
     * asked to mark a pending sync. The flags use bits 0 to 13, with NotificationSettingsNeedsSync
     * declared apart at bit 9, so no two flags share a bit.
     */
    public static final int GoaslsNeedsSync = 1 << 2;
    public static final int GoaslsSyncPending = 1 << 3;
    public static final int SharingNeedsSync = 1 << 0;
    public static final int SharingSyncPending = 1 << 1;
    public static final int SettingsNeedsSync = 1 << 4;
    public static final int SettingsSyncPending = 1 << 5;
    public static final int SettingsIgnoreBandSync = 1 << 6;
    public static final int SettingsEnableDisablePushNotification = 1 << 7;
    public static final int SettingsThirdPartyApps = 1 << 8;
    public static final int RemindersNeedsSync = 1 << 10;
    public static final int RemindersPending = 1 << 11;
    public static final int SmartAlarmNeedsSync = 1 << 12;
    public static final int SmartAlarmPending = 1 << 13;
    /**
     * Consecutive codes 0 to 3, not bit flags, so they must not be ORed together like the values
     * above.
     */
    public static final int AB_ALERT_TYPE_UNDEF = 0;
    public static final int AB_ALERT_TYPE_STEPS = 1;
    public static final int AB_ALERT_TYPE_CALORIES = 2;
    public static final int AB_ALERT_TYPE_DISTANCE = 3;
    public static final int NotificationSettingsNeedsSync = 1 << 9;
    public static final int alarmWindowMinutes = 30;
    /**
     * Preference key for the band dirty mask. The BAND_NEED_SYNC_FROM_SERVER bits are kept in that
     * mask, not in sync_state, so they stay apart from the sync_state flags even though both sets
     * start at 1 << 0.
     */
    public static final String BAND_NEED_SYNC_STATE = "BAND_NEEDS_SYNC_STATE";
    public static final int BAND_NEED_SYNC_FROM_SERVER_BASIC_PROFILE = 1 << 0;
    public static final int BAND_NEED_SYNC_FROM_SERVER_SMART_ALARM = 1 << 1;
    public static final int BAND_NEED_SYNC_FROM_SERVER_REMINDER = 1 << 2;
    public static final int BAND_NEED_SYNC_FROM_SERVER_IDLE_ALERT = 1 << 3;
    public static final int BAND_NEED_SYNC_FROM_SERVER_POWER_NAP = 1 << 4;
    public static final int BAND_NEED_SYNC_FROM_SERVER_GOALS = 1 << 5;
    /**
     * Union of the six band bits, 1 + 2 + 4 + 8 + 16 + 32 = 63; it is also the value the mask
     * reads as when no value is stored.
     */
    public static final int BAND_NEED_SYNC_FROM_SERVER_FOR_ALL = BAND_NEED_SYNC_FROM_SERVER_BASIC_PROFILE |
            BAND_NEED_SYNC_FROM_SERVER_SMART_ALARM | BAND_NEED_SYNC_FROM_SERVER_REMINDER |
            BAND_NEED_SYNC_FROM_SERVER_IDLE_ALERT | BAND_NEED_SYNC_FROM_SERVER_POWER_NAP |
            BAND_NEED_SYNC_FROM_SERVER_GOALS;

    /**
     * Returned by friendShipStatus and taken by setFriendshipStatus.
     */
    public static final int STATUS_IS_A_FRIEND = 1;
    public static final int STATUS_NOT_A_FRIEND = 2;
    public static final int STATUS_INVITE_SENT = 3;
    public static final int STATUS_INVITE_RECEIVED = 4;
    /**
     * Cached current user; getCurrent and setCurrent read and write it only while holding lock.
     */
    @JsonIgnore
    private static User current;
    @JsonIgnore
    private static Object lock = new Object();
    @DatabaseField
    public String last;
    @DatabaseField
    public String first;
    @DatabaseField
    public String name;
    @DatabaseField
    public String band_name;
    @DatabaseField
    public String image;
    /**
     * Boxed so that an absent value stays null; friendShipStatus reads null as false, and update
     * skips null values so they do not overwrite existing ones.
     */
    public Boolean user_is_friend;
    public Boolean user_sent_invite;
    public Boolean user_received_invite;
    public String[] used_bands;
    @DatabaseField
    public String type;
    public String primary_team_xid;
    /**
     * Boxed so update can tell a missing value (null) from a real one and keep the existing value
     * when it is missing.
     */
    public Long up_member_since;
    public Long up_last_sync;
    /**
     * activity_alerts has no lazy getter, unlike the nested objects below, so it can stay null;
     * saveSettings and update copy it only when it is non-null.
     */
    @DatabaseField(nested = true)
    public ActivityAlert activity_alerts;
    public boolean has_settings = false;
    @DatabaseField(nested = true)
    public ActiveAlert active_alert;
    @DatabaseField(nested = true)
    public BasicInfo basic_info;
    @DatabaseField(nested = true)
    public PowerNap power_nap;
    @DatabaseField(nested = true)
    public UpGoals up_goals;
    @DatabaseField
    public String latest_weight_xid;
    public String[] networks;
    public String email;
    public String gender;
    /**
     * Not marked for the database, unlike the share_* fields further down that have the same
     * names.
     */
    public Settings settings;
    public NotificationSettings notifications;
    @DatabaseField
    public String profile_privacy;
    public AppShareUnShare[] apps;
    /**
     * Boxed so a value that was never set stays null; the share_*() getters read null as true,
     * except share_body(), which reads it as false, matching these initial values.
     */
    @DatabaseField
    public Boolean share_move = true;
    @DatabaseField
    public Boolean share_eat = true;
    @DatabaseField
    public Boolean share_sleep = true;
    @DatabaseField
    public Boolean share_mood = true;
    @DatabaseField
    public Boolean share_body = false;
    /**
     * Ignored by JSON but kept in the database row, so this flag is local only.
     */
    @JsonIgnore
    @DatabaseField
    public Boolean allow_push_notification = true;
    /**
     * This field is stored in the goals_request_id column, and goals_request_id below is stored in
     * settings_request_id; anything that reads these columns by name has to use this mapping.
     */
    @JsonIgnore
    @DatabaseField(name = "goals_request_id")
    public String settings_request_id;
    @JsonIgnore
    @DatabaseField(name = "settings_request_id")
    public String goals_request_id;
    @JsonIgnore
    @DatabaseField(name = "sharing_request_id")
    public String sharing_request_id;
    /**
     * Band id of the current band; setCurrentBand sets it, disOwnBand clears it, and both write it
     * to the row through updateBand.
     */
    @JsonIgnore
    @DatabaseField(name = "bid")
    public String bid;
    /**
     * Session token. getCurrent caches a stored user only when this is non-empty, and
     * deleteSessionId clears it both here and in the row.
     */
    @JsonIgnore
    @DatabaseField
    public String token;
    /**
     * Bitmask of the sync_state flags above; saveUser copies it whole, while saveSharing,
     * saveGoals and saveSettings OR single bits into the stored value.
     */
    @JsonIgnore
    @DatabaseField(name = "sync_state")
    public int sync_state;
    @DatabaseField
    public int uid;
    @DatabaseField
    public Long time_created;
    @JsonIgnore
    public boolean bandSyncRequired;
    /**
     * Boxed with a false default; saveSettings copies it to the row as it is, null included.
     */
    @DatabaseField
    public Boolean enable_bandless = false;
    /**
     * Copied to the stored row only by saveUser.
     */
    @JsonIgnore
    @DatabaseField
    public String earliestDate;
    /**
     * Kept per instance, so listeners added to one User object are not told about changes made
     * through another copy, such as a user reloaded from the database.
     */
    private ArrayList<UserUpdateListener> listeners = new ArrayList<>();
    /**
     * JSON reads and writes these under smart_alarm and reminders through the annotated accessors
     * below.
     */
    private Alarm[] smartAlarm;
    private Alarm[] reminders;

    /** The four smart alarm slots of the older settings layout; RightSlidingMenu still reads them. */
    @JsonIgnore
    public SmartAlarm smart_alarm_one;
    @JsonIgnore
    public SmartAlarm smart_alarm_two;
    @JsonIgnore
    public SmartAlarm smart_alarm_three;
    @JsonIgnore
    public SmartAlarm smart_alarm_four;

    @JsonProperty("smart_alarm")
    public Alarm[] smartAlarm() {
        return smartAlarm;
    }

    @JsonProperty("smart_alarm")
    public void setSmartAlarm(Alarm[] alarm) {
        this.smartAlarm = alarm;
    }

    /**
     * Overload for callers that hold lists; Jackson ignores it. A null list clears the field and
     * an empty list gives an empty array.
     */
    @JsonIgnore
    public void setSmartAlarm(List<Alarm> alarms) {
        if (alarms == null)
            this.smartAlarm = null;
        else
            this.smartAlarm = alarms.toArray(new Alarm[alarms.size()]);
    }

    @JsonProperty("reminders")
    public Alarm[] reminders() {
        return reminders;
    }

    @JsonProperty("reminders")
    public void setReminders(Alarm[] reminders) {
        this.reminders = reminders;
    }

    @JsonIgnore
    public void setReminders(List<Alarm> reminders) {
        if (reminders == null)
            this.reminders = null;
        else
            this.reminders = reminders.toArray(new Alarm[reminders.size()]);
    }

    /**
     * Share eat.
     *
     * @return share_eat
     */
    @JsonIgnore
    public boolean share_eat() {
        // A null from JSON or the database reads as true, the same as the field's initial value.
        return share_eat != null ? share_eat : true;
    }

    /**
     * Share move.
     *
     * @return share_move
     */
    @JsonIgnore
    public boolean share_move() {
        return share_move != null ? share_move : true;
    }

    /**
     * Share mood.
     *
     * @return share_mood
     */
    @JsonIgnore
    public boolean share_mood() {
        return share_mood != null ? share_mood : true;
    }

    /**
     * Share sleep.
     *
     * @return share_sleep
     */
    @JsonIgnore
    public boolean share_sleep() {
        return share_sleep != null ? share_sleep : true;
    }

    /**
     * Share body.
     *
     * @return share_body
     */
    @JsonIgnore
    public boolean share_body() {
        // For share_body a null reads as false, unlike the other sharing flags.
        return share_body != null ? share_body : false;
    }

    /**
     * Allow push notifications.
     *
     * @return allow_push_notification
     */
    @JsonIgnore
    public boolean allow_push_notification() {
        return allow_push_notification != null ? allow_push_notification : true;
    }

    /**
     * Gets the basic info.
     *
     * @return the basic info
     */
    @JsonIgnore
    public BasicInfo basic_info() {
        // When the field is null a default profile is created and stored, so even a read changes
        // the object, and the setters compare new values against this default instead of against
        // null.
        BasicInfo b = basic_info;
        if (b == null) {
            b = BasicInfo.createDefault();
            basic_info = b;
        }
        return b;
    }

    /**
     * Gets the active alert.
     *
     * @return the active alert
     */
    @JsonIgnore
    public ActiveAlert active_alert() {
        ActiveAlert a = active_alert;
        if (a == null) {
            a = new ActiveAlert();
            active_alert = a;
        }
        return a;
    }

    /**
     * Gets the power nap.
     *
     * @return the power nap
     */
    @JsonIgnore
    public PowerNap power_nap() {
        PowerNap p = power_nap;
        if (p == null) {
            p = new PowerNap();
            power_nap = p;
        }
        return p;
    }

    /**
     * Up goals.
     *
     * @return the up goals
     */
    @JsonIgnore
    public UpGoals up_goals() {
        UpGoals g = up_goals;
        if (g == null) {
            // Default goals set steps to 10000, sleep total to 28800 and body weight to 187, with
            // all meal values zero; passing setUpGoals an UpGoals built with those same numbers
            // compares equal and sets no band bit.
            g = new UpGoals(10000, 28800, 187);
            up_goals = g;
        }
        return g;
    }

    /**
     * Sets the basic info.
     *
     * @param basicInfo
     *     the new basic info
     */
    @JsonIgnore
    public void setBasicInfo(BasicInfo basicInfo) {
        // The comparison goes through basic_info(), so a null current value counts as the default
        // profile; only a real change stores the argument and sets the basic profile bit. A null
        // argument never equals the current profile, so it is stored and sets the bit, and the
        // next basic_info() call creates a new default.
        if (!basic_info().equals(basicInfo)) {
            this.basic_info = basicInfo;
            setSettingsDirtyToBandForState(BAND_NEED_SYNC_FROM_SERVER_BASIC_PROFILE, true);
        }
    }

    /**
     * Sets the active alert.
     *
     * @param activeAlert
     *     the new active alert
     */
    @JsonIgnore
    public void setActiveAlert(ActiveAlert activeAlert) {
        // Same rule as setBasicInfo: compared through active_alert(), and only a change stores the
        // value and sets the idle-alert bit.
        if (!active_alert().equals(activeAlert)) {
            this.active_alert = activeAlert;
            setSettingsDirtyToBandForState(BAND_NEED_SYNC_FROM_SERVER_IDLE_ALERT, true);
        }
    }

    /**
     * Sets the power nap.
     *
     * @param powerNap
     *     the new power nap
     */
    @JsonIgnore
    public void setPowerNap(PowerNap powerNap) {
        if (!power_nap().equals(powerNap)) {
            this.power_nap = powerNap;
            setSettingsDirtyToBandForState(BAND_NEED_SYNC_FROM_SERVER_POWER_NAP, true);
        }
    }

    /**
     * Sets the up goals.
     *
     * @param upGoals
     *     the new up goals
     */
    @JsonIgnore
    public void setUpGoals(UpGoals upGoals) {
        // UpGoals equality leaves out Move.workout_time, Sleep.deep and Body-independent fields
        // such as these, so a change only in workout_time or deep is neither stored nor flagged
        // here.
        if (!up_goals().equals(upGoals)) {
            this.up_goals = upGoals;
            setSettingsDirtyToBandForState(BAND_NEED_SYNC_FROM_SERVER_GOALS, true);
        }
    }

    /**
     * Gets the current.
     *
     * @return the current
     */
    @JsonIgnore
    public static User getCurrent() {
        // Returns the cache when set. Otherwise it looks up the stored user xid and loads that
        // row, caching it only when its token is non-empty. With no xid, no row or an empty token
        // it returns the cache, still null, so the next call tries the database again. Holding the
        // lock for the whole load means two threads cannot each cache a separate copy.
        synchronized (lock) {
            if (current != null) {
                return current;
            }
            String userXid =
                    Utils.getUserXid(ArmstrongApplication.getInstance().getApplicationContext());
            if (userXid == null) {
                JBLog.warn(TAG, "No current user");
                return null;
            }
            SQLiteDatabase sdb = ArmstrongProvider.getDatabase();
            User u = User.builder.query(sdb, userXid);
            if (u != null && u.token != null && u.token.length() > 0) {
                JBLog.debug(TAG, "Loading user object from db");
                current = u;
            } else {
                JBLog.debug(TAG, "Did not find current user in the db for xid " + userXid);
            }
            return current;
        }
    }

    /**
     * Sets the current.
     *
     * @param user
     *     the new current
     */
    @JsonIgnore
    public static void setCurrent(User user) {
        // The analytics id is set before the lock is taken. Passing null clears both the analytics
        // id and the cache, so the next getCurrent reloads from the database.
        AnalyticsEvent.setUserXid(user != null ? user.xid : null);
        synchronized (lock) {
            current = user;
        }
    }

    /**
     * To Band Profile
     * This will sync user profile with currently paired JBand
     *
     * @return true if success, false otherwise
     */
    @JsonIgnore
    public boolean setBandUserProfile() {
        // Uses the band that BandManager returns for this user; when bindUser returns true, both
        // the basic profile and goals bits are cleared. With no band, or when bindUser returns
        // false, the bits stay set and the method returns false.
        boolean ret = false;
        JBand band = BandManager.getInstance().getBand(this);
        if (band != null) {
            ret = band.bindUser(this);
            if (ret) {
                setSettingsDirtyToBandForState(BAND_NEED_SYNC_FROM_SERVER_BASIC_PROFILE, false);
                setSettingsDirtyToBandForState(BAND_NEED_SYNC_FROM_SERVER_GOALS, false);
            }
        }

        return ret;
    }

    /**
     * To Band Idle Alert
     * This will sync user's idle alert with currently paired JBand
     *
     * @return true if success, false otherwise
     */
    @JsonIgnore
    public boolean setBandActiveAlert() {
        // Calls pairWithUser on this user's band and clears only the idle-alert bit when that call
        // returns true; with no band it returns false and the bit stays set.
        boolean ret = false;
        JBand band = BandManager.getInstance().getBand(this);
        if (band != null) {
            ret = band.pairWithUser(this);
            if (ret) {
                setSettingsDirtyToBandForState(BAND_NEED_SYNC_FROM_SERVER_IDLE_ALERT, false);
            }
        }

        return ret;
    }

    /**
     * To Band Smart Alarm
     * This will sync user's smart alarm with currently paired JBand
     *
     * @return true if success, false otherwise
     */
    @JsonIgnore
    public boolean setBandSmartAlarm() {
        // The band is checked only with isPairedWith; when that returns true both the smart alarm
        // and reminder bits are cleared. saveSettings calls this method for either bit.
        boolean ret = false;
        JBand band = BandManager.getInstance().getBand(this);
        if (band != null) {
            ret = band.isPairedWith(this);
            if (ret) {
                setSettingsDirtyToBandForState(BAND_NEED_SYNC_FROM_SERVER_SMART_ALARM, false);
                setSettingsDirtyToBandForState(BAND_NEED_SYNC_FROM_SERVER_REMINDER, false);
            }
        }

        return ret;
    }

    /**
     * To Band Alarms
     * This will sync all alarms (smart alarm and reminders) with currently paired JBand
     *
     * @return true if success, false otherwise
     */
    @JsonIgnore
    public boolean setBandAlarms() {
        // Takes the same steps and clears the same two bits as setBandSmartAlarm; saveSettings
        // calls setBandSmartAlarm, not this method.
        boolean ret = false;
        JBand band = BandManager.getInstance().getBand(this);
        if (band != null) {
            ret = band.isPairedWith(this);
            if (ret) {
                setSettingsDirtyToBandForState(BAND_NEED_SYNC_FROM_SERVER_SMART_ALARM, false);
                setSettingsDirtyToBandForState(BAND_NEED_SYNC_FROM_SERVER_REMINDER, false);
            }
        }

        return ret;
    }

    /**
     * To Band Power Nap
     * This will sync user's power nap with currently paired JBand
     *
     * @return true if success, false otherwise
     */
    @JsonIgnore
    public boolean setBandPowerNap() {
        // Calls unbindUser on this user's band and clears the power nap bit only when that returns
        // true.
        boolean ret = false;
        JBand band = BandManager.getInstance().getBand(this);
        if (band != null) {
            ret = band.unbindUser(this);
            if (ret) {
                setSettingsDirtyToBandForState(BAND_NEED_SYNC_FROM_SERVER_POWER_NAP, false);
            }
        }

        return ret;
    }


    @JsonIgnore
    public long getBirthDate() {
        try {
            // dob has to be in the yyyy-MM-dd form of the shared dobFormat. basic_info() is never
            // null, but its dob can be: a null dob ends in the NullPointerException branch and an
            // unreadable one in the ParseException branch.
            long dateInMilis = dobFormat.parse(basic_info().dob).getTime();
            return dateInMilis;
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
        // Fallback of now minus 20 years, worked out again on each call, so two calls can differ
        // by the time that passed between them.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -20);
        return date.getTimeInMillis();
    }

    /**
     * Deletes the session id. This will wipe out the user's session ID locally and in the database.
     *
     * @return true, if successful
     */
    @JsonIgnore
    public boolean deleteSessionId() {
        // With no stored row it returns false and changes nothing. Otherwise this object's token
        // is cleared before the update runs, so a failed update returns false, rolls the row back
        // through endTransaction without success, and still leaves this object's token null.
        SQLiteDatabase sdb = ArmstrongProvider.getDatabase();
        sdb.beginTransaction();
        try {
            User u = User.builder.query(sdb, xid);
            if (u == null) {
                return false;
            }
            this.token = null;
            u.token = null;
            boolean rval = User.builder.updateWhereEquals(sdb, u, "xid");
            if (rval == false) {
                return false;
            }
            sdb.setTransactionSuccessful();
        } finally {
            sdb.endTransaction();
        }

        return true;
    }

    /**
     * Gets the image mod with parameters
     *
     * @param width
     *     the width
     * @param height
     *     the height
     *
     * @return the modded string
     */
    @JsonIgnore
    public String image_mod(int width, int height) {
        return Utils.getModdedImageUrl(image, width, height);
    }

    /**
     * Returns 1, 2, 3. or 4 for the various friend states. See the STATUS_xxx #defines.
     */
    @JsonIgnore
    public int friendShipStatus() {

        // The order of the checks decides the result: being the current user, or being flagged a
        // friend, wins over both invite flags, and a sent invite wins over a received one.
        // getCurrent() has to return a user and xid has to be set, because both are dereferenced
        // here.
        if (xid.equals(getCurrent().xid) || (user_is_friend != null && user_is_friend)) {
            return STATUS_IS_A_FRIEND;
        } else {
            if (user_sent_invite != null && user_sent_invite) {
                return STATUS_INVITE_SENT;
            } else if (user_received_invite != null && user_received_invite) {
                return STATUS_INVITE_RECEIVED;
            } else {
                return STATUS_NOT_A_FRIEND;
            }
        }
    }

    @JsonIgnore
    public void setFriendshipStatus(int status) {
        // All three flags are reset first, so afterwards at most one is true. STATUS_NOT_A_FRIEND
        // has no case of its own and reaches the warning, which leaves all three flags false;
        // friendShipStatus reads that as STATUS_NOT_A_FRIEND.
        user_is_friend = false;
        user_sent_invite = false;
        user_received_invite = false;

        switch (status) {
            case STATUS_IS_A_FRIEND:
                user_is_friend = true;
                break;
            case STATUS_INVITE_SENT:
                user_sent_invite = true;
                break;
            case STATUS_INVITE_RECEIVED:
                user_received_invite = true;
                break;

            default:
                JBLog.warn("User", "Unknown friendship status : " + status);
        }
    }

    /*
     * DATA METHODS
     */

    /**
     * Insert the user in the local sqlite database instance
     *
     * @param force
     *     if true, will delete existing copies from db, then insert
     *
     * @return true, if successful
     */
    public boolean insert(boolean force) {
        // With force set, the existing row for this xid is deleted inside the same transaction, so
        // if the insert then fails the delete is rolled back as well and the old row survives.
        SQLiteDatabase sdb = ArmstrongProvider.getDatabase();
        sdb.beginTransaction();
        try {
            if (force) {
                // Force it to save. Delete existing first, if any.
                User.builder.delete(sdb, xid);
            }
            boolean rval = User.builder.insert(sdb, this);
            if (rval == false) {
                return false;
            }
            sdb.setTransactionSuccessful();
        } finally {
            sdb.endTransaction();
        }
        return true;
    }

    /**
     * Update the basic information for this user.
     *
     * <p>
     * There must already be a user with this xid in the local sqlite database instance; only basic
     * information will be updated.
     * </p>
     *
     * @return true, if successful
     */
    @JsonIgnore
    public boolean saveUser() {
        // Copies the name, image, friendship flags, team, membership and last-sync values,
        // earliestDate and sync_state from this object onto the stored row and writes it back;
        // every other column keeps its stored value. It returns false for an empty xid, a missing
        // row or a failed update, and marks the transaction successful only on success.
        if (xid == null || xid.isEmpty()) {
            return false;
        }
        // Update
        SQLiteDatabase sdb = ArmstrongProvider.getDatabase();
        sdb.beginTransaction();
        try {
            User u = User.builder.query(sdb, xid);
            if (u != null) {
                u.first = this.first;
                u.last = this.last;
                u.name = this.name;
                u.image = this.image;
                u.user_is_friend = this.user_is_friend;
                u.user_sent_invite = this.user_sent_invite;
                u.user_sent_invite = this.user_sent_invite;
                u.user_received_invite = this.user_received_invite;
                u.primary_team_xid = this.primary_team_xid;
                u.up_member_since = this.up_member_since;
                u.up_last_sync = this.up_last_sync;
                u.earliestDate = this.earliestDate;
                // sync_state is overwritten, not merged, so any bits set in the database after
                // this object was loaded are replaced by this object's bits.
                u.sync_state = this.sync_state;

                boolean rval = User.builder.updateWhereEquals(sdb, u, "xid");
                if (rval == false) {
                    return false;
                } else {
                    sdb.setTransactionSuccessful();
                    return true;
                }
            }
        } finally {
            sdb.endTransaction();
        }
        return false;
    }

    /**
     * Save the current sharing configuration settings.
     *
     * <p>
     * There must already be a user with this xid in the local sqlite database instance.
     * </p>
     *
     * @param mark_sync_pending
     *     if true, the user's sync_state will be updated
     *
     * @return true, if successful
     */
    @JsonIgnore
    public boolean saveSharing(boolean mark_sync_pending) {
        if (xid == null || xid.isEmpty()) {
            return false;
        }
        // Update
        SQLiteDatabase sdb = ArmstrongProvider.getDatabase();
        sdb.beginTransaction();
        try {
            User u = User.builder.query(sdb, xid);
            if (u != null) {
                if (mark_sync_pending) {
                    // The OR keeps any other pending bits; for example a stored 32
                    // (SettingsNeedsSync) becomes 32 | 1 = 33.
                    u.sync_state = u.sync_state | SharingNeedsSync;
                }
                // Values are copied through the getters, so null flags on this object are stored
                // as their defaults (true, or false for share_body).
                u.share_eat = share_eat();
                u.share_mood = share_mood();
                u.share_move = share_move();
                u.share_sleep = share_sleep();
                u.share_body = share_body();
                // The push notification flag is saved together with the sharing flags, so
                // saveSharing also stores it.
                u.allow_push_notification = allow_push_notification();

                boolean rval = User.builder.updateWhereEquals(sdb, u, "xid");
                if (rval == false) {
                    return false;
                } else {
                    sdb.setTransactionSuccessful();
                    return true;
                }
            }
        } finally {
            sdb.endTransaction();
        }
        return false;
    }

    /**
     * Save the goals settings.
     *
     * <p>
     * There must already be a user with this xid in the local sqlite database instance.
     * </p>
     *
     * @param mark_sync_pending
     *     if true, the user's sync_state will be updated
     *
     * @return true, if successful
     */
    @JsonIgnore
    public boolean saveGoals(boolean mark_sync_pending) {
        if (xid == null || xid.isEmpty()) {
            return false;
        }

        // Update
        SQLiteDatabase sdb = ArmstrongProvider.getDatabase();
        sdb.beginTransaction();
        try {
            User u = User.builder.query(sdb, xid);
            if (u != null) {
                if (mark_sync_pending) {
                    u.sync_state = u.sync_state | GoaslsNeedsSync;
                }

                // Going through setUpGoals compares these goals with the stored goals, so a real
                // change also sets the goals bit in the band mask, even when mark_sync_pending is
                // false.
                u.setUpGoals(up_goals());

                boolean rval = User.builder.updateWhereEquals(sdb, u, "xid");
                if (rval == false) {
                    return false;
                } else {
                    sdb.setTransactionSuccessful();
                    return true;
                }
            }
        } finally {
            sdb.endTransaction();
        }
        return false;
    }

    /**
     * Reads the row and replaces only latest_weight_xid; it returns false for an empty xid, a
     * missing row or a failed update.
     */
    public boolean saveLatestWeightXid() {
        if (xid == null || xid.isEmpty()) {
            return false;
        }

        // Update
        SQLiteDatabase sdb = ArmstrongProvider.getDatabase();
        sdb.beginTransaction();
        try {
            User u = User.builder.query(sdb, xid);
            if (u != null) {
                u.latest_weight_xid = this.latest_weight_xid;

                boolean rval = User.builder.updateWhereEquals(sdb, u, "xid");
                if (rval == false) {
                    return false;
                } else {
                    sdb.setTransactionSuccessful();
                    return true;
                }
            }
        } finally {
            sdb.endTransaction();
        }
        return false;
    }

    /**
     * Save the general settings.
     *
     * <p>
     * There must already be a user with this xid in the local sqlite database instance.
     * </p>
     *
     * @param mark_sync_pending
     *     if true, the user's sync_state will be updated
     * @param sync_band
     *     set to true if synchronizing the settings with a band; false otherwise
     *
     * @return true, if successful
     */
    @JsonIgnore
    public boolean saveSettings(boolean mark_sync_pending, boolean sync_band) {
        if (xid == null || xid.isEmpty()) {
            return false;
        }
        JBLog.debug(TAG, "start saveSettings");

        // Update
        SQLiteDatabase sdb = ArmstrongProvider.getDatabase();
        sdb.beginTransaction();
        try {
            User u = User.builder.query(sdb, xid);
            if (u != null) {
                if (mark_sync_pending) {
                    // The other sync_state bits are kept; only SettingsNeedsSync is ORed in.
                    u.sync_state = u.sync_state | SettingsNeedsSync;
                }
                // A null or empty band name on this object leaves the stored name unchanged.
                if (band_name != null && band_name.length() > 0) {
                    u.band_name = band_name;
                }
                // These setters run on the stored copy, so each one compares the old value with
                // the new one and sets its band bit only on a real change. Smart alarms,
                // reminders, activity alerts, time_created and enable_bandless are copied without
                // setting any bit.
                u.setActiveAlert(active_alert());
                u.setBasicInfo(basic_info());
                u.setPowerNap(power_nap());
                // A null activity_alerts leaves the stored value in place.
                if (this.activity_alerts != null) {
                    u.activity_alerts = this.activity_alerts;
                }
                u.setSmartAlarm(smartAlarm());
                u.setReminders(reminders());
                // time_created and enable_bandless are copied even when they are null.
                u.time_created = this.time_created;
                u.enable_bandless = this.enable_bandless;

                boolean rval = User.builder.updateWhereEquals(sdb, u, "xid");
                if (rval == false) {
                    return false;
                } else {
                    sdb.setTransactionSuccessful();
                }
            } else {
                return false;
            }
        } finally {
            sdb.endTransaction();
        }
        // The band calls run after the transaction has ended and only when sync_band is true. They
        // read the shared mask, so bits left set by earlier changes trigger them too, and with no
        // stored mask every bit reads as set, so every group is pushed. The method returns true
        // whether or not the band calls succeed.
        if (sync_band && (isSettingsDirtyToBandForState(BAND_NEED_SYNC_FROM_SERVER_BASIC_PROFILE) ||
                isSettingsDirtyToBandForState(BAND_NEED_SYNC_FROM_SERVER_GOALS))) {
            setBandUserProfile();
        }
        if (sync_band && isSettingsDirtyToBandForState(BAND_NEED_SYNC_FROM_SERVER_IDLE_ALERT)) {
            setBandActiveAlert();
        }
        if (sync_band && isSettingsDirtyToBandForState(BAND_NEED_SYNC_FROM_SERVER_POWER_NAP)) {
            setBandPowerNap();
        }
        if (sync_band && (isSettingsDirtyToBandForState(BAND_NEED_SYNC_FROM_SERVER_SMART_ALARM) ||
                isSettingsDirtyToBandForState(BAND_NEED_SYNC_FROM_SERVER_REMINDER))) {
            setBandSmartAlarm();
        }

        return true;
    }

    /**
     * Sets the current band.
     *
     * @param newBand
     *     the new band
     */
    @JsonIgnore
    public void setCurrentBand(JBand newBand) {

        // Validate Band Id
        if (newBand == null || newBand.getBid() == null || newBand.getBid().length() == 0) {
            // A band without an id is ignored: no field, row, system event or listener changes.
            return;
        }

        // Legacy bands start pairing mode, wearable bands cancel it, and a band of any other type
        // does neither.
        if (newBand.isLegacy()) {
            // Start Pairing Mode for Legacy Bands
            BandManager.getInstance().startPairing(newBand.getBandType());
        } else if (newBand.isWearableType()) {
            BandManager.getInstance().cancelPairing(newBand.getBandType());
        }

        // Update User
        bid = newBand.getBid();
        // A band with no name takes this user's band_name, which can itself be null.
        if (newBand.getName() == null || newBand.getName().length() == 0) {
            newBand.setName(band_name);
        }
        // Writes xid, the new bid and band_name to the row. The result is not checked, so the
        // in-memory bid changes even when no row exists.
        updateBand(xid, newBand.getBid(), band_name);

        // Update System Event
        SystemEvent.setBandInfo(newBand);
        // Only BandSparta bands are also registered with SpartaManager, keyed by xid and the
        // band's serial hash.
        if (newBand instanceof BandSparta) {
            JBLog.debug(TAG, "UserXID setCurrentBand calling SpartaManager setUser with xid =" + xid);
            SpartaManager.getInstance().setBand(xid, newBand.getSerialHash());
        }

        // Notify listeners
        for (UserUpdateListener listener : listeners) {
            // Listeners are called on the calling thread, after the row update and the system
            // event.
            listener.onCurrentBandChanged();
        }
    }

    /**
     * Checks for multiple user band relationship.
     *
     * @param bid
     *     to check
     *
     * @return true if has a relation with param, false otherwise
     */
    @JsonIgnore
    public boolean ownBand(String bid) {
        // True when Band holds a record linking bid to this user's xid, whether or not that band
        // is the current one.
        return Band.getBand(bid, xid) != null;
    }

    /**
     * Dis own band.
     */
    @JsonIgnore
    public void disOwnBand() {
        // Update User
        bid = null;
        // The fields are cleared even when xid is null; only the row update, the band relation,
        // the mask and the listeners need an xid.
        band_name = null;

        // Update System Event
        SystemEvent.resetBandInfo();

        // Clearing the mask removes the stored key, after which reads return the all-bits default
        // of 63, so a later saveSettings with sync_band true pushes every group again.
        if (xid != null) {
            // Update in Database
            updateBand(xid, bid, band_name);
            // Remove user relationship
            Band.removeUserBands(xid);
            // Remove all needs sync to band
            clearSettingsDirtyToBandState();

            // Notify listeners
            for (UserUpdateListener listener : listeners) {
                listener.onCurrentBandChanged();
            }
        }
    }

    /**
     * Update other user data into this user
     *
     * @param user
     *     the other user
     * @param shouldSyncWithBand
     *     the should sync with band
     */
    @JsonIgnore
    public void update(User user, boolean shouldSyncWithBand) {
        // Merges user into this object: a null field in user keeps this object's value. The groups
        // are then saved in turn: the profile fields through saveUser, then goals, then settings
        // (with band calls when shouldSyncWithBand is true), and last the sharing flags. A null
        // user changes nothing.
        if (user != null) {
            if (user.first != null) {
                this.first = user.first;
            }
            if (user.last != null) {
                this.last = user.last;
            }
            if (user.name != null) {
                this.name = user.name;
            }
            if (user.image != null) {
                this.image = user.image;
            }
            if (user.user_is_friend != null) {
                this.user_is_friend = user.user_is_friend;
            }
            if (user.user_sent_invite != null) {
                this.user_sent_invite = user.user_sent_invite;
            }
            if (user.user_sent_invite != null) {
                this.user_sent_invite = user.user_sent_invite;
            }
            if (user.user_received_invite != null) {
                this.user_received_invite = user.user_received_invite;
            }
            if (user.primary_team_xid != null) {
                this.primary_team_xid = user.primary_team_xid;
            }
            if (user.up_member_since != null) {
                this.up_member_since = user.up_member_since;
            }
            if (user.up_last_sync != null) {
                this.up_last_sync = user.up_last_sync;
            }
            // Runs before the settings are merged; saveUser writes only the profile columns, so
            // the later saves store the rest.
            saveUser();
            // Save other settings
            if (user.activity_alerts != null) {
                this.activity_alerts = user.activity_alerts;
            }
            // Assigned directly rather than through setActiveAlert, so the idle-alert bit is set
            // later, when saveSettings compares this value with the stored row.
            if (user.active_alert != null) {
                this.active_alert = user.active_alert;
            }

            if (user.time_created != null) {
                this.time_created = user.time_created;
            }

            // The profile is merged field by field instead of replaced, so values that user leaves
            // null keep their current values here.
            basic_info().update(user.basic_info);
            // The alarm handling depends on the current band: with no band, no power nap, smart
            // alarm or reminders are taken from user, and a Pele band takes only the reminders.
            JBand currentBand = BandManager.getInstance().getCurrentBand();
            if (currentBand != null) {
                if (currentBand.getBandType() != BandManager.BandType.Pele) {
                    if (user.power_nap != null) {
                        this.power_nap = user.power_nap;
                    }
                    // The arrays from user are taken even when they are null, replacing this
                    // object's arrays, and the same arrays go to Alarm.saveAlarms, with 0 passed
                    // for smart alarms and 1 for reminders.
                    setSmartAlarm(user.smartAlarm());
                    Alarm.saveAlarms(ArmstrongApplication.getInstance().getApplicationContext(), xid,
                            0, user.smartAlarm, true);
                }

                setReminders(user.reminders());
                Alarm.saveAlarms(ArmstrongApplication.getInstance().getApplicationContext(), xid,
                        1, user.reminders, true);
                // band_name is computed again from user.first, with or without a band, and
                // overwrites the current value.
                band_name = BandUtils.getBandString(currentBand, user.first);
            } else {
                band_name = BandUtils.getBandString(user.first);
            }
            // setUpGoals compares against this object's goals and sets the goals bit on a change;
            // saveGoals then compares again, this time against the stored row.
            if (user.up_goals != null) {
                setUpGoals(user.up_goals);
            }
            saveGoals(false);
            saveSettings(false, shouldSyncWithBand);


            // The sharing flags are merged after saveSettings, and saveSharing(false) stores them
            // without setting SharingNeedsSync.
            if (user.share_eat != null) {
                this.share_eat = user.share_eat;
            }
            if (user.share_mood != null) {
                this.share_mood = user.share_mood;
            }
            if (user.share_body != null) {
                this.share_body = user.share_body;
            }
            if (user.share_move != null) {
                this.share_move = user.share_move;
            }
            if (user.share_sleep != null) {
                this.share_sleep = user.share_sleep;
            }
            saveSharing(false);
        }
    }

    /**
     * Returns whole years since the date, counting the last year only once today's month and day
     * have reached the birth month and day. For example, with a birth month of 8 and a current
     * month of 5 the month difference is negative, so a year difference of 30 becomes 29. A null
     * or unreadable date gives 20, and so does a future date, because its negative result is
     * replaced by 20.
     */
    public static int age(String dateString) {
        int age = 20; // We default the age to 20 years
        // The compact form is tried first; the dashed form that dobFormat writes is tried only
        // when the compact parse returns null.
        Date date = parseDate("yyyyMMdd", dateString);
        if (date == null) {
            date = parseDate("yyyy-MM-dd", dateString);
        }

        if (date != null) {
            GregorianCalendar today = new GregorianCalendar();
            GregorianCalendar dob = new GregorianCalendar();
            dob.setTime(date);

            age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

            if (today.get(Calendar.MONTH) - dob.get(Calendar.MONTH) < 0) {
                age--;
            } else {
                if (today.get(Calendar.MONTH) - dob.get(Calendar.MONTH) == 0) {
                    if (today.get(Calendar.DAY_OF_MONTH) - dob.get(Calendar.DAY_OF_MONTH) < 0) {
                        age--;
                    }
                }
            }
        }
        // Any negative result, which only a date after today can give, is replaced by the same
        // default of 20.
        if (age < 0) {
            age = 20;
        }
        return age;
    }

    /**
     * Builds a new formatter on each call, so unlike the shared dobFormat it keeps no state
     * between calls. A null value or a parse failure returns null; only the failure is logged.
     */
    public static Date parseDate(String format, String value) {
        Date result = null;
        if (value != null) {
            SimpleDateFormat dobFormat = new SimpleDateFormat(format, Locale.US);
            try {
                result = dobFormat.parse(value);
            } catch (ParseException e) {
                JBLog.debug(TAG, "Not able to parse date " + value + " on \"" + format + "\" format");
            }
        }
        return result;
    }

    @JsonIgnore
    public boolean isFemale() {
        // Reads the top-level gender field, not basic_info.gender, and BasicInfo.isFemale uses a
        // different rule.
        return gender != null && Female.equals(gender);
    }

    public void addUserUpdateListener(UserUpdateListener listener) {
        // Duplicates, as judged by equals, are ignored, so each listener is told once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeUserUpdateListener(UserUpdateListener listener) {
        boolean result = listeners.remove(listener);
        JBLog.debug(TAG, "Result of removing user update listener: " + result);
    }

    /**
     * Checks if user basic_info matches with the given active band user profile
     *
     * @param mUser
     *     the active band user profile
     *
     * @return true, if is user profile same
     */
    @JsonIgnore
    public boolean isFPUserProfileSame(ABUserProfile mUser) {
        // first compare birth date
        if (mUser.birthDate() != Long.valueOf((getBirthDate() / 1000)).intValue()) {
            // The milliseconds from getBirthDate are divided by 1000 and truncated to an int
            // before they are compared with the band's birth date.
            JBLog.debug(TAG, "isFPUserProfileSame : Birthdate is different");
        } else if (basic_info().height != null && mUser.heightMeters() == basic_info().height) {
            if (basic_info().weight != null && mUser.weightKg() == basic_info().weight) {
                if (mUser.isFemale() == basic_info().isFemale()) {
                    JBLog.debug(TAG, "isFPUserProfileSame : true");
                    return true;
                } else {
                    JBLog.debug(TAG, "isFPUserProfileSame : Gender is different");
                }
            } else {
                JBLog.debug(TAG, "isFPUserProfileSame : Weight is different");
            }
        } else {
            JBLog.debug(TAG, "isFPUserProfileSame : Height is different");
        }
        JBLog.debug(TAG, "isFPUserProfileSame : false");
        return false;
    }

    @Override
    public String toString() {
        // Reads basic_info directly rather than through basic_info(), so printing never creates a
        // default profile.
        StringBuilder builder = new StringBuilder();
        builder.append("User > " + xid);
        builder.append("\n\t name: " + first + " " + last);
        builder.append("\n\t bid: " + (bid != null ? bid : "(null)"));
        builder.append("\n\t band_name: " + band_name);
        if (basic_info != null) {
            builder.append("\n\t gender: " + basic_info.gender);
            builder.append("\n\t weight: " + basic_info.weight);
            builder.append("\n\t height: " + basic_info.height);
            builder.append("\n\t dob: " + basic_info.dob);
        }
        return builder.toString();
    }


    /**
     * Clear all settings that need to be synced with band
     */
    public static void clearSettingsDirtyToBandState() {
        // Removes the key with apply(), which writes to disk in the background; the in-memory
        // preferences change at once, so later reads already get the all-bits default of 63.
        SharedPreferences prefs = ArmstrongApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(BAND_NEED_SYNC_STATE);
        editor.apply();
    }

    /**
     * Retrieve settings that need to be synced with band
     *
     * @return the settings that need to be synced with band
     */
    private int getSettingsDirtyToBandSyncState() {
        // Without a stored state, everything needs to be synced with the band
        SharedPreferences prefs = ArmstrongApplication.getInstance().getPreferences();
        // A missing key means every band group still needs syncing, so the default is 63. The key
        // carries no xid, so every User object shares this one mask.
        int syncState = prefs.getInt(BAND_NEED_SYNC_STATE, BAND_NEED_SYNC_FROM_SERVER_FOR_ALL);
        JBLog.debug(TAG, "UPAND-6349 getSettingsDirtyToBandSyncState state " + syncState);
        return syncState;
    }

    /**
     * Mark given settings that need to be synced with band
     *
     * @param state
     *     the state
     * @param isNeedSyncToBand
     *     the is need sync to band
     */
    @JsonIgnore
    public void setSettingsDirtyToBandForState(int state, boolean isNeedSyncToBand) {
        // Reads, changes and writes the stored mask. For example, a stored 63 with GOALS (32)
        // cleared gives 63 & ~32 = 31, and setting IDLE_ALERT (8) on 31 leaves it at 31. The write
        // uses commit(), which blocks until the value is stored.
        int needSyncState = getSettingsDirtyToBandSyncState();
        if (isNeedSyncToBand) {
            needSyncState |= state; //set bit for state
        } else {
            needSyncState = needSyncState & (~state);   //unset bit for state
        }
        JBLog.debug(TAG, "UPAND-6349 setSettingsDirtyToBandForState state " + state + " enabled " +
                isNeedSyncToBand + " needSyncState " + needSyncState);

        SharedPreferences prefs = ArmstrongApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(BAND_NEED_SYNC_STATE, needSyncState);
        editor.commit();
    }

    /**
     * Check whether given settings need to be synced with band
     *
     * @param state
     *     the state to check
     *
     * @return true, if given state is selected as need sync
     */
    @JsonIgnore
    public boolean isSettingsDirtyToBandForState(int state) {
        // Every bit in state must be set; with a combined mask such as BASIC_PROFILE | GOALS (3),
        // a stored mask of 1 gives 1 & 3 = 1, which is not 3, so the result is false.
        boolean isSelected = (getSettingsDirtyToBandSyncState() & state) == state;
        JBLog.debug(TAG, "UPAND-6349 isSettingsDirtyToBandForState " + state + " ? " + isSelected);
        return isSelected;
    }

    /**
     * Is authenticated.
     *
     * @return true if user is authenticated
     */
    public static boolean isAuthenticated() {
        // When nothing is cached this triggers the database load in getCurrent, so a user counts
        // only when a stored row with a non-empty token exists and it has an xid.
        User currentUser = getCurrent();
        return currentUser != null && currentUser.xid != null;
    }

    /**
     * Updates a band.
     *
     * @param user
     *     the user
     *
     * @return true, if successful
     */
    @JsonIgnore
    public static boolean updateBand(User user) {
        // A null user returns false; otherwise the user's own bid and band_name are written to its
        // row.
        if (user == null) {
            return false;
        }

        return updateBand(user.xid, user.bid, user.band_name);
    }

    /**
     * Updates a band for an user xid, band id and band name
     *
     * @param xid
     *     the user xid
     * @param band_id
     *     the band id
     * @param band_name
     *     the band name
     *
     * @return true, if successful
     */
    @JsonIgnore
    public static boolean updateBand(String xid, String band_id, String band_name) {
        // Reads the row and replaces only bid and band_name; either can be null, which clears it
        // in the row. It returns false for an empty xid, a missing row or a failed update, and the
        // transaction is marked successful only on success.
        if (xid == null || xid.isEmpty()) {
            return false;
        }

        // Update
        SQLiteDatabase sdb = ArmstrongProvider.getDatabase();
        sdb.beginTransaction();
        try {
            User u = User.builder.query(sdb, xid);
            if (u != null) {
                u.bid = band_id;
                u.band_name = band_name;

                boolean rval = User.builder.updateWhereEquals(sdb, u, "xid");
                if (rval == false) {
                    return false;
                } else {
                    sdb.setTransactionSuccessful();
                    return true;
                }
            }
        } finally {
            sdb.endTransaction();
        }
        return false;
    }

    @JsonIgnore
    public static boolean updateImage(String xid, String image) {
        // Same pattern as updateBand, replacing only the image column of the stored row.
        if (xid == null || xid.isEmpty()) {
           return false;
        }

        // Update
        SQLiteDatabase sdb = ArmstrongProvider.getDatabase();
        sdb.beginTransaction();
        try {
            User u = User.builder.query(sdb, xid);
            if (u != null) {
                u.image = image;

                boolean rval = User.builder.updateWhereEquals(sdb, u, "xid");
                if (rval == false) {
                    return false;
                } else {
                    sdb.setTransactionSuccessful();
                    return true;
                }
            }
        } finally {
            sdb.endTransaction();
        }
        return false;
    }

    /**
     * The Class UpGoals.
     */
    public static class UpGoals {

        /** The move. */
        @DatabaseField(nested = true)
        public Move move;

        /** The sleep. */
        @DatabaseField(nested = true)
        public Sleep sleep;

        /** The meals. */
        @DatabaseField(nested = true)
        public Meals meals;

        /** The body. */
        @DatabaseField(nested = true)
        public Body body;

        /**
         * Instantiates a new up goals.
         */
        public UpGoals() {
            // Every part gets a zeroed object, so none of the four parts is null after
            // construction.
            this.move = new Move();
            this.sleep = new Sleep();
            this.meals = new Meals();
            this.body = new Body();

        }

        /**
         * Instantiates a new up goals.
         *
         * @param step
         *     the step
         * @param sleep
         *     the sleep
         * @param weight
         *     the weight
         */
        public UpGoals(int step, int sleep, int weight) {
            // Only steps, the sleep total and the body weight are set; meals and all other values
            // stay zero.
            this.move = new Move(step);
            this.sleep = new Sleep(sleep);
            this.meals = new Meals();
            this.body = new Body(weight);
        }

        /** The Class Move. */
        public static class Move {

            /** The steps. */
            @DatabaseField
            public int steps;

            /** The workout_time. */
            @DatabaseField
            public long workout_time;

            /**
             * Instantiates a new move.
             */
            public Move() {
            }

            /**
             * Instantiates a new move.
             *
             * @param ste
             *     the steps
             */
            public Move(int ste) {
                this.steps = ste;
            }

            @Override
            @JsonIgnore
            public boolean equals(Object o) {
                if (this == o)
                    return true;
                if (o == null || getClass() != o.getClass())
                    return false;

                Move move = (Move) o;

                // Only steps takes part in equality and hashing; workout_time is left out, so two
                // goals that differ only in workout_time compare equal.
                if (steps != move.steps)
                    return false;

                return true;
            }

            @Override
            @JsonIgnore
            public int hashCode() {
                return steps;
            }
        }

        /** The Class Sleep. */
        public static class Sleep {

            /** The total. */
            @DatabaseField
            public int total;

            /** The bedtime. */
            @DatabaseField
            public int bedtime;

            /** The deep. */
            @DatabaseField
            public int deep;

            /**
             * Instantiates a new sleep.
             */
            public Sleep() {
            }

            /**
             * Instantiates a new sleep.
             *
             * @param sleepTime
             *     the sleep time
             */
            public Sleep(int sleepTime) {
                this.total = sleepTime;
            }

            @Override
            @JsonIgnore
            public boolean equals(Object o) {
                if (this == o)
                    return true;
                if (o == null || getClass() != o.getClass())
                    return false;

                Sleep sleep = (Sleep) o;

                // Only bedtime and total decide equality and the hash; deep is left out.
                if (bedtime != sleep.bedtime)
                    return false;
                if (total != sleep.total)
                    return false;

                return true;
            }

            @Override
            @JsonIgnore
            public int hashCode() {
                int result = total;
                result = 31 * result + bedtime;
                return result;
            }
        }

        /** The Class Meals. */
        public static class Meals {

            /** The calcium. */
            @DatabaseField
            public int calcium;

            /** The carbs. */
            @DatabaseField
            public int carbs;

            /** The fiber. */
            @DatabaseField
            public int fiber;

            /** The unsat_fat. */
            @DatabaseField
            public int unsat_fat;

            /** The sodium. */
            @DatabaseField
            public int sodium;

            /** The protein. */
            @DatabaseField
            public int protein;

            /** The sugar. */
            @DatabaseField
            public int sugar;

            /** The sat_fat. */
            @DatabaseField
            public int sat_fat;

            /** The cholesterol. */
            @DatabaseField
            public int cholesterol;

            @Override
            @JsonIgnore
            public boolean equals(Object o) {
                if (this == o)
                    return true;
                if (o == null || getClass() != o.getClass())
                    return false;

                Meals meals = (Meals) o;

                // All nine nutrients are compared, and hashCode mixes the same nine fields, so the
                // two stay consistent.
                if (calcium != meals.calcium)
                    return false;
                if (carbs != meals.carbs)
                    return false;
                if (cholesterol != meals.cholesterol)
                    return false;
                if (fiber != meals.fiber)
                    return false;
                if (protein != meals.protein)
                    return false;
                if (sat_fat != meals.sat_fat)
                    return false;
                if (sodium != meals.sodium)
                    return false;
                if (sugar != meals.sugar)
                    return false;
                if (unsat_fat != meals.unsat_fat)
                    return false;

                return true;
            }

            @Override
            @JsonIgnore
            public int hashCode() {
                int result = calcium;
                result = 31 * result + carbs;
                result = 31 * result + fiber;
                result = 31 * result + unsat_fat;
                result = 31 * result + sodium;
                result = 31 * result + protein;
                result = 31 * result + sugar;
                result = 31 * result + sat_fat;
                result = 31 * result + cholesterol;
                return result;
            }
        }

        /** The Class Body. */
        public static class Body {

            /** The weight. */
            @DatabaseField
            public float weight;

            /** The weight_intent. */
            @DatabaseField
            public int weight_intent;

            /** The weight_tracking. */
            @DatabaseField
            public boolean weight_tracking;

            /**
             * Instantiates a new body.
             */
            public Body() {
            }

            /**
             * Instantiates a new body.
             *
             * @param weight
             *     the weight
             */
            public Body(int weight) {
                this.weight = weight;
            }

            @Override
            @JsonIgnore
            public boolean equals(Object o) {
                if (this == o)
                    return true;
                if (o == null || getClass() != o.getClass())
                    return false;

                Body body = (Body) o;

                // Float.compare treats 0.0 and -0.0 as different and treats NaN as equal to
                // itself, unlike the == operator.
                if (Float.compare(body.weight, weight) != 0)
                    return false;
                if (weight_intent != body.weight_intent)
                    return false;
                if (weight_tracking != body.weight_tracking)
                    return false;

                return true;
            }

            @Override
            @JsonIgnore
            public int hashCode() {
                int result = (weight_tracking ? 1 : 0);
                result = 31 * result + weight_intent;
                // The +0.0f test folds both zeros to a hash of 0, since -0.0f == +0.0f is true for
                // floats; equal objects therefore still share a hash.
                result = 31 * result + (weight != +0.0f ? Float.floatToIntBits(weight) : 0);
                return result;
            }
        }

        @Override
        @JsonIgnore
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            UpGoals upGoals = (UpGoals) o;

            // Each part is compared with its own equals, and two nulls count as equal.
            if (body != null ? !body.equals(upGoals.body) : upGoals.body != null)
                return false;
            if (meals != null ? !meals.equals(upGoals.meals) : upGoals.meals != null)
                return false;
            if (move != null ? !move.equals(upGoals.move) : upGoals.move != null)
                return false;
            if (sleep != null ? !sleep.equals(upGoals.sleep) : upGoals.sleep != null)
                return false;

            return true;
        }

        @Override
        @JsonIgnore
        public int hashCode() {
            int result = move != null ? move.hashCode() : 0;
            result = 31 * result + (sleep != null ? sleep.hashCode() : 0);
            result = 31 * result + (meals != null ? meals.hashCode() : 0);
            result = 31 * result + (body != null ? body.hashCode() : 0);
            return result;
        }
    }

    /**
     * The Class SmartAlarm.
     */
    public static class SmartAlarm {

        /** The dayMask. */
        @DatabaseField
        public int dayMask;

        /** The startTimeMinsPastMidnight. */
        @DatabaseField
        public int startTimeMinsPastMidnight;

        /** The stopTimeMinsPastMidnight. */
        @DatabaseField
        public int stopTimeMinsPastMidnight;

        /** The enable. */
        @DatabaseField
        public boolean enable = true;

        /** The isDeleted. */
        @DatabaseField
        @JsonIgnore
        public boolean isDeleted = false;

        @Override
        @JsonIgnore
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            SmartAlarm that = (SmartAlarm) o;

            // isDeleted is hidden from JSON but still takes part in equality, so a deleted alarm
            // and an undeleted one with the same times are unequal.
            if (dayMask != that.dayMask)
                return false;
            if (enable != that.enable)
                return false;
            if (isDeleted != that.isDeleted)
                return false;
            if (startTimeMinsPastMidnight != that.startTimeMinsPastMidnight)
                return false;
            if (stopTimeMinsPastMidnight != that.stopTimeMinsPastMidnight)
                return false;

            return true;
        }

        @Override
        @JsonIgnore
        public int hashCode() {
            int result = stopTimeMinsPastMidnight;
            result = 31 * result + dayMask;
            result = 31 * result + startTimeMinsPastMidnight;
            result = 31 * result + (enable ? 1 : 0);
            result = 31 * result + (isDeleted ? 1 : 0);
            return result;
        }
    }

    /** The Class ActivityAlert. */
    public static class ActivityAlert {

        /** The push_time. */
        @DatabaseField
        public int push_time;

        /** The steps. */
        @DatabaseField
        public int steps;

        /** The enabled. */
        @DatabaseField
        public boolean enabled;

        @Override
        @JsonIgnore
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            ActivityAlert that = (ActivityAlert) o;

            // push_time is left out of equality and hashing, so a change only in push_time
            // compares equal.
            if (enabled != that.enabled)
                return false;
            if (steps != that.steps)
                return false;

            return true;
        }

        @Override
        @JsonIgnore
        public int hashCode() {
            int result = (enabled ? 1 : 0);
            result = 31 * result + steps;
            return result;
        }
    }

    /** The Class ActiveAlert. */
    public static class ActiveAlert {

        /** The durationMins. */
        @DatabaseField
        public int durationMins;

        /** The startTimeMinsPastMidnight. */
        @DatabaseField
        public int startTimeMinsPastMidnight;

        /** The stopTimeMinsPastMidnight. */
        @DatabaseField
        public int stopTimeMinsPastMidnight;

        /** The threshold. */
        @DatabaseField
        public int threshold;

        /** The type. */
        @DatabaseField
        public int type;

        @JsonIgnore
        public boolean isEnabled() {
            // A zero duration counts as disabled, whatever the start, stop, threshold and type.
            return durationMins != 0;
        }

        @Override
        @JsonIgnore
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            ActiveAlert that = (ActiveAlert) o;

            // All five fields are compared, in the same set that hashCode mixes.
            if (durationMins != that.durationMins)
                return false;
            if (startTimeMinsPastMidnight != that.startTimeMinsPastMidnight)
                return false;
            if (stopTimeMinsPastMidnight != that.stopTimeMinsPastMidnight)
                return false;
            if (threshold != that.threshold)
                return false;
            if (type != that.type)
                return false;

            return true;
        }

        @Override
        @JsonIgnore
        public int hashCode() {
            int result = stopTimeMinsPastMidnight;
            result = 31 * result + threshold;
            result = 31 * result + durationMins;
            result = 31 * result + type;
            result = 31 * result + startTimeMinsPastMidnight;
            return result;
        }
    }

    /**
     * A plain holder with primitive flags, so a flag that is never set stays false, unlike the
     * boxed share_* fields of User, whose getters read null as true.
     */
    public static class Settings {

        /** The share_move. */
        public boolean share_move;

        /** The share_eat. */
        public boolean share_eat;

        /** The share_sleep. */
        public boolean share_sleep;

        /** The share_mood. */
        public boolean share_mood;

        /** The share_body. */
        public boolean share_body;

        /** The allow_push_notification. */
        public boolean allow_push_notification;

        /** The profile privacy. */
        public String profile_privacy;

        /** The enable_bandless. */
        public Boolean enable_bandless;
    }

    /** The Class BasicInfo. */
    public static class BasicInfo {

        /** The dob. */
        @DatabaseField
        public String dob;

        /** The height. */
        @DatabaseField
        public Float height;

        /** The weight. */
        @DatabaseField
        public Float weight;

        /** The gender. */
        @DatabaseField
        public String gender;

        /** The metric. */
        @DatabaseField
        public Integer metric;

        /** The locale. */
        @DatabaseField
        public String locale;

        /** The bmi. */
        @DatabaseField
        public Float bmi;

        /** The bmr_day. */
        @DatabaseField
        public Float bmr_day;

        /** The bmr_day_goal. */
        @DatabaseField
        public Float bmr_day_goal;

        /**
         * Creates the default.
         *
         * @return the user. basic info
         */
        public static BasicInfo createDefault() {
            // Builds the female default.
            return createDefault(true);
        }

        /**
         * Creates the default.
         *
         * @param isFemale
         *     the is female
         *
         * @return the basic info
         */
        public static BasicInfo createDefault(boolean isFemale) {
            BasicInfo info = new BasicInfo();

            Calendar now = new GregorianCalendar();
            // The default birth date is 50 years before now, written with dobFormat as yyyy-MM-dd,
            // so age() on a default profile gives 50, while the fallbacks in age and getBirthDate
            // use 20.
            now.add(Calendar.YEAR, -50);

            info.dob = dobFormat.format(now.getTime());
            info.gender = isFemale ? Female : Male;
            // Height and weight come from Utils constants chosen by the flag.
            info.height = isFemale ? Utils.defaultFemaleHeightMeters : Utils.defaultHeightMeters;
            info.weight = isFemale ? Utils.defaultWeight : Utils.defaultPulse;

            info.metric = 1;
            // locale comes from the device default when the profile is created; metric 1 is the
            // value isMetricUnit reads as metric.
            info.locale = Locale.getDefault().toString();

            info.bmi = 0f;
            info.bmr_day = 0f;
            info.bmr_day_goal = 0f;

            return info;
        }

        /**
         * Update the basic profile info.
         *
         * @param basicInfo
         *     the basic info
         */
        @JsonIgnore
        public void update(BasicInfo basicInfo) {
            // A null argument changes nothing, and a null field in it keeps this object's value.
            // locale is never copied, so it keeps whatever value it had.
            if (basicInfo != null) {
                if (basicInfo.dob != null) {
                    this.dob = basicInfo.dob;
                }
                if (basicInfo.height != null) {
                    this.height = basicInfo.height;
                }
                if (basicInfo.weight != null) {
                    this.weight = basicInfo.weight;
                }
                if (basicInfo.gender != null) {
                    this.gender = basicInfo.gender;
                }
                if (basicInfo.metric != null) {
                    this.metric = basicInfo.metric;
                }
                if (basicInfo.bmi != null) {
                    this.bmi = basicInfo.bmi;
                }
                if (basicInfo.bmr_day != null) {
                    this.bmr_day = basicInfo.bmr_day;
                }
                if (basicInfo.bmr_day_goal != null) {
                    this.bmr_day_goal = basicInfo.bmr_day_goal;
                }
            }
        }

        /**
         * Checks if is female.
         *
         * @return true, if is female
         */
        @JsonIgnore
        public boolean isFemale() {
            // Any value other than exactly Male, null and empty included, counts as female.
            return !Male.equals(gender);
        }

        /**
         * Checks if is metric unit.
         *
         * @return true, if is metric unit
         */
        @JsonIgnore
        public boolean isMetricUnit() {
            // Null counts as metric, as does 1; any other value means non-metric.
            return metric == null || metric == 1;
        }

        /**
         * Age.
         *
         * @return the int
         */
        @JsonIgnore
        public int age() {
            return User.age(dob);
        }

        /**
         * Weight.
         *
         * @return the float
         */
        @JsonIgnore
        public float weight() {
            // A null weight falls back to a newly built default for the current gender, and the
            // stored field stays null; height() works the same way.
            return weight != null ? weight : createDefault(isFemale()).weight;
        }

        /**
         * Height.
         *
         * @return the float
         */
        @JsonIgnore
        public float height() {
            return height != null ? height : createDefault(isFemale()).height;
        }

        /**
         * Dob.
         *
         * @return the string
         */
        @JsonIgnore
        public String dob() {
            return dob != null ? dob : "";
        }

        /**
         * Gender.
         *
         * @return the string
         */
        @JsonIgnore
        public String gender() {
            return gender != null ? gender : "";
        }

        /**
         * Metric.
         *
         * @return the int
         */
        @JsonIgnore
        public int metric() {
            return metric != null ? metric : 1;
        }

        /**
         * Gets the bmi.
         *
         * @return the bmi
         */
        @JsonIgnore
        public float bmi() {
            // The createDefault values for bmi and both bmr values are 0, so a null here reads as
            // 0.
            return bmi != null ? bmi : createDefault(isFemale()).bmi;
        }

        /**
         * Gets the bmrDay.
         *
         * @return the bmrDay
         */
        @JsonIgnore
        public float bmrDay() {
            return bmr_day != null ? bmr_day : createDefault(isFemale()).bmr_day;
        }

        /**
         * Gets the bmrDayGoal.
         *
         * @return the bmrDayGoal
         */
        @JsonIgnore
        public float bmrDayGoal() {
            return bmr_day_goal != null ? bmr_day_goal : createDefault(isFemale()).bmr_day_goal;
        }

        @Override
        @JsonIgnore
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            BasicInfo that = (BasicInfo) o;

            // Every field takes part, locale included, so two profiles that differ only in locale
            // are unequal, and setBasicInfo stores the new one and sets the basic profile bit.
            if (bmi != null ? !bmi.equals(that.bmi) : that.bmi != null)
                return false;
            if (bmr_day != null ? !bmr_day.equals(that.bmr_day) : that.bmr_day != null)
                return false;
            if (bmr_day_goal != null ? !bmr_day_goal.equals(that.bmr_day_goal) : that.bmr_day_goal != null)
                return false;
            if (dob != null ? !dob.equals(that.dob) : that.dob != null)
                return false;
            if (gender != null ? !gender.equals(that.gender) : that.gender != null)
                return false;
            if (height != null ? !height.equals(that.height) : that.height != null)
                return false;
            if (locale != null ? !locale.equals(that.locale) : that.locale != null)
                return false;
            if (metric != null ? !metric.equals(that.metric) : that.metric != null)
                return false;
            if (weight != null ? !weight.equals(that.weight) : that.weight != null)
                return false;

            return true;
        }

        @Override
        @JsonIgnore
        public int hashCode() {
            int result = weight != null ? weight.hashCode() : 0;
            result = 31 * result + (dob != null ? dob.hashCode() : 0);
            result = 31 * result + (gender != null ? gender.hashCode() : 0);
            result = 31 * result + (metric != null ? metric.hashCode() : 0);
            result = 31 * result + (height != null ? height.hashCode() : 0);
            result = 31 * result + (locale != null ? locale.hashCode() : 0);
            result = 31 * result + (bmi != null ? bmi.hashCode() : 0);
            result = 31 * result + (bmr_day != null ? bmr_day.hashCode() : 0);
            result = 31 * result + (bmr_day_goal != null ? bmr_day_goal.hashCode() : 0);
            return result;
        }
    }

    /** The Class PowerNap. */
    public static class PowerNap {

        /** The use_optimal_duration. */
        @DatabaseField
        public boolean use_optimal_duration = true;

        /** The custom_duration. */
        @DatabaseField
        public int custom_duration = 1590;

        /** The maximum_duration. */
        @DatabaseField
        public int maximum_duration = 2700;

        @Override
        @JsonIgnore
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            PowerNap powerNap = (PowerNap) o;

            // All three fields are compared. A PowerNap with its initial values (optimal duration
            // on, custom 1590, maximum 2700) equals the lazy default from power_nap(), so
            // setPowerNap with those values sets no band bit when the field is null.
            if (custom_duration != powerNap.custom_duration)
                return false;
            if (maximum_duration != powerNap.maximum_duration)
                return false;
            if (use_optimal_duration != powerNap.use_optimal_duration)
                return false;

            return true;
        }

        @Override
        @JsonIgnore
        public int hashCode() {
            int result = (use_optimal_duration ? 1 : 0);
            result = 31 * result + custom_duration;
            result = 31 * result + maximum_duration;
            return result;
        }
    }

}
