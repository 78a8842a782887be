/*
 * Connects a band of the Armstrong type to the ActiveBand singleton. Sync start, cancellation,
 * detection, reset and auto-sync are delegated to that singleton, while user binding, import and
 * deletion are inherited from BandMotionX. A sync start clears local state first and records
 * lastStepTime only when ActiveBand accepts it. setLedMode passes its argument to the synchronizer
 * as a limit on how many past days of data are synced.
 */
package com.pridarix.up.bands;

import android.app.Activity;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABSynchronizer;
import com.pridarix.ble.sparta.protocol.Heartrate;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Band;

public class BandArmstrong extends BandMotionX {

    private static final String logTag = BandArmstrong.class.getSimpleName();
    /**
     * Set to 10 in the constructor and read only by getBandVersionCode.
     */
    private final int syncLimitDays;

    protected BandArmstrong(Band band) {
        super(BandManager.BandType.Armstrong, band);
        syncLimitDays = 10;
    }

    public boolean startPairing(Activity context) {
        return ActiveBand.promptSoundEnhancerSettings(lastHeartRate, context);
    }

    @Override
    public boolean isReady() {
        return ActiveBand.getInstance().canStartSync();
    }

    @Override
    public void setSyncEnabled(boolean canSync) {
        // The flag switches ActiveBand's band detection on or off.
        ActiveBand.getInstance().setBandDetection( canSync );
    }

    @Override
    public boolean isCharging() {
        // Starts a sync without a full reset and returns whether it started.
        return startSync( false );
    }

    public boolean startSync( boolean fullReset ) {
        // resetState runs before the attempt, so local state is cleared even when ActiveBand
        // refuses to start.
        resetState();
        boolean result = false;
        if ( ActiveBand.getInstance().startSync( fullReset ) ) {
            // Stamped with wall-clock milliseconds only on a successful start.
            lastStepTime = System.currentTimeMillis();
            result = true;
        }
        return result;
    }

    @Override
    public boolean isSyncing() {
        // Calls resetBand on ActiveBand and returns its result, so each call triggers a band
        // reset.
        return ActiveBand.getInstance().resetBand();
    }

    @Override
    public boolean setConnected(boolean connected) {
        // Connecting waits for any running sync to be cancelled; disconnecting cancels without
        // waiting. Both paths return true.
        if (connected) {
            ActiveBand.getInstance().cancelSyncAndWait();
        } else {
            ActiveBand.getInstance().cancelSync();
        }
        return true;
    }

    @Override
    public boolean isActive() {
        return ActiveBand.getInstance().isInauguralDevice();
    }

    @Override
    public void setAutoSync( boolean enabled ) {
        ActiveBand.getInstance().setInauguralSyncStopped( enabled );
    }

    @Override
    public int getBandModel() {
        int battery = getBattery();
        // The clamp to 0..100 applies only to the threshold test, which gives -1 below 2.
        // Otherwise the unclamped battery gives (battery - 2) / 9, truncated: 2 gives 0, 47 gives
        // 5, 100 gives 10, and 150 would give 16.
        return Math.min( 100, Math.max( 0, battery ) ) < 2 ? -1 : (int)( (float)( battery - 2 ) / 9f );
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
        return syncLimitDays;
    }

    @Override
    public RecordingState readRecordingState() {
        return RecordingState.UNKNOWN;
    }

    @Override
    public boolean setRecordingState(RecordingState state) {
        return false;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    protected void onReconnect() {

    }

    @Override
    public boolean setLiveMode(boolean enabled) {
        return false;
    }

    @Override
    protected void setLedMode(int days) {
        ABDefs.ABResult abResult = ABSynchronizer.getSynchronizer().limitSyncDataToDaysPast(days);
        JBLog.debug(logTag, "limitSyncData > setting sync limit to %d, result : %s", days, abResult.toString());
    }

    /**
     * Static, so it needs no instance; returns the device count from ActiveBand's database.
     */
    public static int getActiveState() {
        return ActiveBand.getInstance().getTotalDevicesInDatabase();
    }
}
