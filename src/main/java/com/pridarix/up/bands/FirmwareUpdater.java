/*
 * Decides whether a band's firmware needs updating and runs the download-and-stage flow that hands
 * an image to the band. checkForFirmwareUpdates compares the band's version with the minimum and
 * latest descriptors from WhatsNew, applies the current user's settings that can disable, force or
 * relax an upgrade, and stores the resulting status on the band. downloadAndStageFirmware reuses a
 * cached image when it passes size and MD5 checks; otherwise it starts an asynchronous download
 * whose callback validates the file before starting the band update. The single shared instance
 * tracks image URLs in flight so the same image is not fetched twice at once. Progress and
 * failures are reported as BandManager events and SystemEvent records.
 */
package com.pridarix.up.bands;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.MD5;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.ConnectionListener;
import com.pridarix.up.api.FirmwareRequest;
import com.pridarix.up.bands.BandManager.BandEvent;
import com.pridarix.up.bands.JBand.NewFirmwareStatus;
import com.pridarix.up.datamodel.ApplicationSettings;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.Firmware;
import com.pridarix.up.datamodel.FirmwareDescriptor;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.jbasynctask.ArmstrongTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for dealing with firmware related issues.
 */
public class FirmwareUpdater {

    public static final String TAG = FirmwareUpdater.class.getSimpleName();
    public static final String ACTION_START_FIRMWARE_UPGRADE = "com.pridarix.up.START_FIRMWARE_UPGRADE";
    
    /**
     * Created eagerly in the static block; the private constructor keeps this the only instance.
     */
    private static final FirmwareUpdater INSTANCE;

    /**
     * Image URLs with a download in flight. Both the caller and the download callback touch it, so
     * every access synchronizes on the list itself.
     */
    private List<String> pendingDownloadUrls;
    static {
        INSTANCE = new FirmwareUpdater();
    }

    private FirmwareUpdater() {
        pendingDownloadUrls = new ArrayList<String>();
    }

    public static FirmwareUpdater getInstance() {
        return INSTANCE;
    }

    /**
     * Returns UNAVAILABLE without touching the band when either argument is null. The minimum
     * descriptor is tested before the latest, so a band below the minimum is MANDATORY unless
     * optional_upgrade_setting relaxes it to AVAILABLE, while a band only below the latest is
     * AVAILABLE unless mandatory_upgrade_setting raises it. Example: band 1.2, minimum 1.3, latest
     * 1.5 gives MANDATORY by default.
     */
    public NewFirmwareStatus checkForFirmwareUpdates(WhatsNew whatsNew, JBand band) {
        JBLog.debug(TAG, "checkForFirmwareUpdates");
        NewFirmwareStatus newStatus = NewFirmwareStatus.UNAVAILABLE;

        if (band != null && whatsNew != null) {
            Firmware firmware = whatsNew.getFirmware(band.getBandType());
            if (firmware == null) {
                JBLog.info(TAG, "No new firmware for band: " + band.getBandType().name());
                newStatus = NewFirmwareStatus.UNAVAILABLE;
                band.setFirmwareStatus(newStatus);
            } else {

                // Relies on a current user being present; missing settings are treated as all
                // flags off.
                ApplicationSettings appSettings = ApplicationSettings.getEvent(User.getCurrent().xid);
                if (appSettings != null && appSettings.disable_upgrade_setting) {
                    JBLog.info(TAG, "FORCED No new firmware for band: " + band.getBandType().name());
                    newStatus = NewFirmwareStatus.UNAVAILABLE;
                    band.setFirmwareStatus(newStatus);
                } else {
                    if (isFirmwareUpdateNeeded(firmware.minimum_firmware, band)) {
                        JBLog.error(TAG, "MANDATORY FIRMWARE UPGRADE");
                        
                        if (appSettings != null && appSettings.optional_upgrade_setting) {
                            newStatus = NewFirmwareStatus.AVAILABLE;
                        } else {
                            newStatus = NewFirmwareStatus.MANDATORY;
                        }
                        band.setFirmwareStatus(newStatus);
                        
                    } else if (isFirmwareUpdateNeeded(firmware.latest_firmware, band)) {
                        JBLog.error(TAG, "FIRMWARE UPGRADE AVAILABLE");
                        
                        if (appSettings != null && appSettings.mandatory_upgrade_setting) {
                            newStatus = NewFirmwareStatus.MANDATORY;
                        } else {
                            newStatus = NewFirmwareStatus.AVAILABLE;
                        }
                        band.setFirmwareStatus(newStatus);
                    } else {
                        // A band that was mid-OTA and now reports an up-to-date version is taken
                        // as proof the upgrade finished.
                        if (band.getPendingEvent() == BandEvent.OTA_UPGRADE_START) {
                            BandManager.getInstance().onBandEvent(BandEvent.OTA_UPGRADE_SUCCEEDED, band);
                        }
                        JBLog.error(TAG, "FIRMWARE UP-TO-DATE");
                        newStatus = NewFirmwareStatus.UNAVAILABLE;
                        band.setFirmwareStatus(newStatus);
                    }

                    SystemEvent.setFirmwareInfo(band, firmware);
                    // The returned status is re-read from the band after setFirmwareInfo, so
                    // whatever the band holds at that point wins over the local value.
                    newStatus = band.getFirmwareStatus();
                }
            }
        }
        return newStatus;
    }

