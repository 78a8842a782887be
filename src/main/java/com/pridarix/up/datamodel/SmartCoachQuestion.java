/*
 * Stores coach questions by scq_xid with a stage and a timestamp, insert-once: save never updates
 * an existing row. getStatus reads the stage back, delete removes one row by xid, and clearTable
 * calls builder.delete without a where clause.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

@DatabaseTable(name = "smartcoachquestions")
public class SmartCoachQuestion extends Table 
{
  private static final String TAG = SmartCoachQuestion.class.getSimpleName();
  
  public static final DatabaseTableBuilder<SmartCoachQuestion> builder = new DatabaseTableBuilder<SmartCoachQuestion>(
      SmartCoachQuestion.class );
  
  @DatabaseField(name = "scq_xid")
  public String scq_xid; 
  
  @DatabaseField(name = "scq_stage")
  public int scq_stage;
  
  @DatabaseField(name = "scq_timestamp")
  public long scq_timestamp;
  
  @Override
  public boolean save()
  {
    // A null or empty xid is refused before any database work.
    if( scq_xid == null || scq_xid.isEmpty() )
      return false;
    
    SQLiteDatabase database = ArmstrongProvider.getDatabase();
    boolean opResult = false;
    database.beginTransaction();
    try
    {
      // inserting only if not there, updates not required
      SmartCoachQuestion[] q = builder.query(database, "scq_xid", scq_xid);
      // An existing row counts as success without marking the transaction successful; nothing was
      // written in it.
      if( q != null && q.length != 0 )
      {
        opResult = true;
      }
      else if( builder.insert( database, this ) )
      {
        opResult = true;
        database.setTransactionSuccessful();
      }
    }
    catch (Exception e)
    {
      // Any exception, not only SQLiteException, is logged and yields false.
      JBLog.error( TAG, e.getMessage() );
    }
    finally
    {
      database.endTransaction();
    }

    return opResult;
  }

  @Override
  public boolean delete()
  {
    if( scq_xid == null || scq_xid.isEmpty() )
      return false;

    SQLiteDatabase database = ArmstrongProvider.getDatabase();
    String where = "scq_xid = ?";
    String[] whereArgs = { scq_xid };
    int cnt = builder.delete( database, where, whereArgs );
    // False when no row matched the xid.
    if(cnt <= 0)
    {
      return false;
    }

    return true;
  }
  
  public static int getStatus(String scq_xid)
  {
    // -1 means no xid was given or no row was stored; otherwise the first row's stage is returned.
    int scq_status = -1;
    
    if( scq_xid == null || scq_xid.isEmpty() )
      return scq_status;
    
    SQLiteDatabase database = ArmstrongProvider.getDatabase();
    SmartCoachQuestion[] q = builder.query(database, "scq_xid", scq_xid);
    
    if (q.length > 0)
    {
      scq_status = q[0].scq_stage;
    }
    return scq_status;
  }

  public static void clearTable()
  {
    SQLiteDatabase database = ArmstrongProvider.getDatabase();
    builder.delete( database, null, null );
  }
}
