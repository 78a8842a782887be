/*
 * Bridges a Sparta-protocol band to the app's JBand interface and imports the band's stored
 * records into the local database. Device-facing methods look up the SpartaDevice or
 * PridarixDevice by the band's serial hash and usually skip their work when none is registered or,
 * for commands, when it is not connected. onReset runs the import: it reads workout times, raw
 * activity and GSR records and sleep summaries stored for the current user and serial hash, builds
 * Workout and SleepSession rows with their ticks, inserts them and advances BandTimestamp markers
 * so that later imports start after what is already saved. Per-phase progress is kept in fields
 * shared by the importers, combined in setPhaseProgress and throttled in onImportProgress before
 * BandManager receives DATA_IMPORT_PROGRESS events. Model names come from hex digits of the
 * 16-character bid, and battery-day estimates come from a text formula evaluated with the current
 * battery percentage.
 */
package com.pridarix.up.bands;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pridarix.ble.common.DeviceManager;
import com.pridarix.ble.common.FabricLog;
import com.pridarix.ble.common.PridarixDevice;
import com.pridarix.ble.sparta.RecordHandler;
import com.pridarix.ble.sparta.SpartaDevice;
import com.pridarix.ble.sparta.SpartaManager;
import com.pridarix.ble.sparta.datamodel.AlarmFiredDate;
import com.pridarix.ble.sparta.datamodel.RawRecord;
import com.pridarix.ble.sparta.datamodel.SleepSummary;
import com.pridarix.ble.sparta.datamodel.WorkoutTime;
import com.pridarix.ble.sparta.protocol.Alarms;
import com.pridarix.ble.sparta.protocol.Alert;
import com.pridarix.ble.sparta.protocol.Heartrate;
import com.pridarix.ble.sparta.protocol.MaintenanceCmd;
import com.pridarix.ble.sparta.protocol.ProcessedTick;
import com.pridarix.ble.sparta.protocol.Settings;
import com.pridarix.ble.sparta.protocol.Tick;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.TimeUtils;
import com.pridarix.framework.utils.VersionUtils;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.api.BandEventRequest;
import com.pridarix.up.datamodel.Alarm;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.BandTimestamp;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.GSRTick;
import com.pridarix.up.datamodel.HrTick;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SleepRecovery;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.SleepTick;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.datamodel.WorkoutTick;
import com.pridarix.up.utils.MathUtils;
import com.pridarix.up.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Receives import progress through the BandManager listener interface and reports it back to
 * BandManager as band events, so the progress fields below are written both by the importers and
 * by that callback path.
 */
public class BandSparta extends JBand implements BandManager.OnBandEventsImportListener {

    /**
     * Default formula for the remaining battery days; x is replaced by the battery percentage.
     */
    public static String batteryDrainFormula = "(x-6)/31.3333";
    public static final String TAG = BandSparta.class.getSimpleName();

    /**
     * Coefficients of the resting-rate formula in calculateCalories; the isMale argument there
     * picks one value from each pair.
     */
    static float calorieBaseFemale = 66.473f;
    static float calorieBaseMale = 655.0955f;
    static float calorieHeightFemale = 5.0033f;
    static float calorieHeightMale = 1.8496f;
    static float calorieWeightFemale = 13.7516f;
    static float calorieWeightMale = 9.5634f;
    static float calorieAgeFemale = 6.755f;
    static float calorieAgeMale = 4.6756f;

    /**
     * Each phase owns one progress field below; bands outside Thorpe, Sky and Deion have no GSR
     * phase, and setPhaseProgress drops GSR updates for them.
     */
    private enum ImportPhase {
        WORKOUT, MOVE, SLEEP, GSR
    }

    /**
     * Wall-clock milliseconds of the last DATA_IMPORT_PROGRESS event, used to throttle events to
     * about one per second.
     */
    private long lastProgressUpdate = 0;
    /**
     * Phase fields hold that phase's progress already multiplied by its weight from
     * setPhaseProgress, so their plain sum is the overall fraction; onReset zeroes them before
     * each import.
     */
    private float gsrImportProgress = 0;
    private float workoutImportProgress = 0;
    private float moveImportProgress = 0;
    private float sleepImportProgress = 0;
    /**
     * Overall progress as a percentage from 0 to 100, recomputed by onImportProgress on each call.
     */
    private float importProgress = 0;
    private float unusedFloatM = 0;
    private float unusedFloatN = 0;
    private float unusedFloatO = 0;
    private float unusedFloatP = 0;
    private int unusedIntQ = 0;
    private int unusedIntR = 0;


    /**
     * Takes the band type from the stored Band record itself.
     */
    protected BandSparta(Band band) {
        super(band.getBandType(), band);
    }

    /**
     * Lets the caller impose a band type that may differ from the one stored on the Band record.
     */
    protected BandSparta(Band band, BandManager.BandType _bandType) {
        super(_bandType, band);
    }

    /**
     * Reads the two characters at positions 13 and 14 of a 16-character bid as one hex byte; for
     * example characters "61" give 0x61, which getSkyModelName maps to its 0x61 case. A null bid,
     * a missing band or any other length yields 0, and non-hex characters make Integer.valueOf
     * throw NumberFormatException.
     */
    @Override
    public int getProtocolVersion() {
        if (band != null && band.bid != null && band.bid.length() == 16) {
            return Integer.valueOf(band.bid.substring(13, 15), 16);
        }
        return 0;
    }

    /**
     * Parses only the first character of a 16-character bid as a hex digit (0 to 15); getModelName
     * passes it on as the fcc argument of the model-name lookups.
     */
    public int getBidFirstDigit() {
        if (band != null && band.bid != null && band.bid.length() == 16) {
            return Integer.valueOf(band.bid.substring(0, 1), 16);
        }
        return 0;
    }

    /**
     * Parses the second bid character as a hex digit; getModelName passes it on as the
     * materialCode argument.
     */
    public int getBidSecondDigit() {
        if (band != null && band.bid != null && band.bid.length() == 16) {
            return Integer.valueOf(band.bid.substring(1, 2), 16);
        }
        return 0;
    }

    /**
     * Thorpe and Sky share one table and Spitz has its own; every other band type gets the generic
     * unknown-model string. The context comes from the application singleton, so this works
     * without an Activity.
     */
    @Override
    public String getModelName() {
        BandManager.BandType bandType = getBandType();
        Context context = ArmstrongApplication.getInstance().getBaseContext();
        int protocolVersion = getProtocolVersion();
        int bidFirstDigit = getBidFirstDigit();
        int bidSecondDigit = getBidSecondDigit();
        if ((bandType == BandManager.BandType.Thorpe) || (bandType == BandManager.BandType.Sky)) {
            return getSkyModelName(context, protocolVersion, bidFirstDigit, bidSecondDigit);
        } else if (bandType == BandManager.BandType.Spitz) {
            return getSpitzModelName(context, protocolVersion, bidFirstDigit, bidSecondDigit);
        } else {
            return context.getString(R.string.band_model_unknown);
        }
    }

    /**
     * Maps the protocol version to a string resource. Only version 0x61 also looks at fcc,
     * choosing the cross variant when fcc equals the CROSS pattern value; materialCode is not read
     * here. An unlisted version, including the 0 returned for a malformed bid, gives the
     * unknown-sky string.
     */
    public String getSkyModelName(Context context, int versionNumber, int fcc, int materialCode) {
        String modelNumber = null;
        switch (versionNumber) {
            case 1:
                modelNumber = context.getString(R.string.sky_model_01);
                break;
            case 0x02:
                modelNumber = context.getString(R.string.sky_model_02);
                break;
            case 0x03:
                modelNumber = context.getString(R.string.sky_model_03);
                break;
            case 0x15:
                modelNumber = context.getString(R.string.sky_model_21);
                break;
            case 0x53:
                modelNumber = context.getString(R.string.sky_model_83);
                break;
            case 0x60:
                modelNumber = context.getString(R.string.sky_model_96);
                break;
            case 0x61:
                if (fcc == BandUtils.BandPattern.CROSS.getValue()) {
                    modelNumber = context.getString(R.string.sky_model_97_cross);
                } else {
                    modelNumber = context.getString(R.string.sky_model_97);
                }
                break;
            case 0x62:
                modelNumber = context.getString(R.string.sky_model_98);
                break;
            default:
                modelNumber = context.getString(R.string.sky_model_unknown);
                break;
        }
        return modelNumber;
    }

    /**
     * Maps the protocol version to a Spitz string resource. Version 0x03 needs both conditions,
     * SPECTRUM pattern and THIN strap, for the spectrum-thin name; with either one alone it falls
     * back to the plain 0x03 name.
     */
    public String getSpitzModelName(Context context, int versionNumber, int fcc, int materialCode) {
        String modelNumber = null;
        switch (versionNumber) {
            case 1:
                modelNumber = context.getString(R.string.spitz_model_01);
                break;
            case 0x03:
                if ((fcc == BandUtils.BandPattern.SPECTRUM.getValue()) && (materialCode == BandUtils.BandStrap.THIN.getValue())) {
                    modelNumber = context.getString(R.string.spitz_model_03_spectrum_thin);
                } else {
                    modelNumber = context.getString(R.string.spitz_model_03);
                }
                break;
            case 0x63:
                modelNumber = context.getString(R.string.spitz_model_99);
                break;
            case 0x64:
                modelNumber = context.getString(R.string.spitz_model_100);
                break;
            case 0x65:
                modelNumber = context.getString(R.string.spitz_model_101);
                break;
            case 0x66:
                modelNumber = context.getString(R.string.spitz_model_102);
                break;
            default:
                modelNumber = context.getString(R.string.spitz_model_unknown);
                break;
        }
        return modelNumber;
    }

    @Override
    public String getHardwareRevision() {
        return null;
    }

    /**
     * True only when a SpartaDevice is registered under this serial hash and reports itself
     * connected; startFirmwareUpdate relies on this as its connection check.
     */
    @Override
    public boolean isReady() {
        boolean connected = false;
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if (spartaDevice != null) {
            connected = spartaDevice.isConnected();
            JBLog.debug(TAG, "connected > " + connected);
        } else {
            JBLog.debug(TAG, "connected > " + null);
        }
        return connected;
    }

    /**
     * Returns the battery voltage of the device, or 0 if it is not known.
     */
    @Override
    public double getDistance() {
        // Looks the device up through SpartaManager and returns its battery voltage as a double,
        // with 0 when no device is registered.
        PridarixDevice pridarixDevice = SpartaManager.getInstance().getDevice(this.getSerialHash());
        if (pridarixDevice == null) {
            return 0;
        } else {
            return pridarixDevice.getBatteryVoltage();
        }
    }