    /**
     * Reads the global WhatsNew rather than a passed-in one, and always targets latest_firmware,
     * even when the status came from the minimum descriptor.
     */
    public void downloadAndStageFirmware(JBand band) {
        if (band == null) {
            JBLog.error(TAG, "downloadAndStageFirmware > Cannot install firmware, band is null.");
        } else {
            Firmware firmware = WhatsNew.getWhatsNew().getFirmware(band.getBandType());
            if (firmware == null) {
                JBLog.error(TAG, "downloadAndStageFirmware > Cannot install firmware, "
                        + "check the firmware checkForFirmwareUpdates first!");
            } else if (firmware.latest_firmware == null) {
                JBLog.error(TAG, "downloadAndStageFirmware > Lastest firmware descriptor is null");
                SystemEvent.didFailFirmwareDownload("no_descriptor");
                BandManager.getInstance().onBandEvent(BandEvent.OTA_DOWNLOAD_FAILED, band);

            } else {
                JBLog.debug(TAG, "downloadFirmwareFromServer > Firmware version to download:"
                        + firmware.latest_firmware.version);
                // The descriptor is stored on the band before any file work, so it is set even if
                // the download later fails.
                Band.setFirmwareDescriptor(firmware.latest_firmware, band);

                // Cache name is the descriptor xid plus ".jbi", giving each image its own cache
                // slot.
                File file = new File(ArmstrongApplication.getInstance().getCacheDir(),
                        firmware.latest_firmware.xid + ".jbi");

                // A missing file short-circuits before validateFirmware, so no failure event is
                // recorded for a simple cache miss.
                if (file.exists() && validateFirmware(file, firmware.latest_firmware)) {
                    band.startFirmwareUpdate(file);
                } else {
                    // A cached file that failed validation is removed before downloading again.
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                    downloadFirmwareFromServer(band, firmware.latest_firmware);
                }
            }
        }
    }

    /**
     * If the same image_url is already downloading, the call returns silently: no START event is
     * sent, and the band passed to this second call is never notified by this call.
     */
    private void downloadFirmwareFromServer(final JBand band, final FirmwareDescriptor descriptor) {

        synchronized (pendingDownloadUrls) {
            if (pendingDownloadUrls.contains(descriptor.image_url)) {
                JBLog.warn(TAG, "Firmware already downloading");
                return;
            }
            pendingDownloadUrls.add(descriptor.image_url);
        }

        // Sent only after the URL is reserved, so duplicate calls never emit a second START.
        BandManager.getInstance().onBandEvent(BandEvent.OTA_DOWNLOAD_START, band);

        new FirmwareRequest.DownloadFirmware(ArmstrongApplication.getInstance(), descriptor,
                new ArmstrongTask.OnTaskResultListener<File>() {
                    @Override
                    public void onResult(File file, ArmstrongTask<File> task) {

                        // The URL is released before validation, so a failed download can be
                        // retried right away.
                        synchronized (pendingDownloadUrls) {
                            pendingDownloadUrls.remove(descriptor.image_url);
                        }

                        // The file may be null here; validateFirmware then reports no_file or
                        // no_network based on current connectivity and returns false.
                        if (!FirmwareUpdater.validateFirmware(file, descriptor)) {
                            BandManager.getInstance().onBandEvent(BandEvent.OTA_DOWNLOAD_FAILED,
                                    band);
                        } else {
                            JBLog.debug(TAG, "DownloadFirmware onResult - filepath = "
                                    + file.getAbsolutePath() + " length = " + file.length()
                                    + "desc size = " + descriptor.image_size);
                            BandManager.getInstance().onBandEvent(BandEvent.OTA_DOWNLOAD_SUCCEEDED,
                                    band);
                            SystemEvent.didCompleteFirmwareDownload(descriptor);
                            band.startFirmwareUpdate(file);
                        }
                    }

                }).enqueue();

        // Recorded after the request is enqueued; the result callback may already have run by
        // then.
        SystemEvent.didStartFirmwareDownload(descriptor);
    }

