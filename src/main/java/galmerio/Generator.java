/*
 * Holds one device record: its kind, connection, identifiers, sync window, battery sample,
 * per-setting dirty counters, flag bits, DST state and product data, and moves it to and from the
 * TGenerator table. Instances come from the no-argument constructor, from create (keyed by a
 * hardware-version byte), from a copy, or from a Cursor row. The Cursor constructor reads the "_G"
 * aliases that initQueries puts in the shared column list, so initQueries must have filled that
 * list before the query runs. toContentValues writes the same fields back under the table's plain
 * column names. copyFrom shares some member objects between instances, so changes to those objects
 * show through both.
 */
package galmerio;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A single device record. Whether it is blank, built by create, copied or loaded from a row
 * decides which fields start filled.
 */
public class Generator {
    /**
     * Named hardware-version bytes. create handles 251 to 255 itself; 200 is not among its cases,
     * so passing it reaches the default branch and throws.
     */
    public static int hwVersionMxae = 255;
    public static int hwVersion254 = 254;
    public static int hwVersion253 = 253;
    public static int hwVersion252 = 252;
    public static int hwVersion251 = 251;
    public static int hwVersion250 = 250;
    public static int hwVersionSpecial200 = 200;

    /**
     * SELECT expressions, each aliased with a "_G" suffix. initQueries fills this list and the
     * Cursor constructor reads values back by those aliases.
     */
    private static final ArrayList columns = new ArrayList();
    /**
     * Maps a joined table name to its ON condition, so the TLocation and TBlob columns in the list
     * can be resolved.
     */
    private static final HashMap joins = new HashMap();

    private GeneratorType type;
    private ConnectionType channelType;
    private String identifier;
    private String generatorName;
    private long lastUniqueRecordId;
    private int storageUuid;
    private int userPriority;
    private GeoPoint location;
    /**
     * Field initializers run before every constructor body. reset() later sets this to null and
     * sets the dirty counters to 0, so only the create path and an empty Cursor row keep these
     * starting values.
     */
    private byte[] blobData = new byte[0];
    private SessionState syncInfo = new SessionState();
    private int platformId;
    private int protocolId;
    private byte[] pduBits;
    private long createTime;
    private int autoName;
    private boolean invalid;
    private String firmwareVersion;
    private int flags;
    private WearPosition sleepSite;
    private String uuidBle;
    private SampleState batteryInfo = new SampleState();
    /**
     * These counters start at 1, so a record built by create reports these settings dirty.
     * dirtyCal starts at 0.
     */
    private int dirtyAlarm = 1;
    private int dirtyGoal  = 1;
    private int dirtyAlert = 1;
    private int dirtyNap   = 1;
    private int dirtySleepStopStepThreshold = 1;
    private int dirtyCal;
    private DstTransition nextDst = new DstTransition();
    private String bleMacAddress;
    private String wifiMacAddress;
    private SyncProtocol dfuFlavor;
   
    // additional products info
    private DeviceProfile productInfo = new DeviceProfile();

    /**
     * Database row keys. An id of 0 means no stored row; the Cursor constructor skips every other
     * read in that case, and resetFrom sets id to 0.
     */
    private long id, userId, locationId;
    long blobId;

    public boolean isDefined() { return getType() != GeneratorType.UNDEFINED; }

    /**
     * Clears syncInfo, batteryInfo, nextDst and productInfo in place rather than replacing them.
     * Any instance that shares syncInfo or batteryInfo through copyFrom therefore sees them
     * cleared too. blobData ends up null here, not an empty array.
     */
    public void reset() {
        id = userId = locationId = blobId = 0;
        type = GeneratorType.UNDEFINED;
        channelType = ConnectionType.UNDEFINED;
        dfuFlavor = SyncProtocol.UNDEFINED;
        identifier = "";
        generatorName = "";
        lastUniqueRecordId = 0;
        storageUuid = 0;
        userPriority = 0;
        location = null;
        blobData = null;
        syncInfo.clear();
        platformId = 0;
        protocolId = 0;
        pduBits = null;
        createTime = 0;
        autoName = 0;
        invalid = false;
        firmwareVersion = null;
        flags = 0;
        sleepSite = WearPosition.UNSUPPORTED;
        uuidBle = null;
        bleMacAddress = null;
        wifiMacAddress = null;
        batteryInfo.reset();
        dirtyAlarm = 0;
        dirtyGoal = 0;
        dirtyAlert = 0;
        dirtyNap = 0;
        dirtyCal = 0;
        dirtySleepStopStepThreshold = 0;
        nextDst.reset();
        productInfo.reset();
    }

    public Generator() {
        reset();
    }

    /**
     * Field initializers run first, then copyFrom replaces nearly every field. syncInfo,
     * batteryInfo, location and blobData end up as the same objects as in the source.
     */
    public Generator(Generator other) {
        copyFrom(other);
    }

