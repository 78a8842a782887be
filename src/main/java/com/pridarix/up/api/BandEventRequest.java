/*
 * Posts band recording mode changes (entering or leaving sleep or stopwatch mode) to the band
 * events endpoint. The static helpers turn events into a BandEventRequest and enqueue it with no
 * result listener. Events come from two device sources, ABBandEvent for wireless bands and
 * DeviceManager events for a SpartaDevice, or the helper is called with a mode directly. When the
 * request runs, isProviderAvailable builds a POST carrying the mode's type code and the timestamp,
 * and parseBody reports success.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABDefs;
import com.pridarix.ble.common.DeviceManager;
import com.pridarix.ble.common.PridarixDevice;
import com.pridarix.ble.sparta.SpartaDevice;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BandEventRequest extends ArmstrongRequest<Boolean> {
    /**
     * Declaration order is part of the wire format: ordinal plus one is sent as "type", so
     * EnterSleepMode is 1, ExitSleepMode 2, EnterStopwatchMode 3 and ExitStopwatchMode 4.
     * Reordering or inserting constants changes what the server receives.
     */
    public static enum BandRecordingMode {
        EnterSleepMode, ExitSleepMode, EnterStopwatchMode, ExitStopwatchMode
    }

    private final BandRecordingMode mode;
    /**
     * Sent as "time_created". requestRecordingMode supplies whole seconds since the epoch, while
     * the band helpers pass whatever time the device reports.
     */
    private final long timestamp;

    /**
     * The listener may be null, and every static helper below passes null, so their outcomes are
     * reported to no one.
     */
    public BandEventRequest(Context context, BandRecordingMode mode, long timestamp,
            ArmstrongTask.OnTaskResultListener<Boolean> onResultListener) {
        super(context, 0, onResultListener);
        this.mode = mode;
        this.timestamp = timestamp;
    }

    @Override
    protected boolean isProviderAvailable() {
        // When the base check fails, nothing is configured and false stops the request; otherwise
        // apiRequest is filled in and true lets it be sent.
        if (!super.isProviderAvailable()) return false;

        JBLog.debug("ArmstrongTask", "BandEventRequest > " + mode.name());

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Example: ExitStopwatchMode has ordinal 3, so "type" is sent as "4".
        params.add(new BasicNameValuePair("type", Integer.toString(mode.ordinal() + 1)));
        params.add(new BasicNameValuePair("time_created", Long.toString(timestamp)));

        description = NudgeUrl.getBandEventsUrl();
        apiRequest.withPostParams(params);
        apiRequest.withUrl(description);
        apiRequest.withMethod("POST");
        apiRequest.withNoCache();
        return true;
    }

    @Override
    protected boolean parseBody(String jsonString) {
        // The body is never inspected; reaching parseBody counts as success, even for an empty
        // body.
        setResult(true);
        return true;
    }

    // Pridarix Band events

    public static void startBandRecording(ABBandEvent event) {
        // Only wireless bands are forwarded, and only SLEEP and WORKOUT recording types map to a
        // mode; anything else is dropped. param1 must hold an ABRecordingType here or the cast
        // throws.
        if (event.device.type() == ABDefs.ABDeviceType.WIRELESS) {
            final Context applicationContext = ArmstrongApplication.getInstance();
            final ABDefs.ABRecordingType type = (ABDefs.ABRecordingType) event.param1;
            if (type == ABDefs.ABRecordingType.SLEEP) {
                BandRecordingMode mode = BandRecordingMode.EnterSleepMode;
                new BandEventRequest(applicationContext, mode, (long) event.timestamp, null).enqueue();
            } else if (type == ABDefs.ABRecordingType.WORKOUT) {
                BandRecordingMode mode = BandRecordingMode.EnterStopwatchMode;
                new BandEventRequest(applicationContext, mode, (long) event.timestamp, null).enqueue();
            }
        }
    }

    /**
     * Mirrors startBandRecording with the exit modes: SLEEP gives ExitSleepMode and WORKOUT gives
     * ExitStopwatchMode.
     */
    public static void stopBandRecording(ABBandEvent event) {
        if (event.device.type() == ABDefs.ABDeviceType.WIRELESS) {
            final Context applicationContext = ArmstrongApplication.getInstance();
            final ABDefs.ABRecordingType type = (ABDefs.ABRecordingType) event.param1;
            if (type == ABDefs.ABRecordingType.SLEEP) {
                BandRecordingMode mode = BandRecordingMode.ExitSleepMode;
                new BandEventRequest(applicationContext, mode, (long) event.timestamp, null).enqueue();
            } else if (type == ABDefs.ABRecordingType.WORKOUT) {
                BandRecordingMode mode = BandRecordingMode.ExitStopwatchMode;
                new BandEventRequest(applicationContext, mode, (long) event.timestamp, null).enqueue();
            }
        }
    }

    /**
     * Only SpartaDevice instances are handled, and the time comes from the device's getEventTime
     * rather than from the event. Only the two start events map to a mode; every other event falls
     * to default and sends nothing.
     */
    public static void startSpartaRecording(DeviceManager.DeviceEvent deviceEvent, PridarixDevice device) {
        if (device instanceof SpartaDevice) {
            final Context applicationContext = ArmstrongApplication.getInstance();
            final SpartaDevice spartaDevice = (SpartaDevice) device;
            switch (deviceEvent) {
            case BAND_EVENT_START_SLEEP:
                BandRecordingMode mode = BandRecordingMode.EnterSleepMode;
                new BandEventRequest(applicationContext, mode, spartaDevice.getEventTime(), null).enqueue();
                break;
            case BAND_EVENT_START_ACTIVITY:
                // Reuses the variable declared under the previous case label, which compiles
                // because all cases of a switch share one scope.
                mode = BandRecordingMode.EnterStopwatchMode;
                new BandEventRequest(applicationContext, mode, spartaDevice.getEventTime(), null).enqueue();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Counterpart of startSpartaRecording for the two stop events; start events and others are
     * ignored here.
     */
    public static void stopSpartaRecording(DeviceManager.DeviceEvent deviceEvent, PridarixDevice device) {
        if (device instanceof SpartaDevice) {
            final Context applicationContext = ArmstrongApplication.getInstance();
            final SpartaDevice spartaDevice = (SpartaDevice) device;
            switch (deviceEvent) {
            case BAND_EVENT_STOP_SLEEP:
                BandRecordingMode mode = BandRecordingMode.ExitSleepMode;
                new BandEventRequest(applicationContext, mode, spartaDevice.getEventTime(), null).enqueue();
                break;
            case BAND_EVENT_STOP_ACTIVITY:
                mode = BandRecordingMode.ExitStopwatchMode;
                new BandEventRequest(applicationContext, mode, spartaDevice.getEventTime(), null).enqueue();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Stamps the request with the current time in whole seconds; for example 12,345 ms becomes 12
     * through integer division.
     */
    public static void requestRecordingMode(BandRecordingMode mode) {
        new BandEventRequest(ArmstrongApplication.getInstance(), mode,
                System.currentTimeMillis() / 1000, null).enqueue();
    }

}
