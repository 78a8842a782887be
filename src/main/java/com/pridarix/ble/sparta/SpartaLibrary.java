/*
 * Keeps a single instance in a static field. The first init() creates the ORM tables for the
 * Sparta data models, caches protocol metadata if the stored flag allows it, and starts
 * SpartaManager. Static accessors read and write boolean flags in the app's default
 * SharedPreferences. The replay and speed-change flags use the stored application context and so
 * need init() first. The protocol-meta flag takes an explicit Context, because the constructor
 * reads it before the instance is assigned. shutdown() releases the manager and clears the
 * instance, so a later init() runs the whole setup again.
 */
package com.pridarix.ble.sparta;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pridarix.ble.common.PridarixDatabase;
import com.pridarix.ble.common.protocol.ProtocolMeta;
import com.pridarix.ble.common.protocol.SystemInfo;
import com.pridarix.ble.sparta.datamodel.AlarmFiredDate;
import com.pridarix.ble.sparta.datamodel.Epoch;
import com.pridarix.ble.sparta.datamodel.ErrorRecord;
import com.pridarix.ble.sparta.datamodel.EventLog;
import com.pridarix.ble.sparta.datamodel.RawRecord;
import com.pridarix.ble.sparta.protocol.Alarms;
import com.pridarix.ble.sparta.protocol.Alert;
import com.pridarix.ble.sparta.protocol.BtleLink;
import com.pridarix.ble.sparta.protocol.ErrorContext;
import com.pridarix.ble.sparta.protocol.ErrorReport;
import com.pridarix.ble.sparta.protocol.LemondLink;
import com.pridarix.ble.sparta.protocol.Ota;
import com.pridarix.ble.sparta.protocol.Settings;
import com.pridarix.ble.sparta.protocol.Tick;
import com.pridarix.framework.orm.DatabaseTableBuilder;

/**
 * Interface to manage global library settings, such as
 * disabling replay and speed change.
 */
public class SpartaLibrary {

    /**
     * Both flags read as false when unset, so replay and speed change count as not disabled by
     * default.
     */
    public static final String KEY_DISABLE_REPLAY = "SP_SPARTA_DISABLE_REPLAY";
    public static final String KEY_DISABLE_SPEED_CHANGE = "SP_SPARTA_DISABLE_SPEED_CHANGE";

    /** Cache protocol meta information at startup */
    public static final String KEY_CACHE_PROTOCOLMETA_AT_STARTUP =
            "SP_SPARTA_CACHE_PROTOCOLMETA_AT_STARTUP";

    /**
     * Null before init() and after shutdown(). While it is null, the replay and speed-change
     * accessors throw a RuntimeException.
     */
    private static SpartaLibrary instance;

    /**
     * Always the application context taken from the argument, so the singleton never holds a
     * shorter-lived context such as an Activity.
     */
    private final Context appContext;

    /** Only initialize for single instance of the library */
    private SpartaLibrary(Context appContext) {
        this.appContext = appContext.getApplicationContext();

        // Initialize needed ORM
        PridarixDatabase.initialize(this.appContext,
                new DatabaseTableBuilder.TableBuilder(Epoch.class, true),
                new DatabaseTableBuilder.TableBuilder(ErrorRecord.class),
                new DatabaseTableBuilder.TableBuilder(AlarmFiredDate.class),
                new DatabaseTableBuilder.TableBuilder(EventLog.class),
                new DatabaseTableBuilder.TableBuilder(RawRecord.class));

        // Register protocol meta
        if (isProtocolMetaCachedAtStartup(appContext)) {
            // The ORM tables are set up first, then the protocol metadata, then SpartaManager, so
            // the manager starts after the database is initialized. The flag is read through the
            // raw argument. The default preferences file is the same for any context of the app,
            // so this is the same value that this.appContext would give.
            registerProtocolMeta();
        }

        // Initialize manager
        SpartaManager.init(this.appContext);
    }

