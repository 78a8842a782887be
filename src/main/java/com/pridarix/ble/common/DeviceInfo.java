/*
 * Persists one row per paired device in the common_device_info table, with static helpers to find,
 * update, activate, deactivate and erase those rows. Rows are matched by serialHash together with
 * a user id. Every lookup also matches rows whose userXid is the placeholder "unknown", so rows
 * not yet tied to a user are visible to any user. Most updaters follow one path: open a
 * transaction, load the row through fromDb(userXid, serialHash), change one field, call save(),
 * and mark the transaction successful only if save() succeeded. Most writers then call dump() to
 * log the whole table.
 */
package com.pridarix.ble.common;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.orm.Table;
import com.pridarix.framework.utils.JBLog;

@DatabaseTable(name = "common_device_info")
public class DeviceInfo extends Table {
    /**
     * Placeholder user id: it is the column default for userXid, and every query and save also
     * matches rows that carry it.
     */
    private static final String defaultUserXid = "unknown";
    public static final String TAG = DeviceInfo.class.getSimpleName();
    /**
     * Shared by the instance methods and all static helpers, so every query and write goes through
     * this one builder.
     */
    public static final DatabaseTableBuilder<DeviceInfo> builder = new DatabaseTableBuilder<>(DeviceInfo.class);

    @DatabaseField
    public boolean active;

    @DatabaseField(defaultValue = defaultUserXid)
    public String userXid;

    @DatabaseField
    public String key;  // pairing key

    @DatabaseField
    public String deviceClass;

    @DatabaseField
    public int batteryPercent;

    @DatabaseField
    public String serialNumber;

    @DatabaseField
    public int serialHash;

    @DatabaseField
    public long lastErrorTimestamp;

    @DatabaseField
    public int lastErrorSequence;

    @DatabaseField
    public long lastTickTimestamp;

    @DatabaseField
    public String stagedFirmwareVersion;

    @DatabaseField
    public String nfcId;

    @DatabaseField
    public String lastAddress;

    @DatabaseField
    public int demographicsSyncVersion;

    @DatabaseField
    public int goalsSyncVersion;

    @DatabaseField
    public int idleAlertSyncVersion;

    @DatabaseField
    public int smartAlarmSyncVersion;

    public DeviceInfo() {
    }

    /**
     * Snapshot of a connected device, created inactive and owned by the user DeviceManager
     * currently reports. serialHash takes the product id, which every later lookup matches on, and
     * serialNumber takes the firmware version string.
     */
    public DeviceInfo(final PridarixDevice device) {
        JBLog.debug(TAG, "DeviceInfo constructor with PridarixDevice argument called");

        active = false;
        userXid = DeviceManager.getInstance().getUserXid();
        key = device.getPairingKey();
        deviceClass = device.getClass().getSimpleName();
        batteryPercent = device.getBatteryLevel();
        serialNumber = device.getFirmwareVersion();
        serialHash = device.getProductId();
        lastAddress = device.getAddress();
    }

    /**
     * Writes this object back by matching serialHash and either its userXid or the placeholder.
     * When serialHash is 0 it returns false at once, without touching the database or logging.
     * When called from the static helpers it runs as a nested transaction. On Android, an inner
     * transaction that ends without being marked successful makes the enclosing one roll back too.
     */
    public boolean save() {
        if (serialHash != 0) {
            final SQLiteDatabase db = PridarixDatabase.getDatabase();
            db.beginTransaction();
            try {
                String where = "serialHash = ? AND (userXid = ? OR userXid = ?)";
                String[] args = new String[]{Integer.toString(serialHash), userXid, defaultUserXid};
                // update the existing row, otherwise insert a new one
                if (!builder.update(db, this, where, args) && !builder.insert(db, this)) {
                    // Both update and insert reported failure, so the method returns without
                    // setTransactionSuccessful and endTransaction rolls the change back.
                    return false;
                }
                db.setTransactionSuccessful();
                return true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SQLiteException e) {
                JBLog.error(TAG, e.getMessage());
            } finally {
                db.endTransaction();
                dump();
            }
        }
        return false;
    }