    /**
     * Reads one joined row by the aliases that initQueries defines. When _id_G is 0, no other
     * column is read: type, channel type and the DFU flavor stay null and the other fields keep
     * their initializer values.
     */
    Generator(Cursor c) {
        id = c.getLong(c.getColumnIndex("_id_G"));
        if (id != 0) {
            userId = c.getLong(c.getColumnIndex("_userId_G"));
            locationId = c.getLong(c.getColumnIndex("_locationId_G"));
            blobId = c.getLong(c.getColumnIndex("_blobId_G"));
            identifier = c.getString(c.getColumnIndex("szIdentifier_G"));
            autoName = c.getInt(c.getColumnIndex("nAutoName_G"));
            generatorName = c.getString(c.getColumnIndex("szGeneratorName_G"));
            lastUniqueRecordId = c.getLong(c.getColumnIndex("nLastUniqueRecordIdReceived_G"));
            invalid = (c.getInt(c.getColumnIndex("bInvalid_G")) != 0);
            storageUuid = c.getInt(c.getColumnIndex("nStorageUUID_G"));
            userPriority = c.getInt(c.getColumnIndex("nUserPriority_G"));
            // Stored integer codes are turned back into enum values. toContentValues reverses this
            // with getCode().
            setType(GeneratorType.fromCode(c.getInt(c.getColumnIndex("eType_G"))));
            setChannelType(ConnectionType.fromCode(c.getInt(c.getColumnIndex("eChannelType_G"))));
            setDfuFlavor(SyncProtocol.fromCode(c.getInt(c.getColumnIndex("eDfuFlavor_G"))));
            // Each sync timestamp is read together with its paired integer: lastTime with flags,
            // span.start with count, span.end with kind. mergeSyncInfo and buildContentValues keep
            // the same pairs.
            syncInfo.lastTime = c.getLong(c.getColumnIndex("tLastSyncTime_G"));
            syncInfo.flags = c.getInt(c.getColumnIndex("nHostGmtOffsetLastSync_G"));
            syncInfo.span.start = c.getLong(c.getColumnIndex("tLastSyncOldest_G"));
            syncInfo.count = c.getInt(c.getColumnIndex("nGmtOffsetOldest_G"));
            syncInfo.span.end = c.getLong(c.getColumnIndex("tLastSyncNewest_G"));
            syncInfo.kind = c.getInt(c.getColumnIndex("nGmtOffsetNewest_G"));
            platformId = c.getInt(c.getColumnIndex("nPlatformId_G"));
            protocolId = c.getInt(c.getColumnIndex("nProto_G"));
            pduBits = c.getBlob(c.getColumnIndex("blobPduBits_G"));
            createTime = c.getLong(c.getColumnIndex("tCreate_G"));
            flags = c.getInt(c.getColumnIndex("nFlags_G"));
            // Assigned directly, so the type rules in setSleepSiteChecked are not applied to a
            // loaded value.
            sleepSite = WearPosition.fromCode(c.getInt(c.getColumnIndex("msite_G")));
            uuidBle = c.getString(c.getColumnIndex("szUuidBle_G"));
            batteryInfo.state = c.getInt(c.getColumnIndex("nBatteryLevel_G"));
            batteryInfo.startTime = c.getLong(c.getColumnIndex("tBatteryLevel_G"));
            batteryInfo.lastValue = c.getInt(c.getColumnIndex("nHostGmtOffsetBatteryLevel_G"));
            // The stored location timestamp becomes the timestamp of the rebuilt location.
            location = new GeoPoint(c.getDouble(c.getColumnIndex("nLat_G")),
                                    c.getDouble(c.getColumnIndex("nLon_G")),
                                    c.getDouble(c.getColumnIndex("nAlt_G")),
                                    c.getLong(c.getColumnIndex("tLoc_G")));
            blobData = c.getBlob(c.getColumnIndex("blob_G"));

            firmwareVersion = c.getString(c.getColumnIndex("szFirmwareVer_G"));
            dirtyAlarm = c.getInt(c.getColumnIndex("nDirtyAlarm_G"));
            dirtyGoal = c.getInt(c.getColumnIndex("nDirtyGoal_G"));
            dirtyAlert = c.getInt(c.getColumnIndex("nDirtyAlert_G"));
            dirtyNap = c.getInt(c.getColumnIndex("nDirtyNap_G"));
            dirtyCal = c.getInt(c.getColumnIndex("nDirtyCal_G"));
            dirtySleepStopStepThreshold = c.getInt(c.getColumnIndex("nDirtySleepStopStepThreshold_G"));
            // The stored flag column counts as true for any nonzero value. buildContentValues
            // writes it back as 1 or 0.
            nextDst = new DstTransition(c.getInt(c.getColumnIndex("nNextDstEpoch_G")),
                                        c.getInt(c.getColumnIndex("nNextDstOfs_G")),
                                        c.getInt(c.getColumnIndex("nNextDstFlag_G")) != 0);

            // Arguments go in the order year, month, day, hardware revision, config, test info,
            // other info. This differs from the order in which buildContentValues writes the
            // columns.
            productInfo.setProductionData(
                c.getInt(c.getColumnIndex("nProdYear_G")), c.getInt(c.getColumnIndex("nProdMonth_G")), c.getInt(c.getColumnIndex("nProdDay_G")),
                c.getInt(c.getColumnIndex("nProdHardwareRev_G")), c.getInt(c.getColumnIndex("nProdConfig_G")),
                c.getInt(c.getColumnIndex("nProdTestInfo_G")), c.getInt(c.getColumnIndex("nProdOtherInfo_G")));

            bleMacAddress = c.getString(c.getColumnIndex("szBleMacAddress_G"));
            wifiMacAddress = c.getString(c.getColumnIndex("szWifiMacAddress_G"));
        }
    }