    /**
     * Initialize the SpartaLibrary to be called once before any other method.
     */
    public static void init(Context appContext) {
        // Once an instance exists, later calls do nothing, even when a different context is
        // passed.
        if (instance == null) {
            instance = new SpartaLibrary(appContext);
        }
    }

    public static void shutdown() {
        // Releases the manager before dropping the instance. After this, the flag accessors that
        // need an instance throw until init() runs again.
        SpartaManager.release();
        instance = null;
    }

    /** Check replay settings */
    public static boolean isReplayDisabled() {
        // With no instance there is no context for the preferences, so the call throws instead of
        // returning a default.
        if (instance == null) {
            throw new RuntimeException("SpartaLibrary not initialized");
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance.appContext);
        return prefs.getBoolean(KEY_DISABLE_REPLAY, false);
    }

    /** Set replay settings */
    public static boolean setReplayDisabled(boolean value) {
        if (instance == null) {
            throw new RuntimeException("SpartaLibrary not initialized");
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance.appContext);
        // commit() writes synchronously and returns whether the write succeeded. That result is
        // passed back to the caller.
        return prefs.edit().putBoolean(KEY_DISABLE_REPLAY, value).commit();
    }

    /** Check speed change settings */
    public static boolean isSpeedChangeDisabled() {
        if (instance == null) {
            throw new RuntimeException("SpartaLibrary not initialized");
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance.appContext);
        return prefs.getBoolean(KEY_DISABLE_SPEED_CHANGE, false);
    }

    /** Set speed change settings */
    public static boolean setSpeedChangeDisabled(boolean value) {
        if (instance == null) {
            throw new RuntimeException("SpartaLibrary not initialized");
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance.appContext);
        // Returns commit()'s success result, like setReplayDisabled.
        return prefs.edit().putBoolean(KEY_DISABLE_SPEED_CHANGE, value).commit();
    }

    /** Check cached protocol meta configuration */
    public static boolean isProtocolMetaCachedAtStartup(Context context) {
        // Needs no instance, so the constructor can call it before init() finishes. An unset key
        // reads as true, so metadata is cached unless the app turns this off.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_CACHE_PROTOCOLMETA_AT_STARTUP, true);
    }

    /**
     * Set caching of protocol meta at startup.
     */
    public static boolean setProtocolMetaCachedAtStartup(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // In this class the flag is read only by the constructor, so a change takes effect the
        // next time the library is constructed, after shutdown() and init().
        return prefs.edit().putBoolean(KEY_CACHE_PROTOCOLMETA_AT_STARTUP, value).commit();
    }

