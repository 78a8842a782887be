/*
 * Runs a firmware update for one device. loadImage parses a package into the ImageSet and stores
 * the Generator, and program then picks a transfer path from the device's SyncProtocol. MSP_2010
 * devices are switched or unlocked through the BslProgrammer. SYNC_PROTO_DOWNLOAD_AND_ACTIVATE
 * devices get the app image over the BandCommander store through updateFlash, then commitImage.
 * DIRECT_BURN_2014 devices follow the package Script one phase per program call, with runScript
 * carrying out each step. Failures are thrown as SyncException through requireOk, checkResult and
 * failIf, and mode records which image the device should run afterwards.
 */
package galmerio;

import com.telnonex.support.Logger;
import com.telnonex.synchromesh.BandCommander;
import com.telnonex.synchromesh.DeviceLink;
import com.telnonex.synchromesh.ProgressTracker;
import com.telnonex.synchromesh.ResultCode;
import com.telnonex.synchromesh.SyncException;

import java.util.Arrays;

import lombok.SneakyThrows;

/**
 * Programs the images of an {@link ImageSet} into a device, either through the
 * sync protocol or through the device's bootloader, reporting progress to a listener.
 */
public class FirmwareProgrammer {
    /**
     * Logger for progress and error information
     */
    private final static Logger log = Logger.forClass(FirmwareProgrammer.class);

    private SleepDatabase target;
    private BandCommander sync;
    private BslProgrammer burner;
    private FirmwareLoader parser;
    /**
     * Shared by reference with any FirmwareProgrammer built by the copy constructor, so both see
     * the same loaded images.
     */
    private ImageSet imageSet;
    private Generator device;
    /**
     * Starts as APP_OLD and returns to it on reset. It becomes APP_NEW after a successful sync
     * flash; DISCONNECT steps can set it to APP_NEW, APP_OLD or BSL.
     */
    private ImageType mode;

    /**
     * Selects the operation within a protocol; program and runScript decide which values each
     * protocol accepts and throw for the rest.
     */
    public enum Command {
        FP_SYNC,
        TI_BSL,
        FP_RAM_BSL,
        FP_NEW_DFU,
    }

    public FirmwareProgrammer(SleepDatabase target, BandCommander sync, DeviceLink transport) {
        imageSet = new ImageSet();
        parser = new FirmwareLoader();
        this.target = target;
        this.sync = sync;
        this.burner = new BslProgrammer(transport);
        this.mode = ImageType.APP_OLD;
    }

    /**
     * Takes over other's loaded state but binds new sync and transport objects. The image set,
     * target and device are the same objects as in other, not copies.
     */
    public FirmwareProgrammer(BandCommander sync, DeviceLink transport, FirmwareProgrammer other) {
        parser = new FirmwareLoader();
        imageSet = other.imageSet;
        target = other.target;
        device = other.device;
        this.sync = sync;
        this.burner = new BslProgrammer(transport);
        this.mode = other.mode;
    }

    /**
     * Argument checks come before reset, so a null or undefined device leaves the earlier load
     * untouched. Otherwise all state is cleared first. The device is stored only when parsing
     * succeeds and at least one entry is non-empty, since allValid is true exactly when every
     * entry is empty.
     */
    public ResultCode loadImage(Generator device, final byte[] bytes) {
        ResultCode chain;
        if (device == null) {
            chain = ResultCode.CMD_ERROR;
        } else if (!device.isDefined()) {
            chain = ResultCode.LOST_COMM;
        } else {
            reset();
            if (bytes == null || bytes.length == 0) {
                chain = ResultCode.NO_DATA;
            } else {
                chain = parser.load(bytes, imageSet);
                if (chain != ResultCode.NOERR) {
                    imageSet.reset();
                } else {
                    if (imageSet.allValid()) {
                        chain = ResultCode.NO_DATA;
                    } else {
                        this.device = device;
                    }
                }
            }
        }
        return chain;
    }

    public ResultCode reset() {
        ResultCode chain = ResultCode.NOERR;
        imageSet.reset();
        device = null;
        mode = ImageType.APP_OLD;
        return chain;
    }

    /**
     * Takes the value of the set's allValid check; isImageInvalid is its negation and becomes true
     * once a load has put data into an entry.
     */
    public boolean isImageValid() {
        return imageSet.allValid();
    }

    public boolean isImageInvalid() {
        return !isImageValid();
    }

