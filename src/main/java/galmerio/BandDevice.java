/*
 * Wraps one band's session from BandSessionManager and exposes that band's state, settings and
 * commands. Wrappers are kept in a static registry, so acquire and find reuse an existing wrapper
 * whose band record id matches before building a new one. Each new wrapper registers itself as the
 * session's listener, and session events come back through onBandEvent to the inherited listener.
 * After onSessionAdded the session is null and the band record is a fresh Generator. From then on,
 * the guarded queries return false, -1 or null, and the guarded commands return UN_INIT_ERR.
 */
package galmerio;

import com.telnonex.activeband.ABBandEvent;
import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDefs.ABBandEventCode;
import com.telnonex.activeband.ABDefs.ABRecordingType;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDefs.ABSyncInterval;
import com.telnonex.activeband.ABDiagnostics;
import com.telnonex.activeband.ABHand;
import com.telnonex.activeband.ABRecording;
import com.telnonex.activeband.ABSynchronizer;
import com.telnonex.activeband.ABWirelessDevice;
import com.telnonex.bandito.ActiveBandDatabaseImpl;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.BandSessionManager;
import com.telnonex.synchromesh.BandSession;
import com.telnonex.synchromesh.SynchromeshListener;

import java.util.ArrayList;
import java.util.Iterator;