    /**
     * Caches protocol meta for the Sparta protocol classes.
     */
    static void registerProtocolMeta() {
        // The results of getMetas are discarded; each call is made only for the metadata
        // ProtocolMeta builds for that class. The calls are grouped by protocol area: alarms,
        // alerts, link, settings, error context and reports, date-time, OTA, system info and tick
        // records.
        ProtocolMeta.getMetas(Alarms.IdleAlertCommand.class);
        ProtocolMeta.getMetas(Alarms.ReminderCommand.class);
        ProtocolMeta.getMetas(Alarms.SmartAlarmCommand.class);
        ProtocolMeta.getMetas(Alert.BatteryReading.class);

        ProtocolMeta.getMetas(BtleLink.Header.class);
        ProtocolMeta.getMetas(BtleLink.AuthenticateRequest.class);
        ProtocolMeta.getMetas(BtleLink.ChallengeRequest.class);
        ProtocolMeta.getMetas(BtleLink.ChallengeResponse.class);
        ProtocolMeta.getMetas(BtleLink.KeyExchangeRequest.class);
        ProtocolMeta.getMetas(BtleLink.OtaPacket.class);
        ProtocolMeta.getMetas(BtleLink.Packet.class);
        ProtocolMeta.getMetas(BtleLink.ProtocolVersion.class);
        ProtocolMeta.getMetas(BtleLink.ProtocolVersionRequest.class);
        ProtocolMeta.getMetas(BtleLink.Response.class);
        ProtocolMeta.getMetas(BtleLink.SecureChannelRequest.class);
        ProtocolMeta.getMetas(BtleLink.SetConnectionSpeedRequest.class);
        ProtocolMeta.getMetas(BtleLink.SetConnectionSpeedResponse.class);
        ProtocolMeta.getMetas(BtleLink.SpeedChangeCompleteResponse.class);

        ProtocolMeta.getMetas(Settings.DailyGoals.class);
        ProtocolMeta.getMetas(Settings.NfcIdRequest.class);
        ProtocolMeta.getMetas(Settings.NfcIdResponse.class);
        ProtocolMeta.getMetas(Settings.PersonRequest.class);
        ProtocolMeta.getMetas(Settings.SettingsVersionRequest.class);
        ProtocolMeta.getMetas(Settings.SettingsSyncVersionResponse.class);
        ProtocolMeta.getMetas(Settings.StartTimerRequest.class);
        ProtocolMeta.getMetas(Settings.StartTimerResponse.class);
        ProtocolMeta.getMetas(Settings.StopTimerRequest.class);
        ProtocolMeta.getMetas(Settings.StopTimerResponse.class);
        ProtocolMeta.getMetas(Settings.SyncVersionResponse.class);
        ProtocolMeta.getMetas(Settings.UserModeChangedResponse.class);
        ProtocolMeta.getMetas(Settings.UserModeRequest.class);
        ProtocolMeta.getMetas(Settings.UserModeResponse.class);

        ProtocolMeta.getMetas(ErrorContext.ErrorContextAccelerometer.class);
        ProtocolMeta.getMetas(ErrorContext.ErrorContextAssert.class);
        ProtocolMeta.getMetas(ErrorContext.ErrorContextFault.class);
        ProtocolMeta.getMetas(ErrorContext.ErrorContextRadio.class);
        ProtocolMeta.getMetas(ErrorContext.ErrorContextStorage.class);
        ProtocolMeta.getMetas(ErrorContext.ErrorContextWatchdog.class);

        ProtocolMeta.getMetas(ErrorReport.SetErrorCursor.class);
        ProtocolMeta.getMetas(ErrorReport.ErrorPayload.class);

        ProtocolMeta.getMetas(LemondLink.DateTime.class);

        ProtocolMeta.getMetas(Ota.EraseStageFirmware.class);
        ProtocolMeta.getMetas(Ota.GetOtaProgress.class);
        ProtocolMeta.getMetas(Ota.GetStageFirmwareInfo.class);
        ProtocolMeta.getMetas(Ota.GetStageFirmwareInfoResponse.class);
        ProtocolMeta.getMetas(Ota.OtaProgressResponse.class);
        ProtocolMeta.getMetas(Ota.OtaWriteIndication.class);
        ProtocolMeta.getMetas(Ota.PerformFirmwareUpdate.class);
        ProtocolMeta.getMetas(Ota.SetStageFirmwareInfo.class);

        ProtocolMeta.getMetas(SystemInfo.class);

        ProtocolMeta.getMetas(Tick.ActivitySummary.class);
        ProtocolMeta.getMetas(Tick.EpochEntry.class);
        ProtocolMeta.getMetas(Tick.EpochRequest.class);
        ProtocolMeta.getMetas(Tick.EpochResponse.class);
        ProtocolMeta.getMetas(Tick.RealTimeSummaryStateRequest.class);
        ProtocolMeta.getMetas(Tick.RecordRateRequest.class);
        ProtocolMeta.getMetas(Tick.ReplayRequest.class);
        ProtocolMeta.getMetas(Tick.ReplayResponse.class);
        // Includes TickRecord and ReplayResponse, the types RecordHandler reads during replay.
        ProtocolMeta.getMetas(Tick.TickRecord.class);
    }

}