    /**
     * Transfers the loaded image to the device, using the update protocol the
     * device supports.
     *
     * @param command  operation selector to use
     * @param listener callback for reporting progress
     */
    @SneakyThrows
    public void program(Command command, ProgressTracker.ProgressListener listener) {
        // isImageValid is true while every image is empty, that is before a successful load.
        if (isImageValid()) {
            throw new SyncException(ResultCode.NO_DATA);
        }
        // device is set only by a successful loadImage, so calling program first fails here with
        // LOST_COMM.
        if (device == null || !device.isDefined()) {
            throw new SyncException(ResultCode.LOST_COMM);
        }
        SyncProtocol protocol = device.getDfuFlavor();
        if (protocol == SyncProtocol.MSP_2010) {
            // FP_SYNC sends command 5 with argument 17526 through the sync link. checkResult lets
            // LOST_COMM and NOCOMM pass, because the device may drop the connection.
            if (command == Command.FP_SYNC) {
                checkResult(sync.sendCommand(5, 17526));
            } else if (command == Command.TI_BSL) {
                // The device version is read outside the try. Inside it, the bootloader's hardware
                // version must match the platform id before the device is selected and unlocked.
                // Any failure there triggers readAppVersion and then rethrows the original
                // exception.
                requireOk(burner.readDeviceVersion());
                try {
                    ValueHolder hwVersion;
                    hwVersion = new ValueHolder();
                    requireOk(burner.readHwVersion(hwVersion));
                    if ((int) hwVersion.getValue() != device.getPlatformId()) {
                        throw new SyncException(ResultCode.HW_VER_DIFFER);
                    }
                    requireOk(burner.selectDevice(imageSet));
                    requireOk(burner.connectAndUnlock());
                } catch (SyncException xce) {
                    burner.readAppVersion();
                    throw xce;
                }
            } else if (command == Command.FP_RAM_BSL) {
                try {
                    ValueHolder bslInfo = new ValueHolder();
                    requireOk(burner.readBslInfo(bslInfo));
                    ValueHolder bslHwVersion = new ValueHolder();
                    requireOk(burner.readHwVersion(bslHwVersion));
                    if ((int) bslInfo.getValue() != device.getPlatformId()) {
                    }
                    // bslInfo must equal the platform id, which throws LOST_COMM otherwise, and
                    // the hardware version read back must equal bslInfo, so all three agree before
                    // unlocking.
                    if ((int)bslInfo.getValue() != device.getPlatformId()) {
                        throw new SyncException(ResultCode.LOST_COMM);
                    }
                    if (!bslInfo.getValue().equals(bslHwVersion.getValue())) {
                        throw new SyncException(ResultCode.HW_VER_DIFFER);
                    }
                    ProgressTracker progress;
                    // Progress is sized by the app entry's total length.
                    progress = new ProgressTracker(imageSet.getAppEntry().getTotalLength(), listener);
                    progress.reset();
                    requireOk(burner.unlockFp(progress));
                    progress.complete();
                } catch (SyncException sex) {
                    throw sex;
                }
            } else {
                throw new SyncException(ResultCode.UNSUPPORTED_OPERATION);
            }
        } else if (protocol == SyncProtocol.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE) {
            if (command == Command.FP_SYNC) {
                // updateFlash empties the image set once the image is on the band, so the version
                // is taken first.
                final String appVersion = imageSet.getAppVersion();
                // Only a true result, meaning the device holds the complete verified image, leads
                // to activation and APP_NEW; false becomes COMM_FAILED.
                if (updateFlash(listener, 0xe10, new BandCommander.Timeout(5))) {
                    commitImage(appVersion);
                    mode = ImageType.APP_NEW;
                } else {
                    throw new SyncException(ResultCode.COMM_FAILED);
                }
            } else {
                throw new SyncException(ResultCode.UNSUPPORTED_OPERATION);
            }
        } else if (protocol == SyncProtocol.DIRECT_BURN_2014) {
            Script script = imageSet.getDescriptor();
            // A descriptor without a grammar cannot drive the script, so the package counts as
            // incomplete.
            failIf(!script.hasGrammar(), ResultCode.DFU_FP_PACKAGE_INCOMPLETE);
            // Only when isCurrentSelected is true does the command choose between the first app
            // phase and the first bootloader phase; otherwise the phase already current continues.
            if (script.isCurrentSelected()) {
                if (command == Command.FP_SYNC) {
                    script.selectFirstAppPhase();
                } else if (command == Command.FP_NEW_DFU) {
                    script.selectFirstBslPhase();
                } else {
                    throw new SyncException(ResultCode.UNSUPPORTED_OPERATION);
                }
            }
            if (command == Command.FP_NEW_DFU) {
                // FP_NEW_DFU reports zero progress immediately, before runScript reads the
                // bootloader configuration.
                listener.onProgress(0);
            }
            // Each call runs one phase and then advances the script, so callers repeat program for
            // later phases.
            runScript(script.getCurrentPhase(), command, listener);
            script.nextPhase();
        } else {
            throw new SyncException(ResultCode.UNSUPPORTED_OPERATION);
        }
    }

