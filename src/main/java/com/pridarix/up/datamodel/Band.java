/*
 * Persists one row per wearable band in the bands table, with the band's bid, user, battery,
 * version, type, sync times, recording state and a JSON firmware descriptor. The createFrom
 * factories first look for an existing row, then overwrite the identity fields from a device
 * object; the caller still has to save. save updates the row by bid or inserts it, and the static
 * helpers read or change single columns by bid and user_xid inside transactions. type and
 * lastRecordingState store enum ordinals, so the order of BandType and RecordingState must not
 * change.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;

import com.telnonex.activeband.ABDefs;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABDeviceInfo;
import com.pridarix.ble.common.PridarixDevice;
import com.pridarix.ble.sparta.SpartaDevice;
import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.utils.LocationUtils;
import com.pridarix.up.utils.Utils;

import java.util.List;
import java.util.Locale;

@DatabaseTable(name = "bands")
public class Band extends Table {

    private static final String TAG = Band.class.getSimpleName();

    public static final DatabaseTableBuilder<Band> builder = new DatabaseTableBuilder<>(Band.class);

    /**
     * -1 is the starting value; createFrom(PridarixDevice) treats a reported -1 as no reading and
     * keeps the stored value.
     */
    @DatabaseField
    public int battery = -1;

    @DatabaseField(name = "bid")
    public String bid;

    /**
     * Ordinal of a BandManager.BandType, read back by getBandType.
     */
    @DatabaseField
    public int type;

    @DatabaseField
    public String version;

    @DatabaseField(name = "user_xid")
    public String user_xid;

    /**
     * JSON text written by setFirmwareDescriptor and parsed by getFirmwareDescriptor.
     */
    @DatabaseField
    public String firmwareDescriptor;

    @DatabaseField
    public boolean settingsNeedSync;

    /**
     * Starts at LocationUtils' unknown latitude and longitude until a location is stored.
     */
    @DatabaseField
    public double lastSyncLocLat = LocationUtils.UNKNOWN_LATITUDE;

    @DatabaseField
    public double lastSyncLocLong = LocationUtils.UNKNOWN_LONGITUDE;

    @DatabaseField
    public String name;

    @DatabaseField
    public String key;

    @DatabaseField
    public int serialHash;

    @DatabaseField
    public long lastBackgroundSyncTime;

    @DatabaseField
    public long lastForegroundSyncTime;

    @DatabaseField
    public long lastEventSyncTime;

    /**
     * Ordinal of a JBand.RecordingState, decoded by recordingState.
     */
    @DatabaseField
    public int lastRecordingState;

    // Used to provide the ability to skip saving to disk
    private boolean saveToDiskAllowed = true;

    public Band() {
        // Does nothing
    }

    /**
     * @return the BandType corresponding to the value stored in {@link #type}.
     */
    public BandManager.BandType getBandType() {
        // A type outside the enum range throws ArrayIndexOutOfBoundsException.
        return BandManager.BandType.values()[type];
    }

    /**
     * When false, save returns false without touching the database; delete is not affected.
     */
    public void allowSaveToDisk(boolean allow) {
        saveToDiskAllowed = allow;
    }

    /**
     * Fails with false when saving is disabled or bid is null or empty. Otherwise it updates by
     * bid alone, so a row with the same bid for another user_xid is overwritten, and it inserts
     * when no row was updated.
     */
    @Override
    public boolean save() {
        boolean success;

        if (!saveToDiskAllowed) {
            JBLog.warn(TAG, "saveToDisk > Not allowed");
            success = false;
        }
        else if (bid == null || bid.length() == 0) {
            JBLog.error(TAG, "save > bid is null or empty");
            success = false;
        }
        else {
            SQLiteDatabase db = ArmstrongProvider.getDatabase();

            String filter = "bid = ?";
            String[] selectionArgs = new String[] { bid };

            db.beginTransaction();
            try {
                success = builder.update(db, this, filter, selectionArgs);
                if (!success) {
                    success = builder.insert(db, this);
                    if (!success) {
                        // Returning here still runs the finally block, which ends the transaction
                        // without marking it successful, so it is rolled back.
                        return false;
                    }
                }
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }

        return success;
    }

    @Override
    public boolean delete() {
        boolean success;

        // True only when at least one row with this bid was deleted.
        if (bid == null || bid.length() == 0) {
            success = false;
        }
        else {
            SQLiteDatabase db = ArmstrongProvider.getDatabase();

            String whereClause = "bid = ?";
            String[] whereArgs = new String[] { bid };
            int res = builder.delete(db, whereClause, whereArgs);
            success = res > 0;
        }

        return success;
    }

    /**
     * All bands stored for one user.
     */
    public static List<Band> query(SQLiteDatabase db, String userXid) {
        String selection = "user_xid = ?";
        String[] selectionArgs = new String[] { userXid };

        return builder.queryAsList(db, null, selection, selectionArgs, null, null);
    }

    /**
     * Every band row, regardless of user.
     */
    public static List<Band> query(SQLiteDatabase db) {
        return builder.queryAsList(db, null, null, null, null, null);
    }

    /**
     * When several rows match, the first one returned is used; null when none do.
     */
    public static Band getBand(String bid, String user_xid) {
        Band band = null;
        SQLiteDatabase db = ArmstrongProvider.getDatabase();

        String selection = "user_xid = ? AND bid = ?";
        String[] selectionArgs = new String[] { user_xid, bid };
        Band[] bands = builder.query(db, null, selection, selectionArgs, null, null);

        if (bands != null && bands.length > 0) {
            band = bands[0];
        }

        return band;
    }

    /**
     * Matches on bid alone, ignoring user_xid; createFrom and the other helpers use it to find an
     * existing row.
     */
    private static Band getBand(String bid) {
        Band band = null;
        SQLiteDatabase db = ArmstrongProvider.getDatabase();

        String selection = "bid = ?";
        String[] selectionArgs = new String[] { bid };
        Band[] bands = builder.query(db, null, selection, selectionArgs, null, null);

        if (bands != null && bands.length > 0) {
            band = bands[0];
        }

        return band;
    }

    /**
     * A null deviceInfo gives a new Band with default values. Otherwise the row with the same
     * serial is reused and updated; for example, hardware 3 with firmware 1.2.40 gives version
     * "3-1.2.40". The type is always Armstrong.
     */
    public static Band createFrom(ABDeviceInfo deviceInfo) {
        Band band;

        if (deviceInfo == null) {
            band = new Band();
        }
        else {
            // Does an entry exist in DB already?
            band = Band.getBand(deviceInfo.getSerialNumber());
            if (band == null) {
                band = new Band();
            }

            band.battery = deviceInfo.getBatteryChargePercent();
            band.version = String.format(Locale.US, "%d-%d.%d.%d",
                    deviceInfo.getHardwareVersion(),
                    deviceInfo.getFirmwareVersionMajor(),
                    deviceInfo.getFirmwareVersionMinor(),
                    deviceInfo.getFirmwareVersionBuild()
            );
            band.bid = deviceInfo.getSerialNumber();
            band.type = BandManager.BandType.Armstrong.ordinal();
        }

        return band;
    }

    /**
     * The version is the hardware number joined to the firmware string, such as "3-1.2.40".
     * Wireless devices with hardware version 14 become Pele, other wireless devices become
     * Pottier, and every other device type becomes Armstrong.
     */
    public static Band createFrom(ABDevice device) {
        Band band;

        if (device == null) {
            band = new Band();
        }
        else {
            // Does an entry exist in DB already?
            band = Band.getBand(device.serialNumber());
            if (band == null) {
                band = new Band();
            }

            band.battery = device.batteryLevelPercent();
            band.version = String.format(Locale.US, "%d-%s",
                    device.hardwareVersion(),
                    device.firmwareVersion());
            band.bid = device.serialNumber();
            if(device.type() == ABDefs.ABDeviceType.WIRELESS) {
                if (device.hardwareVersion() == 14) {
                    band.type = BandManager.BandType.Pele.ordinal();
                }
                else {
                    band.type = BandManager.BandType.Pottier.ordinal();
                }
            }
            else {
                band.type = BandManager.BandType.Armstrong.ordinal();
            }
        }

        return band;
    }

    /**
     * Uses the device's getFirmwareVersion() value as the bid and looks up the row for it under
     * the current user. The device's model name becomes the version, falling back to the stored
     * version when the model name is empty.
     */
    public static Band createFrom(PridarixDevice device) {
        Band band;

        if (device == null) {
            band = new Band();
        }
        else {
            // Does an entry exist in DB already?
            band = Band.getBand(device.getFirmwareVersion(), Utils.getUserXid());
            if (band == null) {
                band = new Band();
            }

            String model = device.getModelName();
            if (model == null || model.length() == 0) {
                model = band.version;
            }

            int battery = device.getBatteryLevel();
            // -1 from the device keeps the previously stored battery level.
            band.battery = battery == -1 ? band.battery : battery;

            band.version = String.format(Locale.US, "%s", model);
            band.bid = device.getFirmwareVersion();
            band.serialHash = device.getProductId();

            // A product id of 0 or -1 is logged as unset; either way it is stored in serialHash.
            if (band.serialHash == 0 || band.serialHash == -1) {
                JBLog.debugToLogcat(TAG, "createFrom > serialHash not set for bid " + band.bid + " with firmware " + model);
            }
            else {
                JBLog.debugToLogcat(TAG, "createFrom > serialHash = " + band.serialHash + ", bid = " + band.bid + ", firmware = " + model);
            }

            // type is set only for SpartaDevice; other devices keep the loaded type, or 0 on a new
            // Band.
            if(device instanceof SpartaDevice){
                band.type = BandManager.BandType.fromDevice((SpartaDevice)device).ordinal();
            }
        }

        return band;
    }

    /**
     * Reuses any row with this serial number, sets the Android_wear type and fixed battery and
     * version values; nothing is saved here.
     */
    public static Band createAndroidWear(String serialNumber) {
        Band band;

        // Does an entry exist in DB already?
        band = Band.getBand(serialNumber);
        if (band == null) {
            band = new Band();
        }

        band.battery = 50;
        band.version = "1.2.3";
        band.bid = serialNumber;
        band.type = BandManager.BandType.Android_wear.ordinal();

        return band;
    }

    /**
     * Writes the state's ordinal to the stored row found by bid, then copies it onto the band
     * passed in. Returns false, rolling back, when no row exists or save fails. fromDb.save()
     * begins its own transaction inside this one.
     */
    public static boolean updateRecordingState(Band band, JBand.RecordingState rcdrState) {
        boolean success = false;
        SQLiteDatabase db = ArmstrongProvider.getDatabase();

        db.beginTransaction();
        try {
            Band fromDb = getBand(band.bid);

            if(fromDb == null){
                return success;
            }
            fromDb.lastRecordingState = rcdrState.ordinal();
            JBLog.debug(TAG, "band_mode fromDb.lastRecordingState =" + fromDb.lastRecordingState);
            if(!fromDb.save()){
                return success;
            }

            band.lastRecordingState = rcdrState.ordinal();
            JBLog.debug(TAG, "band_mode fromDb.lastRecordingState =" + fromDb.lastRecordingState);
            db.setTransactionSuccessful();

            success = true;
        }
        finally {
            db.endTransaction();
        }

        return success;
    }

    /**
     * An ordinal outside the enum's range, such as a negative value, throws and is caught, which
     * gives UNKNOWN.
     */
    public JBand.RecordingState recordingState() {
        JBand.RecordingState rcdrState;


        try {
            JBLog.debug(TAG, "band_mode JBand.RecordingState recordingState() lastRecordingState =" + lastRecordingState);
            rcdrState = JBand.RecordingState.values()[lastRecordingState];
        }
        catch (Exception e) {
            e.printStackTrace();
            rcdrState = JBand.RecordingState.UNKNOWN;
            JBLog.debug(TAG, "band_mode JBand.RecordingState recordingState() lastRecordingState e =" + rcdrState);
        }

        return rcdrState;
    }

    /**
     * Returns 0 when band is null or no row has its bid; the lookup ignores the user.
     */
    public static long getLastSyncTime(JBand band, boolean isBackgroundSync){

        long lastSyncTime = 0;

        if(band != null){
            Band bnd = Band.getBand(band.getBid());
            if(bnd != null){
                lastSyncTime =  (isBackgroundSync) ? bnd.lastBackgroundSyncTime : bnd.lastForegroundSyncTime;
            }
        }

        return lastSyncTime;
    }

    public static FirmwareDescriptor getFirmwareDescriptor(JBand band) {
        return getFirmwareDescriptor(band.getBid(), Utils.getUserXid());
    }

    /**
     * Returns null when bid or userXid is null or empty, when no row matches, or when the stored
     * descriptor is empty; otherwise the stored JSON is parsed into a FirmwareDescriptor.
     */
    public static FirmwareDescriptor getFirmwareDescriptor(String bid, String userXid) {
        FirmwareDescriptor ret = null;

        if (bid != null && !bid.isEmpty() && userXid!= null && !userXid.isEmpty()) {
            Band band = getBand(bid, userXid);
            if (band != null && band.firmwareDescriptor != null && !band.firmwareDescriptor.isEmpty()) {
                ret = new Builder<>(FirmwareDescriptor.class).createFromJson(band.firmwareDescriptor);
            }
        }

        return ret;
    }

    public static boolean setFirmwareDescriptor(FirmwareDescriptor fd, JBand band) {
        return setFirmwareDescriptor(fd, band.getBid(), Utils.getUserXid());
    }

    /**
     * Serializes fd to JSON and updates only the row matching both bid and userXid; false when the
     * arguments are empty, no row exists or the update fails.
     */
    public static boolean setFirmwareDescriptor(FirmwareDescriptor fd, String bid, String userXid) {
        boolean success = false;
        if (bid != null && !bid.isEmpty() && userXid != null && !userXid.isEmpty()) {
            SQLiteDatabase db = ArmstrongProvider.getDatabase();

            String filter = "bid = ? AND user_xid = ?";
            String[] selectionArgs = new String[]{bid, userXid};

            db.beginTransaction();
            try {
                Band band = getBand(bid, userXid);
                if (band != null) {
                    band.firmwareDescriptor = Builder.generateJson(fd);
                    success = builder.update(db, band, filter, selectionArgs);
                    if (!success) {
                        return false;
                    }
                    db.setTransactionSuccessful();
                    success = true;
                }
            }
            finally {
                db.endTransaction();
            }
        }

        return success;
    }

    /**
     * False when the arguments are empty or no row matches.
     */
    public static boolean settingsNeedSync(String bid, String userXid) {
        boolean ret = false;

        if (bid != null && !bid.isEmpty() && userXid!= null && !userXid.isEmpty()) {
            Band band = getBand(bid, userXid);
            if (band != null) {
                ret = band.settingsNeedSync;
            }
        }

        return ret;
    }

    /**
     * Same lookup and update rules as setFirmwareDescriptor, applied to the settingsNeedSync
     * column.
     */
    public static boolean setSettingsNeedSync(boolean settingsNeedSync, String bid, String userXid) {
        boolean success = false;

        if (bid != null && !bid.isEmpty() && userXid!= null && !userXid.isEmpty()) {
            SQLiteDatabase db = ArmstrongProvider.getDatabase();

            String filter = "bid = ? AND user_xid = ?";
            String[] selectionArgs = new String[]{bid, userXid};

            db.beginTransaction();
            try {
                Band band = getBand(bid, userXid);
                if (band != null) {
                    band.settingsNeedSync = settingsNeedSync;
                    success = builder.update(db, band, filter, selectionArgs);
                    if (!success) {
                        return false;
                    }
                    db.setTransactionSuccessful();
                }
            }
            finally {
                db.endTransaction();
            }
        }

        return success;
    }

    /**
     * Deletes every band of the user and returns how many rows were removed; 0 for an empty
     * userXid or when nothing matched.
     */
    public static int removeUserBands(String userXid) {
        int bandsRemoved = 0;

        if (userXid != null && !userXid.isEmpty()) {
            SQLiteDatabase db = ArmstrongProvider.getDatabase();

            String filter = "user_xid = ?";
            String[] selectionArgs = new String[]{userXid};

            db.beginTransaction();
            try {
                bandsRemoved = builder.delete(db, filter, selectionArgs);
                if (bandsRemoved <= 0) {
                    return 0;
                }

                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }

        return bandsRemoved;
    }
}