    /**
     * Merges each of the three timestamps, with its paired integer, only when the incoming
     * timestamp is nonzero, so 0 means absent. Example: incoming lastTime 0 and span.end 500 with
     * kind 3 leaves lastTime and flags unchanged and sets end to 500 and kind to 3.
     */
    public void mergeSyncInfo(SessionState otherSyncInfo) {
        if (otherSyncInfo.lastTime != 0) {
            syncInfo.lastTime = otherSyncInfo.lastTime;
            syncInfo.flags = otherSyncInfo.flags;
        }

        if (otherSyncInfo.span.start != 0) {
            syncInfo.span.start = otherSyncInfo.span.start;
            syncInfo.count = otherSyncInfo.count;
        }

        if (otherSyncInfo.span.end != 0) {
            syncInfo.span.end = otherSyncInfo.span.end;
            syncInfo.kind = otherSyncInfo.kind;
        }
    }

    /**
     * newPduBits must be non-null because it is cloned. The int battery time is widened into the
     * long startTime. The profile is stored by reference, unlike copyFrom, which copies into the
     * existing productInfo.
     */
    public void updateFirmware(String newFirmwareVersion, int newBatteryLevel, int newBatteryLevelTime,
                               int newProtocolId, byte[] newPduBits, DeviceProfile deviceProfile) {
        setFirmwareVersion(newFirmwareVersion);
        protocolId = newProtocolId;
        pduBits = newPduBits.clone();

        // A new SampleState replaces the old one rather than changing it, so an instance that
        // shared the previous battery object through copyFrom keeps the old values.
        SampleState newBatteryInfo = new SampleState();
        newBatteryInfo.state = newBatteryLevel;
        newBatteryInfo.startTime = newBatteryLevelTime;
        newBatteryInfo.lastValue = TimeUtil.offsetSeconds();
        setBatteryInfo(newBatteryInfo);

        productInfo = deviceProfile;
    }

    /**
     * Takes every field from the other record but keeps its id, its record counter and its dirty
     * counters. It then clears the invalid mark and all flag bits, stamps a new creation time,
     * sets the BLE MAC address and drops the name to null.
     */
    public void reinitFrom(Generator otherGenerator, String macAddress) {
        copyFrom(otherGenerator);

        invalid = false;
        createTime = TimeUtil.nowSeconds();
        flags = 0;
        setBleMacAddress(macAddress);
        generatorName = null;
    }

    /**
     * Copies the other record, then sets id to 0 so getIdSelectionArgs no longer targets the
     * source row, and restarts the record counter at 0.
     */
    public void resetFrom(Generator otherGenerator) {
        copyFrom(otherGenerator);

        this.id = 0;
        this.lastUniqueRecordId = 0;

        this.invalid = false;
        this.createTime = TimeUtil.nowSeconds();

        // Only these four counters are raised; the calibration and sleep-stop counters keep the
        // copied values. Each mark adds 1 and caps at 2, so a copied 0 becomes 1 and a 2 stays 2.
        markGoalDirty();
        markAlertDirty();
        markAlarmDirty();
        markNapDirty();
    }

    public GeneratorType getType() { return type; }
    void setType(GeneratorType newType) { type = newType; }

