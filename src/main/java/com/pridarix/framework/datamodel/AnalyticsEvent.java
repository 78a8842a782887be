package com.pridarix.framework.datamodel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.utils.JBLog;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Analytics event stored locally and optionally reported to Fabric Answers and the server.
 */

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@DatabaseTable(name = "analytics_events")
public class AnalyticsEvent extends AnalyticsTable {

    private final static String TAG = AnalyticsEvent.class.getSimpleName();

    /**
     * Parses the data column back into a map for getData.
     */
    private static final Builder<HashMap<String, Object>> mapBuilder =
            new Builder<HashMap<String, Object>>(new TypeReference<HashMap<String, Object>>() { });

    /**
     * Shared by every event and every thread; each snapshot guards its fields with its own
     * monitor.
     */
    protected static final PhoneInfo phoneInfo = new PhoneInfo();
    protected static final CommonBandInfo commonBandInfo = new CommonBandInfo();
    protected static final FirmwareInfo firmwareInfo = new FirmwareInfo();

    /**
     * Set by init and copied into each event built with a label, so events made before init carry
     * 0 and null.
     */
    protected static int buildNumber;
    protected static String versionName;

    private static Handler handler;
    /**
     * Created when the class loads but only started by init.
     */
    private static HandlerThread thread = new HandlerThread("pridarix_analytics");

    /**
     * Read by the EventUser constructor, so each event keeps the xid current at its creation; a
     * later setUserXid does not touch existing events.
     */
    private static String user_xid;

    public static final String SYNC_STATE = "sync_state";
    /**
     * Sync states; the label constructor marks new events EventNeedsSync.
     */
    public static final int EventNeedsSync = 1;
    public static final int EventSyncPending = 2;
    public static final String TAG_TIME_STARTED = "time_started";

    @JsonIgnore
    @DatabaseField
    public String request_id;

    @DatabaseField
    public String exception;

    @DatabaseField
    public String label;

    @DatabaseField
    public Integer age;

    /**
     * Holds the JSON text of _data. The raw string is hidden from JSON output and exposed instead,
     * parsed, through getData as "data".
     */
    @JsonIgnore
    @DatabaseField
    public String data;

    @DatabaseField
    public Long time_started;

    @DatabaseField
    public Long time_completed;

    @DatabaseField
    public String time_tz;

    @DatabaseField(nested = true)
    public EventUser user;

    @JsonIgnore
    @DatabaseField
    public int sync_state;

    /**
     * The map that data is regenerated from. It has no DatabaseField, so it is not one of the
     * stored columns.
     */
    @JsonIgnore
    protected Map<String, Object> _data = new HashMap<>();

    /**
     * No-arg form leaves every field null and sync_state at 0.
     */
    public AnalyticsEvent() {
        super(AnalyticsEvent.class);
    }

    public AnalyticsEvent(String label) {
        super(AnalyticsEvent.class);
        this.label = label;
        this.sync_state = EventNeedsSync;
        // Seconds since the epoch; the milliseconds are divided by 1000 and the remainder is
        // dropped, so 5250 ms becomes 5.
        this.time_started = Calendar.getInstance().getTimeInMillis() / 1000;

        this.user = new EventUser();

        // The int autoboxes to Integer, so the typed overload stores it as text, for example "42".
        this.addData("buildNumber", buildNumber);
        this.addData("buildName", versionName);
        this.addData("appversion", versionName);
    }

    /**
     * Rebuilds the whole JSON string on every call, so each addition costs time in proportion to
     * the map size. Re-adding a key replaces its value.
     */
    protected void addData(String key, Object value) {
        this._data.put(key, value);
        this.data = Builder.generateJson(this._data);
    }

    /**
     * Parses afresh on each call and returns a new map, so changes to the result are not written
     * back. A null data gives an empty map.
     */
    @JsonProperty("data")
    public Map<String, Object> getData() {
        return this.data == null ? new HashMap<String, Object>() :
                mapBuilder.createFromJson(this.data);
    }

    /**
     * These overloads store the value's toString, for example addData("error_code", 7) stores "7".
     * A null argument throws NullPointerException, while the String overload passes null through.
     */
    public void addData(String key, Integer v) {
        this.addData(key, v.toString());
    }

    public void addData(String key, Long v) {
        this.addData(key, v.toString());
    }

    public void addData(String key, Boolean v) {
        this.addData(key, v.toString());
    }