    /**
     * Writes the app image to the device flash, continuing an earlier partial
     * transfer when the device's digest and checksum match the image.
     *
     * @param listener   progress callback
     * @param blockSize  value passed on to the flash write
     * @param timeout    timeout for each band command
     * @return true if the device holds the complete, verified image
     */
    @SneakyThrows
    public boolean updateFlash(ProgressTracker.ProgressListener listener, int blockSize, BandCommander.Timeout timeout) {
        // tellStore reports how many bytes the store already holds and their checksum, and the
        // method then chooses how to proceed. Nothing stored starts a fresh write. A count above
        // the image length or below the digest length, or a digest or checksum mismatch, resets
        // the store and rewrites from 0. A full matching store counts as done without writing, and
        // a matching partial store resumes. Example: image 1000 bytes, store reports 400 with
        // equal digest and checksum of the first 400 bytes, so writeImage sends 600 bytes from
        // offset 400.
        boolean changed = false;
        FirmwareImage entry = imageSet.getAppEntry();
        if (!sync.getBandIdentity().supportsSync()) {
            throw new SyncException(ResultCode.UNSUPPORTED_DEVICE);
        }
        if (entry.getIntParam("HW_VER") != sync.getHardwareVersion()) {
            throw new SyncException(ResultCode.HW_VER_DIFFER);
        }
        requireOk(sync.setStore(0, timeout));
        requireOk(sync.openStore(timeout));
        ValueHolder chk = new ValueHolder();
        ValueHolder total = new ValueHolder();
        requireOk(sync.tellStore(chk, null, total, timeout));
        // The first holder is read as the count of stored bytes and the third as their checksum,
        // which checksumRange over the same range must reproduce.
        int bytesWritten = (Integer) chk.getValue();
        int originalChecksum = (Integer) total.getValue();
        int remaining;
        boolean abort;
        if (bytesWritten == 0) {
            bytesWritten = 0;
            remaining = entry.getImageLength();
            abort = false;
        } else if (bytesWritten > entry.getImageLength()) {
            bytesWritten = 0;
            remaining = entry.getImageLength();
            abort = true;
        } else if (bytesWritten < FirmwareImage.digestLength) {
            bytesWritten = 0;
            remaining = entry.getImageLength();
            abort = true;
        } else {
            // The first digestLength bytes of the store are read back and compared with the
            // image's cached digest.
            byte[] digest = new byte[FirmwareImage.digestLength];
            requireOk(sync.readStore(digest.length, digest, timeout));
            boolean equal = Arrays.equals(digest, entry.getCachedDigest());
            if (bytesWritten == entry.getImageLength()) {
                if (equal && entry.checksumRange(0, entry.getImageLength()) == originalChecksum) {
                    remaining = 0;
                    abort = false;
                    changed = true;
                    // Emptying the set here makes isImageValid true again.
                    imageSet.reset();
                    requireOk(sync.closeStore(timeout));
                    bytesWritten = 0;
                } else {
                    bytesWritten = 0;
                    remaining = entry.getImageLength();
                    abort = true;
                }
            } else if (equal && entry.checksumRange(0, bytesWritten) == originalChecksum) {
                // resume after the bytes already on the device
                remaining = entry.getImageLength() - bytesWritten;
                abort = false;
            } else {
                bytesWritten = 0;
                remaining = entry.getImageLength();
                abort = true;
            }
        }
        // abort is set whenever the stored data can't be continued, so resetStore discards it
        // before writing starts at offset 0.
        if (abort) {
            requireOk(sync.resetStore(timeout));
        }
        if (remaining != 0) {
            ValueHolder retransmit = new ValueHolder();
            requireOk(sync.writeImage(entry, bytesWritten
                    , remaining, listener, blockSize, retransmit, timeout));
            // The full stored image is re-checked only when writeImage sets retransmit. A count or
            // checksum mismatch then throws AB_SVC_ERROR; without retransmit, changed stays false.
            if ((Boolean) retransmit.getValue()) {
                requireOk(sync.tellStore(chk, null, total, timeout));
                bytesWritten = (Integer) chk.getValue();
                originalChecksum = (Integer) total.getValue();
                failIf(bytesWritten != entry.getImageLength()
                        || entry.checksumRange(0, entry.getImageLength()) != originalChecksum
                        , ResultCode.AB_SVC_ERROR);
                imageSet.reset();
                changed = true;
            }
            requireOk(sync.closeStore(timeout));
        }
        return changed;
    }

    /**
     * Takes the version the set reports at call time, whereas program passes a version captured
     * before updateFlash empties the set.
     */
    public void commitImage() {
        commitImage(imageSet.getAppVersion());
    }