    /**
     * Null arguments are replaced by an empty location, empty strings or 16 zero bytes. The
     * hardware version and protocol id keep only their low byte, so 0x1FF becomes 255 and selects
     * the MXAE branch.
     */
    public static Generator create(int hardwareVersionInt, String identifierString,
                                   int protocolId, String firmwareVersion,
                                   GeoPoint location, String macAddress, byte[] pduBits) {
        if (location == null) {
            location = new GeoPoint();
        }

        if (macAddress == null) {
            macAddress = new String();
        }

        if (identifierString == null) {
            identifierString = new String();
        }

        if (firmwareVersion == null) {
            firmwareVersion = new String();
        }

        int hardwareVersion = hardwareVersionInt & 0xFF;
        protocolId = protocolId & 0xFF;

        if (pduBits == null) {
            pduBits = new byte[16];
        }

        Generator newGenerator = null;

        // The hardware version chooses the constructor: 0 and 6 give a wired record, 255 gives
        // MXAE over a wired connection, and the listed values give a BLE record. Any value not
        // listed throws AssertionError.
        switch (hardwareVersion) {
            case 251:
                break;

            case 252:
                break;

            case 253:
                break;

            case 254:
                break;

            case 6:
            case 0:
                newGenerator = new Generator(
                                GeneratorType.WIRED,
                                ConnectionType.WIRED,
                                identifierString,
                                location,
                                hardwareVersion,
                                protocolId,
                                pduBits);
                break;

            case 255:
                newGenerator = new Generator(
                                GeneratorType.MXAE,
                                ConnectionType.WIRED,
                                identifierString,
                                location,
                                hardwareVersion,
                                protocolId,
                                pduBits);
                break;

            case 7:
            case 8:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 51:
                // The MAC address becomes both uuidBle and bleMacAddress, and the name starts
                // empty.
                newGenerator = new Generator(
                                identifierString,
                                macAddress,
                                new String(), // nickname
                                location,
                                hardwareVersion,
                                firmwareVersion,
                                protocolId,
                                pduBits);
                break;

            default:
                throw new AssertionError("Unknown generator hardware version " + hardwareVersion);
        }

        // The DFU flavor comes from a second switch on the same byte. For example, 14 gives
        // download-and-activate, 16 and 18 give direct burn, and 8, 15, 17, 51 and 251 to 255 give
        // UNSUPPORTED.
        SyncProtocol dfuFlavor;
        switch (hardwareVersion)
        {
            case 8:
            case 15:
            case 17:
                dfuFlavor = SyncProtocol.UNSUPPORTED;
                break;
            case 6:
            case 0:
            case 7:
                dfuFlavor = SyncProtocol.MSP_2010;
                break;
            case 12:
            case 13:
                dfuFlavor = SyncProtocol.MSP_2010;
                break;
            case 14:
                dfuFlavor = SyncProtocol.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE;
                break;
            case 16:
            case 18:
                dfuFlavor = SyncProtocol.DIRECT_BURN_2014;
                break;
            case 251:
            case 252:
            case 253:
            case 254:
            case 255:
            case 51:
                dfuFlavor = SyncProtocol.UNSUPPORTED;
                break;
            default:
                dfuFlavor = SyncProtocol.UNDEFINED;
                break;
        }
        newGenerator.setDfuFlavor(dfuFlavor);
        return newGenerator;
    }

    public ConnectionType getChannelType() {
        return channelType;
    }

    public void setChannelType(ConnectionType connectionType) {
        this.channelType = connectionType;
    }

    /**
     * True for both emulator kinds, EMU_LOCAL and MXAE.
     */
    public boolean isEmulator() { return type == GeneratorType.EMU_LOCAL || type == GeneratorType.MXAE; }

    /**
     * Constructor used for the non-BLE kinds. The sleep site follows the type through the
     * unchecked setter, so its type rules are bypassed: MXAE and EMU_LOCAL get MATTRESS, BLE gets
     * WRIST, everything else UNSUPPORTED. The name and firmware stay null, and the DFU flavor
     * stays null until create sets it.
     */
    private Generator(GeneratorType type, ConnectionType channelType, String identifierString,
                      GeoPoint location, int hardwareVersion, int protocolId, byte[] pduBits) {
        this.type = type;
        this.channelType = channelType;
        this.identifier = identifierString;
        this.location = location;
        this.platformId = hardwareVersion;
        this.protocolId = protocolId;
        this.pduBits = pduBits.clone();
        this.createTime = TimeUtil.nowSeconds();

        switch (type) {
            case UNDEFINED:
            case WIRED:
            case USER:
            case SERVER:
            case EMU_M7:
                setSleepSiteChecked(WearPosition.UNSUPPORTED, true);
                break;
            case MXAE:
            case EMU_LOCAL:
                setSleepSiteChecked(WearPosition.MATTRESS, true);
                break;
            case BLE:
                setSleepSiteChecked(WearPosition.WRIST, true);
                break;
            default:
                setSleepSiteChecked(WearPosition.UNSUPPORTED, true);
                break;
        }
    }

    /**
     * Constructor for BLE records. It always uses the BLE type and channel with a WRIST sleep
     * site, and replaces the initializer's SessionState with a fresh one.
     */
    private Generator(String identifierString, String uuidBle, String generatorName,
                      GeoPoint location, int hardwareVersion, String firmwareVersion,
                      int protocolId, byte[] pduBits) {
        this.identifier = identifierString;
        this.uuidBle = uuidBle;
        this.bleMacAddress = uuidBle;
        this.generatorName = generatorName;
        this.location = location;
        this.platformId = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.protocolId = protocolId;
        this.pduBits = pduBits.clone();
        this.type = GeneratorType.BLE;
        this.channelType = ConnectionType.BLE;
        this.createTime = TimeUtil.nowSeconds();
        syncInfo = new SessionState();
        setSleepSiteChecked(WearPosition.WRIST, true);
    }

    public String getIdentifier() { return identifier; }

    public String getIdentifierValue() { return identifier; }

    public String getGeneratorName() { return generatorName; }

    /**
     * A name set here clears autoName, so buildContentValues then writes NULL for nAutoName.
     */
    public void setGeneratorName(String newName) {
        generatorName = newName;
        autoName = 0;
    }

    public long getLastUniqueRecordId() { return lastUniqueRecordId; }
    /**
     * Pre-increments and returns the new value. A counter at 41 returns 42 and stores 42.
     */
    public long nextRecordId() { return ++lastUniqueRecordId; }
    public void setLastUniqueRecordId(long gsq) { lastUniqueRecordId = gsq; }

    public int getStorageUuid() { return storageUuid; }
    public void setStorageUuid(int storageUuid) { this.storageUuid = storageUuid; }