    @Override
    public void setSyncEnabled(boolean enabled) {
    }

    @Override
    public String getBidDecimal() {
        String bidDecimal = new String();
        return bidDecimal;
    }

    /**
     * Get firmware version as a String
     *
     * @return
     */
    @Override
    public String getVersion() {
        // The device's model-name string is used as the firmware version and copied into
        // band.version only when non-null and non-empty, so with no device or a blank value the
        // last stored version is returned. importBackgroundSteps compares this value with "1.3.9"
        // to decide on GSR import.
        PridarixDevice pridarixDevice = SpartaManager.getInstance().getDevice(this.getSerialHash());
        if (pridarixDevice != null) {
            String firmwareVersion = pridarixDevice.getModelName();
            if ((firmwareVersion != null) && (!firmwareVersion.isEmpty())) {
                this.band.version = firmwareVersion;
            }
        }
        JBLog.debugToLogcat(TAG, "firmwareVersion > " + this.band.version);
        return this.band.version;
    }

    @Override
    public boolean isCharging() {
        return false;

    }

    @Override
    public boolean setConnected(boolean connected) {
        boolean success = false;

        return success;

    }

    @Override
    public boolean isSyncing() {
        // Sends a HARD reset through the SpartaDevice whenever one is registered, without checking
        // the connection, and returns true once the call returns; false only when no device exists
        // for the serial hash.
        JBLog.debug(TAG, "Sparta reset called");
        boolean success = false;
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if (spartaDevice != null) {
            spartaDevice.reset(MaintenanceCmd.DeviceResetType.HARD);
            success = true;
        }
        return success;
    }

    @Override
    protected boolean disownBand() {
        // The band is removed from the BandManager cache before SpartaManager forgets the device.
        // When no device is registered under the serial hash neither step runs, the cached band
        // stays and false is returned.
        boolean success = false;
        Log.d(TAG, "AppCONNECT Sparta delete called");
        PridarixDevice pridarixDevice = SpartaManager.getInstance().getDevice(this.getSerialHash());
        if (pridarixDevice != null) {
            JBLog.debug(TAG, "AppCONNECT delete - device.erase");
            BandManager.getInstance().removeBandFromCache(this.getBid());
            SpartaManager.getInstance().forgetDevice(pridarixDevice);
            success = true;
        }
        return success;
    }

    @Override
    public void setAutoSync(boolean enabled) {
    }

    /**
     * Synchronize device clock and timezone to system
     */
    @Override
    public void onDisconnected() {
        JBLog.debug(TAG, "setBandCurrentDateTime called");
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        // The clock is pushed only to a connected device; otherwise the call is silently skipped
        // and nothing is retried here.
        if ((spartaDevice != null) && spartaDevice.isConnected()) {
            spartaDevice.setCurrentDateTime();
        }

    }

    /**
     * Send the user profile and goals to the device
     *
     * @param user
     * @return
     */
    @Override
    public boolean bindUser(User user) {
        JBLog.debug(TAG, "setBandUserProfile called");
        boolean success = false;
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if ((spartaDevice != null) && spartaDevice.isConnected()) {
            // The birth date goes to the device as a GregorianCalendar in the default time zone,
            // built from the user's stored millisecond timestamp.
            Calendar dob = new GregorianCalendar();
            dob.setTimeInMillis(user.getBirthDate());
            // Height is multiplied by 100 and weight truncated before narrowing to short; for
            // example height 1.75 becomes 175 and weight 70.6 becomes 70. Fractions are dropped,
            // not rounded.
            spartaDevice.setUserProfile(user.basic_info().isFemale(), (short) (int) (user.basic_info().height() * 100), (short) (int) user.basic_info().weight(), dob);
            // The sleep goal is divided by 60 with integer division, so 28800 becomes 480 and
            // 28830 also becomes 480; the step goal is passed unchanged.
            spartaDevice.setGoals(user.up_goals().sleep.total / 60, user.up_goals().move.steps);
            success = true;
        }
        return success;
    }

    @Override
    public boolean unbindUser(User user) {
        return false;
    }

    /**
     * Send the idle alert to the device; the remaining slots are disabled
     */
    @Override
    public boolean pairWithUser(User user) {
        // Builds exactly four idle-alert commands. With an enabled alert, slot 0 carries its
        // start, stop and duration with dayMask -1 (all bits set) and slots 1 to 3 are disabled;
        // with a null or disabled alert all four are disabled. Returns true whenever the device is
        // connected, even if nothing is enabled.
        boolean success = false;
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if ((spartaDevice != null) && spartaDevice.isConnected()) {
            success = true;
            User.ActiveAlert idlealert = user.active_alert();

            List<Alarms.IdleAlertCommand> listOfCommand = new ArrayList<Alarms.IdleAlertCommand>();
            int startOfReminders = 0;
            if ((idlealert != null) && (idlealert.isEnabled())) {
                Alarms.IdleAlertCommand _idleAlert = new Alarms.IdleAlertCommand();
                _idleAlert.startTime = (short) idlealert.startTimeMinsPastMidnight;
                _idleAlert.stopTime = (short) idlealert.stopTimeMinsPastMidnight;
                _idleAlert.duration = (short) idlealert.durationMins;
                // Times and duration are narrowed to short, so minute values above 32767 would
                // wrap; minutes past midnight stay well below that.
                _idleAlert.dayMask = -1;
                _idleAlert.enabled = 0x1;
                startOfReminders = 1;
                listOfCommand.add(_idleAlert);
                JBLog.debug(TAG, "ALM idle alert set  at startTime =" + (int) _idleAlert.startTime);
            }

            // Fills the remaining slots so the device always receives four entries and any alert
            // left from an earlier call is switched off.
            for (int i = startOfReminders; i < 4; i++) {
                Alarms.IdleAlertCommand _idleAlert = new Alarms.IdleAlertCommand();
                _idleAlert.dayMask = 0;
                _idleAlert.enabled = 0x00;
                listOfCommand.add(_idleAlert);
            }
            spartaDevice.setIdleAlerts(listOfCommand.toArray(new Alarms.IdleAlertCommand[listOfCommand.size()]));
        }
        return success;
    }

    /**
     * Send the smart alarms and reminders to the device
     *
     * @param user
     * @return
     */
    @Override
    public boolean isPairedWith(User user) {
        // Sends eight smart-alarm and eight reminder commands whenever at least one of the two
        // arrays is non-null. Entries past the end of an array are sent as disabled, and arrays
        // longer than eight are cut to their first eight. When both arrays are null nothing is
        // sent and false is returned.
        boolean success = false;
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if ((spartaDevice != null) && spartaDevice.isConnected()) {
            Alarm[] smartAlarms = user.smartAlarm();
            Alarm[] reminders = user.reminders();

            JBLog.debug(TAG, "setBandAlarms reminder smart alarms  " + (smartAlarms == null) + " reminders " + (reminders == null));
            if ((smartAlarms != null) || (reminders != null)) {
                success = true;

                if (smartAlarms != null)
                    JBLog.debug(TAG, "setBandAlarms reminder smart alarms count " + smartAlarms.length);

                if (reminders != null)
                    JBLog.debug(TAG, "setBandAlarms reminder reminders count " + reminders.length);

                List<Alarms.SmartAlarmCommand> listOfSmartAlarmCommands = new ArrayList<Alarms.SmartAlarmCommand>();
                List<Alarms.ReminderCommand> listOfReminderCommands = new ArrayList<Alarms.ReminderCommand>();

                for (int i = 0; i < 8; i++) {
                    Alarms.SmartAlarmCommand smartAlarm = new Alarms.SmartAlarmCommand();
                    if ((smartAlarms != null) && (i < smartAlarms.length)) {
                        Alarm alarm = smartAlarms[i];
                        smartAlarm.setEnabled(alarm.enable);
                        // A smart alarm is set to the end of its window; the window length is
                        // passed separately below.
                        smartAlarm.setTime(alarm.stopTimeMinsPastMidnight);

                        // Window length is stop minus start, narrowed to a byte; for example start
                        // 390 and stop 420 give 30. A window over 127 minutes wraps to a negative
                        // byte value.
                        smartAlarm.setWindow((byte) (alarm.stopTimeMinsPastMidnight - alarm.startTimeMinsPastMidnight));
                        smartAlarm.setRepeat((byte) alarm.dayMask);
                        JBLog.debug(TAG, "ALM reminder set smart alarm at " + i + "startTime =" + alarm.startTimeMinsPastMidnight + " endTime " + alarm.stopTimeMinsPastMidnight);

                    } else {
                        smartAlarm.setEnabled(false);
                    }

                    listOfSmartAlarmCommands.add(smartAlarm);
                }
                for (int i = 0; i < 8; i++) {
                    Alarms.ReminderCommand reminder = new Alarms.ReminderCommand();
                    if ((reminders != null) && (i < reminders.length)) {
                        Alarm alarm = reminders[i];
                        reminder.setEnabled(alarm.enable);
                        // Reminders use the start time, unlike smart alarms, and take their type
                        // from Alarm.getSpartaReminderType.
                        reminder.setTime(alarm.startTimeMinsPastMidnight);
                        reminder.setRepeat((byte) alarm.dayMask);
                        reminder.setType(alarm.getSpartaReminderType());
                        JBLog.debug(TAG, "ALM reminder set reminder at " + i + "startTime =" + alarm.startTimeMinsPastMidnight);
                    } else {
                        reminder.setEnabled(false);
                    }
                    listOfReminderCommands.add(reminder);
                }

                spartaDevice.setSmartAlarms(listOfSmartAlarmCommands.toArray(new Alarms.SmartAlarmCommand[listOfSmartAlarmCommands.size()]));
                spartaDevice.setReminders(listOfReminderCommands.toArray(new Alarms.ReminderCommand[listOfReminderCommands.size()]));
            }
        }
        return success;
    }

    /**
     * Needs a connected device and heart-rate capability; without the capability it returns false
     * silently, and the log line is written only for a missing or disconnected device.
     */
    @Override
    public boolean getCurrentHeartRate() {
        boolean success = false;
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if ((spartaDevice != null) && spartaDevice.isConnected()) {
            if (hasBiometricSensors()) {
                success = spartaDevice.getCurrentHeartRate();
            }
        } else {
            JBLog.debug(TAG, "<Heart Rate> ODHR: getCurrentHeartRate(), device is null or not connected");
        }
        return success;
    }

    /**
     * Same gating as getCurrentHeartRate; reports whether the device still has a heart-rate
     * request in progress.
     */
    @Override
    public boolean isHeartRateRequestPending() {
        boolean success = false;
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if ((spartaDevice != null) && spartaDevice.isConnected()) {
            if (hasBiometricSensors()) {
                success = spartaDevice.isHeartRateRequestInProgress();
            }
        } else {
            JBLog.debug(TAG, "<Heart Rate> ODHR: heartRateRequestInProgress(), device is null or not connected");
        }
        return success;
    }