    /**
     * Valid only for a regular file whose length equals image_size exactly and whose MD5 matches;
     * when md5 is null or the text "null" in any case, size alone decides. Each rejection records
     * one reason: invalid_hash, invalid_file, no_file or no_network.
     */
    private static boolean validateFirmware(File file, FirmwareDescriptor descriptor) {
        boolean validFirmware = false;
        
        if (file != null && file.exists()) {
            if (file.isFile() && file.length() == descriptor.image_size) {
                if ((descriptor.md5 != null) && !"null".equalsIgnoreCase(descriptor.md5)
                        && !MD5.verify(descriptor.md5, file)) {
                    JBLog.error(TAG, "validateFirmware > invalid_hash");
                    SystemEvent.didFailFirmwareDownload("invalid_hash");
                } else {
                    validFirmware = true;
                }
            } else {
                JBLog.error(TAG, "validateFirmware > invalid_file");
                SystemEvent.didFailFirmwareDownload("invalid_file");
            }
        } else {
            if (ConnectionListener.isConnected()) {
                JBLog.debug(TAG, "validateFirmware > no_file");
                SystemEvent.didFailFirmwareDownload("no_file");
            } else {
                JBLog.debug(TAG, "validateFirmware > no_network");
                SystemEvent.didFailFirmwareDownload("no_network");
            }
        }
        return validFirmware;
    }

    /**
     * The descriptor version is split on dots, but the band version is split on runs of hyphens,
     * dots and letters. Example: band "2.1b5" becomes [2, 1, 5]; against "2.2" the second part 2 >
     * 1 gives true.
     */
    private static boolean isFirmwareUpdateNeeded(FirmwareDescriptor firmwareDescriptor, JBand band) {
        boolean needsUpdate = false;
        
        if (firmwareDescriptor != null && band != null) {
            JBLog.debug(TAG, "FIRMWARE > " + firmwareDescriptor.version + " vs. "
                    + band.getVersion());

            String[] firmwareVersion = firmwareDescriptor.version.split("[.]");
            // strip separators and letters from the band's version string
            String[] myVersion = band.getVersion().split("[-.[a-z][A-Z]]+");
            try {
                needsUpdate = isVersionNewer(firmwareVersion, myVersion);
            } catch (NumberFormatException nfe) {
                JBLog.warn(TAG, "Bad firmware number, assuming no firmware update.", nfe);
            }
        }
        return needsUpdate;
    }

    /**
     * Compares numeric parts left to right and stops at the first difference, padding the shorter
     * array with zeros. Examples: [1,10] vs [1,9] is true (numeric, not text order); [1,2] vs
     * [1,2,0] is false since equal is not newer. Either array null gives false.
     */
    public static boolean isVersionNewer(String[] newerVersion, String[] olderVersion)
            throws NumberFormatException {
        boolean isNewer = false;
        
        if (newerVersion != null && olderVersion != null) {
            int length = newerVersion.length > olderVersion.length ? newerVersion.length
                    : olderVersion.length;
            for (int i = 0; i < length; i++) {
                int firmwareBit = (i >= newerVersion.length) ? 0 : Integer.parseInt(newerVersion[i]);
                int myBit = (i >= olderVersion.length) ? 0 : Integer.parseInt(olderVersion[i]);
                if (firmwareBit > myBit) {
                    isNewer = true;
                    break;
                } else if (firmwareBit < myBit) {
                    break;
                }
            }
        }
        return isNewer;
    }
    
    /**
     * Returns an empty string when the band is null or WhatsNew has no latest descriptor for its
     * type.
     */
    public String getLatestFirmwareVersion (JBand band) {
        String version = "";
        if (band == null) {
            // intentionally left blank
        } else {
            Firmware firmware = WhatsNew.getWhatsNew().getFirmware(band.getBandType());
            if (firmware != null && firmware.latest_firmware != null) {
                version = firmware.latest_firmware.version;
            }
        }
        return version;
    }
    
    /**
     * Uses the same version tests as checkForFirmwareUpdates but ignores the user's settings and
     * leaves the band's status unchanged, so it can be true even when upgrades are disabled.
     */
    public boolean isUpdateAvailable(JBand band) {
        boolean available = false;
        if (band != null) {
            Firmware firmware = WhatsNew.getWhatsNew().getFirmware(band.getBandType());
            if (firmware == null) {
                // intentionally left blank
            } else {
                // The latest descriptor is only checked when the minimum one is absent or already
                // satisfied.
                if (firmware.minimum_firmware != null
                        && isFirmwareUpdateNeeded(firmware.minimum_firmware, band)) {
                    available = true;
                } else if (firmware.latest_firmware != null
                        && isFirmwareUpdateNeeded(firmware.latest_firmware, band)) {
                    available = true;
                }
            }
        }
        return available;
    }
}