    public int getUserPriority() { return userPriority; }
    /**
     * Caps the priority at 10000 and maps any negative value to 1, while 0 stays 0. Examples:
     * 12000 becomes 10000 and -5 becomes 1.
     */
    public void setUserPriority(int priority) {
        this.userPriority = priority > 10000 ? 10000 : priority;
        if (this.userPriority < 0) {
            this.userPriority = 1;
        }
    }

    public GeoPoint getLocation() { return location; }
    /**
     * Sets locationId to 0, so the next toContentValues writes _locationId as 0 instead of the
     * previous row key.
     */
    public void setLocation(GeoPoint location) {
        this.location = location;
        locationId = 0;
    }

    /**
     * Returns and stores the array itself, without copying it.
     */
    public byte[] getBlobData() { return blobData; }
    public void setBlobData(byte[] data) { blobData = data; }

    public byte[] getPduBits() {
        return pduBits;
    }

    /**
     * Builds a new FeatureMask from the protocol id and the PDU bits on every call, using an empty
     * array when the bits are null.
     */
    public boolean supportsPartialMinuteData() {
        return new com.telnonex.synchromesh.FeatureMask(protocolId, pduBits == null ? new byte[0] : pduBits).supportsPartialMinuteData();
    }

    public long getLastSyncTime() { return syncInfo.lastTime; }
    public long getLastSyncOldest() { return syncInfo.span.start; }
    public long getLastSyncNewest() { return syncInfo.span.end; }
    public SessionState getSyncInfo() { return syncInfo; }

    public int getPlatformId() { return platformId; }
    public int getProtocolId() { return protocolId; }

    long getCreateTime() { return createTime; }

    public boolean isInvalid() { return invalid; }
    public void invalidate() { invalid = true; }

    String getUuidBle() { return uuidBle; }
    public String getBleMacAddress() { return bleMacAddress; }
    public void setBleMacAddress(String macAddress) { bleMacAddress = macAddress; }
    public String getWifiMacAddress() { return wifiMacAddress; }

    public void setFirmwareVersion(String version) { firmwareVersion = version; }
    public String getFirmwareVersion() { return firmwareVersion; }

    public DstTransition getNextDst() { return nextDst; }
    /**
     * Fills a new transition with the current zone information and reports stale whenever it
     * differs from the stored one.
     */
    public boolean isNextDstStale() {
        final DstTransition now = new DstTransition();
        TimeUtil.fillZoneInfo(now);
        return !now.isSameAs(nextDst);
    }
    public void setNextDst(final DstTransition state) { nextDst = state; }
    public void resetNextDst() { nextDst.reset(); }

    /**
     * Each dirty counter works the same way: mark adds 1 and stops at 2, clear subtracts 1 and
     * stops at 0. Trace: 0, mark to 1, mark to 2, mark stays 2, clear to 1 (still dirty), clear to
     * 0. So two marks need two clears.
     */
    public boolean isAlarmDirty() { return dirtyAlarm != 0; }
    public void markAlarmDirty() {
        dirtyAlarm += 1;
        if (dirtyAlarm > 2)
            dirtyAlarm = 2;
    }
    public void clearAlarmDirty() {
        if (dirtyAlarm > 0)
            dirtyAlarm -= 1;
    }
    public boolean isGoalDirty() { return dirtyGoal != 0; }
    public void markGoalDirty() {
        dirtyGoal += 1;
        if (dirtyGoal > 2)
            dirtyGoal = 2;
    }
    public void clearGoalDirty() {
        if (dirtyGoal > 0)
            dirtyGoal -= 1;
    }
    public boolean isAlertDirty() { return dirtyAlert != 0; }
    public void markAlertDirty() {
        dirtyAlert += 1;
        if (dirtyAlert > 2)
            dirtyAlert = 2;
    }
    public void clearAlertDirty() {
        if (dirtyAlert > 0)
            dirtyAlert -= 1;
    }
    public boolean isNapDirty() { return dirtyNap != 0; }
    public void markNapDirty() {
        dirtyNap += 1;
        if (dirtyNap > 2)
            dirtyNap = 2;
    }
    public void clearNapDirty() {
        if (dirtyNap > 0)
            dirtyNap -= 1;
    }
    public boolean isCalDirty() { return dirtyCal != 0; }
    public void markCalDirty() {
        dirtyCal += 1;
        if (dirtyCal > 2)
            dirtyCal = 2;
    }
    public void clearCalDirty() {
        if (dirtyCal > 0)
            dirtyCal -= 1;
    }
    public boolean isSleepStopDirty() { return dirtySleepStopStepThreshold != 0; }
    public void markSleepStopDirty() {
        dirtySleepStopStepThreshold += 1;
        if (dirtySleepStopStepThreshold > 2)
            dirtySleepStopStepThreshold = 2;
    }
    public void clearSleepStopDirty() {
        if (dirtySleepStopStepThreshold > 0)
            dirtySleepStopStepThreshold -= 1;
    }
    /**
     * A bitwise OR of integers is zero only when every operand is zero, so this is true exactly
     * when any counter is nonzero.
     */
    public boolean isAnyDirty() {
        return (dirtyAlarm|dirtyGoal|dirtyAlert|dirtyNap|dirtyCal|dirtySleepStopStepThreshold) != 0;
    }
    /**
     * Raises all six counters, unlike resetFrom, which raises four.
     */
    public void markAllDirty()
    {
        markAlarmDirty();
        markGoalDirty();
        markAlertDirty();
        markNapDirty();
        markCalDirty();
        markSleepStopDirty();
    }

