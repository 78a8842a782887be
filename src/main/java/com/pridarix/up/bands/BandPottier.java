/*
 * Wraps a wireless band device and maps this band's generic operations onto it. The device is
 * looked up through ActiveBand by the band's bid and cached in a weak reference, which onReconnect
 * clears. Most methods fetch that device, return a default when it is null, and otherwise forward
 * one call, treating ABResult.OK as success. Battery readings come from a stored estimate or the
 * device and are scaled to 0–7 or 0–14 depending on the firmware check. readRecordingState
 * compares the device's recording type with the cached recordingState, posts enter or exit
 * requests on changes, and writes the result back to Band.
 */
package com.pridarix.up.bands;

import com.telnonex.activeband.ABDefs.ABRecordingType;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABBatteryInfo;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABWirelessDevice;
import com.pridarix.ble.sparta.protocol.Heartrate;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.api.BandEventRequest;
import com.pridarix.up.api.BandEventRequest.BandRecordingMode;
import com.pridarix.up.datamodel.Band;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class BandPottier extends BandMotionX {
    private static final String LOG_TAG = BandPottier.class.getSimpleName();
    /**
     * Returned by getBandVersionCode when the firmware check fails; it equals the top value of
     * getBandModel's coarse scale, while extendedLevel equals the top of getFineBatteryLevel.
     */
    private final int standardLevel = 7;
    private final int extendedLevel = 14;


    /**
     * Starts empty, so the first getWirelessDevice call always does a lookup; the weak reference
     * does not keep the device alive.
     */
    private WeakReference<ABWirelessDevice> deviceRef = new WeakReference<ABWirelessDevice>(null);

    protected BandPottier(BandManager.BandType type, Band band) {
        super(type, band);
    }

    protected BandPottier(Band band) {
        super(BandManager.BandType.Pottier, band);
    }

    @Override
    protected void onReconnect() {
        // Clearing the cache makes the next getWirelessDevice look the device up again by bid.
        deviceRef.clear();
    }

    protected ABWirelessDevice getWirelessDevice() {
        ABWirelessDevice device = deviceRef.get();
        // A null lookup result is cached as an empty reference, so the lookup is retried on every
        // call until a device is found.
        if (device == null) {
            device = ActiveBand.getInstance().getWirelessDevice(band.bid);
            deviceRef = new WeakReference<>(device);
        }
        return device;
    }

    @Override
    public boolean isReady() {
        ABWirelessDevice device = getWirelessDevice();
        return (device == null) ? false : device.connected();
    }

    @Override
    public int getBattery() {
        // A stored estimate takes precedence, and the device is not consulted at all when one
        // exists.
        Integer estBattVal = BatteryChargeValue.getInstance().getBatteryPercentRemaining();
        int batPct;
        if (null != estBattVal) {
            // returning estimated battery value
            batPct = (int) estBattVal;
            JBLog.debug(LOG_TAG, "Returning estimated battery value");
        } else {
            JBLog.debug(LOG_TAG, "Returning actual battery level");
            ABWirelessDevice device = getWirelessDevice();
            // With no device or a negative batteryLevelTime, the battery value stored on the band
            // record is returned instead.
            if (device == null || device.batteryLevelTime() < 0) {
                return band.battery;
            }
            // With no battery info on record, a reported 50% is treated as unknown
            long nowMs = Calendar.getInstance().getTimeInMillis();
            // Truncates to whole seconds, e.g. 12,345 ms becomes 12.
            int nowSeconds = (int) (nowMs / 1000);
            batPct = device.batteryLevelPercent();
            ABBatteryInfo batInfo = BatteryChargeValue.getLatestBatteryInfo(device, nowSeconds);
            // -1 marks the level as unknown; it is produced only for exactly 50 with no battery
            // info, so 49 or 51 pass through unchanged.
            if (batInfo == null && batPct == 50) {
                batPct = -1;
            }
        }
        return batPct;
    }

    @Override
    public boolean isCharging() {
        ABWirelessDevice device = getWirelessDevice();
        if (device == null) {
            return false;
        }
        // Resets state, stamps lastStepTime and starts a device sync; it returns true whenever a
        // device is found, whatever the sync does.
        resetState();
        JBLog.warn(LOG_TAG, "startSync >");
        lastStepTime = System.currentTimeMillis();
        device.sync();

        return true;
    }

    @Override
    public boolean setConnected(boolean on) {
        // Performs no device call; it only logs and always reports false.
        JBLog.info(LOG_TAG, "Cannot cancel sync");
        return false;
    }

    @Override
    public boolean isSyncing() {
        ABWirelessDevice device = getWirelessDevice();
        // Issues resetBandDeleteDevice on every call and returns true only when that call returns
        // OK.
        return device != null && ABResult.OK == device.resetBandDeleteDevice();
    }

    @Override
    public void setAutoSync(boolean syncAutomatically) {
    }

    @Override
    public int getBandModel() {
        // Supported firmware uses the 0–14 scale, other firmware the 0–7 scale; e.g. 50% gives 4
        // here (45 < 50 ≤ 58) but 7 on the fine scale, and -1 gives 0 on both.
        if (isSupportedFirmware(getWirelessDevice())) {
            return getFineBatteryLevel();
        }
        int battPct = getBattery();
        if (battPct <= 8) return 0;
        if (battPct <= 20) return 1;
        if (battPct <= 33) return 2;
        if (battPct <= 45) return 3;
        if (battPct <= 58) return 4;
        if (battPct <= 70) return 5;
        if (battPct <= 83) return 6;
        return 7;
    }

    @Override
    public boolean hasDisplay() {
        return false;
    }

    @Override
    public boolean supportsHeartRate() {
        return false;
    }

    @Override
    public boolean isFirmwareUpdating() {
        return false;
    }

    @Override
    public Heartrate.HeartRateResponse getHeartRateResponse() {
        return null;
    }

    @Override
    public Heartrate.HeartRateNotification getHeartRateNotification() {
        return null;
    }

    @Override
    public int getBandVersionCode() {
        final ABWirelessDevice device = getWirelessDevice();
        // Tells callers which battery scale getBandModel is using: 14 for the fine scale, 7 for
        // the coarse one.
        return (isSupportedFirmware(device)) ? extendedLevel : standardLevel;
    }

    public int getFineBatteryLevel() {
        int battPct = getBattery();
        // Buckets are about six to seven points wide; e.g. 60% falls in 56 < 60 ≤ 63 and gives 9.
        if (battPct <= 6) return 0;
        if (battPct <= 12) return 1;
        if (battPct <= 18) return 2;
        if (battPct <= 25) return 3;
        if (battPct <= 31) return 4;
        if (battPct <= 37) return 5;
        if (battPct <= 43) return 6;
        if (battPct <= 50) return 7;
        if (battPct <= 56) return 8;
        if (battPct <= 63) return 9;
        if (battPct <= 68) return 10;
        if (battPct <= 75) return 11;
        if (battPct <= 81) return 12;
        if (battPct <= 88) return 13;
        return 14;
    }

    /**
     * Never throws: a null version string or a non-numeric part raises an exception that is
     * caught, leaving the result false.
     */
    public static boolean isSupportedFirmware(final ABDevice device) {
        boolean fsaHandled = false;
        if (device == null) return false;
        final String fwVersion = device.firmwareVersion();
        JBLog.debug(LOG_TAG, "Firmware version = " + fwVersion);
        try {
            // Band type 7, or a version string without a type prefix
            String[] versions = fwVersion.trim().split("-");
            if (versions[0].equals("7") || versions.length == 1) {

                JBLog.debug(LOG_TAG, "Pottier band type 7");
                // The last dash-separated part is split on dots; e.g. "7-3.0.17" gives
                // ["3","0","17"], where major 3 with minor 0 and patch 17 passes, and "3.1" gives
                // ["3","1"], which passes on its minor; "5-4.0" fails before any parsing.
                String[] fwVersions = versions[versions.length-1].trim().split("\\.");
                if (fwVersions.length < 1) {
                    return false;
                }

                // Major version above 3 is supported
                if (Integer.parseInt(fwVersions[0]) > 3) {
                    JBLog.debug(LOG_TAG, "Firmware version 1st = " + fwVersions[0] + " or first");
                    return true;
                }

                // Version 3 needs a minor version above 0 or a patch version of at least 17
                if (Integer.parseInt(fwVersions[0]) == 3 && fwVersions.length > 1) {
                    fsaHandled = Integer.parseInt(fwVersions[1]) > 0;
                    if (fsaHandled) {
                        JBLog.debug(LOG_TAG, "Firmware version 2nd = " + fwVersions[1]);
                        return fsaHandled;
                    }
                    if (fwVersions.length > 2 && Integer.parseInt(fwVersions[2]) >= 17) {
                        fsaHandled = true;
                        JBLog.debug(LOG_TAG, "Firmware version 3rd = " + fwVersions[2]);
                    }
                }
            }
        } catch (Exception e) {
            JBLog.debug(LOG_TAG, "Bad Firmware version detected :" + e.toString());
        }
        return fsaHandled;
    }

    @Override
    public RecordingState readRecordingState() {
        ABWirelessDevice device = getWirelessDevice();
        // With no device, the cached state is returned without being written to Band.
        if (device == null) return recordingState;

        // When the device is not connected, the cached state is still written to Band unchanged.
        if (isReady()) {
            ABRecordingType type = device.recordingInProgress();
            JBLog.error(LOG_TAG, "recordingState > " + type.name());
            switch (type) {
                case NONE:
                    // The exit request depends on the previous state, so leaving a workout sends
                    // ExitStopwatchMode, while leaving POWER_NAP or PENDING sends nothing.
                    switch (recordingState) {
                        case WORKOUT:
                            BandEventRequest.requestRecordingMode(BandRecordingMode.ExitStopwatchMode);
                            break;
                        case SLEEP:
                            BandEventRequest.requestRecordingMode(BandRecordingMode.ExitSleepMode);
                            break;
                        default:
                            break;
                    }
                    recordingState = RecordingState.IDLE;
                    break;
                case WORKOUT:
                    // The enter request is sent only on a transition, so repeated polls during one
                    // workout send EnterStopwatchMode once.
                    if (recordingState != RecordingState.WORKOUT) {
                        BandEventRequest.requestRecordingMode(BandRecordingMode.EnterStopwatchMode);
                    }
                    recordingState = RecordingState.WORKOUT;
                    break;
                case SLEEP:
                    if (recordingState != RecordingState.SLEEP) {
                        BandEventRequest.requestRecordingMode(BandRecordingMode.EnterSleepMode);
                    }
                    recordingState = RecordingState.SLEEP;
                    break;
                // POWER_NAP and PENDING update the cached state without posting any request.
                case POWER_NAP:
                    recordingState = RecordingState.POWER_NAP;
                    break;
                case PENDING:
                    recordingState = RecordingState.PENDING;
                    break;
                default:
                    recordingState = RecordingState.UNKNOWN;
                    break;

            }
        }

        Band.updateRecordingState(band, recordingState);
        return recordingState;
    }

    @Override
    public boolean setLiveMode(boolean on) {
        ABWirelessDevice device = getWirelessDevice();
        return (device != null) && ABResult.OK == device.enableLiveStepData(on);
    }

    @Override
    public void setSyncEnabled(boolean enable) {
        // Band detection is set to the inverse of sync: off when sync is enabled, on when it is
        // disabled.
        ActiveBand.getInstance().setBandDetection(!enable);

        ABWirelessDevice device = getWirelessDevice();
        if (device != null) {
            if (enable) {
                // The device is written only when its flag differs from the requested one.
                if (!device.syncEnabled()) {
                    device.setSyncEnabled(true);
                }
            }
            else {
                if (device.syncEnabled()) {
                    device.setSyncEnabled(false);
                }
            }
        }
    }

    //
    // recording start/stop
    //
    @Override
    public boolean setRecordingState(RecordingState desired) {
        ABWirelessDevice device = getWirelessDevice();
        if (device == null) return false;

        // Stays null for any other desired state, such as IDLE, so the method returns false
        // without calling the device.
        ABRecordingType bandType = null;

        switch(desired) {
            case WORKOUT:
                bandType = ABRecordingType.WORKOUT;
                break;
            case SLEEP:
                bandType = ABRecordingType.SLEEP;
                break;
            case POWER_NAP:
                bandType = ABRecordingType.POWER_NAP;
                break;
            case TIMED_STEP:
                bandType = ABRecordingType.TIMED_STEP;
                break;
            default:
                break;
        }

        return (bandType != null) && ABResult.OK == device.startRecordingOfType(bandType);
    }

    @Override
    public boolean isBusy() {
        ABWirelessDevice device = getWirelessDevice();
        // Issues stopRecording on every call and returns true only when it returns OK.
        return (device != null) && ABResult.OK == device.stopRecording();
    }

    @Override
    protected void setLedMode(int ledGroups) {
        final ABWirelessDevice device = getWirelessDevice();
        if (device != null) {
            // The ledGroups value is passed through unchanged as the day count for
            // limitSyncDataToDaysPast.
            device.limitSyncDataToDaysPast(ledGroups);
        }
    }
}
