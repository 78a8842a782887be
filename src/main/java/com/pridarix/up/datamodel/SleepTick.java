/*
 * Rows of the sleep_ticks table, each holding a depth value tied to a sleep through the inherited
 * event_xid; static helpers read or delete one sleep's ticks.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.up.ArmstrongProvider;

@DatabaseTable(name = "sleep_ticks")
public class SleepTick extends BandTick
{
  public static final DatabaseTableBuilder<SleepTick> builder = new DatabaseTableBuilder<SleepTick>( SleepTick.class );

  @DatabaseField
  public int                                          depth;

  public static SleepTick[] getSnapshots( String event_xid )
  {
    SQLiteDatabase db = ArmstrongProvider.getDatabase();
    String where = "event_xid = ? and user_xid = ?";
    // Filters by the current user as well as the sleep, so User.getCurrent() must be non-null
    // here.
    String[] whereArgs = { event_xid, User.getCurrent().xid };
    return builder.query( db, null, where, whereArgs, null, null );
  }
  
  public static int deleteAllTicksForSleep( final SQLiteDatabase database, final String sleepXid )
  {
    String where = "event_xid = ?";
    String[] args = { sleepXid };
    // Returns builder.delete's row count and, unlike getSnapshots, ignores user_xid.
    return builder.delete( database, where, args );
  }
}