    /**
     * Bit 0x10 marks the record hidden, and isFlagVisible is its exact complement. Bits 0x1 and
     * 0x4 have setters and clearers here; bit 0x2 is only read here and arrives only through a
     * loaded row or a copy.
     */
    public void setFlagHidden() {
        flags |= 0x10;
    }
    public void clearFlagHidden() { flags &= ~0x10; }
    public boolean isFlagHidden() { return (flags & 0x10) != 0; }
    public boolean isFlagVisible() { return (flags & 0x10) == 0; }
    public void setFlagOne() { flags |= 0x1; }
    public void clearFlagOne() { flags &= ~0x1; }
    public boolean isFlagOne() { return (flags & 0x1) != 0; }
    public boolean isFlagTwo() { return (flags & 0x2) != 0; }
    public void setFlagFour() { flags |= 0x4; }
    public void clearFlagFour() { flags &= ~0x4; }
    public boolean isFlagFour() { return (flags & 0x4) != 0; }

    public int getBatteryLevel() { return batteryInfo.state; }
    public long getBatteryLevelTime() { return batteryInfo.startTime; }
    public SampleState getBatteryInfo() { return batteryInfo; }
    void setBatteryInfo(SampleState newBatteryInfo) { batteryInfo = newBatteryInfo; }

    public long getId() { return id; }
    public long getUserId() { return userId; }


    public WearPosition getSleepSite() {
        return sleepSite;
    }

    public void setSleepSite(WearPosition sleepSite) {
        setSleepSiteChecked(sleepSite, false);
    }

    /**
     * With unchecked true the site is always stored. Otherwise the call is ignored without any
     * signal when the site is UNSUPPORTED or the type is WIRED, MXAE, EMU_M7 or SERVER. Example: a
     * BLE record accepts WRIST, but an MXAE record keeps its current site.
     */
    public void setSleepSiteChecked(WearPosition sleepSite, boolean unchecked) {
        if (unchecked ||
            (sleepSite != WearPosition.UNSUPPORTED &&
             type != GeneratorType.WIRED &&
             type != GeneratorType.MXAE &&
             type != GeneratorType.EMU_M7 &&
             type != GeneratorType.SERVER))
        {
            this.sleepSite = sleepSite;
        }
    }

    public void setAutoName(int autoNameValue) { autoName = autoNameValue; }

    // products info
    public void setProductInfo(DeviceProfile newProductInfo) {
        productInfo = newProductInfo;
    }

    public DeviceProfile getProductInfo() {
        return productInfo;
    }

    /**
     * Invalidates the record, clears bit 0x4, sets priority and autoName to 0 and tags the name.
     * "Bedroom" becomes "Bedroom-DELETED", and a null or empty name becomes "DELETED".
     */
    public void markDeleted() {
        invalidate();
        clearFlagFour();
        setUserPriority(0);
        setAutoName(0);

        if (generatorName != null && getGeneratorName().length() > 0) {
            setGeneratorName(getGeneratorName() + "-DELETED");
        }
        else {
            setGeneratorName("DELETED");
        }
    }

    /**
     * Adds 20000, first turning 0 into 20001. Examples: 0 gives 40001 and 5 gives 20005. Values
     * within 20000 of Integer.MAX_VALUE wrap to negative numbers.
     */
    public static int computeIdOffset(int uuid) {
        if (uuid == 0)
            uuid = 20000 + 1;
        uuid += Math.abs(-20000);
        return uuid;
    }

    /**
     * Ownership differs by field. pduBits is cloned, nextDst is a new copy and productInfo is
     * copied into this record's own object. location, blobData, syncInfo and batteryInfo become
     * the same objects as the source's, so mergeSyncInfo or reset on either record changes both.
     */
    public void copyFrom(Generator src) {
        id                   = src.id;
        userId               = src.userId;
        locationId           = src.locationId;
        blobId               = src.blobId;
        type                 = src.type;
        channelType          = src.channelType;
        dfuFlavor            = src.dfuFlavor;
        identifier           = src.identifier;
        generatorName        = src.generatorName;
        lastUniqueRecordId   = src.lastUniqueRecordId;
        storageUuid          = src.storageUuid;
        userPriority         = src.userPriority;
        location             = src.location;
        blobData             = src.blobData;
        syncInfo             = src.syncInfo;
        platformId           = src.platformId;
        protocolId           = src.protocolId;
        pduBits              = (src.pduBits != null ? src.pduBits.clone() :  null);
        createTime           = src.createTime;
        autoName             = src.autoName;
        invalid              = src.invalid;
        firmwareVersion      = src.firmwareVersion;
        flags                = src.flags;
        sleepSite            = src.sleepSite;
        uuidBle              = src.uuidBle;
        bleMacAddress        = src.bleMacAddress;
        wifiMacAddress       = src.wifiMacAddress;
        batteryInfo          = src.batteryInfo;
        dirtyAlarm           = src.dirtyAlarm;
        dirtyGoal            = src.dirtyGoal;
        dirtySleepStopStepThreshold = src.dirtySleepStopStepThreshold;
        dirtyAlert           = src.dirtyAlert;
        dirtyNap             = src.dirtyNap;
        dirtyCal             = src.dirtyCal;
        nextDst              = new DstTransition(src.nextDst);
        productInfo.copyFrom(src.productInfo);
    }

