/*
 * Persists one sleep in the sleeps table, with nested Details and Goals columns and a band-types
 * list held both as an int array and as a serialized string. save runs in one database
 * transaction. It looks for sleeps of the same user created in the same minute and rejects or
 * replaces them by local versus server origin, then updates by xid or inserts. Sleep and
 * heart-rate ticks live in their own tables and are loaded on demand by matching their event_xid
 * to this sleep's xid. The score helpers combine the stage sums in Details with the goal in Goals.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridarix.framework.orm.Builder;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.utils.ScoreUtils;

import java.io.IOException;

@DatabaseTable(name = "sleeps")
public class SleepSession extends BandUserEvent
{
  private static final String                              TAG     = "SleepSession";

  /**
   * Filled by querySleepTicks from the sleep_ticks table; Jackson skips it.
   */
  @JsonIgnore
  public SleepTick[]                                       sleep_ticks;

  /**
   * Filled by queryHrTicks from the database; heart-rate ticks arriving as JSON land in
   * hr_tick_server, which carries the hr_ticks name.
   */
  @JsonIgnore
  public HrTick[]                                          hr_ticks;

  /**
   * Initialized so totalSleepScore and totalSleep can read it on a freshly built object.
   */
  @DatabaseField(nested = true)
  public Details                                           details = new Details();

  @DatabaseField(nested = true)
  public Goals                                             goals   = new Goals();

  public static final DatabaseTableBuilder<SleepSession>   builder = new DatabaseTableBuilder<SleepSession>( SleepSession.class );

  /**
   * Sets the in-memory array and its serialized copy together, so getBandTypes and the stored
   * __bandTypes column agree.
   */
  @JsonProperty("band_types")
  public void setBandTypes( int[] bandTypes )
  {
    this.types = bandTypes;
    this.__bandTypes = Builder.generateJson( types );
  }
  
  @JsonProperty("band_types")
  public int[] getBandTypes()
  {
    // A cached array wins; otherwise __bandTypes is parsed with Jackson and cached, as for an
    // object whose band data came only from that column.
    if ( types != null )
      return this.types;
    if ( this.__bandTypes == null )
      return null;
    final ObjectMapper mapper = new ObjectMapper();
    try
    {
      this.types = mapper.readValue( this.__bandTypes, new TypeReference<int[]>() {} );
      return this.types;
    }
    catch ( IOException e )
    {
      e.printStackTrace();
    }
    // A parse failure leaves types null, so the next call parses again.
    return null;
  }
  
  /**
   * The stored column for band types; the types array itself is not persisted.
   */
  @DatabaseField
  public String                    __bandTypes;
  
  @DatabaseField
  public boolean                   is_auto_sleep;

  @DatabaseField
  public String                    share_url;

  @DatabaseField
  public boolean                   is_recovered;

  @DatabaseField
  public int                       resting_heartrate;

  @JsonProperty(value = "hr_ticks")
  public UpArrayList<HrTick>       hr_tick_server;

  @JsonIgnore
  @DatabaseField
  public String                    recovery_xid;

  @JsonIgnore
  public Long                      dbid;

  /**
   * Returns false if there was a problem querying the database.
   */
  public boolean querySleepTicks( SQLiteDatabase database )
  {
    String[] selectionArgs = { xid };
    // The field is overwritten even when the query yields null.
    return ( sleep_ticks = SleepTick.builder.query( database, null, Tick.EVENT_XID + " = ?", selectionArgs,
        null, null ) ) != null;
  }

  /**
   * Returns false if there was a problem querying the database.
   */
  public boolean queryHrTicks( SQLiteDatabase database )
  {
    String[] selectionArgs = { xid };
    return ( hr_ticks = HrTick.builder.query( database, null, Tick.EVENT_XID + " = ?", selectionArgs, null, null ) ) != null;
  }

  /**
   * Percent of goal reached, rounded: total_sleep 25200 against a goal of 28800 gives 100 × 25200
   * / 28800 = 87.5, which rounds to 88. Float math keeps the fraction until rounding. Unlike
   * totalSleep, it uses the stage sum even for manual sleeps.
   */
  public int totalSleepScore()
  {
    int goal = ScoreUtils.SleepGoal.sleepDurationGoalOrDefault( goals.total );
    return Math.round( 100.0f * details.total_sleep() / goal );
  }

  public int totalSleep()
  {
    // Null details gives 0; a manual sleep reports details.duration, any other the sum of its
    // sleep stages.
    return details != null ? is_manual ? details.duration : details.total_sleep() : 0;
  }

  /**
   * Save a sleep to DB checking to see if an overlapping sleep exists and if so that based on some logic.
   * 
   * @see com.pridarix.up.datamodel.Table#save()
   */
  @Override
  public boolean save()
  {
    SQLiteDatabase database = ArmstrongProvider.getDatabase();
    boolean opResult = false;
    database.beginTransaction();
    try
    {
      /**
       * No point in saving an event that already exists.
       */
      String[] selectionArgs = { user_xid, String.valueOf( time_created - 60 ), String.valueOf( time_created + 60 ) };
      // Both window bounds are exclusive: for time_created 125 it fetches this user's rows from 66
      // to 184. Any time in the same minute bucket lies within 59 seconds, so the bucket test
      // below sees every candidate.
      SleepSession[] savedSleeps = builder.query( database, null,
          "user_xid = ? and time_created > ? and time_created < ?",
          selectionArgs, null, null );
      if ( savedSleeps != null && savedSleeps.length > 0 )
      {
        for ( SleepSession sS : savedSleeps )
        {
          // identify sleep events created within the same minute
          if ( ( sS.time_created / 60 ) == ( time_created / 60 ) )
          {
            // Same minute means equal time_created / 60: 125 and 179 both give 2, 119 gives 1. A
            // local save is refused when a server copy exists, or when a local sleep with another
            // xid does; a local sleep with the same xid falls through to an update.
            String message = String.format( "Found a overlapping sleep event %s --> %s ", xid, sS.xid );
            // forget if we already have this
            if( isLocal() && !sS.isLocal() || 
                ( sS.isLocal() && isLocal() && 
                  !sS.xid.equals( xid ) ) )
            {
              // Returning here skips setTransactionSuccessful, so endTransaction in finally rolls
              // the transaction back and nothing is written.
              JBLog.debug( TAG, message + "Rejecting the save attempt, since we have it already" );
              return false;
            }
            
            // Unless we are overwriting a local sleep with a server one
            if( !isLocal() && sS.isLocal() )
            {
              JBLog.debug( TAG, "Saving server obj over a local object, removing the local sleep %s", sS.xid );
              // A server sleep displaces a local one in the same minute; two server sleeps both
              // stay and the save goes on.
              sS.delete();
            }
            
            JBLog.debug( TAG, message );
          }
        }
      }

      // Upsert by xid: insert only when updateWhereEquals reports no row updated.
      if ( !builder.updateWhereEquals( database, this, "xid" ) )
      {
        builder.insert( database, this );
      }
      // Reached only when no SQLiteException was thrown; on one, opResult stays false and the
      // transaction rolls back.
      opResult = true;
      database.setTransactionSuccessful();
    }
    catch ( SQLiteException e )
    {
      JBLog.error( TAG, e.getMessage() );
    }
    finally
    {
      database.endTransaction();
    }

    return opResult;
  }

  /**
   * @see com.pridarix.up.datamodel.Table#delete()
   */
  @Override
  public boolean delete()
  {
    SQLiteDatabase database = ArmstrongProvider.getDatabase();
    // Returns true whatever builder.delete does.
    builder.delete( database, xid );
    return true;
  }

  /**
   * Stage lengths, timing and scores of one sleep, stored as nested columns of its sleeps row.
   */
  public static class Details
  {
    @DatabaseField
    public long    asleep_time;

    @DatabaseField
    public long    awake_time;

    @DatabaseField
    public int     awakenings;

    @DatabaseField
    public int     duration;

    @DatabaseField
    public int     time_to_sleep;

    @DatabaseField
    public int     sound;

    @DatabaseField
    public int     light;

    @DatabaseField
    public int     rem;

    @DatabaseField
    public int     awake;
    
    @DatabaseField
    public boolean nap;

    @DatabaseField
    public long    smart_alarm_fire;

    @DatabaseField
    public long    suggested_start_time;

    @DatabaseField
    public long    suggested_end_time;

    @DatabaseField
    public String  tz;

    @DatabaseField
    public int     quality;
    
    @DatabaseField
    public int     clinical_deep;

    @DatabaseField
    public int     mind;

    @DatabaseField
    public int     body;
    
    @DatabaseField
    public long sunrise;
    
    @DatabaseField
    public long sunset;
    
    /**
     * Sums the four sleep stages and leaves awake out: sound 100, light 200, clinical_deep 50 and
     * rem 30 give 380.
     */
    public int total_sleep()
    {
      return sound + light + clinical_deep + rem;
    }
  }

  /**
   * Goals are nullable Integers, so an absent total reaches
   * ScoreUtils.SleepGoal.sleepDurationGoalOrDefault as null.
   */
  public static class Goals
  {
    @DatabaseField
    public Integer total;

    @DatabaseField
    public Integer bedtime;
    
    public int sleepGoal()
    {
      return ScoreUtils.SleepGoal.sleepDurationGoalOrDefault( total );
    }
    
  }

  public static SleepSession getEvent( String xid )
  {
    // A null xid returns null before the database is touched.
    if ( xid == null )
      return null;
    SQLiteDatabase db = ArmstrongProvider.getDatabase();
    SleepSession result = builder.query( db, xid );
    return result;
  }

  public static SleepSession __getLastSleepEvent( SQLiteDatabase database, String userXid, String deviceId )
  {
    String[] selectionArgs = { userXid };

    // Newest non-manual sleep of the user: is_manual is matched against the text 'false', rows are
    // ordered by time_created descending and limited to one. No match gives null.
    SleepSession[] events = builder.query( database, 
        null, 
        "user_xid = ? and " +
        "is_manual= 'false'",
        selectionArgs, "time_created DESC",
        "1" );

    return events == null || events.length == 0 ? null : events[0];
  }

  /**
   * True if band_type or any entry of the band types list is the Spitz code; JsonIgnore keeps this
   * derived flag out of serialized output.
   */
  @JsonIgnore
  public boolean isSpitzBand()
  {
    if ( band_type == BandManager.BandType.Spitz.getCode() )
      return true;
    
    int[] bandTypes = getBandTypes();
    if ( bandTypes != null )
    {
      for ( int type : bandTypes )
      {
        if ( type == BandManager.BandType.Spitz.getCode() )
          return true;
      }
    }
    
    return false;
  }
  
  /**
   * The same two-step test as isSpitzBand, matching any of the five codes Thorpe, Sky, Phelps,
   * Deion or Spitz.
   */
  @JsonIgnore
  public boolean isStpSleep()
  {
    if ( band_type == BandManager.BandType.Thorpe.getCode() || band_type == BandManager.BandType.Sky.getCode() ||  band_type == BandManager.BandType.Phelps.getCode()
        || band_type == BandManager.BandType.Deion.getCode() || band_type == BandManager.BandType.Spitz.getCode() )
      return true;
    
    int[] bandTypes = getBandTypes();
    if ( bandTypes != null )
    {
      for ( int type : bandTypes )
      {
        if ( type == BandManager.BandType.Thorpe.getCode() || type == BandManager.BandType.Sky.getCode() || type == BandManager.BandType.Phelps.getCode()
            || type == BandManager.BandType.Deion.getCode() || type == BandManager.BandType.Spitz.getCode() )
          return true;
      }
    }
    
    return false;
  }
  
  /**
   * In-memory cache of band types, not a database field; set by setBandTypes or lazily by
   * getBandTypes.
   */
  private int[] types;
}
