/*
 * Adapts a wearable link, reached through the JBWear singleton, to the JBand contract that
 * BandManager drives. The constructor registers the instance on JBWear as both a state listener
 * and a sync-progress listener. Those callbacks turn wear state changes and progress values into
 * SYNC_START, SYNC_SUCCEEDED and SYNC_PROGRESS band events. Settings meant for the wearable go
 * through the shared WearableSettings object in a fixed order: change, save, then sendSettings.
 * Most other overrides return fixed values such as false, 0, null or IDLE, or have empty bodies.
 */
package com.pridarix.up.bands;

import com.pridarix.ble.sparta.protocol.Heartrate;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.wearlink.wearmodel.WearableSettings;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.User;

import java.io.File;

public class BandAndroidWear extends JBand implements BandManager.OnBandEventsImportListener, JBWear.StateListener, JBWear.SyncProgressListener {
    public static final String logTag = BandAndroidWear.class.getSimpleName();
    /**
     * Last progress value reported by JBWear. onSyncProgress writes it before raising
     * SYNC_PROGRESS, so handlers of that event run after the update.
     */
    private float syncProgress;

    /**
     * Registers with JBWear inside the constructor, so wear callbacks can reach this instance as
     * soon as it is built.
     */
    protected BandAndroidWear(Band band) {
        super(BandManager.BandType.Android_wear, band);
        JBLog.debug(logTag, "wear BandAndroidWear constructor");
        JBWear.getInstance().addStateListener((JBWear.StateListener)this);
        JBWear.getInstance().addSyncProgressListener((JBWear.SyncProgressListener)this);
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
        // Readiness is whatever JBWear reports; no local state is consulted.
        return JBWear.getInstance().isReady();
    }

    @Override
    public void setSyncEnabled(boolean b) {
        // The enable flag is passed straight through as the wearable's active flag.
        JBWear.getInstance().updateAndroidWearActive(b);
    }

    @Override
    public boolean isCharging() {
        // Returns the outcome of asking JBWear to start a sync. SYNC_START reaches BandManager
        // later through onWearStateChanged, not from here.
        return JBWear.getInstance().startSync();
    }

    @Override
    public boolean setConnected(final boolean isConnected) {
        // The connection flag is ignored. The call only asks JBWear to reset its state if busy and
        // returns that result, exactly as isSyncing does.
        return JBWear.getInstance().resetStateIfBusy();
    }

    @Override
    public boolean isSyncing() {
        return JBWear.getInstance().resetStateIfBusy();
    }

    @Override
    protected boolean disownBand() {
        // Clears the bound user id, saves the settings, then sends them, the same save-then-send
        // order bindUser uses. Returns true whatever sendSettings does.
        final WearableSettings settings = WearableSettings.getInstance(ArmstrongApplication.getInstance());
        settings.setUserXid((String)null);
        settings.save(ArmstrongApplication.getInstance());
        JBWear.getInstance().sendSettings();
        return true;
    }

    @Override
    public void setAutoSync(boolean b) {

    }

    @Override
    public boolean bindUser(final User user) {
        // Pushes the step goal only when it differs from the stored one. For example, a stored
        // 10000 and a user goal of 12000 triggers set, save and send, while equal values send
        // nothing. Every path returns false, including after a push.
        boolean result = false;
        final WearableSettings settings = WearableSettings.getInstance(ArmstrongApplication.getInstance());
        // A user without goals, or without a move goal, leaves the settings untouched.
        if (user.up_goals() != null && user.up_goals().move != null) {
            if (settings.getStepGoal() != user.up_goals().move.steps) {
                settings.setStepGoal(user.up_goals().move.steps);
                settings.save(ArmstrongApplication.getInstance());
                JBWear.getInstance().sendSettings();
                result = false;
            }
        }
        return result;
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
    public JBand.RecordingState readRecordingState() {
        return JBand.RecordingState.IDLE;
    }

    @Override
    protected void onReset() {
        JBLog.debug(logTag, "wear band android importData start");
        // DATA_IMPORT_START is raised before and DATA_IMPORT_END after importData runs, on the calling thread.
        BandManager.getInstance().onBandEvent(BandManager.BandEvent.DATA_IMPORT_START, this);
        // This band's whole import is saving the background workout. It runs synchronously between
        // the two events, unlike BandMotionX, which imports on its own thread.
        JBWear.getInstance().saveBackgroundWorkout();
        BandManager.getInstance().onBandEvent(BandManager.BandEvent.DATA_IMPORT_END, this);
        JBLog.debug(logTag, "wear band android importData end");
    }

    @Override
    public boolean setLiveMode(boolean enabled) {
        return false;
    }

    @Override
    public boolean setRecordingState(JBand.RecordingState state) {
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
    protected void setLedMode(int days) {

    }

    @Override
    public void onImportProgress(float value) {

    }

    @Override
    public boolean startFirmwareUpdate(final File file) {
        return false;
    }

    @Override
    public String getDeviceName() {
        return null;
    }

    @Override
    public void onWearStateChanged(final JBWear.WearState oldWearState, final JBWear.WearState newWearState) {
        if (oldWearState == JBWear.WearState.STATE_NORMAL && newWearState == JBWear.WearState.STATE_SYN_START) {
            JBLog.debug(logTag, "wear band android onStateChanged from normal to sync start");
            BandManager.getInstance().onBandEvent(BandManager.BandEvent.SYNC_START, this);
        } else if (oldWearState != JBWear.WearState.STATE_NORMAL && newWearState == JBWear.WearState.STATE_NORMAL) {
            JBLog.debug(logTag, "wear band android onStateChanged from receiving steps to normal");
            BandManager.getInstance().onBandEvent(BandManager.BandEvent.SYNC_SUCCEEDED, this);
        }
    }

    @Override
    public void onSyncProgress(final float progress) {
        this.syncProgress = progress;
        BandManager.getInstance().onBandEvent(BandManager.BandEvent.SYNC_PROGRESS, this);
    }
}