    public SyncProtocol getDfuFlavor() { return dfuFlavor; }
    void setDfuFlavor(SyncProtocol flavor) { dfuFlavor = flavor; }

    void setId(long newId) { id = newId; }
    void setUserId(long newUserId) { userId = newUserId; }
    void setLocationId(long newLocationId) { locationId = newLocationId; }
    void setBlobId(long newBlobId) { blobId = newBlobId; }

    String getTableName() { return "TGenerator"; }

    /**
     * Writes the record under its own user, location and blob keys.
     */
    ContentValues toContentValues() {
        return buildContentValues(getUserId(), locationId, blobId);
    }

    /**
     * Builds a row without an _id column. autoName 0 is stored as NULL. Location and blob contents
     * are not written here, only their row keys. Several column names differ from the aliases the
     * Cursor constructor reads, for example nProtocolId, which is read back as nProto_G.
     */
    ContentValues buildContentValues(long userId, long locationId, long blobId) {
        final ContentValues contentValues = new ContentValues();

        contentValues.put("_userId", userId);
        contentValues.put("_locationId", locationId);
        contentValues.put("_blobId", blobId);
        contentValues.put("szIdentifier", identifier);

        if (autoName == 0)
            contentValues.putNull("nAutoName");
        else
            contentValues.put("nAutoName", autoName);

        contentValues.put("szGeneratorName", generatorName);
        contentValues.put("nLastUniqueRecordIdReceived", lastUniqueRecordId);
        contentValues.put("bInvalid", invalid ? 1 : 0);
        contentValues.put("nStorageUUID", storageUuid);
        contentValues.put("nUserPriority", userPriority);
        contentValues.put("eType", type.getCode());
        contentValues.put("tLastSyncTime", getLastSyncTime());
        contentValues.put("nPlatformId", platformId);
        contentValues.put("nProtocolId", protocolId);
        contentValues.put("blobPduBits", pduBits);
        contentValues.put("tCreateTime", getCreateTime());
        contentValues.put("nFlags", flags);
        contentValues.put("eSleepMeasurementSite", sleepSite.getCode());
        contentValues.put("szUuidBle", uuidBle);
        contentValues.put("tLastSyncOldest", getLastSyncOldest());
        contentValues.put("tLastSyncNewest", getLastSyncNewest());
        contentValues.put("nHostGmtOffsetLastSync", syncInfo.flags);
        contentValues.put("nGmtOffsetOldest", syncInfo.count);
        contentValues.put("nGmtOffsetNewest", syncInfo.kind);
        contentValues.put("nBatteryLevel", getBatteryLevel());
        contentValues.put("tBatteryLevel", getBatteryLevelTime());
        contentValues.put("nHostGmtOffsetBatteryLevel", batteryInfo.lastValue);
        contentValues.put("szFirmwareVer", getFirmwareVersion());
        contentValues.put("nDirtyAlarm", dirtyAlarm);
        contentValues.put("nDirtyGoal" , dirtyGoal);
        contentValues.put("nDirtyAlert", dirtyAlert);
        contentValues.put("nDirtyNap", dirtyNap);
        contentValues.put("nDirtyCal", dirtyCal);
        contentValues.put("nDirtySleepStopStepThreshold", dirtySleepStopStepThreshold);
        contentValues.put("eDfuFlavor", dfuFlavor.getCode());
        contentValues.put("eChannelType", channelType.getCode());
        // The transition's status, progress and finished fields go into the epoch, offset and flag
        // columns. The Cursor constructor reads them back in the same order.
        contentValues.put("nNextDstLastEpochSent", nextDst.status);
        contentValues.put("nNextDstLastOffsetSent", nextDst.progress);
        contentValues.put("nNextDstLastDstFlagSent"  , nextDst.finished ? 1 : 0);

        // Product Info
        contentValues.put("nProdYear", productInfo.getYear());
        contentValues.put("nProdMonth", productInfo.getMonth());
        contentValues.put("nProdDay", productInfo.getDay());
        contentValues.put("nProdConfig", productInfo.getConfig());
        contentValues.put("nProdHardwareRev", productInfo.getHardwareRev());
        contentValues.put("nProdTestInfo", productInfo.getTestInfo());
        contentValues.put("nProdOtherInfo", productInfo.getOtherInfo());

        // MAC addresses
        contentValues.put("szBleMacAddress", bleMacAddress);
        contentValues.put("szWifiMacAddress", wifiMacAddress);

        return contentValues;
    }

    /**
     * Matches this record's row by id; the selection argument is the id as text.
     */
    String getIdSelection() { return "_id=?"; }
    String[] getIdSelectionArgs() { return new String[] { String.valueOf(id) }; }