    /**
     * Gated by band type (Thorpe or later) instead of by heart-rate capability as the two methods
     * above are.
     */
    @Override
    public boolean cancelGetHeartRate() {
        boolean success = false;
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if ((spartaDevice != null) && spartaDevice.isConnected()) {
            if (this.getBandType().isThorpeOrLater()) {
                success = spartaDevice.cancelGetHeartRate();
            }
        } else {
            JBLog.debug(TAG, "<Heart Rate> ODHR: cancelGetHeartRate(), device is null or not connected");
        }
        return success;
    }

    @Override
    public boolean hasDisplay() {
        return false;
    }

    @Override
    public boolean supportsHeartRate() {
        return getCapabilities().supportsHeartRate();
    }

    /**
     * Derived only from the inherited pendingEvent field: true while the last event was an OTA
     * stage start, stage progress or upgrade start. OTA failure or success events make it false.
     */
    @Override
    public boolean isFirmwareUpdating() {
        return pendingEvent == BandManager.BandEvent.OTA_STAGE_START || pendingEvent == BandManager.BandEvent.OTA_STAGE_PROGRESS
                || pendingEvent == BandManager.BandEvent.OTA_UPGRADE_START;
    }

    /**
     * Shares its test with supportsHeartRate; used to gate heart-rate calls and GSR import.
     */
    private boolean hasBiometricSensors() {
        return getCapabilities().supportsHeartRate();
    }

    /**
     * Requires a connected device of Thorpe type or later; otherwise false.
     */
    public boolean isBandWorkoutHeartRateActive() {
        boolean success = false;
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if ((spartaDevice != null) && spartaDevice.isConnected()) {
            if (getBandType().isThorpeOrLater()) {
                success = spartaDevice.isWorkoutHeartRateActive();
            }
        }
        return success;
    }

    /**
     * Forwards a hex message only for Deion bands; every other band type returns false without
     * sending.
     */
    @Override
    public boolean onDataReceived(String hexString, byte messageId) {
        boolean success = false;
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if ((spartaDevice != null) && spartaDevice.isConnected()) {
            BandManager.BandType bandType = this.getBandType();
            if (bandType == BandManager.BandType.Deion) {
                success = spartaDevice.sendHexMessage(hexString, messageId);
            }
        }
        return success;
    }

    /**
     * Same Deion-only gating as onDataReceived, for a string message with a time zone.
     */
    @Override
    public boolean onStringReceived(String hexString, String timeZone) {
        boolean success = false;
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if ((spartaDevice != null) && spartaDevice.isConnected()) {
            BandManager.BandType bandType = this.getBandType();
            if (bandType == BandManager.BandType.Deion) {
                success = spartaDevice.sendStringMessage(hexString, timeZone);
            }
        }
        return success;
    }

    @Override
    public boolean setLiveMode(boolean mode) {
        boolean success = false;
        return success;
    }

    /**
     * Estimated remaining battery life in days, using the drain formula from WhatsNew when present
     */
    @Override
    public int getBandModel() {
        // The battery percentage may be -1 when unknown; getEST turns that into 100 before
        // evaluating.
        int smallOneX = getBattery();
        JBLog.debug(TAG, "band sparta getBatteryLevelInDays batteryPercentage " + smallOneX);
        WhatsNew whatsNew = WhatsNew.getWhatsNew();
        String batteryDrainFormula = BandSparta.batteryDrainFormula;
        // A non-empty drain_model from the WhatsNew configuration replaces the default formula. It
        // is lower-cased so an upper-case X placeholder is still replaced in getEST.
        if (whatsNew != null && whatsNew.configuration != null && whatsNew.configuration.getBattery() != null
                && whatsNew.configuration.getBattery().drain_model != null
                && whatsNew.configuration.getBattery().drain_model.length() > 0) {
            batteryDrainFormula = whatsNew.configuration.getBattery().drain_model.toLowerCase();
            JBLog.debug(TAG, "band sparta getBatteryLevelInDays whatsNew formula " + batteryDrainFormula);
        }
        // Casting the floored result to int keeps negatives; with the default formula a battery of
        // 5 gives (5-6)/31.3333 ≈ -0.03, floored to -1.
        return (int) getEST(batteryDrainFormula, smallOneX);
    }

    /**
     * Evaluates the drain formula for the given battery percentage; -1 counts as 100.
     *
     * @param equationString
     * @param smallY_X
     * @return
     */
    private double getEST(String equationString, int smallY_X) {
        // An unknown level of -1 is evaluated as a full battery.
        if ((smallY_X == -1)) {
            smallY_X = 100;
        }

        // replaceAll treats "x" as a regex matching every lower-case x, so any other x in the
        // formula would be replaced too. With the default formula and 60 percent the string
        // becomes "(60-6)/31.3333", about 1.72.
        String finalString = equationString.replaceAll("x", "" + smallY_X);

        double smallZ_Y = MathUtils.SimpleExpressionEngine.evaluate(finalString);

        JBLog.debug(TAG, "band sparta getBatteryLevelInDays result " + smallZ_Y);

        // Floors toward negative infinity, so 1.72 becomes 1.0 and -0.03 becomes -1.0.
        return Math.floor(smallZ_Y);
    }

    @Override
    public int getBandVersionCode() {
        return 3;
    }

    /**
     * When connected, the device's recording mode decides the state, and a change from the cached
     * state is reported through BandEventRequest. Entering SLEEP or WORKOUT sends the matching
     * enter request; falling back to NONE sends an exit request only if the old state was SLEEP or
     * WORKOUT, so TIMED_STEP to IDLE sends nothing. For example, old WORKOUT with device NONE
     * sends ExitStopwatchMode and stores IDLE. When not connected the cached state is returned
     * unchanged.
     */
    @Override
    public JBand.RecordingState readRecordingState() {
        JBand.RecordingState oldState = super.recordingState;

        JBand.RecordingState state = super.recordingState;
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if ((spartaDevice != null) && spartaDevice.isConnected()) {
            Settings.RecordingMode recordingMode = spartaDevice.getRecordingMode();
            switch (recordingMode) {
                case SLEEP:
                    if (oldState != JBand.RecordingState.SLEEP) {
                        BandEventRequest.requestRecordingMode(BandEventRequest.BandRecordingMode.EnterSleepMode);
                    }
                    state = JBand.RecordingState.SLEEP;
                    break;
                case WORKOUT:
                    if (oldState != JBand.RecordingState.WORKOUT) {
                        BandEventRequest.requestRecordingMode(BandEventRequest.BandRecordingMode.EnterStopwatchMode);
                    }
                    state = JBand.RecordingState.WORKOUT;
                    break;
                case NONE:
                default:
                    switch (oldState) {
                        case SLEEP:
                            BandEventRequest.requestRecordingMode(BandEventRequest.BandRecordingMode.ExitSleepMode);
                            break;
                        case WORKOUT:
                            BandEventRequest.requestRecordingMode(BandEventRequest.BandRecordingMode.ExitStopwatchMode);
                            break;
                        case TIMED_STEP:
                        case IDLE:
                            break;
                    }
                    state = JBand.RecordingState.IDLE;
                    break;
            }
            JBLog.debug(TAG, "band_mode recordingState() =" + state);
            if (oldState != state) {
                // Writing to the database only on a change keeps repeated polls from producing
                // writes.
                Band.updateRecordingState(band, state); // only save to database if changed from persisted value
            }
            super.recordingState = state;
        } else {
            state = super.recordingState;
        }
        return super.recordingState;
    }

    /**
     * Runs the whole import in a fixed order: active workouts, background steps with GSR, then
     * sleep. After each importer its phase is forced to 1, so progress completes even when an
     * importer returns early or finds nothing; the GSR call has no effect on bands without a GSR
     * phase. DATA_IMPORT_START and DATA_IMPORT_END bracket the run, and the device is told the
     * import finished afterwards.
     */
    @Override
    protected void onReset() {
        JBLog.debug(TAG, "importData start: %d", System.currentTimeMillis());

        // Zeroing the phase fields keeps a previous run's values out of the summed progress.
        workoutImportProgress = 0;
        moveImportProgress = 0;
        sleepImportProgress = 0;
        gsrImportProgress = 0;

        BandManager.getInstance().onBandEvent(BandManager.BandEvent.DATA_IMPORT_START, this);

        importActiveWorkouts();
        setPhaseProgress(ImportPhase.WORKOUT, 1);
        importBackgroundSteps();
        setPhaseProgress(ImportPhase.GSR, 1);
        setPhaseProgress(ImportPhase.MOVE, 1);
        importSleepSessions();
        setPhaseProgress(ImportPhase.SLEEP, 1);
        onImportProgress(1.0f);

        BandManager.getInstance().onBandEvent(BandManager.BandEvent.DATA_IMPORT_END, this);
        JBLog.debug(TAG, "importData end: %d", System.currentTimeMillis());
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if (spartaDevice != null) {
            spartaDevice.onImportFinished();
        }
    }

    /**
     * Only SLEEP, WORKOUT and TIMED_STEP reach the device; TIMED_STEP is sent as WORKOUT. IDLE and
     * any other state map to NONE, which returns false without sending anything; isBusy is what
     * sends NONE to the device.
     */
    @Override
    public boolean setRecordingState(JBand.RecordingState mode) {
        boolean success = false;
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if ((spartaDevice != null) && spartaDevice.isConnected()) {
            Settings.RecordingMode recordingMode = Settings.RecordingMode.NONE;
            switch (mode) {
                case IDLE:
                    break;
                case SLEEP:
                    recordingMode = Settings.RecordingMode.SLEEP;
                    break;
                case WORKOUT:
                case TIMED_STEP:
                    recordingMode = Settings.RecordingMode.WORKOUT;
                    break;
                default:
                    break;
            }
            if (recordingMode == Settings.RecordingMode.NONE) {
                success = false;
            } else {
                success = spartaDevice.setRecordingMode(recordingMode);
            }
        }
        return success;
    }


    /**
     * Sends RecordingMode.NONE to a connected device and returns the device's result; false when
     * no connected device exists.
     */
    @Override
    public boolean isBusy() {
        boolean success = false;
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if ((spartaDevice != null) && spartaDevice.isConnected()) {
            success = spartaDevice.setRecordingMode(Settings.RecordingMode.NONE);
        }
        return success;
    }

