/*
 * Abstract base for bands served by the ActiveBand library. User binding and the model, color and
 * protocol lookups go through ActiveBand's static helpers, keyed by the band's bid. onReset loads
 * all band events on a new thread, giving the load this instance as its import listener and
 * framing it with DATA_IMPORT_START and DATA_IMPORT_END. onImportProgress stores each progress
 * value and raises DATA_IMPORT_PROGRESS. Deleting the band removes its device record from the
 * ActiveBand database.
 */
package com.pridarix.up.bands;

import com.telnonex.activeband.ABDatabase;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.SleepRecovery;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.User;

import java.io.File;

public abstract class BandMotionX extends JBand implements BandManager.OnBandEventsImportListener {

    private final static String logTag = "BandeletedMotionX";

    protected BandMotionX(BandManager.BandType bandType, Band band) {
        super(bandType, band);
    }

    @Override
    public boolean bindUser(User user) {
        return ActiveBand.setBandUserProfile(user);
    }

    @Override
    public boolean pairWithUser(User user) {
        return ActiveBand.setBandActiveAlert(user);
    }

    @Override
    public boolean isPairedWith(User user) {
        return ActiveBand.setBandAlarms(user);
    }

    @Override
    public boolean unbindUser(User user) {
        return ActiveBand.setBandPowerNap(user);
    }

    @Override
    public int getProtocolVersion() {
        return ActiveBand.parseModelCode(band.bid);
    }

    @Override
    public String getModelName() {
        return ActiveBand.getModelName( band.bid );
    }

    @Override
    public String getHardwareRevision() {
        return ActiveBand.getColorName(band.bid);
    }

    @Override
    public String getDeviceName() {
        // Reads lastHeartRate as an ABResult code and returns that result's name.
        return ABDefs.ABResult.fromValue(lastHeartRate).name();
    }

    @Override
    protected void onReset() {
        // Captured so that the Runnable passes the band, not itself, as the event source and
        // import listener.
        final BandMotionX self = this;
        // Runs on a new thread, so onReset returns at once, and the START and END events are
        // raised from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BandManager.getInstance().onBandEvent(BandManager.BandEvent.DATA_IMPORT_START, self);
                ActiveBand.getInstance().loadAllBandEvents(self);
                BandManager.getInstance().onBandEvent(BandManager.BandEvent.DATA_IMPORT_END, self);
            }
        }).start();
    }

    @Override
    protected boolean disownBand() {
        // The device record is looked up by bid and handed to deleteDevice; only an OK result
        // counts as success.
        final ABDevice currentDevice = ActiveBand.getInstance().getDevice(band.bid);
        final ABDefs.ABResult result = ABDatabase.database().deleteDevice(currentDevice);
        JBLog.debug(logTag, "delete > " + result.name());
        return result == ABDefs.ABResult.OK;
    }

    @Override
    public void onImportProgress(float value) {
        // Progress is kept in the inherited calories field before the event fires, so handlers can
        // read it.
        calories = value;
        BandManager.getInstance().onBandEvent(BandManager.BandEvent.DATA_IMPORT_PROGRESS, this);
    }

    @Override
    public boolean startFirmwareUpdate(File file) {
        return false;
    }

    @Override
    public SleepSession createSleepSession(SleepRecovery recovery, boolean noRecover) {
        // The noRecover flag is not used; the session is built from the recovery alone.
        return ActiveBand.createSleepSessionFromRecovery( recovery );
    }
}
