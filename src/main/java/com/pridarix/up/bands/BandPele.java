/*
 * Adds battery-health and firmware-update handling for the Pele band type on top of BandPottier.
 * isBatteryLow inspects markers, error logs and battery history on the band's wireless device.
 * startFirmwareUpdate refuses to stage firmware when the battery is low; otherwise it reads the
 * package, has the device check it, and downloads it on a worker thread. Static flags make it
 * refuse a new staging or download while one is marked in progress. cancelUpdate activates the
 * staged firmware on another thread, and outcomes reach BandManager as OTA band events.
 */
package com.pridarix.up.bands;

import android.content.Context;

import com.telnonex.activeband.ABBatteryInfo;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABErrorLogEvent;
import com.telnonex.activeband.ABWirelessDevice;
import com.pridarix.ble.sparta.protocol.Heartrate;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.BatteryThresholds;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class BandPele extends BandPottier {

    /**
     * Fixed at 60 and returned by both getBandModel and getBandVersionCode.
     */
    static public int defaultSyncInterval = 60;
    /**
     * This hour and batteryCheckEndHour bound the nightly window whose average voltage
     * isBatteryLow examines; 2 and 5 give 02:00 to 05:00 local time.
     */
    static public int batteryCheckStartHour = 2;
    static public int batteryCheckEndHour = 5;
    static public float lowBatteryThreshold = 2.995f;  // average voltages at or below this count as low
    static public float freshBatteryThreshold = 3.1f;  // voltages at or above this count as a freshly charged battery
    private static final String logTag = BandPele.class.getSimpleName();
    /**
     * Static, so shared by all instances. It is set while a package is staged and cleared when
     * staging fails before the download thread starts, or when the download returns.
     */
    private static Boolean firmwareStaging = false;
    /**
     * Static flag that lets only the first of overlapping download threads proceed.
     */
    private static Boolean firmwareDownloading = false;
    /**
     * Result of the last isBatteryLow call. It also selects which test the next call applies.
     */
    private boolean lowBattery;
    /**
     * Time in seconds at which the nightly average was last computed.
     */
    private int lowBatteryCheckTime;

    protected BandPele(Band band) {
        super(BandManager.BandType.Pele, band);
    }

    @Override
    public int getBandModel() {
        return defaultSyncInterval;
    }

    @Override
    public boolean hasDisplay() {
        return false;
    }

    @Override
    public boolean isFirmwareUpdating() {
        // Firmware counts as updating while the pending event is a staging start, staging progress
        // or an upgrade start.
        return pendingEvent == BandManager.BandEvent.OTA_STAGE_START || pendingEvent == BandManager.BandEvent.OTA_STAGE_PROGRESS
                || pendingEvent == BandManager.BandEvent.OTA_UPGRADE_START;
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
        return defaultSyncInterval;
    }

    @Override
    public String getVersion() {
        // Refreshes the stored version from the device when one is found; otherwise the last
        // stored version is returned.
        final ABWirelessDevice wirelessDevice = (ABWirelessDevice) ActiveBand.getInstance().getDevice(this.getBid());
        if (wirelessDevice != null) {
            this.band.version = wirelessDevice.firmwareVersion();
        }
        return this.band.version;
    }

    @Override
    public int getProtocolVersion() {
        if (this.band == null || this.band.bid == null || this.band.bid.length() == 0) {
            return 0;
        }
        // Characters 12 and 13 of the bid are parsed as a two-digit hex number, so "53" gives 83.
        // A null or empty bid gives 0, and a non-empty bid shorter than 14 characters makes
        // substring throw.
        return Integer.valueOf(this.band.bid.substring(12, 14), 16);
    }

    @Override
    public String getModelName() {
        final String bandName;
        final Context context = ArmstrongApplication.getInstance().getBaseContext();
        // Any protocol version without its own case, including 0 from a missing bid, falls back to
        // the default name.
        switch (this.getProtocolVersion()) {
            case 3:
                bandName = context.getString(R.string.ub);
                break;
            case 2:
                bandName = context.getString(R.string.uf);
                break;
            case 6:
                bandName = context.getString(R.string.uc);
                break;
            case 19:
                bandName = context.getString(R.string.ud);
                break;
            case 54:
                bandName = context.getString(R.string.ua);
                break;
            case 83:
                bandName = context.getString(R.string.ue);
                break;
            default:
                bandName = context.getString(R.string.Mb);
                break;
        }
        return bandName;
    }

    @Override
    public int getBattery() {
        JBLog.debug(logTag, "Returning actual battery level");
        // Returns 100 whatever the device reports.
        return 100;
    }

    @Override
    public boolean isBatteryLow() {
        JBLog.debug(logTag, "Battery start isLowBattery");
        final Calendar cal = Calendar.getInstance();
        // the current time in seconds
        final int now = (int) (cal.getTimeInMillis() / 1000);
        ABWirelessDevice device = this.getWirelessDevice();
        // The window runs from 172800 seconds before now up to now.
        final int hasBatteryCriticallyLowMarker[] = device.getTimesOfMarker(ABDefs.ABMarker.BATTERY_CRITICALLY_LOW, now-(60*60*24*2), now);  // 48 hours
        JBLog.debug(logTag, "Battery hasBatteryCriticallyLowMarker " + hasBatteryCriticallyLowMarker.length);

        // battery isn't low unless more than one critically low marker has been recorded.
        if (hasBatteryCriticallyLowMarker.length <= 1) {
            return false;
        }

        // Builds today's window in epoch seconds: lastCharge is today at
        // batteryCheckStartHour:00:00 and lastBrownOut is today at batteryCheckEndHour:00:00.
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, batteryCheckStartHour);
        int lastCharge = (int) (cal.getTimeInMillis() / 1000);
        cal.set(Calendar.HOUR_OF_DAY, batteryCheckEndHour);
        int lastBrownOut = (int) (cal.getTimeInMillis() / 1000);
        // Before the start hour, today's window still lies ahead, so both bounds move back one
        // day. At 01:30 the window is yesterday 02:00 to 05:00; at 04:00 it is today 02:00 to
        // 05:00 even though its end has not passed.
        if (now < lastCharge)
        {
            lastCharge -= 60*60*24;
            lastBrownOut -= 60*60*24;
        }

        // on a new low battery report, check the average voltage of the nightly window
        final float average;
        if (!lowBattery)
        {
            // With the default thresholds and no brownout since lastCharge, an average of 2.98
            // marks the battery low, while 3.00 or -1 does not.
            average = BatteryChargeValue.getAverageBatteryVoltage(device, lastCharge, lastBrownOut);
            lowBatteryCheckTime = now;

            // Thresholds from configuration, when present, overwrite the static values shared by
            // every instance. They stay in effect for later calls and for hasBrownoutEvent.
            BatteryThresholds thresholds = WhatsNew.getWhatsNew().getConfiguration().getBattery();
            if (thresholds != null) {
                lowBatteryThreshold = thresholds.low_battery_threshold;
                freshBatteryThreshold = thresholds.fresh_battery_threshold;
            }

            // no valid average, an average above the low threshold, or a brownout restart
            // since the window start means the battery isn't low.
            lowBattery = (average == -1 || average > lowBatteryThreshold || hasBrownoutEvent(device, lastCharge, now)) ? false : true;
        }
        else
        {
            // an already low battery stays low until a brownout restart after the window end
            lowBattery = hasBrownoutEvent(device, lastBrownOut, now) ? false : true;
        }

        return lowBattery;
    }

    /**
     * Looks for brownout or low-voltage restarts logged on the band between the two times.
     * @param device the band to check
     * @param updatePowerTimeStamp start of the search range
     * @param now end of the search range
     * @return true if such a restart was followed by a fresh-battery voltage or by no battery history
     */
    private boolean hasBrownoutEvent(final ABWirelessDevice device, final int updatePowerTimeStamp, final int now)
    {
        final int logTimestamp[] = device.getTimesOfMarker(ABDefs.ABMarker.BAND_RESTARTED, updatePowerTimeStamp, now);
        if (logTimestamp == null || logTimestamp.length == 0)
        {
            // no restart events means no power loss
            return false;
        }

        // get the logs that were recorded in the range.
        ArrayList<ABErrorLogEvent> errorEvents = device.getErrorLogEventsFromTime(updatePowerTimeStamp, now);
        // Only brownout and low-side voltage boot reasons are examined; other codes are skipped.
        for (final ABErrorLogEvent event : errorEvents)
        {
            JBLog.debug(logTag, "upand-5849 Battery ABErrorLogEvent " + event.code.toString());
            if (event.code == ABDefs.ABBandFaultCode.BOOT_REASON_CODE_BROWNOUT_BOR ||
                event.code == ABDefs.ABBandFaultCode.BOOT_REASON_CODE_LOWSIDE_VOLTAGE_POR)
            {
                final int timestamp = event.timestamp;
                // Battery history is read from the restart time up to now.
                final ABBatteryInfo[] batteryInfoEvents = device.batteryHistoryFromDate(timestamp, now);
                JBLog.debug(logTag, "upand-5849 Battery batteryInfoEvents from logTimestamp " + timestamp + " to " + now + " " + (batteryInfoEvents == null ? 0 : batteryInfoEvents.length));

                // no battery history after the restart
                if (batteryInfoEvents == null || batteryInfoEvents.length == 0)
                {
                    // timestamp was copied from event.timestamp, so the difference is 0 and this
                    // returns true whenever such a restart has no battery history after it.
                    return event.timestamp - timestamp <= 180;
                }

                for (final ABBatteryInfo abBatteryInfo: batteryInfoEvents)
                {
                    // a voltage at or above the fresh threshold means the band was charged.
                    JBLog.debug(logTag, "upand-5849 Battery ABBatteryInfo " + abBatteryInfo.voltage + " timestamp " + abBatteryInfo.date);
                    // The first reading at or above freshBatteryThreshold, for example 3.15
                    // against the default 3.1, is stored as the average voltage and ends the
                    // search. Lower readings are passed over.
                    if (abBatteryInfo.voltage >= freshBatteryThreshold)
                    {
                        BatteryChargeValue.storeAverageVoltage(abBatteryInfo.voltage);
                        return true;
                    }
                }
            }
        }

        // No qualifying restart with a fresh reading or an empty history was found.
        return false;
    }

    @Override
    public boolean startFirmwareUpdate(final File file) {
        // Staging needs a current user with an xid; nothing is claimed otherwise.
        if (User.getCurrent() == null || User.getCurrent().xid == null) {
            return false;
        }

        // Claims the static staging flag, so a call made while it is set returns false. Each early
        // exit below clears it again.
        synchronized (firmwareStaging) {
            if (firmwareStaging) {
                return false;
            } else {
                firmwareStaging = true;
            }
        }

        final ABWirelessDevice wirelessDevice = (ABWirelessDevice) ActiveBand.getInstance().getDevice(this.getBid());
        if (wirelessDevice == null) {
            JBLog.debug(logTag, "band pele stageFirmware cannot find wirelessDevice");
            firmwareStaging = false;
            return false;
        }

        // cannot continue if the battery is dying/critically low
        if (this.isBatteryLow()) {
            BandManager.getInstance().onBandEvent(BandManager.BandEvent.OTA_STAGE_BATTERY_TOO_LOW, this);

            firmwareStaging = false;
            return false;
        }

        // If readFile returns null, nothing is checked or downloaded, and the method falls through
        // to the final false with the flag cleared.
        final byte[] firmwareBytes = Utils.readFile(file);
        if (firmwareBytes != null) {
            // A package the device rejects is reported as check_package with the current stage
            // progress and raises OTA_STAGE_FAILED, then also reaches the final false.
            final ABDefs.ABResult result = wirelessDevice.quickCheckMxuPackage(firmwareBytes);
            if (result != ABDefs.ABResult.OK) {
                JBLog.debug(logTag, "band pele performFirmwareUpgrade mxu not verified by quickCheckMxuPackage");
                SystemEvent.didFailFirmwareTransfer("check_package", result.getResultCode(), (int) getFirmwareStageProgress());
                BandManager.getInstance().onBandEvent(BandManager.BandEvent.OTA_STAGE_FAILED, this);
            } else {
                // initiate download
                new Thread() {
                    @Override
                    public void run() {
                        JBLog.debug(logTag, "band pele performFirmwareUpgrade starting a new thread to downloadFirmwareFromMxuPackage");

                        // only one download is ever started
                        synchronized (firmwareDownloading) {
                            if (firmwareDownloading) {
                                return;
                            } else {
                                firmwareDownloading = true;
                            }
                        }

                        final ABDefs.ABResult result = wirelessDevice.downloadFirmwareFromMxuPackage(firmwareBytes);
                        // Both flags are cleared once the download returns, whatever its result,
                        // which lets a later staging start.
                        firmwareDownloading = false;
                        firmwareStaging = false;

                        JBLog.debug(logTag, "band pele performFirmwareUpgrade downloadFirmwareFromMxuPackage  result " + result);

                        // Only failure is reported here; a successful download raises no event
                        // from this class.
                        if (result != ABDefs.ABResult.OK) {
                            SystemEvent.didFailFirmwareTransfer("download_package", result.getResultCode(), (int) getFirmwareStageProgress());
                            BandManager.getInstance().onBandEvent(BandManager.BandEvent.OTA_STAGE_FAILED, BandPele.this);
                        }
                    }
                }.start();
                SystemEvent.didStartFirmwareStaging();
                BandManager.getInstance().onBandEvent(BandManager.BandEvent.OTA_STAGE_START, this);
                return true;
            }
        }

        firmwareStaging = false;
        return false;
    }

    @Override
    protected void setFirmwareStatus(NewFirmwareStatus status) {
        this.firmwareStatus = status;
    }

    /**
     * Without a device the status becomes UNAVAILABLE and no event is raised. Otherwise
     * OTA_UPGRADE_START is raised at once and activation runs on a new thread.
     */
    @Override
    public void cancelUpdate() {
        JBLog.debug(logTag, "band pele performFirmwareUpgrade start performFirmwareUpgrade");

        final ABWirelessDevice wirelessDevice = (ABWirelessDevice) ActiveBand.getInstance().getDevice(this.getBid());
        if (wirelessDevice == null) {
            this.setFirmwareStatus(NewFirmwareStatus.UNAVAILABLE);
            JBLog.debug(logTag, "band pele performFirmwareUpgrade cannot find wirelessDevice");
        } else {
            SystemEvent.didStartFirmwareUpgrade();
            BandManager.getInstance().onBandEvent(BandManager.BandEvent.OTA_UPGRADE_START, this);
            new Thread() {
                @Override
                public void run() {
                    final ABDefs.ABResult result = wirelessDevice.activateFirmware();
                    // The status becomes UNAVAILABLE after activation, whether it succeeded or
                    // failed, and before the outcome event fires.
                    setFirmwareStatus(NewFirmwareStatus.UNAVAILABLE);
                    if (result != ABDefs.ABResult.OK) {
                        SystemEvent.didFailFirmwareInstall("perform_update", result.getResultCode());
                        BandManager.getInstance().onBandEvent(BandManager.BandEvent.OTA_UPGRADE_FAILED, BandPele.this);
                    } else {
                        SystemEvent.didFinishFirmwareUpgrade();
                        BandManager.getInstance().onBandEvent(BandManager.BandEvent.OTA_UPGRADE_SUCCEEDED, BandPele.this);
                    }
                    JBLog.debug(logTag, "band pele performFirmwareUpgrade performFirmwareUpgrade result " + result);
                }
            }.start();
        }
    }

    @Override
    public byte[] getFirmwareBytes() {
        return null;
    }
}