    /**
     * Disconnects the registered device with the RELEASE_DEVICE reason; with no device nothing
     * happens.
     */
    @Override
    protected void onReconnect() {
        JBLog.debug(TAG, "AppCONNECT: releaseDevice");
        PridarixDevice pridarixDevice = SpartaManager.getInstance().getDevice(this.getSerialHash());
        if (pridarixDevice != null) {
            pridarixDevice.disconnect(FabricLog.DisconnectReason.RELEASE_DEVICE);
        }
    }

    @Override
    protected void setLedMode(int one) {
    }

    @Override
    public String getDeviceName() {
        return null;
    }

    /**
     * Prefers the live level from the device and falls back to the parent's stored value. Callers
     * treat -1 as unknown.
     */
    @Override
    public int getBattery() {
        PridarixDevice pridarixDevice = SpartaManager.getInstance().getDevice(this.getSerialHash());
        if (pridarixDevice != null) {
            return pridarixDevice.getBatteryLevel();

        } else {
            return super.getBattery();
        }
    }


    @Override
    public void onImportProgress(float progress) {
        // Events pass either after a full second or when the percentage is whole; for example 0.25
        // gives 25.0 and passes at once, while 0.2537 gives 25.37 and waits for the second to
        // pass.
        importProgress = 100.0f * progress;

        // report at most once per second, except on whole percentages
        if (System.currentTimeMillis() > lastProgressUpdate + 1000 || importProgress % 1 == 0) {
            JBLog.debug(TAG, "importProgress > " + "gsrImportProgress: " + gsrImportProgress +
                    ", workoutImportProgress: " + workoutImportProgress + ", moveImportProgress: " + moveImportProgress +
                    ", sleepImportProgress: " + sleepImportProgress);
            JBLog.debug(TAG, "importProgress > " + importProgress);
            BandManager.getInstance().onBandEvent(BandManager.BandEvent.DATA_IMPORT_PROGRESS, this);
            lastProgressUpdate = System.currentTimeMillis();
        }
    }

    /**
     * Weights each phase so the sum approximates the overall fraction. Thorpe, Sky and Deion have
     * four phases at 0.25 each and can reach 1.0; other types have three at 0.33, topping out at
     * 0.99, and drop GSR updates. For example on a Sky band, WORKOUT at 1 and MOVE at 0.5 give
     * 0.25 + 0.125 = 0.375, reported as 37.5 percent. Each call replaces that phase's value rather
     * than adding to it.
     */
    public void setPhaseProgress(ImportPhase phase, float progress) {
        float importProgressFactor = 0;
        BandManager.BandType bandType = getBandType();

        switch (bandType) {
            case Thorpe:
            case Sky:
            case Deion:
                importProgressFactor = 0.25f;
                break;
            default:
                // no GSR phase for other band types
                if (phase == ImportPhase.GSR) {
                    return;
                }
                importProgressFactor = 0.33f;
                break;
        }

        switch (phase) {
            case WORKOUT:
                workoutImportProgress = progress * importProgressFactor;
                break;
            case MOVE:
                moveImportProgress = progress * importProgressFactor;
                break;
            case SLEEP:
                sleepImportProgress = progress * importProgressFactor;
                break;
            case GSR:
                gsrImportProgress = progress * importProgressFactor;
                break;
            default:
                return;
        }
        onImportProgress(workoutImportProgress + moveImportProgress + sleepImportProgress + gsrImportProgress);
    }

