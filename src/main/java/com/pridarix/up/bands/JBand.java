/*
 * Keeps the shared state of one band: a persisted Band record (bid, name, battery, sync times and
 * last sync location), the event fields that report connection, sync and firmware progress, and
 * the live activity counters that resetState clears. Subclasses supply the device-specific
 * behaviour through the abstract methods. Shared steps go through BandManager, User and
 * LocationUtils; for example, unpair removes the band from the cache, stops sync and drops
 * ownership before it calls the subclass's disownBand. updateLastSync stamps and saves the sync
 * time first and fills in the location later, from a callback. The connection timeout task runs on
 * BandManager's handler and reports a timeout after sixty seconds unless it is cancelled.
 */
package com.pridarix.up.bands;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.location.Location;
import android.location.LocationManager;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABSynchronizer;
import com.pridarix.ble.common.FabricLog;
import com.pridarix.ble.sparta.protocol.Heartrate;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.bands.BandManager.BandEvent;
import com.pridarix.up.bands.BandManager.BandType;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.SleepRecovery;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.LocationUtils;

import java.io.File;
import java.math.BigInteger;
import java.util.Calendar;

/**
 * Base class for all bands so they can share common methods
 */
public abstract class JBand
{
    public static final String TAG = JBand.class.getSimpleName();
    /**
     * Final and never null once constructed, because the constructor substitutes a new Band when
     * given null; every getter that reads band depends on this.
     */
    protected final Band band;
    public long totalBytes = 0L;
    public long lastPacketTime = System.currentTimeMillis();
    protected long lastSaveTime;
    protected boolean pairingValid = true;
    protected BandEvent currentEvent = BandEvent.IDLE;
    protected NewFirmwareStatus firmwareStatus = NewFirmwareStatus.UNAVAILABLE;
    /**
     * pendingEvent is returned by both getPendingEvent and getOtaStage, and only clearPendingEvent
     * resets it. syncEvent alone decides isConnected, hasConnectionError and getConnectionError.
     */
    protected BandEvent pendingEvent = BandEvent.IDLE;
    protected BandEvent syncEvent = BandEvent.IDLE;
    protected BandEvent otaEvent = BandEvent.IDLE;
    protected RecordingState recordingState = RecordingState.UNKNOWN;
    public long lastDisconnectTime = 0;
    public long lastSyncAttemptTime = System.currentTimeMillis();

    private final BandType bandType;
    public double firmwareStageProgress;
    protected double distance;
    protected double calories;
    protected long lastStepTime;
    /**
     * Always a two-element array after resetState, starting as {0, 0}.
     */
    protected int[] stepCounts;
    protected boolean active;
    protected int stepCount;
    protected int lastHeartRate;
    protected LiveStep liveStep;


    protected JBand(BandType bandType, Band band) {
        if (band == null) {
            band = new Band();
        }
        this.band = band;
        this.bandType = bandType;
        lastSaveTime = System.currentTimeMillis();
        // Copied from the stored record before resetState runs, because resetState leaves
        // recordingState untouched.
        recordingState = band.recordingState();
        resetState();
        // With a null user this keeps any stored user_xid, but it still saves the record and
        // stamps lastSaveTime.
        assignUser(null);
        JBLog.info(getClass().getSimpleName(), "New band created!");
    }

    public boolean isWearableType() {
        // Exactly eight types count as wearable; every other type, including Armstrong, falls to
        // false.
        switch (getBandType()) {
            case Pottier:
            case Pele:
            case Android_wear:
            case Spitz:
            case Thorpe:
            case Sky:
            case Phelps:
            case Deion:
            return true;

            default:
            return false;
        }
    }

    public boolean isLegacy() {
        // In this class isOffline is always false, so here legacy simply means not wearable.
        return !isWearableType() && !isOffline();
    }

    /**
     * @return the current state of firmware updates
     */
    public NewFirmwareStatus getFirmwareStatus() {
        return firmwareStatus;
    }

    public boolean isOffline()
    {
        return false;
    }

    public void assignCurrentUser() {
        assignUser(User.getCurrent());
    }

