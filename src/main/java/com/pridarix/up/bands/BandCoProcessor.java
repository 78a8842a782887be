/*
 * Treats the phone's own step-counter sensor as a band. setRecordingState registers a step-counter
 * listener and marks recording. isBusy reverses that: it unregisters the listener, detaches the
 * bandless step collector and turns off the user's motion sensor setting. While live steps are
 * enabled, each step-counter event builds a new LiveStep from the previous one and raises
 * LIVE_STEP. isSyncing, disownBand and onReconnect all stop recording through isBusy, and the
 * battery level comes from the sticky battery broadcast.
 */
package com.pridarix.up.bands;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;

import com.pridarix.ble.sparta.protocol.Heartrate;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.bandless.BandlessStepCollector;
import com.pridarix.up.datamodel.ApplicationSettings;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.User;

import java.io.File;

public class BandCoProcessor extends JBand {

    private static final String logTag = BandCoProcessor.class.getSimpleName();

    /**
     * True from a successful setRecordingState until the next isBusy. It guards both methods
     * against running twice.
     */
    private boolean recording;
    /**
     * The recording kind reported while recording is true. It starts as WORKOUT and changes only
     * on a successful setRecordingState.
     */
    private RecordingState recordingState = RecordingState.WORKOUT;
    /**
     * Gates LIVE_STEP events only. The sensor listener stays registered while recording whatever
     * this flag says.
     */
    private boolean liveStepsEnabled = false;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events are dropped unless live steps are enabled, even while recording.
            if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER && liveStepsEnabled) {
                // The previous liveStep is passed in with the event, and the field is replaced
                // before LIVE_STEP fires, so handlers read the new value.
                liveStep = new LiveStep(event, liveStep) ;
                BandManager.getInstance().onBandEvent(BandManager.BandEvent.LIVE_STEP, BandCoProcessor.this);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Application context taken when the instance is created; used for the sensor service and the
     * battery broadcast lookup.
     */
    private final Context context = ArmstrongApplication.getInstance().getApplicationContext();

    protected BandCoProcessor(Band band) {
        super(BandManager.BandType.Android_coprocessor, band);
        assignCurrentUser();
    }

    @Override
    public int getProtocolVersion() {
        return 0;
    }

    @Override
    public String getModelName() {
        return null;
    }

    @Override
    public String getHardwareRevision() {
        return null;
    }

    @Override
    public boolean isReady() {
        // Readiness comes from BandManager's coprocessor pairing availability.
        return BandManager.getInstance().isCoprocessorPairingAvailable();
    }

    @Override
    public void setSyncEnabled(boolean canSync) {

    }

    @Override
    public boolean isCharging() {
        return false;
    }

    @Override
    public boolean setConnected(boolean connected) {
        return false;
    }

    @Override
    public boolean isSyncing() {
        // Stops any recording through isBusy and reports success whether or not anything was
        // recording.
        JBLog.debug(logTag, "reset()");
        isBusy();
        return true;
    }

    @Override
    protected boolean disownBand() {
        // Stops recording the same way isSyncing does, but returns false.
        JBLog.debug(logTag, "delete()");
        isBusy();
        return false;
    }

    @Override
    public void setAutoSync(boolean autoSync) {

    }

    @Override
    public boolean bindUser(User user) {
        return false;
    }

    @Override
    public boolean pairWithUser(User user) {
        return false;
    }

    @Override
    public boolean isPairedWith(User user) {
        return false;
    }

    @Override
    public boolean unbindUser(User user) {
        return false;
    }

    @Override
    public int getBattery() {
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
        // intent without installing a receiver.
        Intent batteryStatus = context.registerReceiver(null, intentFilter);
        final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        // Level 45 of scale 100 gives 45, and level 9 of scale 10 gives 90. A missing extra yields
        // its -1 default in the division: level 50 with scale -1 gives -5000.
        final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // battery level as a percentage
        return (int) (level * 100 / (float) scale);
    }

    @Override
    public int getBandModel() {
        return -1;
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
        return 0;
    }

    @Override
    public RecordingState readRecordingState() {
        // Reports the stored kind only while recording and IDLE otherwise, even though
        // recordingState keeps its last value.
        return recording ? recordingState : RecordingState.IDLE;
    }

    @Override
    protected void onReset() {

    }

    @Override
    public boolean setLiveMode(boolean enabled) {
        // Only flips the event gate without touching the sensor registration, and always returns
        // true.
        liveStepsEnabled = enabled;
        return true;
    }

    @Override
    public boolean setRecordingState(RecordingState state) {
        // Starts only when not already recording and only for TIMED_STEP or WORKOUT. Any other
        // state, or a second call while recording, returns false and changes nothing.
        if ((!recording) && (state == RecordingState.TIMED_STEP || state == RecordingState.WORKOUT)) {
            final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            // SENSOR_DELAY_UI with a maximum report latency of 0 asks for events without batching.
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI, 0);
            recording = true;
            recordingState = state;
            return true;
        }
        return false;
    }

    @Override
    public boolean isBusy() {
        JBLog.debug(logTag, "stopRecording for BandLess");
        // Returns true only when recording was active, after unregistering the listener and
        // clearing the flag.
        if (recording) {
            final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(sensorListener);
            recording = false;
            final BandlessStepCollector bandlessStepCollector = BandlessStepCollector.getInstance();
            // The collector may be absent, so deregistration is skipped when getInstance returns
            // null.
            if (bandlessStepCollector != null) {
                bandlessStepCollector.deregisterBandListener();
            }
            final ApplicationSettings settings = ApplicationSettings.getEvent(User.getCurrent().xid);
            // The current user's motion sensor setting is turned off and saved only when it was
            // on, which avoids an extra save.
            if (settings.motion_sensor_setting) {
                settings.motion_sensor_setting = false;
                settings.save();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onReconnect() {
        JBLog.debug(logTag, "releaseDevice()");
        // Releasing the device amounts to stopping any recording.
        isBusy();
    }

    @Override
    protected void setLedMode(final int mode) {

    }

    @Override
    public boolean startFirmwareUpdate(File file) {
        return false;
    }

    @Override
    public String getDeviceName() {
        return null;
    }
}
