/*
 * Simulates over-the-air firmware updates for bands of type Pele. It does not talk to a device;
 * after a delay it reports outcome events to BandManager. Public static flags decide whether the
 * mock is active and whether a push or activation succeeds or fails. Each perform method returns
 * true when it has handled the step. getCurrentFirmwareVersion() always reports the same fixed
 * descriptor.
 */
package com.pridarix.up.bands;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.FirmwareDescriptor;

import java.util.Timer;
import java.util.TimerTask;

public class OTAMock {

    public static final String TAG = OTAMock.class.getSimpleName();

    public static final JBand.NewFirmwareStatus defaultStatus = JBand.NewFirmwareStatus.AVAILABLE;

    public static boolean mockSkipCheck = false;
    public static boolean mockForceUpdate = false;
    public static boolean mockOTAPush = false;
    /**
     * Derived from defaultStatus; with AVAILABLE as set here, it starts as false.
     */
    public static boolean mandatoryUpdate = (defaultStatus == JBand.NewFirmwareStatus.MANDATORY);
    public static boolean mockDownloadComplete = true;
    public static boolean otaPushSuccess = true;
    public static boolean otaActivateSuccess = true;
    /**
     * Delays in milliseconds; pushDelayMs sets when a successful push is reported and
     * activationDelayMs when a successful activation is reported.
     */
    public static long stageDelayMs = 2000;
    public static long pushDelayMs = 5000;
    public static long activationDelayMs = 5000;


    /**
     * Each descriptor is created on first request and reused, so every caller gets the same
     * instance.
     */
    private static FirmwareDescriptor cachedVersion4023 = null;
    private static FirmwareDescriptor cachedVersion4027 = null;
    private static FirmwareDescriptor getVersion4023() {
        if (cachedVersion4023 == null) {
            cachedVersion4023 = new FirmwareDescriptor();
            cachedVersion4023.version = "4.0.23";
            cachedVersion4023.xid = "VPfCbQp8Pyg";
        }
        return cachedVersion4023;
    }
    private static FirmwareDescriptor getVersion4027() {
        if (cachedVersion4027 == null) {
            cachedVersion4027 = new FirmwareDescriptor();
            cachedVersion4027.version = "4.0.27";
            cachedVersion4027.xid = "NQPjhUwupJE";
        }
        return cachedVersion4027;
    }

    public static FirmwareDescriptor getCurrentFirmwareVersion() {
        return getVersion4023();
    }

    /**
     * Returns true only when mockOTAPush is on and the band is a non-null Pele band; in every
     * other case it sends no event and returns false.
     */
    public static boolean performOTAPushToDevice(final JBand band) {
        boolean localHandled = false;
            JBLog.verbose(TAG, "band pele performOTAPushToDevice "+ "mockOTAPush " + mockOTAPush + " OTAPushSuccess " + otaPushSuccess);

            if (mockOTAPush) {
                if (band != null && band.getBandType() == BandManager.BandType.Pele) {

                    // schedule the completion event after the push delay
                    if (otaPushSuccess) {
                        // Success is dispatched on the Timer's background thread after pushDelayMs
                        // (5000 ms by default). Failure is dispatched at once on the calling
                        // thread.
                        // Each call creates a new Timer, and so a new thread, which ends once the task has run.
                        final Timer timer = new Timer();
                        TimerTask task = new TimerTask() {
                            public void run() {
                                // Cancelling from inside the task lets the Timer's thread end once
                                // this one event has been sent.
                                timer.cancel();
                                JBLog.verbose(TAG, "band pele performOTAPushToDevice OTA_STAGE_COMPLETED ");
                                BandManager.getInstance().onBandEvent(BandManager.BandEvent.OTA_STAGE_COMPLETED, band);
                            }
                        };

                        long delay = pushDelayMs;
                        timer.schedule(task, delay);

                    } else {
                        BandManager.getInstance().onBandEvent(BandManager.BandEvent.OTA_STAGE_FAILED, band);
                        JBLog.verbose(TAG, "band pele mockOTAPush, success= " + otaPushSuccess + " generating failure");
                    }

                    // Set for success and failure alike, since either outcome means the mock has
                    // dealt with the push.
                    localHandled = true;
                } else {
                    JBLog.verbose(TAG, "band pele band is null or not Pele");
                }
            }

        return localHandled;
    }

    public static boolean performBandActivation(final JBand band) {


        boolean localHandled = false;
            JBLog.verbose(TAG, "band pele performBandActivation, " + "mockOTAPush= " + mockOTAPush + " OTAActivateSuccess " + otaActivateSuccess);

            // The null check comes first, so getBandType() is never called on a null band;
            // mockOTAPush gates activation as well as the push.
            if ((band != null) && (band.getBandType() == BandManager.BandType.Pele) &&  mockOTAPush) {


                if (otaActivateSuccess) {
                    // Same one-shot Timer pattern as the push: success is reported on a background
                    // thread after activationDelayMs (5000 ms by default), while failure is
                    // reported at once on the calling thread.
                    final Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        public void run() {
                            timer.cancel();
                            JBLog.verbose(TAG, "band pele performBandActivation, OTA_UPGRADE_SUCCEEDED ");
                            BandManager.getInstance().onBandEvent(BandManager.BandEvent.OTA_UPGRADE_SUCCEEDED, band);
                        }
                    };

                    long delay = activationDelayMs;
                    timer.schedule(task, delay);
                } else {

                    JBLog.verbose(TAG, "band pele performBandActivation, OTA_UPGRADE_FAILED ");
                    //callback activation failed
                    BandManager.getInstance().onBandEvent(BandManager.BandEvent.OTA_UPGRADE_FAILED, band);
                }

                localHandled = true;
        }

        return localHandled;
    }

}