    public void assignUser(User user) {
        if (user != null) {
            band.user_xid = user.xid;
        }
        band.save();
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Clears the current and OTA events and the live activity figures. It leaves pendingEvent,
     * syncEvent, recordingState, firmwareStatus and the saved record as they are.
     */
    public void resetState()
    {
        currentEvent = BandEvent.IDLE;
        otaEvent = BandEvent.IDLE;
        distance = 0.0d;
        calories = 0.0d;
        lastStepTime = 0L;
        stepCounts = new int[]{0, 0};
        active = false;
        stepCount = 0;
        lastHeartRate = 0;
        liveStep = new LiveStep();
    }

    public BandEvent getCurrentEvent() {
        return currentEvent;
    }

    public BandEvent getPendingEvent() {
        return pendingEvent;
    }

    public BandEvent getSyncEvent() {
        return syncEvent;
    }

    public BandEvent getOtaEvent() {
        return otaEvent;
    }

    public BandEvent getOtaStage() {
        return pendingEvent;
    }

    public BandEvent getLastEvent() {
        return currentEvent;
    }

    public boolean isConnected() {
        return syncEvent == BandEvent.CONNECTED;
    }

    public boolean hasConnectionError() {
        // Only three syncEvent values count as errors. Any other value, CONNECTED included, gives
        // false.
        return syncEvent == BandEvent.CONNECTION_TIMEOUT || syncEvent == BandEvent.DISCONNECTED || syncEvent == BandEvent.FATAL_FAULT;
    }

    public BandEvent getConnectionError() {
        return syncEvent;
    }

    public RecordingState getRecordingState() {
        return recordingState;
    }

    public long getLastEventSyncTime() {
        return band == null ? 0 : band.lastEventSyncTime;
    }

    @Override
    @SuppressWarnings("StringConcatenationMissingWhitespace")
    public String toString() {
        String ret = "Band > " + getClass().getSimpleName();
        ret += "\n\t bid: " + band.bid;
        ret += "\n\t name: " + band.name;
        ret += "\n\t battery: " + band.battery + "%";
        ret += "\n\t event: " + currentEvent.toString();
        return ret;
    }

    public boolean isSameBand(JBand other)
    {
        // Needs this band to have a non-empty bid. The other band's getBid never returns null, so
        // an other band without a bid compares as "" and gives false. "abc1" and "ABC1" count as
        // the same band.
        return band != null && other != null && hasBid() ? getBid().equalsIgnoreCase(other.getBid()) : false;
    }

    abstract public int getProtocolVersion();

    /**
     * The band's colour code, which the band classes hold under getProtocolVersion() (its callers
     * read it as the colour code).
     */
    public int getColor() {
        return getProtocolVersion();
    }

    public int getBattery() {
        return band.battery;
    }

    protected void setBattery(final int battery)
    {
        band.battery = battery;
    }

    public boolean isBatteryLow() {
        int battery = getBattery();
        // Anything at or below 10 counts as low, except -1. So 10 gives true, while 11 and -1 give
        // false.
        return battery <= 10 && battery != -1;
    }

    public String getBid()
    {
        // Returns "" for a missing bid, so callers can call string methods without a null check.
        return band.bid == null ? "" : band.bid;
    }

    public int getSerialHash() {
        return band.serialHash;
    }

    public String getBidDecimal()
    {
        try {
            // Reads the bid as a base-16 number, so "FF" becomes "255". An empty or non-hex bid
            // throws NumberFormatException, which is caught, and the method returns "".
            return new BigInteger(getBid(), 16).toString();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return "";
    }

    public boolean hasBid()
    {
        return band != null && band.bid != null && band.bid.length() != 0;
    }

    protected void setBid(final String bid) {
        band.bid = bid;
    }

    public String getName() {
        User user = User.getCurrent();
        // Builds a default name from the current user's first name only when the stored name is
        // null or empty. It sets band.name without saving it. With no current user, the null or
        // empty name is returned as is.
        if (user != null && (band.name == null || band.name.length() == 0)) {
            String userName = user.first;
            band.name = BandUtils.getBandString(this, userName);
        }
        return band.name;
    }

    public String getDisplayName() {
        return getName();
    }

    public void setName(String name) {
        band.name = name;
    }

    public String getVersion() {
        return band.version;
    }

    public BandType getBandType()
    {
        return bandType;
    }

    public boolean isCloudType()
    {
        return bandType.isThorpeOrLater();
    }

    public boolean isLocalType()
    {
        return bandType.isSparta();
    }

    public abstract boolean isReady();

    public abstract void setSyncEnabled(boolean enabled);

    public abstract boolean isCharging();

    public final boolean disconnect()
    {
        return setConnected(false);
    }

    public abstract boolean setConnected(boolean connected);

    public abstract boolean isSyncing();

    protected abstract boolean disownBand();

    public abstract void setAutoSync(boolean enabled);

    /**
     * Runs the shared teardown in a fixed order (cache, sync flag, user ownership, pairing flag,
     * band detection, event record, voltage average) before the subclass's disownBand. Its result
     * is what unpair returns.
     */
    public final boolean unpair()
    {
        JBLog.debug(TAG, "AppCONNECT " + "unpair()");
        BandManager.getInstance().removeBandFromCache(band.bid);
        BandManager.getInstance().setSyncRunning(false);
        // Calls User.getCurrent() without a null check, so a current user must exist when unpair
        // is called.
        User.getCurrent().disOwnBand();
        markUnpaired();
        ActiveBand.getInstance().setBandDetection(true);
        SystemEvent.bandUnpairedEvent(this).save();
        BatteryChargeValue.clearAverageVoltage();
        return disownBand();
    }



    public abstract boolean bindUser(User user);

    public abstract boolean pairWithUser(User user);

    public abstract boolean isPairedWith(User user);

    public abstract boolean unbindUser(User user);

    public abstract int getBandModel();

    /**
     * The band classes hold their days of battery life under getBandModel(), as its other callers
     * read it.
     */
    public int getBatteryLifeDays() {
        return getBandModel();
    }

    public abstract boolean hasDisplay();

    public abstract boolean supportsHeartRate();

    public abstract boolean isFirmwareUpdating();

    public abstract Heartrate.HeartRateResponse getHeartRateResponse();

    public abstract Heartrate.HeartRateNotification getHeartRateNotification();

    public abstract boolean setLiveMode(boolean enabled);

    public abstract boolean setRecordingState(RecordingState recordingState);

    protected void setFirmwareStatus(final NewFirmwareStatus status)
    {
        firmwareStatus = status;
    }

    public abstract boolean startFirmwareUpdate(File apkFile);

    //============================================================================================//
    // CALLBACKS
    //============================================================================================//
    abstract protected void onReconnect();

    public boolean onDataReceived(String data, byte value) {
        return false;
    }


    public boolean onStringReceived(String data, String value) {
        return false;
    }

    public void onDisconnected()
    {
    }

    public abstract boolean isBusy();

    abstract protected void onReset();

    abstract protected void setLedMode(int mode);

    abstract public String getDeviceName();

    abstract public String getModelName();

    abstract public String getHardwareRevision();

    abstract public int getBandVersionCode();

    public abstract RecordingState readRecordingState();

    public void cancelUpdate()
    {
    }

    public byte[] getFirmwareBytes()
    {
        return null;
    }

    public SleepSession createSleepSession(SleepRecovery recovery, boolean forceCheck)
    {
        return null;
    }

    public Integer getHeartRateLimit() {
        return null;
    }

    public BandType getCapabilities() {
        return bandType;
    }

    public BandType getBandCapabilities() {
        return bandType;
    }

    public BandType getBandInfo() {
        return bandType;
    }

    public boolean getCurrentHeartRate() {
        return false;
    }

    public boolean cancelGetHeartRate() {
        return false;
    }

    public boolean isHeartRateRequestPending() {
        return false;
    }

    public Location getLastSyncLocation()
    {
        Location loc;
        // Returns null whenever LocationUtils rejects the stored pair. Otherwise it builds a
        // Location tagged with the network provider that carries only latitude and longitude.
        if (!LocationUtils.isValidCoordinate(band.lastSyncLocLat, band.lastSyncLocLong))
        {
            loc = null;
        }
        else
        {
            loc = new Location(LocationManager.NETWORK_PROVIDER);
            loc.setLatitude(band.lastSyncLocLat);
            loc.setLongitude(band.lastSyncLocLong);
        }
        return loc;
    }

    public boolean buzz(BuzzDuration buzzDuration)
    {
        return false;
    }

    public double getDistance() {
        return distance;
    }

    public double getCalories() {
        return calories;
    }


    public double getFirmwareStageProgress() {
        return firmwareStageProgress;
    }


    public long getLastStepTime() {
        return lastStepTime;
    }


    public int[] getStepCounts() {
        return stepCounts;
    }


    public boolean isActive() {
        return active;
    }


    public int getStepCount() {
        return stepCount;
    }


    public int getLastHeartRate() {
        return lastHeartRate;
    }


    public LiveStep getLiveStep() {
        return liveStep;
    }



    public void updateLastSync()
    {
        // Stored in whole seconds: 12,345 ms since the epoch becomes 12.
        band.lastEventSyncTime = Calendar.getInstance().getTimeInMillis() / 1000L;
        if (ArmstrongApplication.getInstance().isForeground())
        {
            band.lastForegroundSyncTime = band.lastEventSyncTime;
        }
        else
        {
            band.lastBackgroundSyncTime = band.lastEventSyncTime;
        }
        // Saved before the location lookup, so the sync time is kept even if no location ever
        // arrives.
        band.save();
        // The callback saves the record a second time, and only when a last location exists. A
        // null location leaves the previous coordinates in place.
        LocationUtils.refreshLocation(new Runnable() {
            @Override
            public void run() {
                Location lastKnownLocation = LocationUtils.getLastLocation();
                if (lastKnownLocation != null) {
                    band.lastSyncLocLat = lastKnownLocation.getLatitude();
                    band.lastSyncLocLong = lastKnownLocation.getLongitude();
                    band.save();
                    // Only Pottier and Armstrong pass the location on to ABSynchronizer; other
                    // types just store it on the record.
                    switch (bandType) {
                        case Pottier:
                        case Armstrong:
                            ABSynchronizer.getSynchronizer().setCurrentLocation(lastKnownLocation);
                        break;
                    }
                }
            }
        }, false);
    }

    public enum RecordingState
    {
        UNKNOWN, IDLE, PENDING, POWER_NAP, SLEEP, WORKOUT, TIMED_STEP;

        public int getSleepFlags()
        {
            // Gives each of three states its own bit (IDLE 1, SLEEP 2, WORKOUT 4), and every other
            // state gives 0.
            return this == IDLE ? 1 : this == SLEEP ? 2 : this == WORKOUT ? 4 : 0;
        }
    }

    public enum BuzzDuration
    {
        LONG, SHORT
    }

    public enum NewFirmwareStatus
    {
        UNAVAILABLE, AVAILABLE, MANDATORY
    }

    public enum AutoSleepState
    {
        INIT, WAKE, POSSIBLE_SLEEP, SLEEP;

        public static AutoSleepState parseState(String val)
        {
            AutoSleepState ret = null;
            if (val != null)
            {
                try
                {
                    // Upper-cases the input first, so "wake" and "Wake" both parse to WAKE. An
                    // unknown name returns null instead of throwing, and so does a null input.
                    ret = valueOf(val.toUpperCase());
                }
                catch (IllegalArgumentException e)
                {
                }
                catch (NullPointerException e)
                {
                }
            }
            return ret;
        }
    }

    public static class LiveStep
    {
        public int activeTimeS;
        public double distM;
        public double kcals;
        public int steps;
        public int pace; // seconds per kilometre


        public LiveStep() {
        }

        public LiveStep(ABDefs.ABLiveStepData step)
        {
            activeTimeS = step.activeTimeS;
            distM = step.distM;
            kcals = step.kcals;
            steps = step.steps;
            // Pace is active seconds per kilometre: 300 s over 1500 m gives 300 * 1000 / 1500 =
            // 200. A distance of zero or less gives 0 instead of dividing by zero.
            pace = distM > 0 ? (int) (activeTimeS * 1000 / distM) : 0;
        }

        public LiveStep(SensorEvent event, LiveStep liveStep)
        {
            // Only a step-counter event gives steps, taken from the first value. Any other sensor
            // gives 0 steps, and the time, distance and calorie figures always start at zero.
            if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER)
            {
                steps = (int) event.values[0];
            }
            else
            {
                steps = 0;
            }
            activeTimeS = 0;
            distM = 0.0d;
            kcals = 0.0d;
        }
    }

    private Runnable connectionTimeoutTask = new Runnable()
    {
        @Override
        public void run()
        {
            BandManager.getInstance().onBandEvent(BandEvent.CONNECTION_TIMEOUT, JBand.this);
            FabricLog.logAppConnectTimeout();
        }
    };

    protected void scheduleConnectionTimeout(boolean start)
    {
        // Always removes any pending timeout first, so at most one is queued. Passing true re-arms
        // the full 60 s, and passing false only cancels.
        BandManager.getInstance().bandHandler.removeCallbacks(connectionTimeoutTask);
        if (start) {
            BandManager.getInstance().bandHandler.postDelayed(connectionTimeoutTask, 60000L);
        }
    }

    public void markUnpaired()
    {
        pairingValid = false;
    }

    public boolean isPairingValid()
    {
        return pairingValid;
    }

    public void clearPendingEvent()
    {
        pendingEvent = BandEvent.IDLE;
    }
}