    /**
     * Imports background steps day by day, oldest day first, from the later of seven days ago and
     * the last move sync up to today. Each day with activity becomes one "move_local" workout,
     * optionally with GSR ticks, inserted before its ticks and followed by the local move, a
     * snapshot and a timestamp update. A failed workout insert stops the whole import, so the
     * remaining days are picked up on the next run.
     */
    private void importBackgroundSteps() {

        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        String userId = User.getCurrent().xid;

        int daysToImport = 7; // 1 week to import
        // Epoch seconds seven days back: 7 * 24 * 60 * 60 = 604800 seconds before now.
        int startDate = (int) (System.currentTimeMillis() / 1000) - daysToImport * 24 * 60 * 60;

        // A stored value of 0 means no move sync yet; otherwise the later of the two wins, so a
        // sync two days ago starts the import two days back.
        long lastTimestamp = BandTimestamp.getLastMoveSync(getBid());
        if (lastTimestamp != 0) {
            startDate = (int) Math.max(lastTimestamp, startDate);
        }

        // daysBack sets how many day indexes are walked; the loop below runs from daysBack down to
        // 0 inclusive, so daysBack + 1 days at most.
        int daysBack = Utils.getDaysBack(startDate * 1000L);

        JBLog.debugToLogcat("TICKREC", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        JBLog.debugToLogcat("TICKREC", "importBackgroundSteps >>> BID = " + getBid());
        JBLog.info("TICKREC", "importBackgroundSteps >>> startDate = " + startDate);
        JBLog.info("TICKREC", "importBackgroundSteps >>> " + daysBack + " day(s) back.");
        JBLog.info("TICKREC", "importBackgroundSteps >>> " + Utils.formatTimestamp(startDate * 1000L));

        SharedPreferences preferences = ArmstrongApplication.getInstance().getPreferences();
        // The first-import system event is written once: the flag is cleared with commit, which
        // writes synchronously, so the next import does not repeat the event.
        if (preferences.getBoolean("needs_first_import", false)) {
            JBLog.debug(TAG, "generating system event for import with daysBack = " + daysBack);
            saveFirstStepsEvent(daysBack);
            preferences.edit().putBoolean("needs_first_import", false).commit();
        } else {
            JBLog.debug(TAG, "Needs first import is false");
        }

        // Computed once for the whole run: GSR needs heart-rate capability, the "up_temp_gsr"
        // feature flag and a firmware version that VersionUtils ranks above "1.3.9".
        boolean gsrSupported = hasBiometricSensors() && Features.getFeatures().isEnabled("up_temp_gsr") && VersionUtils.isGreaterVersion(getVersion(), "1.3.9");
        for (int i = daysBack; i >= 0; i--) {
            long startTime = TimeUtils.getDayStart(i);
            long endTime = TimeUtils.getDayEnd(i);

            // On the first days the start is clipped to startDate; when startDate lies after this
            // day's end the day is skipped below.
            startTime = Math.max(startTime, startDate); // if the last side loaded timestamp is the later time, then take it.

            if (startTime > endTime) {
                continue;
            }

            JBLog.info("TICKREC", "importBackgroundSteps >>> dayback %d, Start time - %d, End time - %d", i, startTime, endTime);

            // daysBack - i counts days already processed, so progress climbs as i falls; with
            // daysBack 7, day index 7 starts at 0 and index 0 at 7.
            Workout backgroundWorkout = createWorkoutFromRecords(RawRecord.getActivityRecords(userId, getSerialHash(), startTime, endTime), startDate, true, ImportPhase.MOVE, daysBack - i, daysBack);
            if (backgroundWorkout == null) {
                continue;
            }

            backgroundWorkout.date = UserEventsSync.getDateForTime(backgroundWorkout.time_created); // populate date to prevent null date case, have to do it before inserting so it shows up in updated sync cursor.

            JBLog.debug(TAG, "importBackgroundSteps >>> WORKOUT DATE :" + backgroundWorkout.date);
            // getRawOffset excludes daylight saving, so the stored zone is the standard offset
            // even in summer, whereas the ticks carry DST-aware offsets.
            backgroundWorkout.details.tz = Utils.formatGmtOffset(TimeZone.getDefault().getRawOffset() / 1000);

            backgroundWorkout.bid = getBid();
            backgroundWorkout.band_type = getBandType().getCode();
            backgroundWorkout.battery = getBattery();
            backgroundWorkout.resolution = 60;
            backgroundWorkout.type = "move_local";
            backgroundWorkout.sync_state = 4;

            if (gsrSupported) {
                // GSR ticks are attached to the workout before insertion so they get its xid; the
                // same day bounds are used as for the activity records.
                addGsrTicks(backgroundWorkout, userId, (int) startTime, (int) endTime, daysBack - i, daysBack);
            }

            JBLog.debug(TAG, "importBackgroundSteps >>> Steps before saving :" + backgroundWorkout.details.steps);
            boolean workoutInserted = Workout.builder.insert(db, backgroundWorkout);
            if (!workoutInserted) {
                // If workout didn't get added for some reason. Don't go further and add ticks, since they're marked as a part of workout
                JBLog.error(TAG, "importBackgroundSteps >>> Failed to insert workout in database");
                // Returning here skips the timestamp update as well, so this day and every later
                // one are read again on the next import.
                return;
            }

            // Ticks go in only after their workout row exists, because each tick carries the
            // workout's xid.
            WorkoutTick.builder.insertBulk(db, backgroundWorkout.band_ticks);
            if (gsrSupported && backgroundWorkout.gsr_ticks != null) {
                GSRTick.builder.insertBulk(db, backgroundWorkout.gsr_ticks);
            }

            // Also recorded as the local move for the band, and a snapshot is taken before the
            // timestamp moves forward.
            ActiveBand.saveLocalMove(backgroundWorkout);
            Workout.createSnapshotForWorkout(backgroundWorkout);

            JBLog.info(TAG, "importBackgroundSteps >>> " + backgroundWorkout.details.tz);

            // Advancing the marker last means a run that stops earlier leaves this day to be
            // imported again.
            BandTimestamp.setLastBandEvent(backgroundWorkout);
            backgroundWorkout.debugDescribe();
        }
    }

    /**
     * A SystemEvent is saved on every call; the "sync.initial_import" analytics event is logged
     * only when the preferences do not mark a fresh install. Missing preferences fall back to
     * "Unknown", "4.29.0" and fresh install true.
     */
    private void saveFirstStepsEvent(int daysBack) {
        SharedPreferences preferences = ArmstrongApplication.getInstance().getPreferences();
        String oldAppVersion = preferences.getString("app_last_version", "Unknown");
        String currentAppVersion = preferences.getString("app_current_version", "4.29.0");
        boolean freshInstall = preferences.getBoolean("is_fresh_install", true);
        SystemEvent event = SystemEvent.getFirstStepsImportEvent(getBid(), daysBack, oldAppVersion, currentAppVersion, freshInstall);
        event.save();

        if (!freshInstall) {
            CustomEvent stepsImportEvent = new CustomEvent("sync.initial_import");
            stepsImportEvent.putCustomAttribute("days", daysBack);
            stepsImportEvent.putCustomAttribute("oldVersion", oldAppVersion);
            Answers.getInstance().logCustom(stepsImportEvent);
        }
    }

    /**
     * Walks the stored workout times from the last element to the first and imports those starting
     * at or after the last workout sync, including one that starts exactly at that time. With no
     * workout times it returns at once, leaving progress to onReset.
     */
    public void importActiveWorkouts() {
        User user = User.getCurrent();
        WorkoutTime[] workoutRecords = WorkoutTime.getWorkouTimes(user.xid, getSerialHash());
        if (workoutRecords == null || workoutRecords.length == 0) {
            return;
        }
        long lastTimestamp = BandTimestamp.getLastWorkoutSync(getBid());
        int length = workoutRecords.length;
        for (int i = length - 1; i >= 0; i--) {
            WorkoutTime workout = workoutRecords[i];
            if (workout != null && workout.startDate >= lastTimestamp) {
                JBLog.debug("TICKREC", "Import workout i=" + i);
            } else {
                continue;
            }
            // length - i - 1 counts up as i falls; with three records, index 2 is offset 0 and
            // index 0 is offset 2.
            importActiveSteps(workout, length - i - 1, length);
        }

    }

    /**
     * Builds one foreground workout of type "workout" from the activity records inside the
     * workout's own start and end. Unlike the background path it adds no GSR ticks and does not
     * save a local move. An insert failure returns before ticks and timestamp, leaving this
     * workout for the next import.
     */
    private void importActiveSteps(WorkoutTime workout, int offsetFromUpNow, int totalRecords) {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        String userId = User.getCurrent().xid;

        int startDate = (int) workout.startDate;
        int endDate = (int) workout.endDate;

        JBLog.debugToLogcat("TICKREC", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        JBLog.debugToLogcat("TICKREC", "importActiveSteps >>> BID = " + getBid());
        JBLog.info("TICKREC", "importActiveSteps >>> startDate = " + startDate);
        JBLog.info("TICKREC", "importActiveSteps >>> " + totalRecords + " day(s) back.");
        JBLog.info("TICKREC", "importActiveSteps >>> " + Utils.formatTimestamp(startDate * 1000L));

        // The database and bounds use whole seconds; the start doubles as the cutoff in
        // createWorkoutFromRecords, so records before it are dropped.
        RawRecord[] records = RawRecord.getActivityRecords(userId, getSerialHash(), startDate, endDate);

        JBLog.info(TAG, "importActiveSteps >>> records count = " + records.length);

        Workout activeWorkout = createWorkoutFromRecords(records, startDate, false, ImportPhase.WORKOUT, offsetFromUpNow, totalRecords);
        if (activeWorkout == null) {
            return;
        }
        activeWorkout.date = UserEventsSync.getDateForTime(activeWorkout.time_created); // populate date to prevent null date case, have to do it before inserting so it shows up in updated sync cursor.

        JBLog.debug(TAG, "importActiveSteps >>> WORKOUT DATE :" + activeWorkout.date);
        activeWorkout.details.tz = Utils.formatGmtOffset(TimeZone.getDefault().getRawOffset() / 1000);

        activeWorkout.bid = getBid();
        activeWorkout.band_type = getBandType().getCode();
        activeWorkout.battery = getBattery();
        activeWorkout.resolution = 60;
        activeWorkout.type = "workout";
        activeWorkout.sync_state = 4;


        JBLog.debug(TAG, "importActiveSteps >>> Steps before saving :" + activeWorkout.details.steps);
        boolean workoutInserted = Workout.builder.insert(db, activeWorkout);
        if (!workoutInserted) {
            // If workout didn't get added for some reason. Don't go further and add ticks, since they're marked as a part of workout
            JBLog.error(TAG, "importActiveSteps >>> Failed to insert workout in database");
            return;
        }
        WorkoutTick.builder.insertBulk(db, activeWorkout.band_ticks);

        Workout.createSnapshotForWorkout(activeWorkout);

        BandTimestamp.setLastBandEvent(activeWorkout);
        JBLog.info(TAG, "importActiveSteps >>> " + activeWorkout.details.tz);
    }

    /**
     * rmr = weightCoef * weight + heightCoef * height * 100 + baseCoef - ageCoef * age, and the
     * result scales 3.5 divided by (rmr / (7200 * weight) * 1000) by intensity, weight and hours.
     * For example isMale true, weight 70, height 1.75, age 30, intensity 2.0 and 60 seconds give
     * rmr ≈ 1702.0, a factor ≈ 1.036 and about 2.42. The activityLevel argument is not read.
     */
    public static float calculateCalories(int activityLevel, float caloriesBurned, float height, float weight, int age, double duration, boolean isMale) {
        float calorieBaseMetric = isMale ? calorieBaseFemale : calorieBaseMale;
        float calorieHeightMetric = isMale ? calorieHeightFemale : calorieHeightMale;
        float calorieAgeMetric = isMale ? calorieAgeFemale : calorieAgeMale;
        float calorieWeightMetric = isMale ? calorieWeightFemale : calorieWeightMale;
        float rmr = calorieWeightMetric * weight + (calorieHeightMetric * height * 100 + calorieBaseMetric) - calorieAgeMetric * age;
        float eer;

        // A zero weight would put zero in the denominator of the formula, so 0 is returned
        // instead.
        if (weight == 0) {
            eer = 0; // Can't calculate without weight
        } else {
            eer = (float) (3.5f / (rmr / (24 * 300 * weight) * 1000) * caloriesBurned * weight * (duration / (60 * 60)));
            JBLog.debugToLogcat(TAG, "caloriesBurned =" + eer + " height =" + height + " weight =" + weight);
        }
        return eer;
    }

    /**
     * Converts one raw record into a tick and, as a side effect, adds its distance, calories and
     * steps to the workout's running totals, which createWorkoutFromRecords later finalises. The
     * full record duration counts as active time when mean intensity is at least 1.5, and nothing
     * otherwise.
     */
    private static WorkoutTick createWorkoutTick(RawRecord rawRecord, Tick.ActivityData tickData, boolean background, Workout workout) {
        WorkoutTick workoutTick = new WorkoutTick();
        workoutTick.spartaTick = new WorkoutTick.SpartaTick();
        double activeIntensityThreshold = 1.5f;

        int activeTime = 0;
        if (tickData.getMeanIntensity() >= activeIntensityThreshold) {
            activeTime = rawRecord.durationInSeconds;
        }
        workoutTick.active_time = activeTime;

        JBLog.debugToLogcat(TAG, "caloriesBurned = weight org = " + workout.user().basic_info().weight());
        JBLog.debugToLogcat(TAG, "caloriesBurned = isMetricUnit = " + workout.user().basic_info().isMetricUnit());
        // Duration is end minus start in the record's units, and the isMale flag is the negation
        // of isFemale.
        float calories = calculateCalories(0, (float) tickData.getMeanIntensity(), workout.user().basic_info().height(), workout.user().basic_info().weight(), workout.user().basic_info().age(), (int) (rawRecord.endDate - rawRecord.startDate), !workout.user().basic_info().isFemale());
        workoutTick.calories = calories;
        workoutTick.distance = tickData.distance;
        workoutTick.steps = tickData.steps;

        workoutTick.time = rawRecord.startDate;
        workoutTick.time_completed = rawRecord.endDate;
        // getOffset includes daylight saving at the tick's own instant, so ticks on either side of
        // a DST change get different offsets.
        workoutTick.time_offset = TimeZone.getDefault().getOffset(workoutTick.time * 1000L) / 1000;


        workoutTick.background = background;
        workoutTick.spartaTick.hr = tickData.heartRate;
        workoutTick.spartaTick.met0 = tickData.intensityA;
        workoutTick.spartaTick.met1 = tickData.intensityB;
        workoutTick.spartaTick.sleep_depth0 = tickData.stateA;
        workoutTick.spartaTick.sleep_depth1 = tickData.stateB;
        workoutTick.is_charging = tickData.flagBit1;
        workoutTick.band_removed = tickData.flagBit0;
        workoutTick.user_xid = workout.user_xid;

        workoutTick.event_xid = workout.xid;
        workoutTick.bid = workout.user().bid;

        if (rawRecord.endDate > rawRecord.startDate) {
            // Records with zero or negative length get speed 0, avoiding a division by zero; for
            // example distance 120 over 60 seconds gives 2.
            workoutTick.speed = workoutTick.distance / (rawRecord.endDate - rawRecord.startDate);
        } else {
            workoutTick.speed = 0;
        }

        // km holds the raw distance sum here; createWorkoutFromRecords divides it by 1000 once all
        // ticks are added.
        workout.details.km += workoutTick.distance;
        workout.details.calories += workoutTick.calories;
        workout.details.steps += workoutTick.steps;

        return workoutTick;
    }

    /**
     * Copies a record's GSR and temperature signals and flags onto a tick linked to the given
     * workout, with the same DST-aware offset rule as workout ticks.
     */
    private static GSRTick createGsrTick(RawRecord rawRecord, Tick.GsrTempSignals signals, boolean background, Workout workout) {
        GSRTick gsrTick = new GSRTick();

        JBLog.debug(TAG, "GSR-TEMP >> " + "ccreateGSRTick");
        gsrTick.time = rawRecord.startDate;
        gsrTick.time_completed = rawRecord.endDate;
        gsrTick.time_offset = TimeZone.getDefault().getOffset(gsrTick.time * 1000L) / 1000;
        gsrTick.background = background;
        gsrTick.tonic_gsr = signals.signalA;
        gsrTick.phasic_gsr = signals.signalF;
        gsrTick.skin_temp0 = signals.signalB;
        gsrTick.ambient_temp0 = signals.signalC;
        gsrTick.skin_temp1 = signals.signalD;
        gsrTick.ambient_temp1 = signals.signalE;
        gsrTick.non_stillness = signals.signalG;
        gsrTick.is_charging = signals.flagBit1;
        gsrTick.band_removed = signals.flagBit0;
        gsrTick.user_xid = workout.user_xid;
        gsrTick.event_xid = workout.xid;
        gsrTick.bid = workout.user().bid;

        return gsrTick;
    }

    /**
     * Mirrors createWorkoutFromRecords for GSR: records before startDate or without signals are
     * skipped, and progress uses (offset + processed / count) / total. With offset 2, total 7 and
     * the third of five records that is 2.6 / 7 ≈ 0.371. When no tick is built, gsr_ticks is left
     * untouched, so importBackgroundSteps checks it for null.
     */
    private void addGsrTicks(Workout workout, String userId, int startDate, int endDate, float offsetFromUpNow, float totalRecords) {
        JBLog.debug(TAG, "GSR-TEMP >> " + "addGSRTicks");
        RawRecord[] records = RawRecord.getGsrRecords(userId, getSerialHash(), startDate, endDate);
        long startRecordTime = 0;
        long endRecordTime = 0;
        List<GSRTick> gsrTicks = new ArrayList<GSRTick>();
        int numRecordsProcessed = 0;
        for (RawRecord rawRecord : records) {
            numRecordsProcessed += 1;
            int timestamp = (int) rawRecord.startDate;
            if (rawRecord.startDate < startDate) {
                JBLog.warn(TAG, "GSR-TEMP >>  addGSRTicks  >>> Slot time " + Utils.getDaysBack(timestamp) + " occurred before GsrTemperatureRecord start time");
                continue;
            }
            if (startRecordTime == 0) {
                startRecordTime = timestamp;
                JBLog.debug(TAG, "GSR-TEMP >> " + "addGSRTicks" + " >> " + "GsrTemperatureRecord" + " >> " + "startRecordTime" + " = " + startRecordTime);
            }
            endRecordTime = rawRecord.endDate;

            float recordProgress = numRecordsProcessed / (float) records.length;
            float overallProgress = offsetFromUpNow + recordProgress;
            float importProgress = overallProgress / totalRecords;
            setPhaseProgress(ImportPhase.GSR, importProgress);

            Tick.GsrTempSignals signals = rawRecord.getGsrTempSignals();
            if (signals == null) {
                JBLog.error(TAG, "addGSRTicks > GsrTempSignals is null");
                continue;
            }
            GSRTick gsrTick = createGsrTick(rawRecord, signals, true, workout);
            gsrTicks.add(gsrTick);
            JBLog.debug(TAG, "GSR-TEMP >> " + "addGSRTicks" + " >> " + "GsrTemperatureRecord" + " >> " + "endRecordTime" + " = " + endRecordTime);
        }

        // Closes the day at (offset + 1) / (total + 1); with offset 2 and total 7 that is 3 / 8 =
        // 0.375.
        setPhaseProgress(ImportPhase.GSR, (offsetFromUpNow + 1) / (totalRecords + 1));

        if (gsrTicks.size() == 0) {
            JBLog.debug(TAG, "GSR-TEMP >> " + "addGSRTicks" + " >> 0 GSRTicks");
            return;
        }
        workout.gsr_ticks = gsrTicks.toArray(new GSRTick[gsrTicks.size()]);
        JBLog.debug(TAG, "GSR-TEMP >> addGSRTicks" + " >>  New background GSRTemperature found starting at " + Utils.formatTimestamp(startRecordTime * 1000L) + " and ending at " + Utils.formatTimestamp(endRecordTime * 1000L));
    }

    /**
     * Builds an unsaved workout with a local xid for the current user from the given raw records,
     * or returns null when no record yields a tick. Records starting before startDate are skipped.
     * The start time is the first accepted record's start and the end is the last accepted
     * record's end, so the records are expected in time order.
     */
    private Workout createWorkoutFromRecords(RawRecord[] records, int startDate, boolean background, ImportPhase importPhase, float offsetFromUpNow, float totalRecords) {
        Workout activityWorkout = new Workout();
        activityWorkout.setLocalXid();
        activityWorkout.setUser(User.getCurrent());
        activityWorkout.background = background;

        long startRecordTime = 0;
        long endRecordTime = 0;

        List<WorkoutTick> workoutTicks = new ArrayList<WorkoutTick>();

        String typeName = background ? "Background" : "";

        int numRecordsProcessed = 0;
        for (RawRecord rawRecord : records) {
            numRecordsProcessed += 1;
            int timestamp = (int) rawRecord.startDate;
            if (rawRecord.startDate < startDate) {
                JBLog.warn(TAG, "create" + typeName + "WorkoutMoveRecords >>> Slot time " + Utils.getDaysBack(timestamp) + " occurred before start time");
                continue;
            }
            // Zero marks "not yet set"; the start and end are taken before the activity-data
            // check, so a record with missing data still widens the time range.
            if (startRecordTime == 0) {
                startRecordTime = timestamp;
                JBLog.debug(TAG, "firstStep" + " = " + startRecordTime);
            }
            endRecordTime = rawRecord.endDate;

            // The loop divides by records.length only inside the loop, so an empty array never
            // reaches the division.
            float recordProgress = numRecordsProcessed / (float) records.length;
            float overallProgress = offsetFromUpNow + recordProgress;
            float importProgress = overallProgress / totalRecords;
            setPhaseProgress(importPhase, importProgress);

            Tick.ActivityData tickData = rawRecord.getActivityData();
            if (tickData == null) {
                JBLog.error(TAG, "createWorkoutMoveRecords > ActivityData is null");
                continue;
            }
            JBLog.warn(TAG, "create" + typeName + "WorkoutMoveRecords >>> New steps: " + (int) tickData.steps);
            WorkoutTick workoutTick = createWorkoutTick(rawRecord, tickData, background, activityWorkout);
            workoutTicks.add(workoutTick);

            JBLog.debug(TAG, "lastStep" + " = " + endRecordTime);
        }

        // Called even with no records, so the phase still advances for that day or workout.
        setPhaseProgress(importPhase, (offsetFromUpNow + 1) / (totalRecords + 1));

        if (workoutTicks.size() == 0) {
            JBLog.debug(TAG, "create" + typeName + "WorkoutMoveRecords >>> " + "No ticks");
            return null;
        }
        activityWorkout.band_ticks = workoutTicks.toArray(new WorkoutTick[workoutTicks.size()]);

        activityWorkout.time_created = startRecordTime;
        activityWorkout.time_completed = endRecordTime;
        activityWorkout.details.time = activityWorkout.time_completed - activityWorkout.time_created;

        // Distance was summed in the tick units; dividing by 1000 turns, for example, ticks of 400
        // and 600 into 1.0 km.
        activityWorkout.details.km = activityWorkout.details.km / 1000;

        JBLog.debug(TAG, "create" + typeName + "WorkoutMoveRecords >>> New background workout found starting at " + Utils.formatTimestamp(startRecordTime * 1000L) + " and ending at " + Utils.formatTimestamp(endRecordTime * 1000L) + " > " + activityWorkout.details.steps + " steps");
        return activityWorkout;
    }

    /**
     * Start firmware update
     *
     * @param firmwareFile to upgrade
     * @return
     */
    @Override
    public boolean startFirmwareUpdate(File firmwareFile) {
        // Checks run in order: no device, battery under 15 (14 is refused, 15 allowed), not
        // connected, then update availability. When no update is available the band reports
        // OTA_UPGRADE_SUCCEEDED and still returns false; true means only that the device accepted
        // the start.
        boolean success = false;
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if (spartaDevice == null) {
            BandManager.getInstance().onBandEvent(BandManager.BandEvent.OTA_STAGE_FAILED, this);
        } else if (spartaDevice.getBatteryLevel() < 15) {
            BandManager.getInstance().onBandEvent(BandManager.BandEvent.OTA_STAGE_BATTERY_TOO_LOW, this);
        } else if (!isReady()) {
            BandManager.getInstance().onBandEvent(BandManager.BandEvent.OTA_STAGE_FAILED, this);
        } else {
            boolean updateAvailable = FirmwareUpdater.getInstance().isUpdateAvailable(this);
            if (!updateAvailable) {
                BandManager.getInstance().onBandEvent(BandManager.BandEvent.OTA_UPGRADE_SUCCEEDED, this);
            } else {
                success = spartaDevice.startFirmwareUpdate(firmwareFile);
            }
        }
        return success;
    }

    /**
     * The parent records the status first; the device then receives it with the last sync time.
     * Any status other than the three listed is not forwarded.
     */
    @Override
    protected void setFirmwareStatus(JBand.NewFirmwareStatus status) {
        super.setFirmwareStatus(status);
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if (spartaDevice != null) {
            long lastSyncTimeSec = BandTimestamp.getLastSync(getBid());
            switch (status) {
                case UNAVAILABLE:
                    spartaDevice.setFirmwareStatus(SpartaDevice.NewFirmwareStatus.UNAVAILABLE, lastSyncTimeSec);
                    break;
                case AVAILABLE:
                    spartaDevice.setFirmwareStatus(SpartaDevice.NewFirmwareStatus.AVAILABLE, lastSyncTimeSec);
                    break;
                case MANDATORY:
                    spartaDevice.setFirmwareStatus(SpartaDevice.NewFirmwareStatus.MANDATORY, lastSyncTimeSec);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Cancel firmware update
     */
    @Override
    public void cancelUpdate() {
        // Without a connected device a failure event is raised through SpartaManager instead,
        // passing the device reference even when it is null.
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if ((spartaDevice != null) && spartaDevice.isConnected()) {
            spartaDevice.cancelFirmwareUpdate();
        } else {
            SpartaManager.getInstance().onDeviceEvent(DeviceManager.DeviceEvent.OTA_UPGRADE_FAILED, spartaDevice);
        }
    }

    /**
     * Returns the device's firmware bytes, or null when no device is registered under the serial
     * hash.
     */
    @Override
    public byte[] getFirmwareBytes() {
        byte[] data = null;

        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if (spartaDevice != null) {
            data = spartaDevice.getFirmwareBytes();
        }
        return data;
    }

    /**
     * Imports the stored sleep summaries newer than the cutoff as sleep sessions, walking from the
     * last summary to the first. Each session is built by createSleepSession, stamped with user,
     * band, battery and the first smart-alarm fire inside it, saved, and then its sleep and
     * heart-rate ticks are bulk-inserted. A failed save skips only that session, unlike the step
     * importers, which stop.
     */
    public void importSleepSessions() {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        User user = User.getCurrent();

        // The fallback cutoff is seven days ago in epoch seconds.
        long startDate = System.currentTimeMillis() / 1000 - 7 * 24 * 60 * 60;
        long lastTimestamp;

        // a sync in progress re-imports the whole week
        if (BandManager.getInstance().isSyncInProgress() || (lastTimestamp = BandTimestamp.getLastSleepSync(getBid())) == 0) {
            // Because of short-circuit evaluation the last sleep sync is read only when no sync is
            // in progress; a stored value of 0 also falls back to the week-old cutoff.
            lastTimestamp = startDate;
        }

        JBLog.info(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        JBLog.debugToLogcat(TAG, "SLP loadSleepSession >>> BID = " + getBid());
        JBLog.info(TAG, "SLP loadSleepSession >>> " + Utils.formatTimestamp(lastTimestamp * 1000L));

        SleepSummary[] recordings = SleepSummary.getSleepSummaries(user.xid, getSerialHash());
        int recordCount = recordings.length;
        if (recordCount == 0) {
            JBLog.info(TAG, "SLP loadSleepSessions >>> Recording count is 0");
            return;
        } else {
            JBLog.debug(TAG, "SLP loadSleepSessions >>> Recording count is " + recordCount);
        }

        // Summaries are compared with the cutoff in whole minutes by integer division, so one
        // starting in the same minute as the cutoff is skipped; for example starts of 1000 and
        // 1019 seconds are both minute 16.
        for (int i = recordCount - 1; i >= 0; i--) {
            SleepSummary recording = recordings[i];
            if (recording == null) {
                JBLog.info(TAG, "SLP loadSleepSessions >>> No record for index " + i);
                continue;
            } else if (recording.startDate / 60 <= lastTimestamp / 60) {
                JBLog.warn(TAG, "SLP loadSleepSessions >>> Sleep session occured before start time : " + recording.startDate);
                continue;
            }

            // Progress counts up as i falls: with four summaries, index 3 gives 0.25 and index 0
            // gives 1.0.
            float importProgress = (float) (recordCount - i) / (float) recordCount;
            setPhaseProgress(ImportPhase.SLEEP, importProgress);

            SleepSession s = createSleepSession(recording, lastTimestamp);

            if (s == null) {
                continue;
            }

            s.date = UserEventsSync.getDateForTime(s.time_completed); // populate date to prevent null date case, have to do it before inserting so it shows up in updated sync cursor.
            // A fresh local xid replaces the one createSleepSession gave the session and its
            // ticks; the loops below stamp the new xid onto the ticks, so the two steps must stay
            // together.
            s.setLocalXid();
            s.type = "sleep";
            // The time-zone ID set by createSleepSession is replaced by the standard GMT offset,
            // excluding daylight saving.
            s.details.tz = Utils.formatGmtOffset(TimeZone.getDefault().getRawOffset() / 1000);

            // Get earliest alarm fire within sleep session window
            int[] alarmFires = AlarmFiredDate.getSmartAlarmFiredDates(user.xid, getSerialHash(), Alarms.AlarmType.SMART_ALARM.ordinal(), (int) s.time_created, (int) s.time_completed);
            JBLog.debug("TICKREC", "SLP Alarms fired between startDate =" + s.time_created + "end date =" + s.time_completed);
            if ((alarmFires != null) && (alarmFires.length > 0)) {
                for (int k = 0, l = alarmFires.length; k < l; k++) {
                    JBLog.debug("TICKREC", "SLP alarm fired date =" + alarmFires[k]);
                }
                // The first element returned for the session's start-to-end window is stored as
                // the fire time; 0 means none fired in that window.
                s.details.smart_alarm_fire = alarmFires[0];
            } else {
                s.details.smart_alarm_fire = 0;
            }
            s.user_xid = user.xid;
            s.bid = getBid();
            s.band_type = getBandType().getCode();
            s.battery = getBattery();
            s.sync_state = 4;

            // sleep_ticks is always built by createSleepSession, but hr_ticks is only set when the
            // summary had raw records.
            for (SleepTick sleepTick : s.sleep_ticks) {
                sleepTick.event_xid = s.xid;
                sleepTick.bid = s.bid;
                sleepTick.user_xid = s.user_xid;
            }
            for (HrTick hrTick : s.hr_ticks) {
                hrTick.event_xid = s.xid;
                hrTick.bid = s.bid;
                hrTick.user_xid = s.user_xid;
            }

            // Ticks are inserted only after the session row is saved, because each carries its
            // xid.
            boolean sessionInserted = s.save();
            if (!sessionInserted) {
                // If band record didn't get added for some reason. Don't go further and add ticks, since they're marked as a part of band record
                JBLog.error(TAG, "SLP loadSleepSessions >>> Failed to insert sleep session in database");
                continue;
            }
            JBLog.error(TAG, "SLP loadSleepSessions >>> inserting sleep session in database");
            SleepTick.builder.insertBulk(db, s.sleep_ticks);
            HrTick.builder.insertBulk(db, s.hr_ticks);

            // The sleep marker and the score are updated only for saved sessions.
            BandTimestamp.setLastBandEvent(s);
            Score.updateScoreForSleepSession(s);

            JBLog.info(TAG, Utils.formatTimestamp(s.time_created * 1000L));
            JBLog.info(TAG, s.details.tz);
        }
    }

    /**
     * Turns a sleep summary into an unsaved session, or returns null when the summary is null,
     * starts before startDate or has no smoothed ticks. Runs of consecutive smoothed ticks with
     * the same sleepType become one SleepTick at the run's first start time, and each sample's
     * duration is added to its stage total. For types [1,1,2,2,1] starting at 0, 60, 120, 180 and
     * 240, the ticks are depth 1 at 0, depth 2 at 120 and depth 1 at 240.
     */
    private SleepSession createSleepSession(SleepSummary recording, long startDate) {
        if (recording == null) {
            return null;
        }
        JBLog.debug(TAG, "SLP" + " createSleepSessionFromRecording" + ": record's " + "startDateGMT" + "() = " + recording.startDate + ", startDate = " + (int) startDate);
        if (recording.startDate < (int) startDate) {
            JBLog.warn(TAG, "SLP createSleepSessionFromRecording >>> Record time " + Utils.formatTimestamp(recording.startDate) + " occured before start time");
            return null;
        }
        RawRecord[] records = recording.records;
        ProcessedTick[] processedTicks = recording.smoothTicks;
        if (processedTicks == null) {
            JBLog.warn(TAG, "SLP createSleepSessionFromRecording >>> Sleep has no record");
            return null;
        }
        SleepSession sleepSession = new SleepSession();
        sleepSession.band_type = getBandType().getCode();
        sleepSession.setLocalXid();
        User user = User.getCurrent();
        sleepSession.user_xid = user.xid;
        // Without a band object the session keeps a null bid; callers overwrite it later.
        if (band != null) {
            sleepSession.bid = band.bid;
        }
        sleepSession.sync_state = 4;

        int totalSleepSecsSound = 0;
        int totalSleepSecsAwake = 0;
        int totalSleepSecsLight = 0;
        int totalSleepSecsDeep = 0;
        int totalSleepSecsREM = 0;
        long sessionStartTime = 0;
        long sessionEndTime = 0;
        long sleepTime = -1;

        List<SleepTick> sleepTicks = new ArrayList<SleepTick>();

        for (int i = 0; i < processedTicks.length; ++i) {
            ProcessedTick recordSample = processedTicks[i];


            SleepTick sleepTick = new SleepTick();
            sleepTick.time = recordSample.startTime;
            // merge the following ticks of the same sleep type into this tick
            int j = i;
            // The session bounds are the minimum start and maximum end over all samples, not just
            // the first and last.
            for (; j < processedTicks.length; ++j) {
                ProcessedTick nextRecordSample = processedTicks[j];
                // sleepTime records the start of the first sample whose type is neither 0 nor 1,
                // and stays -1 when there is none; in the example above it is 120.
                if ((nextRecordSample.sleepType != 1) && nextRecordSample.sleepType != 0 && (sleepTime < 0)) {
                    sleepTime = nextRecordSample.startTime;
                }
                if (nextRecordSample.sleepType != recordSample.sleepType) {
                    break;
                }
                if ((sessionStartTime == 0) || (sessionStartTime > nextRecordSample.startTime)) {
                    sessionStartTime = nextRecordSample.startTime;
                }

                if ((sessionEndTime == 0) || (sessionEndTime < nextRecordSample.endTime)) {
                    sessionEndTime = nextRecordSample.endTime;
                }
                // Types 0 and 1 count as awake at depth 1; type 2 gives depth 2, type 3 depth 4,
                // type 4 depth 5 and type 5 depth 3. Any other type is counted as awake at depth
                // 1.
                switch (nextRecordSample.sleepType) {
                    case 0:
                    case 1:
                        totalSleepSecsAwake += nextRecordSample.duration();
                        sleepTick.depth = 1;
                        break;
                    case 2:
                        totalSleepSecsLight += nextRecordSample.duration();
                        sleepTick.depth = 2;
                        break;
                    case 3:
                        totalSleepSecsREM += nextRecordSample.duration();
                        sleepTick.depth = 4;
                        break;
                    case 4:
                        totalSleepSecsDeep += nextRecordSample.duration();
                        sleepTick.depth = 5;
                        break;
                    case 5:
                        totalSleepSecsSound += nextRecordSample.duration();
                        sleepTick.depth = 3;
                        break;
                    default:
                        JBLog.debug(TAG, "SLP createSleepSessionFromRecording >>> Unknown sleep stage");
                        totalSleepSecsAwake += nextRecordSample.duration();
                        JBLog.debug(TAG, "SLP" + " AWAKE : for " + "sleepType" + " default = " + nextRecordSample.sleepType + " totalSleepSecsAwake = " + totalSleepSecsAwake);
                        sleepTick.depth = 1;
                        break;
                }
            }
            // continue with the first tick of the next sleep type
            i = j - 1;
            // Ticks take the session's current xid, which importSleepSessions later replaces and
            // restamps.
            sleepTick.event_xid = sleepSession.xid;
            sleepTick.bid = sleepSession.bid;
            sleepTick.user_xid = sleepSession.user_xid;
            sleepTicks.add(sleepTick);
            JBLog.info(TAG, "SLP" + " createSleepSessionFromRecording" + " >>> " + "SleepTick" + " > " + "depth" + " = " + recordSample.sleepType + " > " + "time" + " = " + Utils.getDaysBack(recordSample.startTime));
        }
        // One heart-rate tick per raw record that has activity data; records without it are
        // skipped. With no raw records hr_ticks is not assigned here.
        if (records != null) {
            JBLog.info(TAG, "SLP" + " records length =" + records.length);
            List<HrTick> hr_ticks = new ArrayList<HrTick>(records.length);
            JBLog.info(TAG, "SLP" + " hr_ticks =" + hr_ticks);
            for (RawRecord rawRecord : records) {
                Tick.ActivityData r = rawRecord.getActivityData();
                if (r == null) {
                    JBLog.error(TAG, "createSleepSessionFromRecording > ActivityData is null");
                    continue;
                }

                HrTick hrTick = new HrTick();
                hrTick.time = rawRecord.startDate;
                hrTick.hr = r.heartRate;
                JBLog.info(TAG, "SLP" + " before adding hr_tick =" + hrTick);
                hr_ticks.add(hrTick);
            }
            sleepSession.hr_ticks = hr_ticks.toArray(new HrTick[hr_ticks.size()]);
        }
        JBLog.debug(TAG, "SLP" + " records =" + records + " hr_ticks =" + sleepSession.hr_ticks);

        sleepSession.sleep_ticks = sleepTicks.toArray(new SleepTick[sleepTicks.size()]);
        sleepSession.time_created = sessionStartTime;
        sleepSession.time_completed = sessionEndTime;
        // time_to_sleep is the seconds from the session start to the first non-awake sample, left
        // unset when every sample was awake; in the example above it is 120 - 0 = 120.
        if (sleepTime > 0) {
            sleepSession.details.time_to_sleep = (int) (sleepTime - (sleepSession.time_created));
        }
        sleepSession.details.sound = totalSleepSecsSound;
        sleepSession.details.light = totalSleepSecsLight;
        sleepSession.details.awake = totalSleepSecsAwake;
        sleepSession.details.clinical_deep = totalSleepSecsDeep;
        sleepSession.details.rem = totalSleepSecsREM;
        sleepSession.details.awakenings = countAwakenings(sleepTicks);
        // duration spans the earliest start to the latest end, including awake time.
        sleepSession.details.duration = (int) (sleepSession.time_completed - (sleepSession.time_created));
        // A time-zone ID is stored here; both callers overwrite it with their own value.
        sleepSession.details.tz = TimeZone.getDefault().getID();

        JBLog.debug(TAG, "Awake >>> " + Utils.formatTimestamp(sleepSession.details.awake));
        JBLog.debug(TAG, "Light sleep >>> " + Utils.formatTimestamp(sleepSession.details.light));
        JBLog.debug(TAG, "Sound sleep >>> " + Utils.formatTimestamp(sleepSession.details.sound));
        JBLog.debug(TAG, "REM sleep >>> " + Utils.formatTimestamp(sleepSession.details.rem));
        JBLog.debug(TAG, "Deep sleep >>> " + Utils.formatTimestamp(sleepSession.details.clinical_deep));
        JBLog.debugToLogcat(TAG, "Band Type >>> " + sleepSession.band_type);

        if (sleepSession.hr_ticks != null) {
            JBLog.debug(TAG, "SLP" + " hr_tick size =" + sleepSession.hr_ticks.length);
        }
        return sleepSession;
    }

    /**
     * Counts awake periods strictly between the first and last non-awake ticks, so lying awake
     * before falling asleep and after the last sleep is not counted. For depths [1,2,1,3,1,2,1]
     * the trimmed range covers indexes 1 to 5 and two awake starts are found. An empty or
     * all-awake list gives 0.
     */
    private int countAwakenings(List<SleepTick> sleepTicks) {
        int awakeningsCount = 0;

        if (sleepTicks != null) {
            // Skip the awake ticks at the start
            int firstNonAwakeIndex = 0;
            // firstNonAwakeIndex ends at the first tick whose depth is not 1, or at the list size
            // when all are awake.
            for (int i = 0; i < sleepTicks.size(); i++) {
                SleepTick tick = sleepTicks.get(i);
                if (tick.depth == 1) {
                    ++firstNonAwakeIndex;
                } else {
                    break;
                }
            }

            // Skip the awake ticks at the end
            int lastNonAwakeIndex = sleepTicks.size() - 1;
            // The loop stops before index 0, so lastNonAwakeIndex never drops below 0 for a
            // non-empty list; an empty list leaves it at -1 and the counting loop does not run.
            for (int i = sleepTicks.size() - 1; i > 0; i--) {
                SleepTick tick = sleepTicks.get(i);
                if (tick.depth == 1) {
                    --lastNonAwakeIndex;
                } else {
                    break;
                }
            }

            // Count every start of an awake period in between
            SleepTick processedTick;
            SleepTick previousProcessedTick = null;
            // The upper bound is exclusive, which is harmless because the last non-awake tick is
            // never awake.
            for (int i = firstNonAwakeIndex; i < lastNonAwakeIndex; i++) {
                processedTick = sleepTicks.get(i);
                // Only the start of an awake run is counted; merged ticks rarely repeat depth 1,
                // but back-to-back awake ticks still count once.
                if (processedTick.depth == 1 && (previousProcessedTick == null || previousProcessedTick.depth != 1)) {
                    ++awakeningsCount;
                }
                previousProcessedTick = processedTick;
            }
        }
        return awakeningsCount;
    }

    /**
     * -1 means unknown and is not treated as low; 15 and below are low, matching the battery gate
     * in startFirmwareUpdate.
     */
    @Override
    public boolean isBatteryLow() {
        int smallX = getBattery();
        return smallX <= 15 && smallX != -1 ? true : false;
    }

    /**
     * Recovers one sleep session from the device for the recovery window through RecordHandler,
     * using its start as the cutoff for createSleepSession. Unlike importSleepSessions, the
     * session is not saved and keeps the xid from createSleepSession; only bid, battery, time zone
     * and alarm fire are set, and the ticks are restamped with the new bid. Null comes back when
     * the recovery, device, summary or built session is missing.
     */
    @Override
    public SleepSession createSleepSession(SleepRecovery sessionRecovery, boolean isForceSync) {
        SleepSession sleepSession = null;

        if (sessionRecovery != null) {

            PridarixDevice pridarixDevice = SpartaManager.getInstance().getDevice(this.getSerialHash());
            if (pridarixDevice != null) {
                long startDate = sessionRecovery.start_time;

                SleepSummary sleepRecording = RecordHandler.recoverSleep(pridarixDevice, startDate, sessionRecovery.end_time, isForceSync);
                if (sleepRecording != null) {
                    sleepSession = createSleepSession(sleepRecording, startDate);
                    if (sleepSession != null) {
                        sleepSession.date = UserEventsSync.getDateForTime(sleepSession.time_completed);
                        sleepSession.type = "sleep";
                        sleepSession.details.tz = sessionRecovery.timezone;
                        // Get earliest alarm fire within sleep session window
                        User user = User.getCurrent();
                        int[] alarmFires = AlarmFiredDate.getSmartAlarmFiredDates(user.xid, getSerialHash(), Alarms.AlarmType.SMART_ALARM.ordinal(), (int) sleepSession.time_created, (int) sleepSession.time_completed);
                        JBLog.debug("TICKREC", "SLP Alarms fired between startDate =" + sleepSession.time_created + "end date =" + sleepSession.time_completed);
                        if ((alarmFires != null) && (alarmFires.length > 0)) {
                            for (int i = 0, j = alarmFires.length; i < j; i++) {
                                JBLog.debug("TICKREC", "SLP alarm fired date =" + alarmFires[i]);
                            }
                            sleepSession.details.smart_alarm_fire = alarmFires[0];
                        } else {
                            sleepSession.details.smart_alarm_fire = 0;
                        }

                        sleepSession.bid = getBid();
                        sleepSession.battery = getBattery();


                        // Restamping is needed because sleepSession.bid was just replaced by
                        // getBid() after the ticks had copied the band object's bid.
                        for (SleepTick sleepTick : sleepSession.sleep_ticks) {
                            sleepTick.event_xid = sleepSession.xid;
                            sleepTick.bid = sleepSession.bid;
                            sleepTick.user_xid = sleepSession.user_xid;
                        }

                        for (HrTick hrTick : sleepSession.hr_ticks) {
                            hrTick.event_xid = sleepSession.xid;
                            hrTick.bid = sleepSession.bid;
                            hrTick.user_xid = sleepSession.user_xid;
                        }

                        if (sleepSession.hr_ticks.length > 0) {
                            JBLog.debug("TICKREC", "<Heart Rate> Sleep Recovery, # of hr_ticks: " + sleepSession.hr_ticks.length);
                        }
                    }
                }
            }
        }
        return sleepSession;
    }

    /**
     * Lower-cases the device's NFC id with Locale.ENGLISH so the result does not depend on the
     * device language; null when no device or no id exists.
     */
    public String getNfcString() {

        String nfcString = null;

        PridarixDevice pridarixDevice = SpartaManager.getInstance().getDevice(this.getSerialHash());
        if (pridarixDevice != null) {
            String tempNfcId = pridarixDevice.getNfcId();
            if (tempNfcId != null) {
                nfcString = tempNfcId.toLowerCase(Locale.ENGLISH);
                JBLog.debugToLogcat(TAG, "nfcString = " + nfcString);
            }
        }
        return nfcString;
    }

    /**
     * Assumes the device registered under this serial hash is a SpartaDevice; another
     * PridarixDevice type would throw ClassCastException. Unlike getHeartRateLimit, no connection
     * is required.
     */
    @Override
    public Heartrate.HeartRateResponse getHeartRateResponse() {
        Heartrate.HeartRateResponse response = null;
        PridarixDevice pridarixDevice = SpartaManager.getInstance().getDevice(this.getSerialHash());
        if (pridarixDevice != null) {
            SpartaDevice spartaDevice = (SpartaDevice) pridarixDevice;
            response = spartaDevice.getHeartRateResponse();
        }
        return response;
    }

    /**
     * Same cast and lookup as getHeartRateResponse, returning the device's most recent stored
     * response.
     */
    public Heartrate.HeartRateResponse getLastHeartRateResponse() {
        Heartrate.HeartRateResponse response = null;
        PridarixDevice pridarixDevice = SpartaManager.getInstance().getDevice(this.getSerialHash());
        if (pridarixDevice != null) {
            SpartaDevice spartaDevice = (SpartaDevice) pridarixDevice;
            response = spartaDevice.getLastHeartRateResponse();
        }
        return response;
    }

    /**
     * Same cast and lookup, returning the device's current heart-rate notification or null when no
     * device is registered.
     */
    @Override
    public Heartrate.HeartRateNotification getHeartRateNotification() {
        Heartrate.HeartRateNotification notification = null;

        PridarixDevice pridarixDevice = SpartaManager.getInstance().getDevice(this.getSerialHash());
        if (pridarixDevice != null) {
            SpartaDevice spartaDevice = (SpartaDevice) pridarixDevice;
            notification = spartaDevice.getHeartRateNotification();
        }
        return notification;
    }


    /**
     * Needs a connected device; otherwise null, so callers must handle a missing limit.
     */
    @Override
    public Integer getHeartRateLimit() {
        Integer heartRate = null;
        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if ((spartaDevice != null) && spartaDevice.isConnected()) {
            heartRate = spartaDevice.getHeartRateLimit();
        }
        return heartRate;
    }

    /**
     * LONG sends a long buzz and every other duration a short one; true means the alert was handed
     * to a connected device.
     */
    @Override
    public boolean buzz(JBand.BuzzDuration duration) {
        boolean success = false;

        SpartaDevice spartaDevice = SpartaDevice.getDevice(this.getSerialHash());
        if ((spartaDevice != null) && spartaDevice.isConnected()) {
            Alert.AlertType alertType;
            switch (duration) {
                default:
                    alertType = Alert.AlertType.BAND_ALERT_SHORT_BUZZ;
                    break;
                case LONG:
                    alertType = Alert.AlertType.BAND_ALERT_LONG_BUZZ;
                    break;
            }

            spartaDevice.sendAlert(alertType);
            success = true;
        }
        return success;
    }
}
