/*
 * Stores epoch entries reported by a device, keyed by user, device serial hash and number. The
 * constructor copies a Tick.EpochEntry into the columns and derives isVerified from the low bit of
 * its value. save updates the row with the same key and inserts one only when that update returns
 * false. The static queries read a device's epochs ordered by the startTime column, either all of
 * them ascending or just the latest.
 */
package com.pridarix.ble.sparta.datamodel;

import android.database.sqlite.SQLiteDatabase;

import com.pridarix.ble.common.PridarixDatabase;
import com.pridarix.ble.sparta.SpartaManager;
import com.pridarix.ble.sparta.protocol.Tick;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.orm.Table;

@DatabaseTable(name = "epochs")
public class Epoch extends Table
{
	public static DatabaseTableBuilder<Epoch> builder = new DatabaseTableBuilder<Epoch>(Epoch.class);

	@DatabaseField
	public String user_xid;

	@DatabaseField
	public int serialHash;

	@DatabaseField
	public int number;

	@DatabaseField
	public int startTime;

	@DatabaseField
	public int flags;

	@DatabaseField
	public boolean isVerified;

	public Epoch()
	{

	}

	public Epoch(Tick.EpochEntry epoch, int hash)
	{
		this.user_xid = SpartaManager.getInstance().getUserXid();
		this.serialHash = hash;
		// Entry fields land in differently named columns: the entry's startTime becomes number,
		// the key save matches on; duration becomes startTime, the column both queries sort on;
		// and value becomes flags.
		this.number = epoch.startTime;
        this.startTime = epoch.duration;
        this.flags = epoch.value;
		// Verified when bit 0 of value is clear: a value of 0x06 gives true and 0x07 gives false.
		this.isVerified = (epoch.value & 0x01) == 0;
	}

	public boolean save()
	{
		boolean isSuccess = true;

		SQLiteDatabase database = PridarixDatabase.getDatabase();
		final String where = "user_xid = ? and serialHash = ? and number = ?";
		final String[] whereArgs = {user_xid, Integer.toString(serialHash), Integer.toString(number)};

		// Upsert by key: the insert runs only when the update returns false, and its result
		// becomes the return value.
		if (!builder.update(database, this, where, whereArgs))
		{
			isSuccess = builder.insert(database, this);
		}

		return isSuccess;
	}

    public static Epoch getLastEpoch(String userXid, int alarmSerialHash)
    {
        Epoch epoch = null;

        SQLiteDatabase database = PridarixDatabase.getDatabase();
        final String where = "user_xid = ? and serialHash = ?";
        final String[] whereArgs = {userXid, Integer.toString(alarmSerialHash)};
        // Descending order with a limit of 1 yields the row with the largest startTime, or null
        // when the device has none.
        final String orderBy = "startTime DESC";
        final String limit = "1";

        Epoch[] epochs = builder.query(database, null, where, whereArgs, orderBy, limit);

        if (epochs != null && epochs.length != 0)
        {
            epoch = epochs[0];
        }

        return epoch;
    }

    public static Epoch[] getEpochs(String userXid, int alarmSerialHash)
    {
        SQLiteDatabase database = PridarixDatabase.getDatabase();
        final String where = "user_xid = ? and serialHash = ?";
        final String[] whereArgs = {userXid, Integer.toString(alarmSerialHash)};
        final String orderBy = "startTime ASC";

        // The builder's array is returned as it is, with no null or empty check.
        return builder.query(database, null, where, whereArgs, orderBy, null);
    }
}