    public void addData(String key, Float v) {
        this.addData(key, v.toString());
    }

    public void addData(String key, Double v) {
        this.addData(key, v.toString());
    }

    public void addData(String key, BigInteger v) {
        this.addData(key, v.toString());
    }

    public void addData(String key, String v) {
        this.addData(key, (Object) v);
    }

    /**
     * Returns only whether the Runnable was queued; the logging, the Fabric call and the parent
     * save happen later on the background thread. Before init, handler is null.
     */
    @Override
    public boolean save() {
        return handler.post(new Runnable() {
            @Override
            public void run() {
                // For debug
                JBLog.debugToLogcat(TAG, String.format("SYSTEM_EVENT_LOG (CE:%s | JB:%s) : %s ==> %s ",
                                                       Boolean.toString(logToFabricAnswers),
                                                       Boolean.toString(logToPridarixServer), label,
                                                       Builder.generateJson(AnalyticsEvent.this)));
                // The two flags are read when the Runnable runs, not when save is called.
                if (logToFabricAnswers) {
                    Answers.getInstance().logCustom(toCustomEvent());
                }
                if (logToPridarixServer) {
                    // Qualified super call, so the Runnable reaches AnalyticsTable.save rather
                    // than this override.
                    AnalyticsEvent.super.save();
                }
            }
        });
    }

    /**
     * Fills the phone snapshot, stores the build values, and starts the background thread that
     * save posts to.
     */
    public static void init(Context context, boolean hasGoogleServices, int build, String version) {
        phoneInfo.set(context, hasGoogleServices);
        AnalyticsEvent.buildNumber = build;
        AnalyticsEvent.versionName = version;
        if (thread.getState() != Thread.State.NEW) {
            // init runs once per Application; a host that makes a new Application in the same process gets a new thread
            thread.quit();
            thread = new HandlerThread("pridarix_analytics");
        }
        thread.start();
        // getLooper blocks until the started thread has prepared its looper.
        handler = new Handler(thread.getLooper());
    }

    public static void setUserXid(String xid) {
        user_xid = xid;
    }

    /**
     * Both default to false, so saved events are queued but neither reported nor stored until a
     * caller enables them.
     */
    public static boolean logToFabricAnswers = false;
    public static boolean logToPridarixServer = false;

    /**
     * Builds the Fabric event from the label, the non-null fixed fields, every data entry as
     * String.valueOf, and then the phone, firmware and band snapshots.
     */
    public CustomEvent toCustomEvent() {
        CustomEvent e = new CustomEvent(this.label);
        if (this.time_started != null) {
            e.putCustomAttribute(TAG_TIME_STARTED, this.time_started);
        }
        if (this.time_completed != null) {
            e.putCustomAttribute("time_completed", this.time_completed);
        }
        if (this.time_tz != null) {
            e.putCustomAttribute("time_tz", this.time_tz);
        }
        if (this.user != null && this.user.xid != null) {
            e.putCustomAttribute("user_xid", this.user.xid);
        }
        if (this.exception != null) {
            e.putCustomAttribute("exception", this.exception);
        }
        Map<String, Object> data = this.getData();

        for (String key : data.keySet()) {
            // A null value becomes the text "null".
            e.putCustomAttribute(key, String.valueOf(data.get(key)));
        }
        phoneInfo.addToFabricEvent(e);
        firmwareInfo.addToFabricEvent(e);
        commonBandInfo.addToFabricEvent(e);
        return e;
    }

