/*
 * Holds the parsed FirmwareImage entries of one package plus an optional Script descriptor, and
 * tracks which list positions hold the app and the bootloader. Without a descriptor, entries are
 * placed through setAppEntry and setBslEntry; with one, they are appended with add and scanIndices
 * later finds those positions from each image's flags. reset empties the entries and indices and
 * resets the descriptor but keeps it.
 */
package galmerio;

import com.telnonex.synchromesh.ResultCode;
import com.telnonex.synchromesh.SyncException;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Contains the FirmwareImage objects containing the various parts that have
 * to be uploaded to the tracker.
 */
public class ImageSet {
    private ArrayList<FirmwareImage> entries = new ArrayList<FirmwareImage>();
    private Script descriptor;

    // indices of the bootloader and app entries, -1 when not set
    private int bslIndex;
    private int appIndex;

    {
        bslIndex = appIndex = -1;
    }

    public void reset() {
        bslIndex = appIndex = -1;
        entries.clear();
        if (descriptor != null) {
            descriptor.reset();
        }
    }

    /**
     * With a grammar, every content id must match some entry's CONTENT_NAME. Otherwise an app
     * entry is required, and when its HW_VER is 0 or 6 a non-empty bootloader entry is required
     * too; for any other HW_VER the app alone is enough.
     */
    public boolean isComplete() {
        //noinspection SimplifiableIfStatement
        if (descriptor != null && descriptor.hasGrammar()) {
            List<String> contentNames = descriptor.getContentIds();
            for (String name : contentNames) {
                boolean found = false;
                for (FirmwareImage pkg : entries) {
                    if (name.equals(pkg.getParam("CONTENT_NAME"))) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        } else {
            boolean moreParts;
            if (getAppEntry().isNotEmpty()) {
                int hwVersion = getAppEntry().getIntParam("HW_VER");
                moreParts = (hwVersion == 0 || hwVersion == 6) ?
                        getBslEntry().isNotEmpty() :
                        true;
            } else {
                moreParts = false;
            }
            return moreParts;
        }
    }

    public boolean needsUpdate() {
        return !isComplete();
    }

    /**
     * True when every entry is empty, and also when there are no entries at all.
     */
    public boolean allValid() {
        boolean ok = true;
        for (FirmwareImage e : entries) {
            ok = ok && e.isEmpty();
        }
        return ok;
    }


    public void add(FirmwareImage anEntry) {
        entries.add(anEntry);
    }


    @SneakyThrows
    public FirmwareImage getEntry(String aContentName) {
        // A null name returns null, but an unknown name throws DFU_FP_PACKAGE_INCOMPLETE instead
        // of returning an empty image.
        if (aContentName == null) {
            return null;
        }
        for (FirmwareImage e : entries) {
            if (aContentName.equals(e.getParam("CONTENT_NAME"))) {
                return e;
            }
        }
        throw new SyncException(ResultCode.DFU_FP_PACKAGE_INCOMPLETE);
    }


    /**
     * When several entries match, the last one wins. An image with both flags counts only as the
     * app.
     */
    public void scanIndices() {
        for (int i = 0; i < entries.size(); i++) {
            FirmwareImage e = entries.get(i);
            if (e.hasAppVersion()) {
                appIndex = i;
            } else if (e.hasBootloader()) {
                bslIndex = i;
            }
        }
    }

    /**
     * The first call appends the entry and records its position; later calls replace the image at
     * that position.
     */
    public void setAppEntry(FirmwareImage entry) {
        if (appIndex == -1) {
            appIndex = entries.size();
            entries.add(entry);
        } else {
            ensureSize(appIndex);
            entries.set(appIndex, entry);
        }
    }

    public void setBslEntry(FirmwareImage entry) {
        if (bslIndex == -1) {
            bslIndex = entries.size();
            entries.add(entry);
        } else {
            ensureSize(bslIndex);
            entries.set(bslIndex, entry);
        }
    }

    /**
     * Returns a new empty FirmwareImage when no app is known, so callers never get null.
     */
    public FirmwareImage getAppEntry() {
        return appIndex == -1 ?
                new FirmwareImage() : entries.get(appIndex);
    }

    public FirmwareImage getBslEntry() {
        return bslIndex == -1 ?
                new FirmwareImage() : entries.get(bslIndex);
    }

    public int getIntValue(String aNameTag) {
        int result;
        FirmwareImage e = findEntry(aNameTag);
        // Reads the tag from the first entry that defines it, or returns 0 when none does.
        result = e != null ? e.getIntParam(aNameTag) : 0;
        return result;
    }

    void setDescriptor(Script descriptor) {
        this.descriptor = descriptor;
    }

    public Script getDescriptor() {
        return this.descriptor;
    }

    public boolean hasDescriptor() {
        //noinspection SimplifiableIfStatement
        if (descriptor != null)
            return descriptor.hasGrammar();
        return false;
    }

    public String getAppVersion() {
        String version;
        if (hasDescriptor()) {
            version = getDescriptor().getPackageVersion();
        } else {
            version = getAppEntry().getParam("APP_VER");
        }
        return version;
    }

    private FirmwareImage findEntry(String aNameTag) {
        if (aNameTag != null) {
            for (FirmwareImage e : entries) {
                if (e.hasParam(aNameTag)) {
                    return e;
                }
            }
        }
        return null;
    }

    private void ensureSize(int offset) {
        while (offset >= entries.size()) {
            entries.add(new FirmwareImage());
        }
    }
}
