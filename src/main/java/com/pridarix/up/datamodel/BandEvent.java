/*
 * Stores band events in the bandevents table, each with a code, text, parameter, bid and
 * timestamp. update always inserts a new row. The static methods read events back by bid, by a
 * window of _id values or through a cursor, and count the rows.
 */
package com.pridarix.up.datamodel;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.up.ArmstrongProvider;

import java.util.List;

@DatabaseTable(name = "bandevents")
public class BandEvent extends Table{

    public static final DatabaseTableBuilder<BandEvent> builder = new DatabaseTableBuilder<>(BandEvent.class);

    @DatabaseField
    public int eventCode;

    @DatabaseField
    public String eventText;

    @DatabaseField
    public int param1;

    @DatabaseField(name = "bid")
    public String bid;

    @DatabaseField
    public double timestamp;

    public BandEvent(){

    }

    /**
     * Inserts every time, so calling it twice stores two rows.
     */
    public boolean update() {

        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        return builder.insert(db, this);
    }

    public static List<BandEvent> query(SQLiteDatabase db, String bid) {
        String selection = "bid = ?";
        String[] selectionArgs = new String[] {bid};

        return builder.queryAsList(db, null, selection, selectionArgs, null, null);
    }

    /**
     * First event for the bid, or null when there is none.
     */
    public static BandEvent getBandEvent(String bid)
    {
        BandEvent event = null;
        SQLiteDatabase db = ArmstrongProvider.getDatabase();

        String selection = "bid = ?";
        String[] selectionArgs = new String[] { bid };

        BandEvent[] events = builder.query(db, null, selection, selectionArgs, null, null);
        if (events != null && events.length > 0) {
            event = events[0];
        }

        return event;
    }

    /**
     * Ignores bid and selects _id from lastRowId - offset to lastRowId - offset + limit, both ends
     * inclusive. For example, lastRowId 100, offset 10 and limit 5 give _id 90 to 95, so up to six
     * rows. Returns null rather than an empty array.
     */
    public static BandEvent[] getBandEvents(String bid, int offset, int limit, int lastRowId)
    {
        BandEvent[] events = null;
        SQLiteDatabase db = ArmstrongProvider.getDatabase();

        String selection = "_id>=" + (lastRowId - offset) +" and _id <= " + (lastRowId - offset +limit);

        events = builder.query(db, null, selection, null, null, null);
        if (events == null || events.length <= 0) {
            events = null;
        }

        return events;
    }

    /**
     * Returns the table's row count, cast to int.
     */
    public static int getLastRowId()
    {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        return (int)builder.getRowCount(db, "bandevents");
    }

    public static Cursor fetchFastValues(int offset, int limit, int maxrow)
    {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();

        return builder.fetchFastValues(db,offset,limit,maxrow);
    }
}