    /**
     * A row counts as active only if its flag is set and a non-empty pairing key is stored. A row
     * whose key was nulled by eraseKey therefore never reports active.
     */
    public boolean active() {
        return active && key != null && !key.isEmpty();
    }

    /**
     * Clears the active flag on every row of every user, because null where and args are passed to
     * the builder.
     */
    public static boolean deactivateAll() {
        final SQLiteDatabase db = PridarixDatabase.getDatabase();
        db.beginTransaction();

        try {
            final ContentValues values = new ContentValues();
            values.put("active", false);

            if (builder.update(db, values, null, null)) {
                db.setTransactionSuccessful();
                return true;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            JBLog.error(TAG, e.getMessage());
        } finally {
            db.endTransaction();
            dump();
        }
        return false;
    }

    /**
     * Clears active and nulls key on rows with that serialHash for the given user or the
     * placeholder, so active() turns false for them.
     */
    public static boolean eraseKey(final String userXid, final int serialHash) {
        final SQLiteDatabase db = PridarixDatabase.getDatabase();
        db.beginTransaction();

        try {
            final String where = "serialHash = ? AND (userXid = ? OR userXid = ?)";
            final String[] binding = new String[]{Integer.toString(serialHash), userXid, defaultUserXid};

            final ContentValues values = new ContentValues();
            values.put("active", false);
            values.putNull("key");

            if (builder.update(db, values, where, binding)) {
                db.setTransactionSuccessful();
                return true;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            JBLog.error(TAG, e.getMessage());
        } finally {
            db.endTransaction();
            dump();
        }
        return false;
    }

    /**
     * Moves rows owned by currentUserXid to userXid. Placeholder rows are not matched by this
     * where clause and keep "unknown".
     */
    public static boolean setUser(final String currentUserXid, final String userXid) {
        final SQLiteDatabase db = PridarixDatabase.getDatabase();
        db.beginTransaction();

        try {
            final String where = "userXid = ?";
            final String[] binding = new String[]{currentUserXid};

            final ContentValues values = new ContentValues();
            values.put("userXid", userXid);

            if (builder.update(db, values, where, binding)) {
                db.setTransactionSuccessful();
                return true;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            JBLog.error(TAG, e.getMessage());
        } finally {
            db.endTransaction();
            dump();
        }
        return false;
    }

    /**
     * Loads the first matching row, sets its flag and saves it inside this transaction. If no row
     * exists or save() fails, the transaction ends unsuccessful. Other rows keep their flags.
     */
    public static boolean activate(final String userXid, final int serialHash) {
        final SQLiteDatabase db = PridarixDatabase.getDatabase();
        db.beginTransaction();

        try {
            final DeviceInfo deviceInfo = fromDb(userXid, serialHash);
            if (deviceInfo == null) {
                return false;
            }

            deviceInfo.active = true;
            if (!deviceInfo.save()) {
                return false;
            }

            db.setTransactionSuccessful();
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            JBLog.error(TAG, e.getMessage());
        } finally {
            db.endTransaction();
            dump();
        }
        return false;
    }

    /**
     * Deletes by the inherited row id. The transaction is committed even when nothing matched, and
     * the result is true only if at least one row was removed. Unlike most writers, it does not
     * call dump().
     */
    public boolean delete() {
        final SQLiteDatabase db = PridarixDatabase.getDatabase();
        db.beginTransaction();

        try {
            final int changes = builder.delete(db, id);
            db.setTransactionSuccessful();
            return changes > 0;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            JBLog.error(TAG, e.getMessage());
        } finally {
            db.endTransaction();
        }
        return false;
    }

    public static DeviceInfo[] fromDb(String userXid) {
        return fromDb(userXid, false);
    }

    /**
     * Returns the user's rows plus placeholder rows, oldest _id first. With onlyActiveDevices, the
     * active column is compared against the string "true". On IllegalArgumentException or
     * SQLiteException it returns an empty array rather than null.
     */
    public static DeviceInfo[] fromDb(String userXid, boolean onlyActiveDevices) {
        final SQLiteDatabase db = PridarixDatabase.getDatabase();
        try {
            String where;
            String[] binding;
            if (onlyActiveDevices) {
                where = "(userXid = ? OR userXid = ?) AND active = ?";
                binding = new String[]{userXid, defaultUserXid, Boolean.TRUE.toString()};
            } else {
                where = "userXid = ? OR userXid = ?";
                binding = new String[]{userXid, defaultUserXid};
            }
            final DeviceInfo[] deviceInfo = builder.query(db, null, where, binding, "_id ASC", null);

            // Placeholder rows are relabelled with the requested user, so a later save() binds
            // that user. This loop changes only the objects, not the stored rows.
            for (DeviceInfo device : deviceInfo) {
                device.userXid = userXid;
            }
            return deviceInfo;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return new DeviceInfo[0];
    }

    /**
     * Picks the lowest _id when several rows match. For example, a placeholder row with _id 3 and
     * the user's own row with _id 7 for the same serialHash yields the placeholder row, relabelled
     * with userXid. Returns null when nothing matches or a query error is caught.
     */
    public static DeviceInfo fromDb(String userXid, int serialHash) {
        final SQLiteDatabase db = PridarixDatabase.getDatabase();
        try {
            final String where = "(userXid = ? OR userXid = ?) AND serialHash = ?";
            final String[] binding = new String[]{userXid, defaultUserXid, Integer.toString(serialHash)};
            final DeviceInfo[] deviceInfos = builder.query(db, null, where, binding, "_id ASC", null);

            if (deviceInfos.length > 0) {
                deviceInfos[0].userXid = userXid;
                return deviceInfos[0];
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Records the last error on the device's row; nothing is written when no row exists. No
     * exceptions are caught here, so they propagate after endTransaction, and no dump is logged.
     */
    public static void updateLastError(final PridarixDevice pairedDevice, final long lastErrorTimestamp,
                                       final int lastErrorSequence) {
        final SQLiteDatabase db = PridarixDatabase.getDatabase();
        db.beginTransaction();
        try {
            final DeviceInfo deviceInfo = fromDb(pairedDevice.getUserXid(), pairedDevice.getProductId());
            if (deviceInfo == null) {
                return;
            }

            deviceInfo.lastErrorTimestamp = lastErrorTimestamp;
            deviceInfo.lastErrorSequence = lastErrorSequence;
            if (deviceInfo.save()) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns false when the row is missing or save() fails, leaving the transaction unsuccessful
     * so nothing is committed. Otherwise it commits and logs the table.
     */
    public static boolean updatePairingKey(final String pairingKey, final PridarixDevice pairedDevice) {
        final SQLiteDatabase db = PridarixDatabase.getDatabase();
        db.beginTransaction();
        try {
            final DeviceInfo deviceInfo = fromDb(pairedDevice.getUserXid(), pairedDevice.getProductId());
            if (deviceInfo == null) {
                return false;
            }

            deviceInfo.key = pairingKey;
            if (!deviceInfo.save()) {
                return false;
            }

            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
            dump();
        }
    }

    /**
     * The staged version stored here is what getFirmwareVersion later returns; it fails like
     * updatePairingKey on a missing row or a failed save.
     */
    public static boolean updateFirmwareVersion(final String version, final PridarixDevice pairedDevice) {
        final SQLiteDatabase db = PridarixDatabase.getDatabase();
        db.beginTransaction();
        try {
            final DeviceInfo deviceInfo = fromDb(pairedDevice.getUserXid(), pairedDevice.getProductId());
            if (deviceInfo == null) {
                return false;
            }

            deviceInfo.stagedFirmwareVersion = version;
            if (!deviceInfo.save()) {
                return false;
            }

            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
            dump();
        }
    }

    /**
     * Read-only lookup with no transaction. The table is dumped to the log only on the null path.
     */
    public static String getFirmwareVersion(final PridarixDevice pairedDevice) {
        final DeviceInfo deviceInfo = fromDb(pairedDevice.getUserXid(), pairedDevice.getProductId());
        if (deviceInfo != null && deviceInfo.stagedFirmwareVersion != null) {
            return deviceInfo.stagedFirmwareVersion;
        }
        dump();
        return null;
    }

    /**
     * Same load, modify and save path as updatePairingKey, but for the NFC id; a missing row
     * returns false.
     */
    public static boolean updateNfcId(final String uid, final PridarixDevice pairedDevice) {
        final SQLiteDatabase db = PridarixDatabase.getDatabase();
        db.beginTransaction();
        try {
            final DeviceInfo deviceInfo = fromDb(pairedDevice.getUserXid(), pairedDevice.getProductId());
            if (deviceInfo == null) {
                return false;
            }

            deviceInfo.nfcId = uid;
            if (!deviceInfo.save()) {
                return false;
            }

            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
            dump();
        }
    }

    /**
     * Logs every row at debug level, newest _id first. It runs in the finally blocks of most
     * writers, so it also runs after failed writes.
     */
    public static void dump() {
        final SQLiteDatabase db = PridarixDatabase.getDatabase();
        final DeviceInfo[] deviceInfos = builder.query(db, null, null, null, "_id DESC", null);
        for (DeviceInfo deviceInfo : deviceInfos) {
            // the pairing key itself is never written to the log
            JBLog.debug(TAG, "active:" + deviceInfo.active + " | user:" + deviceInfo.userXid +
                    " | id:" + deviceInfo.id +
                    " | key:" + (deviceInfo.key != null ? "***" : null) +
                    " | hash:" + deviceInfo.serialHash +
                    " | sn:" + deviceInfo.serialNumber +
                    " | fw:" + deviceInfo.stagedFirmwareVersion +
                    " | address:" + deviceInfo.lastAddress +
                    " | battery:" + deviceInfo.batteryPercent + "%");
        }
    }

    /**
     * Deletes all rows with no transaction and no exception handling, then logs what remains.
     */
    public static void eraseAll() {
        final SQLiteDatabase db = PridarixDatabase.getDatabase();
        builder.delete(db, null, null);
        dump();
    }

    /**
     * True if any row returned by the active filter, for the user or the placeholder, also passes
     * active(), which additionally requires a non-empty key.
     */
    public static boolean hasActive(final String userXid) {
        final DeviceInfo[] deviceInfos = fromDb(userXid, true);
        for (final DeviceInfo deviceInfo : deviceInfos) {
            if (deviceInfo.active()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isActive(final PridarixDevice pairedDevice) {
        final DeviceInfo deviceInfo = fromDb(pairedDevice.getUserXid(), pairedDevice.getProductId());
        // A device with no row is reported inactive.
        return deviceInfo != null ? deviceInfo.active() : false;
    }

    /**
     * Stores the battery level. Like updateLastError, it skips unknown devices silently, catches
     * nothing and does not dump.
     */
    public static void updateBatteryPercent(final PridarixDevice pairedDevice, final int batteryPercent) {
        final SQLiteDatabase db = PridarixDatabase.getDatabase();
        db.beginTransaction();
        try {
            final DeviceInfo deviceInfo = fromDb(pairedDevice.getUserXid(), pairedDevice.getProductId());
            if (deviceInfo == null) {
                return;
            }

            deviceInfo.batteryPercent = batteryPercent;

            if (deviceInfo.save()) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
    }
}