public class BandDevice
    extends DeviceAdapter
    implements ABWirelessDevice,

        SynchromeshListener
{
    private final static Logger log = Logger.forClass(BandDevice.class);

    /**
     * Registry of live wrappers, in creation order. Every access synchronizes on the list itself.
     */
    private static final ArrayList instances = new ArrayList();

    /**
     * The per-band session that does all the work. It becomes null once onSessionAdded runs.
     */
    private BandSession synchronizer;

    private BandDevice(Generator bandRecord, BandConnection config){
        this(bandRecord, config, false);
    }

    /**
     * When newAd is true, a fresh ad session is created; otherwise the manager's existing session
     * for this record is reused. The listener is registered before the device config is applied.
     * The wrapper joins the registry last, under the registry lock, which the Java monitor lets
     * the same thread take again when acquire or find calls in here.
     */
    private BandDevice(Generator bandRecord, BandConnection config, boolean newAd)
    {
        super(bandRecord, ActiveBandDatabaseImpl.getInstance());
        if (newAd) {
            synchronizer = BandSessionManager.getInstance().createAdSession(bandRecord);
        }else{
            synchronizer = BandSessionManager.getInstance().getOrCreateSession(bandRecord);
        }
        // The session's record replaces the one passed in, so registry lookups compare ids against
        // the session's record.
        this.bandRecord = synchronizer.getBandRecord();
         synchronizer.registerListener(this);
        applyConfig(config);
        //keep a list of open ones
        synchronized (instances) {
            instances.add(this);
        }
    }

    /**
     * A null config leaves the session's device as it was. acquire calls this again on reuse, so
     * the most recent non-null template is the one in effect.
     */
    private void applyConfig(BandConnection config) {
        if (config!=null) {
            if (config.getAddress().length()==0) {
            }
            synchronizer.setDevice(config);
        }
    }

    /**
     * Like the state queries that follow, this delegates to the session and gives false when no
     * session is attached.
     */
    public boolean connecting(){
        return synchronizer == null? false: synchronizer.isConnecting();
    }

    public boolean connected(){
        return synchronizer == null? false: synchronizer.isRetryPending();
    }

    public boolean resetting(){
        return synchronizer == null? false: synchronizer.isResetting();
    }

    public boolean syncEnabled(){
        return synchronizer == null? false: synchronizer.isSyncActive();
    }

    public boolean syncing(){
        return synchronizer == null? false: synchronizer.isSyncing();
    }

    public boolean sendingMxu(){
        return synchronizer == null? false: synchronizer.isFirmwareBusy();
    }

    public boolean hasMxu(){
        return synchronizer == null? false: synchronizer.hasFullFirmware();
    }

    public boolean needsMxu(){
        return synchronizer == null? false: synchronizer.isHsmBusy();
    }

    public boolean diagnosticMode(){
        return synchronizer == null? false: synchronizer.isConnected();
    }

    public boolean liveStepsMode(){
        return synchronizer == null? false: synchronizer.isStatusActive();
    }

    public boolean vibrateOnLoss(){
        return synchronizer == null? false: synchronizer.isLiveStepsEnabled();
    }

    /**
     * Returns -1 with no session, which keeps "unknown" apart from a real 0 percent.
     */
    public int syncPercentDone(){
        return synchronizer == null? -1:synchronizer.getSyncProgress();
    }

    public int mxuPercentDone(){
        return synchronizer == null? -1: synchronizer.getFirmwareProgress();
    }

    public void setVibrateOnLoss(boolean vibe){
        if (synchronizer != null) {
            synchronizer.setLiveStepsEnabled(vibe);
        }
    }

    public ABRecordingType recordingInProgress(){
        return synchronizer == null? null:synchronizer.getRecordingType();
    }

    /**
     * Returns an empty string when no session is attached.
     */
    public String uuid(){
        return synchronizer!=null ? synchronizer.getDevice().getAddress():new String();
    }

    public void setAdvertisedName(String name){
    }

    public boolean supportsDownloadAndActivate() {
        if (bandRecord!=null && !bandRecord.isDefined());
        // True only for a defined record whose DFU flavor is SYNC_PROTO_DOWNLOAD_AND_ACTIVATE. The
        // firmware download and activate methods check this before doing anything.
        return bandRecord != null && bandRecord.isDefined() && bandRecord.getDfuFlavor() == SyncProtocol.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE;
    }

    public ABDiagnostics diagnostics(){
        return synchronizer == null? null: synchronizer.runDiagnostics();
    }

    public ABResult beginHandAlignment() {
        // The session's raw error code is mapped to an ABResult by getResultForError.
        return  synchronizer == null? ABResult.UN_INIT_ERR:ABResult.getResultForError(synchronizer.readStatus());
    }

    public ABResult adjustHandAlignmentBySteps(ABHand hand, byte steps) {
        return  synchronizer == null? ABResult.UN_INIT_ERR:ABResult.getResultForError(synchronizer.readHandData(hand,steps));
    }

    /**
     * Converts degrees to motor steps using steps per full turn: 180 for MINUTE and PROGRESS, 120
     * for HOUR and DAY. Integer division truncates toward zero. For example, MINUTE at 90 degrees
     * gives 180*90/360 = 45 steps, and HOUR at 2 degrees gives 240/360 = 0, which is rejected. Any
     * other hand returns PARAM_ERR.
     */
    public ABResult adjustHandAlignmentByDegrees(ABHand hand, int degrees) {
        int divisor;
        byte stepDelta;
        if (synchronizer == null) return  ABResult.UN_INIT_ERR;
        switch (hand) {
            case MINUTE:
            case PROGRESS:
                divisor = 180;
                break;
            case HOUR:
            case DAY:
                divisor = 120;
                break;
            default: return ABResult.PARAM_ERR;
        }
        int steps = divisor * degrees/360;
        // A movement smaller than one step is rejected instead of being sent as zero.
        if (steps == 0) return ABResult.PARAM_ERR;
        // The step count must fit in a signed byte. MINUTE at 270 degrees gives 135, which is over
        // 127, so it returns PARAM_ERR.
        if (steps >= Byte.MIN_VALUE && steps <= Byte.MAX_VALUE) {
            stepDelta = (byte) steps;
            return ABResult.getResultForError(synchronizer.readHandData(hand, stepDelta));
        } else return ABResult.PARAM_ERR;
    }

    public ABResult saveHandAlignment() {
        return  synchronizer == null? ABResult.UN_INIT_ERR:ABResult.getResultForError(synchronizer.readDeviceInfo());
    }

    /**
     * Scans the registry under its lock. On an id match it applies the template and returns the
     * existing wrapper; otherwise it builds a new one, which adds itself to the registry.
     */
    public static BandDevice acquire(Generator band, BandConnection template)
    {
        synchronized (instances){
            for(Iterator iterator=instances.iterator();iterator.hasNext();){
                BandDevice d = (BandDevice)iterator.next();
                if (d.bandRecord.getId() == band.getId()) {
                    d.applyConfig(template);
                    return d;
                }
            }
            return  new BandDevice(band, template);
        }
    }

    /**
     * Same lookup as acquire. A miss builds a wrapper with a null config, so no device is set on
     * the session.
     */
    public static BandDevice find(Generator band)
    {
        synchronized (instances){
            for(Iterator iterator=instances.iterator();iterator.hasNext();){
                BandDevice d = (BandDevice)iterator.next();
                if (d.bandRecord.getId() == band.getId()) {
                    return d;
                }
            }
            return  new BandDevice(band, null);
        }
    }

    /**
     * Skips the registry lookup and always opens a new ad session. The wrapper is still added to
     * the registry, so a later lookup with the same id returns whichever matching wrapper comes
     * first.
     */
    public static BandDevice createNew(Generator band, BandConnection template)
    {
        return new BandDevice(band, template, true);
    }

    /**
     * Only empties the registry. Existing wrappers keep their sessions, so later lookups build new
     * wrappers.
     */
    public static void clearAll()
    {
        synchronized (instances){
            instances.clear();
        }
    }

    @Override
    public void onBandEvent(BandSession sender, ABBandEventCode code, Object ... payload)
    {
        // Only the first two payload items are forwarded; a missing one becomes null and any
        // further items are dropped.
        if (listener!=null) {
            Object arg1 = payload.length > 0 ? payload[0]:null;
            Object arg2 = payload.length > 1 ? payload[1]:null;
            listener.bandEvent(ABBandEvent.createWithEvent(code, this, arg1, arg2));
        }
    }

    @Override
    public void onSessionAdded(BandSession band)
    {
        if (synchronizer != band) {
        }
        // Whatever session is passed in, this wrapper detaches from its own session and replaces
        // its record with a new empty Generator.
        synchronizer = null;
        bandRecord = new Generator();
    }

    public ABDefs.ABResult setSleepMeasurementSite(ABDefs.ABSleepMeasurementSite site) {
        ABDefs.ABResult result = super.setSleepMeasurementSite(site);
        // A sync is requested only if the superclass stored the site successfully.
        if (result == ABDefs.ABResult.OK && synchronizer != null) {
            synchronizer.requestSync();
        }
        return result;
    }

    public void sync()
    {
        if (synchronizer!=null) synchronizer.requestSync();
    }

    public void requestRefresh()
    {
        if (synchronizer!=null) synchronizer.runSyncCycle();
    }

    /**
     * Persists the hidden flag on the band record through the Generator repository before acting
     * on the session. Enabling clears the flag and starts a scan; disabling sets it and
     * disconnects. The record is saved even when no session is attached.
     */
    public void setSyncEnabled(boolean enable)
    {
        if (enable) {
            Generator proxy = bandRecord;
            proxy.clearFlagHidden();
            ActiveBandDatabaseImpl.getInstance().getDatabase().getGeneratorRepository().save(proxy);
            if (synchronizer!=null) synchronizer.startScan();
        }else{
            Generator proxy = bandRecord;
            proxy.setFlagHidden();
            ActiveBandDatabaseImpl.getInstance().getDatabase().getGeneratorRepository().save(proxy);
            if (synchronizer!=null) synchronizer.disconnectBand();
        }
    }

    public ABResult resetBandDeleteDevice()
    {
        return synchronizer == null? ABResult.UN_INIT_ERR:synchronizer.commitRecord();
    }

    public ABResult resetBand()
    {
        return synchronizer == null? ABResult.UN_INIT_ERR:synchronizer.checkCommReady();
    }

    public ABResult startRecordingOfType(ABRecordingType type)
    {
        return synchronizer == null? ABResult.UN_INIT_ERR:synchronizer.startRecording(type);
    }

    public ABResult stopRecording()
    {
        return synchronizer == null? ABResult.UN_INIT_ERR:synchronizer.stopRecording();
    }

    public ABResult enableLiveStepData(boolean enable)
    {
        return synchronizer == null? ABResult.UN_INIT_ERR:synchronizer.enableLiveSteps(enable);
    }

    public ABResult limitSyncDataToDaysPast(int days)
    {
        return synchronizer == null? ABResult.UN_INIT_ERR:synchronizer.setSyncMode(days);
    }

    public ABResult playUserAlert(int index)
    {
        if (synchronizer != null) {
            // Only indices below 10 reach the session; all others give PARAM_ERR.
            if (index < 10) return synchronizer.scheduleAlarm(index);
            else return ABResult.PARAM_ERR;
        } else return ABResult.UN_INIT_ERR;
    }

    public ABResult dismissAlarmWithSnooze(boolean snooze)
    {
        return synchronizer == null? ABResult.UN_INIT_ERR:synchronizer.dismissAlarm(snooze);
    }

    public ABResult downloadFirmwareFromMxuPackage(byte[] proprietaryMxuFileBytes) {
        // A band that does not support download-and-activate gets UNSUPPORTED_DEVICE before the
        // byte array is even looked at.
        if (!supportsDownloadAndActivate()) return ABResult.UNSUPPORTED_DEVICE;
        // Passing null means cancel: the firmware update in progress is aborted and OK is
        // returned.
        if (proprietaryMxuFileBytes == null) {
            synchronizer.abortFirmwareUpdate();
            return ABResult.OK; //cancel straight away
        }
        return synchronizer.downloadFirmware(proprietaryMxuFileBytes);
    }


    public ABResult activateFirmware() {
        return  supportsDownloadAndActivate() ? synchronizer.resyncNow(): ABResult.UNSUPPORTED_DEVICE;
    }

    public ABResult updateDeviceWithMxuPackage(byte[] sendCommand) {
        return synchronizer.sendCommand(sendCommand);
    }

    /**
     * The interval is static on ABSynchronizer, so it applies to every band, not only this one.
     */
    public void setBackgroundSyncInterval(ABSyncInterval interval) {
        ABSynchronizer.setBackgroundSyncInterval(interval);
    }

    public ABSyncInterval backgroundSyncInterval() {
        return ABSynchronizer.backgroundSyncInterval();
    }

    public ABResult setMattressCalibrationEnabled(boolean go) {
        if(go){
              return synchronizer.startEmulator();
        }else{
              return synchronizer.stopEmulator();
        }
    }

    /**
     * Returns the band's first recording that is of type TIMED, SLEEP or NAP and is in progress or
     * paused, adapted to an ABRecording. It returns null when the record is undefined or no row
     * matches.
     */
    public ABRecording inProgressRecording() {
        Generator band = bandRecord;
        if (band.isDefined()) {
            ArrayList types = new ArrayList();
            types.add(RecordingMode.TIMED);
            types.add(RecordingMode.SLEEP);
            types.add(RecordingMode.NAP);
            ArrayList states = new ArrayList();
            states.add(RecordingState.IN_PROGRESS);
            states.add(RecordingState.PAUSED);
            RecordingCursor c = SleepDatabase.getCurrent().getRecordingDao().queryRecordingsAfter(
                    types, 0, 0, Integer.MAX_VALUE, 0, false,false,
                    Flags.DEFAULT, states, band.getId());

            try {
                if (c.moveToFirst()) {
                    ABRecording rec = RecordingAdapter.create(c.getRecording(), ActiveBandDatabaseImpl.getInstance());
                    c.moveToNext();
                    return rec;
                }
            } finally {
                // The cursor is closed on every path, including when the adapter throws.
                c.close();
            }
        }

        return null;
    }

}
