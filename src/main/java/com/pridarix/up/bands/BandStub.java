/*
 * Placeholder JBand with no band behind it. Its overrides return false, 0, null or UNKNOWN, or do
 * nothing, and none of them reaches a device.
 */
package com.pridarix.up.bands;

import com.pridarix.ble.sparta.protocol.Heartrate;
import com.pridarix.up.datamodel.User;

import java.io.File;

/**
 * Null place-holder
 */
class BandStub extends JBand {


    public BandStub() {
        // JBand receives BandType.Default and a null band, so any inherited code that reads the
        // band sees null.
        super(BandManager.BandType.Default, null);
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
        return false;
    }

    @Override
    public void setSyncEnabled(boolean enable) {
    }

    @Override
    public boolean isCharging() {
        return false;
    }

    @Override
    public boolean setConnected(boolean on) {
        return false;
    }

    @Override
    public boolean isSyncing() {
        return false;
    }

    @Override
    protected boolean disownBand() {
        return false;
    }

    @Override
    public void setAutoSync(boolean syncAutomatically) {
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
    public int getBandModel() {
        // 0 is also the lowest battery bucket in BandPottier's scales.
        return 0;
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
        // Returns UNKNOWN rather than IDLE, so a placeholder never reads as an idle band.
        return RecordingState.UNKNOWN;
    }

    @Override
    protected void onReset() {
    }

    @Override
    public boolean setLiveMode(boolean mode) {
        return false;
    }

    @Override
    public boolean setRecordingState(RecordingState desired) {
        // Refuses every desired state, including IDLE.
        return false;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean startFirmwareUpdate(File file) {
        // The update is refused without touching the file.
        return false;
    }

    @Override
    public String getDeviceName() {
        return null;
    }

    @Override
    protected void onReconnect() {
    }

    @Override
    protected void setLedMode(int ledMode) {
    }
}
