/*
 * Models one activity slot: a Slot plus distance, steps, calories, active time, an aerobic flag
 * and an activity type, kept in a TSlotActivityDetail row linked to TSlot by _slotId. The cursor
 * constructor reads the aliased columns that initActivityColumns registers, and toDetailValues
 * writes the same fields back under their plain column names. The static column, join and
 * aggregate lists extend Slot's lists, so they must be built after Slot.initColumns.
 * queryDayTotals sums slots per day into a temporary table, then summarises those days into the
 * rollup record it is given.
 */
package galmerio;

import com.telnonex.activeband.ABDefs;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ActivityDetail extends Slot
{
    /**
     * Slot's projection plus the six activity detail columns; null until initActivityColumns runs.
     */
    private static ArrayList activityColumns;
    private static HashMap activityJoinClauses;
    /**
     * Slot's aggregate columns plus the activity sums that readActivityAggregates reads back by
     * alias.
     */
    private static ArrayList activityAggregates;
    /**
     * Groups by local calendar day: strftime '%Y%j' gives the year followed by the three-digit day
     * of year, from tTimestamp shifted by the device's localtime rules. total() gives 0.0 rather
     * than NULL when a slot has no joined detail row. The LEFT JOINs keep slots that have only an
     * activity row or only an RMR row.
     */
    private static final String dayTotalsSqlByTimestamp = "CREATE TEMP TABLE TDayTotals AS SELECT strftime( '%Y%j',TSlot.tTimestamp, 'unixepoch', 'localtime' ) as YD,total( TSlotActivityDetail.nSteps ) as nSteps,total( TSlotActivityDetail.nDistanceM ) as nDistanceM,total( TSlotActivityDetail.nKCals ) as nKCals,total( TSlotActivityDetail.nActiveTime ) as nActiveTime,total( TSlotRMRDetail.nRMRKCals ) as nRMR,min( TSlot.tTimestamp ) as tEarly,max( TSlot.tTimestamp ) as tLate FROM TSlot LEFT JOIN TSlotActivityDetail ON TSlot._id = TSlotActivityDetail._slotId LEFT JOIN TSlotRMRDetail ON TSlot._id = TSlotRMRDetail._slotId WHERE TSlot.tTimestamp BETWEEN ? AND ? AND TSlot.eSlotType IN (" + SlotType.DEFAULT_TYPE.getCode() + "," + SlotType.RMR.getCode() + ") AND TSlot.bRedundantForTime=0 GROUP BY YD";
    /**
     * Same query keyed on tBLT, which already includes each slot's stored GMT offset, so no
     * localtime modifier is applied and days follow that stored offset.
     */
    private static final String dayTotalsSqlByBlt = "CREATE TEMP TABLE TDayTotals AS SELECT strftime( '%Y%j',TSlot.tBLT, 'unixepoch' ) as YD,total( TSlotActivityDetail.nSteps ) as nSteps,total( TSlotActivityDetail.nDistanceM ) as nDistanceM,total( TSlotActivityDetail.nKCals ) as nKCals,total( TSlotActivityDetail.nActiveTime ) as nActiveTime,total( TSlotRMRDetail.nRMRKCals ) as nRMR,min( TSlot.tTimestamp ) as tEarly,max( TSlot.tTimestamp ) as tLate FROM TSlot LEFT JOIN TSlotActivityDetail ON TSlot._id = TSlotActivityDetail._slotId LEFT JOIN TSlotRMRDetail ON TSlot._id = TSlotRMRDetail._slotId WHERE TSlot.tBLT BETWEEN ? AND ? AND TSlot.eSlotType IN (" + SlotType.DEFAULT_TYPE.getCode() + "," + SlotType.RMR.getCode() + ") AND TSlot.bRedundantForTime=0 GROUP BY YD";
    private ActivityType activityType;
    private double distanceM;
    private int steps;
    private double kcals;
    private int activeTime;
    private boolean aerobic;
    
    /**
     * Starts with zeroed counters and an UNDEFINED type; the setters fill in the rest.
     */
    ActivityDetail()
    {
        this.activityType = ActivityType.UNDEFINED;
    }
    
    /**
     * Expects a projection from getActivityColumns, since it reads the _SLOTACT aliases; Slot's
     * constructor reads the common columns first. Any nonzero bIsAerobic value counts as true.
     */
    ActivityDetail( Cursor c )
    {
        super( c );
        this.distanceM = c.getDouble( c.getColumnIndex( "nDistanceM_SLOTACT" ) );
        this.steps = c.getInt( c.getColumnIndex( "nSteps_SLOTACT" ) );
        this.kcals = c.getDouble( c.getColumnIndex( "nKCals_SLOTACT" ) );
        this.activeTime = c.getInt( c.getColumnIndex( "nActiveTime_SLOTACT" ) );
        this.aerobic = ( c.getInt( c.getColumnIndex( "bIsAerobic_SLOTACT" ) ) != 0 );
        final int code = c.getInt( c.getColumnIndex( "eActivityType_SLOTACT" ) );
        this.activityType = ActivityType.fromCode( code );
    }
    
    public ActivityType getActivityType()
    {
        return this.activityType;
    }
    
    public double getDistanceM()
    {
        return this.distanceM;
    }
    
    public int getSteps()
    {
        return this.steps;
    }
    
    public double getKcals()
    {
        return this.kcals;
    }
    
    public abstract int getSubtypeCode();
    
    /**
     * Activity slots are one-minute blocks (see TimelineManager.resolveMonitorSlot), so each
     * covers 60 seconds.
     */
    public int getDurationS()
    {
        return 60;
    }

    public int getActiveTime()
    {
        return this.activeTime;
    }
    
    public boolean isAerobic()
    {
        return this.aerobic;
    }
    
    @Override
    String getDetailTable()
    {
        return "TSlotActivityDetail";
    }
    
    @Override
    ContentValues toDetailValues()
    {
        // Keys are TSlotActivityDetail column names, and the type is stored by its code; the
        // _slotId link is added by Slot.toContentValuesForSlot, and the aerobic flag is stored as
        // 1 or 0.
        final ContentValues v = new ContentValues();
        v.put( "nDistanceM", new Double( this.distanceM ) );
        v.put( "nSteps", new Integer( this.steps ) );
        v.put( "nKCals", new Double( this.kcals ) );
        v.put( "nActiveTime", new Integer( this.activeTime ) );
        v.put( "bIsAerobic", new Integer( this.aerobic ? 1 : 0 ) );
        v.put( "eActivityType", new Integer( this.activityType.getCode() ) );
        return v;
    }
    
    static ArrayList getActivityColumns()
    {
        return ActivityDetail.activityColumns;
    }
    
    static HashMap getActivityJoinClauses()
    {
        return ActivityDetail.activityJoinClauses;
    }
    
    static ArrayList getActivityAggregates()
    {
        return ActivityDetail.activityAggregates;
    }
    
    /**
     * Reads a cursor built with getActivityAggregates, copying each alias into the stats field
     * named on its line. A null stats object is rejected before any column is read.
     */
    static void readActivityAggregates( final Cursor c, final SessionStats stats )
    {
        if( stats == null )
        {
            throw new IllegalArgumentException();
        }
        stats.minValue = c.getDouble( c.getColumnIndex( "tdm_SA" ) );
        stats.maxValue = c.getDouble( c.getColumnIndex( "tkcal_SA" ) );
        stats.totalValue = c.getDouble( c.getColumnIndex( "tat_SA" ) );
        stats.count = c.getInt( c.getColumnIndex( "tsteps_SA" ) );
        stats.minutes = c.getInt( c.getColumnIndex( "tasteps_SA" ) );
        stats.steps = (int)( c.getInt( c.getColumnIndex( "onemhigh_SA" ) ) * 60.0 / 60.0 + 0.5 );
        stats.calories = (int)( c.getInt( c.getColumnIndex( "onemlow_SA" ) ) * 60.0 / 60.0 + 0.5 );
        stats.laps = (int)( c.getInt( c.getColumnIndex( "tenshigh_SA" ) ) * 60.0 / 60.0 + 0.5 );
        stats.level = (int)( c.getInt( c.getColumnIndex( "tenslow_SA" ) ) * 60.0 / 60.0 + 0.5 );
    }
    
    /**
     * Must run after Slot.initColumns, because it clones Slot's lists. The clones are shallow
     * copies of the lists, so the additions leave Slot's own lists unchanged, and each call
     * rebuilds the activity lists from scratch.
     */
    static void initActivityColumns()
    {
        ActivityDetail.activityColumns = (ArrayList)Slot.getColumns().clone();
        ActivityDetail.activityColumns.add( "TSlotActivityDetail.nDistanceM AS nDistanceM_SLOTACT" );
        ActivityDetail.activityColumns.add( "TSlotActivityDetail.nSteps AS nSteps_SLOTACT" );
        ActivityDetail.activityColumns.add( "TSlotActivityDetail.nKCals AS nKCals_SLOTACT" );
        ActivityDetail.activityColumns.add( "TSlotActivityDetail.nActiveTime AS nActiveTime_SLOTACT" );
        ActivityDetail.activityColumns.add( "TSlotActivityDetail.bIsAerobic AS bIsAerobic_SLOTACT" );
        ActivityDetail.activityColumns.add( "TSlotActivityDetail.eActivityType AS eActivityType_SLOTACT" );
        ActivityDetail.activityJoinClauses = (HashMap)Slot.getJoinClauses().clone();
        // The key is the table name, matching how Slot keys its joins, so callers can remove or
        // replace this join by name.
        ActivityDetail.activityJoinClauses.put( "TSlotActivityDetail", "TSlot._id=TSlotActivityDetail._slotId" );
        ActivityDetail.activityAggregates = (ArrayList)Slot.getAggregateColumns().clone();
        ActivityDetail.activityAggregates.add( "total(TSlotActivityDetail.nDistanceM) AS tdm_SA" );
        ActivityDetail.activityAggregates.add( "total(CASE WHEN TSlotActivityDetail.nKCals <> 0 THEN TSlotActivityDetail.nKCals ELSE 0 END) AS tkcal_SA" );
        ActivityDetail.activityAggregates.add( "total(TSlotActivityDetail.nActiveTime) AS tat_SA" );
        ActivityDetail.activityAggregates.add( "total(TSlotActivityDetail.nSteps) AS tsteps_SA" );
        // Counts steps only from slots flagged aerobic; the CASE adds 0 for the others, so every
        // row still takes part in the total.
        ActivityDetail.activityAggregates.add( "total(CASE WHEN TSlotActivityDetail.bIsAerobic = 1 THEN TSlotActivityDetail.nSteps ELSE 0 END) AS tasteps_SA" );
        // Each CASE yields 1 for a matching slot, so these four totals count slots in a step range
        // rather than summing steps; for rows with 95, 50 and 0 steps, onemhigh_SA is 1.
        ActivityDetail.activityAggregates.add( "total(CASE WHEN TSlotActivityDetail.nSteps>=90 THEN 1 ELSE 0 END) AS onemhigh_SA" );
        ActivityDetail.activityAggregates.add( "total(CASE WHEN TSlotActivityDetail.nSteps BETWEEN 1 AND 91 THEN 1 ELSE 0 END) AS onemlow_SA" );
        ActivityDetail.activityAggregates.add( "total(CASE WHEN TSlotActivityDetail.nSteps>=15 THEN 1 ELSE 0 END) AS tenshigh_SA" );
        ActivityDetail.activityAggregates.add( "total(CASE WHEN TSlotActivityDetail.nSteps BETWEEN 1 AND 16 THEN 1 ELSE 0 END) AS tenslow_SA" );
    }
    
    public void setDistanceM( final double distanceM )
    {
        this.distanceM = distanceM;
    }
    
    public void setKcals( final double kcals )
    {
        this.kcals = kcals;
    }
    
    public void setActivityType( final ActivityType activityType )
    {
        this.activityType = activityType;
    }
    
    public void setSteps( final int steps )
    {
        this.steps = steps;
    }
    
    public void setActiveTime( final int activeTime )
    {
        this.activeTime = activeTime;
    }
    
    /**
     * Synchronized on the class so only one call at a time creates and drops the fixed-name
     * TDayTotals table; a second CREATE while the table exists would fail. Returns false only when
     * the summary query yields no row.
     */
    static synchronized boolean queryDayTotals( final SqlDatabase db, final ZoneKind zone, long firstTime, long lastTime, final ABDefs.ABActivityRollup q )
    {
        boolean found = false;
        String sql = null;
        switch( zone )
        {
            case HLT:
            {
                sql = ActivityDetail.dayTotalsSqlByTimestamp;
                // HLT bounds arrive shifted by the device's current offset, as Slot.timeFor
                // produces them; subtracting it gives raw timestamps, e.g. with an offset of 3600
                // a bound of 90000 becomes 86400.
                firstTime -= TimeUtil.offsetSeconds();
                lastTime -= TimeUtil.offsetSeconds();
                break;
            }
            case BLT:
            {
                // BLT bounds are compared directly against the stored tBLT column.
                sql = ActivityDetail.dayTotalsSqlByBlt;
                break;
            }
        }
        // Per-day totals go into a temporary table, which is then summarised across all days
        final Object[] bindArgs = { new Long( firstTime ), new Long( lastTime - 1L ) };
        // lastTime is exclusive: BETWEEN includes both ends, so the bounds 0 and 86400 select 0
        // through 86399, and a slot exactly at lastTime falls in the next range.
        db.execSqlWithArgs( sql, bindArgs );
        // The summary runs over one row per day, so the averages, maxima and minima are per day,
        // and count(*) is the number of days that had slots. As an aggregate with no GROUP BY it
        // returns one row even when TDayTotals is empty, and daysWithData is then 0.
        final Cursor c = db.rawQuery( "SELECT total( nSteps ),AVG(nSteps),max( nSteps ),MIN(nSteps),total( nDistanceM ),AVG(nDistanceM),max( nDistanceM ),MIN(nDistanceM),total( nKCals ),AVG(nKCals),max( nKCals ),MIN(nKCals),total( nRMR ),AVG(nRMR),max( nRMR ),MIN(nRMR),total( nActiveTime ),AVG(nActiveTime),max( nActiveTime ),MIN(nActiveTime),min(tEarly),max(tLate),count(*) FROM TDayTotals", (String[])null );
        if( c.moveToFirst() )
        {
            q.stepsTotal = c.getInt( 0 );
            q.avgStepsDay = c.getInt( 1 );
            q.maxStepsDay = c.getInt( 2 );
            q.minStepsDay = c.getInt( 3 );
            q.dist = c.getDouble( 4 );
            q.avgDistDay = c.getDouble( 5 );
            q.maxDistDay = c.getDouble( 6 );
            q.minDistDay = c.getDouble( 7 );
            q.KCals = c.getDouble( 8 );
            q.avgKCalsDay = c.getDouble( 9 );
            q.maxKCalsDay = c.getDouble( 10 );
            q.minKCalsDay = c.getDouble( 11 );
            q.RMRCals = c.getDouble( 12 );
            q.avgRMRCalsDay = c.getDouble( 13 );
            q.maxKRMRCalsDay = c.getDouble( 14 );
            q.minKRMRCalsDay = c.getDouble( 15 );
            q.activeTimeTotal = c.getInt( 16 );
            q.avgActiveTimeDay = c.getInt( 17 );
            q.maxActiveTimeDay = c.getInt( 18 );
            q.minActiveTimeDay = c.getInt( 19 );
            // tEarly and tLate are raw tTimestamp values, whichever zone chose the days.
            q.earliestDataGmt = c.getInt( 20 );
            q.mostRecentDataGmt = c.getInt( 21 );
            q.daysWithData = c.getInt( 22 );
            found = true;
        }
        c.close();
        // Dropping the temporary table lets the next call create it again.
        db.execSql( "DROP TABLE TDayTotals" );
        return found;
    }
    
    @Override
    protected void reset()
    {
        // Clears Slot's fields first, then returns the activity fields to the state the
        // no-argument constructor leaves them in.
        super.reset();
        this.activityType = ActivityType.UNDEFINED;
        this.distanceM = 0.0;
        this.steps = 0;
        this.kcals = 0.0;
        this.activeTime = 0;
        this.aerobic = false;
    }
    
    void copyFrom( final ActivityDetail other )
    {
        // Slot.copyFrom copies the base fields, including the GeoPoint reference, which both slots
        // then share; the activity fields follow one by one.
        super.copyFrom( other );
        this.activityType = other.activityType;
        this.distanceM = other.distanceM;
        this.steps = other.steps;
        this.kcals = other.kcals;
        this.activeTime = other.activeTime;
        this.aerobic = other.aerobic;
    }
}