    private void commitImage(String appVersion) {
        // Activation goes through checkResult, so a connection loss while activating still counts
        // as success and the version is recorded.
        checkResult(sync.activateImage(new BandCommander.Timeout()));
        if (device != null) {
            device.setFirmwareVersion(appVersion);
        }
    }

    public ImageType getMode() {
        return this.mode;
    }

    @SneakyThrows
    private void runScript(Phase phase, Command command, ProgressTracker.ProgressListener listener) {
        ScriptCommand step;
        FirmwareImage entry;
        int limit;
        BandCommander.DeviceInfo info = new BandCommander.DeviceInfo();
        DeviceInfo hwInfo = new DeviceInfo();
        ProgressTracker progressTracker;
        if (command == Command.FP_SYNC) {
            requireOk(sync.loadDeviceInfo(info, true, new BandCommander.Timeout[0]));
        } else if (command == Command.FP_NEW_DFU) {
            requireOk(burner.readBslConfig(hwInfo));
            failIf(!hwInfo.hasRemoteRxBuffer(), ResultCode.BAD_RSP);
        } else {
            throw new SyncException(ResultCode.DFU_FP_UNKNOWN_COMMAND);
        }
        for (step = phase.firstCommand(); step.isDefined(); step = phase.nextCommand()) {
            switch (step.getAction()) {
                case VERIFY:
                    // The expected hardware version comes from info.epochSecs when the band
                    // reported a protocol, and otherwise from the bootloader's receive buffer
                    // size. An empty app entry ends the whole phase quietly, not just this step.
                    if (info.hasProtocol()) {
                        limit = info.epochSecs;
                    } else {
                        limit = hwInfo.getRemoteRxBufferSize();
                    }
                    entry = imageSet.getAppEntry();
                    if (entry.isEmpty()) {
                        return;
                    }
                    failIf(!entry.hasParam("HW_VER"), ResultCode.DFU_FP_PACKAGE_INCOMPLETE);
                    failIf(entry.getIntParam("HW_VER") != limit, ResultCode.HW_VER_DIFFER);
                    break;
                case ERASE:
                    // Only arguments 0 and 2 are read here and passed to sendPacket.
                    int hwVersion = step.getArg(0).toInt();
                    int start = step.getArg(2).toInt();
                    requireOk(burner.sendPacket(hwVersion, start));
                    break;
                case BURN:
                    // BURN needs a receive buffer from the bootloader, which is filled only under
                    // FP_NEW_DFU. The entry is found by the content name in argument 0, and
                    // getEntry throws DFU_FP_PACKAGE_INCOMPLETE when no entry has it.
                    failIf(!hwInfo.hasRemoteRxBuffer(), ResultCode.UNSUPPORTED_OPERATION);
                    entry = imageSet.getEntry(step.getArg(0).toString());
                    // Segments go out in chunks of the bootloader's receive buffer size, and
                    // progress is sized by the entry's total length.
                    progressTracker = new ProgressTracker(entry.getTotalLength(), listener);
                    progressTracker.reset();
                    requireOk(burner.programSegments(entry.getSegments(),
                            BslProgrammer.BslMode.FP_NEW_DFU,
                            hwInfo.getRemoteRxBufferSize(), progressTracker));
                    progressTracker.complete();
                    break;
                case DISCONNECT:
                    String type = step.getArg(0).toString();
                    // DISCONNECT types other than these three are ignored and leave mode
                    // unchanged. BSL restarts the device with the same command 5 and 17526 as
                    // FP_SYNC in program, while both app types release the bootloader link.
                    if (type.equals("APP_NEW")) {
                        mode = ImageType.APP_NEW;
                        burner.release();
                    } else if (type.equals("APP_OLD")) {
                        mode = ImageType.APP_OLD;
                        burner.release();
                    } else if (type.equals("BSL")) {
                        mode = ImageType.BSL;
                        checkResult(sync.sendCommand(5, 17526));
                    }
                    break;
                case ACTIVATE:
                    // Relies on device having been set by loadImage.
                    checkResult(burner.sendControlCommand(device.getPlatformId()));
                    device.setFirmwareVersion(imageSet.getAppVersion());
                    break;
            }
        }
    }

    // commands that restart the device may also end with LOST_COMM or NOCOMM
    @SneakyThrows
    private void checkResult(ResultCode aOperation) {
        if (!(aOperation == ResultCode.NOERR || aOperation == ResultCode.LOST_COMM ||
                aOperation == ResultCode.NOCOMM)) {
            throw new SyncException(aOperation);
        }
    }

    @SneakyThrows
    private void requireOk(ResultCode aOperation) {
        if (aOperation != ResultCode.NOERR) {
            throw new SyncException(aOperation);
        }
    }

    @SneakyThrows
    private void failIf(boolean aCondition, ResultCode aFailureCode) {
        if (aCondition) {
            throw new SyncException(aFailureCode);
        }
    }
}