    /**
     * Stored as a nested field of the event row.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class EventUser {

        @DatabaseField
        public String xid;

        @DatabaseField
        public String ip;

        /**
         * Takes the current static xid; ip is never set here.
         */
        public EventUser() {
            this.xid = user_xid;
        }
    }

    /**
     * Device snapshot, filled by set during init and read under the same lock by both copy
     * methods.
     */
    public static class PhoneInfo {
        String model;
        String device;
        String operator;
        String androidVersion;
        int phoneDpi;
        float displayDensity;
        String manufacturer;
        boolean hasGoogleServices;

        Map<String, Boolean> systemFeatures = new HashMap<>();

        protected PhoneInfo() { }

        /**
         * Primitive fields box into the typed overloads, so they are stored as text such as "320"
         * or "true". Every recorded system feature is added under its feature name.
         */
        public void addToEvent(AnalyticsEvent e) {
            synchronized (this) {
                e.addData("model_id", this.model);
                e.addData("device_id", this.device);
                e.addData("operator", this.operator);
                e.addData("androidversion", this.androidVersion);
                e.addData("display_dpi", this.phoneDpi);
                e.addData("display_density", this.displayDensity);
                e.addData("device_manufacturer", this.manufacturer);
                e.addData("google_services_present", this.hasGoogleServices);

                // Add system features
                for (String feature : systemFeatures.keySet()) {
                    e.addData(feature, systemFeatures.get(feature));
                }
            }
        }

        /**
         * The Fabric form sends the boolean as 1 or 0 and leaves out the system features.
         */
        public void addToFabricEvent(CustomEvent e) {
            synchronized (this) {
                e.putCustomAttribute("model_id", this.model);
                e.putCustomAttribute("device_id", this.device);
                e.putCustomAttribute("operator", this.operator);
                e.putCustomAttribute("androidversion", this.androidVersion);
                e.putCustomAttribute("display_dpi", this.phoneDpi);
                e.putCustomAttribute("display_density", this.displayDensity);
                e.putCustomAttribute("device_manufacturer", this.manufacturer);
                e.putCustomAttribute("google_services_present", this.hasGoogleServices ? 1 : 0);
            }
        }

        public void set(Context context, boolean gps) {
            synchronized (this) {
                this.model = Build.MODEL;
                this.device = Build.DEVICE;

                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                this.operator = tm.getNetworkOperatorName();

                this.androidVersion = Build.VERSION.RELEASE;

                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);
                this.phoneDpi = metrics.densityDpi;
                this.displayDensity = metrics.density;
                this.manufacturer = Build.MANUFACTURER;

                this.hasGoogleServices = gps;

                PackageManager packageManager = context.getPackageManager();

                // The step-counter, step-detector and Bluetooth LE features are only checked on
                // KITKAT and later; older devices record just the four features below.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    systemFeatures.put(PackageManager.FEATURE_SENSOR_STEP_COUNTER,
                                       packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER));
                    systemFeatures.put(PackageManager.FEATURE_SENSOR_STEP_DETECTOR,
                                       packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR));
                    systemFeatures.put(PackageManager.FEATURE_BLUETOOTH_LE,
                                       packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
                }

                // put replaces existing entries, so a later call to set updates the map instead of
                // adding duplicates.
                systemFeatures.put(PackageManager.FEATURE_SENSOR_ACCELEROMETER,
                                   packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
                systemFeatures.put(PackageManager.FEATURE_SENSOR_COMPASS,
                                   packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS));
                systemFeatures.put(PackageManager.FEATURE_SENSOR_GYROSCOPE,
                                   packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE));
                systemFeatures.put(PackageManager.FEATURE_AUDIO_LOW_LATENCY,
                                   packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY));

            }
        }
    }

    /**
     * Band snapshot. ready is false until set runs and false again after reset. While it is false,
     * neither copy method adds any band keys, so the values reset leaves behind are never sent.
     */
    public static class CommonBandInfo {
        public String firmware = null;
        public String fpLibraryVersion = null;
        public boolean isInitialSync = false;
        public int currentBatteryLevel = 0;
        public String bandSerialNumber = null;
        public String bandType = "NOBAND";
        private boolean ready = false;

        protected CommonBandInfo() {}

        public void addToEvent(AnalyticsEvent e) {
            synchronized (this) {
                if (this.ready) {
                    e.addData("fw", this.firmware);
                    e.addData("lib", this.fpLibraryVersion);
                    // Stored as "true" or "false" in the event, but sent as 1 or 0 to Fabric.
                    e.addData("inaugural", this.isInitialSync);
                    e.addData("bandBatteryLevel", this.currentBatteryLevel);
                    e.addData("bid", this.bandSerialNumber);
                    e.addData("band_type", this.bandType);
                }
            }
        }

        public void addToFabricEvent(CustomEvent e) {
            synchronized (this) {
                if (this.ready) {
                    e.putCustomAttribute("fw", this.firmware);
                    e.putCustomAttribute("lib", this.fpLibraryVersion);
                    e.putCustomAttribute("inaugural", this.isInitialSync ? 1 : 0);
                    e.putCustomAttribute("bandBatteryLevel", this.currentBatteryLevel);
                    e.putCustomAttribute("bid", this.bandSerialNumber);
                    e.putCustomAttribute("band_type", this.bandType);
                }
            }
        }

        public void reset() {
            synchronized (this) {
                this.firmware = null;
                this.fpLibraryVersion = null;
                this.isInitialSync = false;
                this.currentBatteryLevel = 0;
                this.bandSerialNumber = null;
                this.bandType = null;
                this.ready = false;
            }
        }

        public void set(String firmware, String library, boolean inaugural, int batLevel, String bid, String bandType) {
            synchronized (this) {
                this.firmware = firmware;
                this.fpLibraryVersion = library;
                this.isInitialSync = inaugural;
                this.currentBatteryLevel = batLevel;
                this.bandSerialNumber = bid;
                this.bandType = bandType;
                this.ready = true;
            }
        }
    }

    /**
     * OTA state for the current firmware update. setUp starts a new cycle, and the setters record
     * progress and timestamps that later events pick up.
     */
    public static class FirmwareInfo {

        public String ota_current_fw;
        public String ota_optional_fw;
        public String ota_required_fw;
        public Long download_start;
        public Long transfer_start;
        public Long upgrade_start;
        public Integer percent_complete;
        public String firmware_version;
        public String image_url;

        protected FirmwareInfo() { }

        public void addToEvent(AnalyticsEvent e) {
            synchronized (this) {
                // ota_current_fw is always added, even when null; every other field is added only
                // when non-null.
                e.addData("ota_current_fw", this.ota_current_fw);

                if (this.ota_optional_fw != null) {
                    e.addData("ota_optional_fw", this.ota_optional_fw);
                }
                if (this.ota_required_fw != null) {
                    e.addData("ota_required_fw", this.ota_required_fw);
                }
                if (this.percent_complete != null) {
                    e.addData("percent_complete", this.percent_complete);
                }
                if (this.download_start != null) {
                    e.addData("download_start", this.download_start);
                }
                if (this.transfer_start != null) {
                    e.addData("transfer_start", this.transfer_start);
                }
                if (this.upgrade_start != null) {
                    e.addData("upgrade_start", this.upgrade_start);
                }
                if (this.firmware_version != null) {
                    e.addData("firmware_version", this.firmware_version);
                }
                if (this.image_url != null) {
                    e.addData("image_url", this.image_url);
                }
            }
        }

        public void addToFabricEvent(CustomEvent e) {
            synchronized (this) {
                e.putCustomAttribute("ota_current_fw", this.ota_current_fw);

                if (this.ota_optional_fw != null) {
                    e.putCustomAttribute("ota_optional_fw", this.ota_optional_fw);
                }
                if (this.ota_required_fw != null) {
                    e.putCustomAttribute("ota_required_fw", this.ota_required_fw);
                }
                if (this.percent_complete != null) {
                    e.putCustomAttribute("percent_complete", this.percent_complete);
                }
                if (this.download_start != null) {
                    e.putCustomAttribute("download_start", this.download_start);
                }
                if (this.transfer_start != null) {
                    e.putCustomAttribute("transfer_start", this.transfer_start);
                }
                if (this.upgrade_start != null) {
                    e.putCustomAttribute("upgrade_start", this.upgrade_start);
                }
                if (this.firmware_version != null) {
                    e.putCustomAttribute("firmware_version", this.firmware_version);
                }
                if (this.image_url != null) {
                    e.putCustomAttribute("image_url", this.image_url);
                }

            }
        }

        public void reset() {
            synchronized (this) {
                this.ota_current_fw = null;
                this.ota_optional_fw = null;
                this.ota_required_fw = null;
                this.download_start = null;
                this.transfer_start = null;
                this.upgrade_start = null;
                this.percent_complete = null;
                this.firmware_version = null;
                this.image_url = null;
            }
        }

        /**
         * Resets first so progress and timestamps from an earlier attempt do not carry into the
         * new cycle.
         */
        public void setUp(String current, String optional, String required) {
            synchronized (this) {
                this.reset();
                this.ota_current_fw = current;
                this.ota_optional_fw = optional;
                this.ota_required_fw = required;
            }
        }

        public void setProgress(int prog) {
            synchronized (this) {
                this.percent_complete = prog;
            }
        }

        public void setDownloadStart(long time) {
            synchronized (this) {
                this.download_start = time;
            }
        }

        public void setTransferStart(long time) {
            synchronized (this) {
                this.transfer_start = time;
            }
        }

        public void setUpgradeStart(long time) {
            synchronized (this) {
                this.upgrade_start = time;
            }
        }

        public void setImageUrl(String url) {
            synchronized (this) {
                this.image_url = url;
            }
        }

        public void setFirmwareVersion(String version) {
            synchronized (this) {
                this.firmware_version = version;
            }
        }
    }

    /**
     * Each helper follows the same order: create the event, copy the phone and band snapshots,
     * update the firmware state, then copy it. The update comes before addToEvent so the event
     * carries the new value. The timestamp is in seconds.
     */
    public static void didStartFirmwareStaging() {
        AnalyticsEvent event = new AnalyticsEvent("android.band.ota.transfer_started");
        phoneInfo.addToEvent(event);
        commonBandInfo.addToEvent(event);
        firmwareInfo.setTransferStart(System.currentTimeMillis() / 1000);
        firmwareInfo.addToEvent(event);
        event.save();
    }

    public static void didPauseFirmwareStaging(int progress) {
        AnalyticsEvent event = new AnalyticsEvent("android.band.ota.transfer_paused");
        phoneInfo.addToEvent(event);
        commonBandInfo.addToEvent(event);
        firmwareInfo.setProgress(progress);
        firmwareInfo.addToEvent(event);
        event.save();
    }

    public static void didResumeFirmwareStaging(int progress) {
        AnalyticsEvent event = new AnalyticsEvent("android.band.ota.transfer_resumed");
        phoneInfo.addToEvent(event);
        commonBandInfo.addToEvent(event);
        firmwareInfo.setProgress(progress);
        firmwareInfo.addToEvent(event);
        event.save();
    }

    /**
     * The progress is recorded before the copy. The error fields are added after the firmware
     * data, so they replace any same-named keys.
     */
    public static void didFailFirmwareTransfer(String errorSource, int errorCode, int progress) {
        AnalyticsEvent event = new AnalyticsEvent("android.band.ota.transfer_failed");
        phoneInfo.addToEvent(event);
        commonBandInfo.addToEvent(event);
        firmwareInfo.setProgress(progress);
        firmwareInfo.addToEvent(event);
        event.addData("error_code", errorCode);
        event.addData("error_source", errorSource);
        event.save();
    }

    /**
     * Progress is not updated here, so the event carries the last percent_complete that was set.
     */
    public static void didCompleteFirmwareStaging() {
        AnalyticsEvent event = new AnalyticsEvent("android.band.ota.transfer_complete");
        phoneInfo.addToEvent(event);
        commonBandInfo.addToEvent(event);
        firmwareInfo.addToEvent(event);
        event.save();
    }

    /**
     * The upgrade start is in seconds and stays in the snapshot for later install events until
     * setUp resets it.
     */
    public static void didStartFirmwareUpgrade() {
        AnalyticsEvent event = new AnalyticsEvent("android.band.ota.install_started");
        phoneInfo.addToEvent(event);
        commonBandInfo.addToEvent(event);
        firmwareInfo.setUpgradeStart(System.currentTimeMillis() / 1000);
        firmwareInfo.addToEvent(event);
        event.save();
    }

    public static void didFinishFirmwareUpgrade() {
        AnalyticsEvent event = new AnalyticsEvent("android.band.ota.install_complete");
        phoneInfo.addToEvent(event);
        commonBandInfo.addToEvent(event);
        firmwareInfo.addToEvent(event);
        event.save();
    }

    /**
     * The same key order as the transfer failure, without a progress update.
     */
    public static void didFailFirmwareInstall(String errorSource, int errorCode) {
        AnalyticsEvent event = new AnalyticsEvent("android.band.ota.install_failed");
        phoneInfo.addToEvent(event);
        commonBandInfo.addToEvent(event);
        firmwareInfo.addToEvent(event);
        event.addData("error_code", errorCode);
        event.addData("error_source", errorSource);
        event.save();
    }

    /**
     * Connection events also carry the current firmware snapshot.
     */
    public static void logAnalyticGattConnectTimeout() {
        AnalyticsEvent event = new AnalyticsEvent("android.band.wireless.gattConnectTimeout");
        phoneInfo.addToEvent(event);
        commonBandInfo.addToEvent(event);
        firmwareInfo.addToEvent(event);
        event.save();
    }

    public static void logAnalyticGattConnect15() {
        AnalyticsEvent event = new AnalyticsEvent("android.band.wireless.gattConnect15");
        phoneInfo.addToEvent(event);
        commonBandInfo.addToEvent(event);
        firmwareInfo.addToEvent(event);
        event.save();
    }
}
