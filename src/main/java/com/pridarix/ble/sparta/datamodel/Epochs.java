/*
 * Maps epoch records onto the "epochs" table, building each one from a Tick.EpochEntry plus a
 * serial hash. getLastEpoch and getEpochs both filter on user_xid and serialHash through the
 * shared builder. getLastEpoch orders by startTime descending with a limit of "1", and getEpochs
 * orders ascending with no limit. save matches rows on user_xid, serialHash and number together,
 * so an epoch is told apart by those three values.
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

@DatabaseTable(a = "epochs")
public class Epochs extends Table
{
    public static DatabaseTableBuilder<Epochs> builder = new DatabaseTableBuilder<>(Epochs.class);

    @DatabaseField
    public int flags;

    @DatabaseField
    public int number;

    @DatabaseField
    public int serialHash;

    @DatabaseField
    public int startTime;

    @DatabaseField
    public String user_xid;

    public Epochs() {
    }

    /**
     * user_xid comes from SpartaManager.o().p() rather than from the entry, so the record takes
     * whatever that returns when it is constructed; number, startTime and flags are copied from
     * the entry's c, d and e.
     */
    public Epochs(Tick.EpochEntry entry, int serialHash) {
        this.user_xid = SpartaManager.o().p();
        this.serialHash = serialHash;
        this.number = entry.c;
        this.startTime = entry.d;
        this.flags = entry.e;
    }

    public static Epochs getLastEpoch(String userXid, int serialHash)
    {
        SQLiteDatabase db = PridarixDatabase.a();
        String selection = "user_xid = ? and serialHash = ?";
        String[] selectionArgs;
        selectionArgs = new String[2];
        selectionArgs[0] = userXid;
        selectionArgs[1] = Integer.toString(serialHash);
        Epochs[] epochs = builder.b(db, null, selection, selectionArgs, "startTime DESC", "1");
        Epochs result;
        // A null or empty array gives null, so callers must check the result before reading
        // fields.
        if(epochs != null && epochs.length != 0)
            result = epochs[0];
        else
            result = null;
        return result;
    }

    public static Epochs[] getEpochs(String userXid, int serialHash)
    {
        SQLiteDatabase db = PridarixDatabase.a();
        String selection = "user_xid = ? and serialHash = ?";
        String[] selectionArgs;
        selectionArgs = new String[2];
        selectionArgs[0] = userXid;
        selectionArgs[1] = Integer.toString(serialHash);
        Epochs[] epochs = builder.b(db, null, selection, selectionArgs, "startTime ASC", null);
        return epochs;
    }

    public boolean save()
    {
        boolean result;
        SQLiteDatabase db = PridarixDatabase.a();
        String[] selectionArgs = new String[3];
        selectionArgs[0] = this.user_xid;
        selectionArgs[1] = Integer.toString(this.serialHash);
        selectionArgs[2] = Integer.toString(this.number);
        // update the existing row first, insert only if nothing was updated
        boolean updated = this.builder.a(db, this, "user_xid = ? and serialHash = ? and number = ?", selectionArgs);
        // The result is true when the first builder.a call returns true or, failing that, the
        // second one does; the second call is skipped once the first has returned true.
        if(!updated && !this.builder.a(PridarixDatabase.a(), this))
            result = false;
        else
            result = true;
        return result;
    }
}