    static ArrayList getColumns() { return columns; }
    static HashMap getJoins() { return joins; }

    /**
     * Appends every column expression and join to the shared static collections. Every call
     * appends again, so the lists hold one set of entries only if this runs once. The table
     * prefixes and "_G" aliases keep these names apart from columns of the joined tables.
     */
    static void initQueries()
    {
        columns.add("TGenerator._id AS _id_G");
        columns.add("TGenerator._userId AS _userId_G");
        columns.add("TGenerator._locationId AS _locationId_G");
        columns.add("TGenerator._blobId AS _blobId_G");
        columns.add("TGenerator.eType AS eType_G");
        columns.add("TGenerator.eChannelType AS eChannelType_G");
        columns.add("TGenerator.bInvalid AS bInvalid_G");
        columns.add("TGenerator.nAutoName AS nAutoName_G");
        columns.add("TGenerator.tCreateTime AS tCreate_G");
        columns.add("TGenerator.szIdentifier AS szIdentifier_G");
        columns.add("TGenerator.szGeneratorName AS szGeneratorName_G");
        columns.add("TGenerator.nLastUniqueRecordIdReceived AS nLastUniqueRecordIdReceived_G");
        columns.add("TGenerator.nUserPriority AS nUserPriority_G");
        columns.add("TGenerator.szFirmwareVer AS szFirmwareVer_G");
        columns.add("TGenerator.szUuidBle AS szUuidBle_G");
        columns.add("TGenerator.tLastSyncTime AS tLastSyncTime_G");
        columns.add("TGenerator.tLastSyncOldest AS tLastSyncOldest_G");
        columns.add("TGenerator.tLastSyncNewest AS tLastSyncNewest_G");
        columns.add("TGenerator.nHostGmtOffsetLastSync AS nHostGmtOffsetLastSync_G");
        columns.add("TGenerator.nGmtOffsetOldest AS nGmtOffsetOldest_G");
        columns.add("TGenerator.nGmtOffsetNewest AS nGmtOffsetNewest_G");
        columns.add("TGenerator.nFlags AS nFlags_G");
        columns.add("TGenerator.eSleepMeasurementSite AS msite_G");
        columns.add("TGenerator.nPlatformId AS nPlatformId_G");
        columns.add("TGenerator.nStorageUUID AS nStorageUUID_G");
        columns.add("TGenerator.nBatteryLevel AS nBatteryLevel_G");
        columns.add("TGenerator.tBatteryLevel AS tBatteryLevel_G");
        columns.add("TGenerator.nHostGmtOffsetBatteryLevel AS nHostGmtOffsetBatteryLevel_G");
        columns.add("TGenerator.nDirtyAlarm AS nDirtyAlarm_G");
        columns.add("TGenerator.nDirtyGoal AS nDirtyGoal_G");
        columns.add("TGenerator.nDirtyAlert AS nDirtyAlert_G");
        columns.add("TGenerator.nDirtyNap AS nDirtyNap_G");
        columns.add("TGenerator.nDirtyCal AS nDirtyCal_G");
        columns.add("TGenerator.nDirtySleepStopStepThreshold AS nDirtySleepStopStepThreshold_G");
        columns.add("TGenerator.nProtocolId AS nProto_G");
        columns.add("TGenerator.blobPduBits AS blobPduBits_G");
        columns.add("TGenerator.eDfuFlavor AS eDfuFlavor_G");
        columns.add("TGenerator.nNextDstLastEpochSent   AS nNextDstEpoch_G");
        columns.add("TGenerator.nNextDstLastOffsetSent  AS nNextDstOfs_G");
        columns.add("TGenerator.nNextDstLastDstFlagSent AS nNextDstFlag_G");

        // product info
        columns.add("TGenerator.nProdYear as nProdYear_G");
        columns.add("TGenerator.nProdMonth as nProdMonth_G");
        columns.add("TGenerator.nProdDay as nProdDay_G");
        columns.add("TGenerator.nProdConfig as nProdConfig_G");
        columns.add("TGenerator.nProdHardwareRev as nProdHardwareRev_G");
        columns.add("TGenerator.nProdOtherInfo as nProdOtherInfo_G");
        columns.add("TGenerator.nProdTestInfo as nProdTestInfo_G");

        // MAC addresses
        columns.add("TGenerator.szBleMacAddress as szBleMacAddress_G");
        columns.add("TGenerator.szWifiMacAddress as szWifiMacAddress_G");

        // These come from the joined TLocation row. They rebuild the location in the Cursor
        // constructor, and the stored timestamp becomes the GeoPoint's timestamp.
        columns.add("TLocation.nLat AS nLat_G");
        columns.add("TLocation.nLon AS nLon_G");
        columns.add("TLocation.nAlt AS nAlt_G");
        columns.add("TLocation.tTimestamp AS tLoc_G");

        // The blob bytes come from the joined TBlob row through _blobId.
        columns.add("TBlob.blob AS blob_G");

        // Joins by row key: a generator with _locationId or _blobId 0 matches only a row whose _id
        // is 0.
        joins.put("TLocation", "TGenerator._locationId=TLocation._id");
        joins.put("TBlob", "TGenerator._blobId=TBlob._id");
    }
}
