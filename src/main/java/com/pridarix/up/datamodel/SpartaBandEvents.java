/*
 * Queues band event payloads as rows of the SpartaEvents table, each stamped with its creation
 * time in seconds and optionally tagged with a bid through setBid. save only inserts, inside a
 * transaction that is committed when the insert succeeds.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

@DatabaseTable( name = "SpartaEvents" )
public class SpartaBandEvents extends Table
{
  private static final String TAG = "SpartaBandEvents";

  @JsonIgnore
  @DatabaseField
  public String                            events;

  @JsonIgnore
  @DatabaseField
  public String                            bid;

  @JsonIgnore
  @DatabaseField
  public long                              time_stamp;
  
  /**
   * Leaves time_stamp at 0 and events and bid null.
   */
  public SpartaBandEvents()
  {}

  public SpartaBandEvents( String events )
  {
    this.events = events;
    // The millisecond clock is cut down to whole seconds, e.g. 5999 ms becomes 5.
    this.time_stamp = System.currentTimeMillis() / 1000;
  }

  /**
   * Private; within this class only save uses it.
   */
  private static final DatabaseTableBuilder<SpartaBandEvents> builder = new DatabaseTableBuilder<SpartaBandEvents>(
                                                                         SpartaBandEvents.class );

  @Override
  public boolean save()
  {
    SQLiteDatabase database = ArmstrongProvider.getDatabase();
    boolean opResult = false;
    database.beginTransaction();
    try
    {
      // A failed insert returns false without marking the transaction successful, so finally rolls
      // it back.
      opResult = builder.insert( database, this );
      if ( opResult )
      {
        database.setTransactionSuccessful();
      }
      // Returns the result of the insert.
      return opResult;
    }
    catch ( SQLiteException e )
    {
      JBLog.error( TAG, e.getMessage() );
    }
    finally
    {
      database.endTransaction();
    }

    // Reached only after a caught SQLiteException, with opResult still false.
    return opResult;
  }

  public void setBid( String bid )
  {
    this.bid = bid;
  }
  
  
}
