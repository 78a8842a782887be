/*
 * Wraps a slot query cursor and turns its rows into Slot objects, choosing the subclass from each
 * row's eSlotType. The bulk readers walk every row, then put the cursor back where it was.
 * getTotals reruns the same query as one aggregate row, with columns chosen by the slot types the
 * query asks for, and caches the result.
 */
package galmerio;

import android.database.Cursor;

import java.util.ArrayList;

public class SlotCursor extends CursorWrapper
{
    private final SlotJoinBuilder slotQuery;
    /**
     * Cached result of getTotals; rebuilt when null or marked invalid.
     */
    private SessionStats slotTotals;
    
    public SlotCursor( final Cursor cursor, final SlotJoinBuilder slotQuery )
    {
        super( cursor );
        this.slotQuery = slotQuery;
    }
    
    /**
     * Returns null when the cursor is off a row or the type is none of the eight handled here,
     * e.g. UNDEFINED.
     */
    public Slot getSlot()
    {
        Slot result = null;
        if( this.isWithinBounds() )
        {
            switch( Slot.slotTypeOf( this ) )
            {
                case MONITOR:
                {
                    result = new SlotMonitorDetail( this );
                    break;
                }
                case RECORDING:
                {
                    result = new SlotActivityDetail( this );
                    break;
                }
                case SLEEP:
                {
                    result = new SlotSleepDetail( this );
                    break;
                }
                case MARKER:
                {
                    result = new SlotMarkerDetail( this );
                    break;
                }
                case RMR:
                {
                    result = new SlotRmrDetail( this );
                    break;
                }
                case HEART_RATE:
                {
                    result = new HeartRateSlot( this );
                    break;
                }
                case LOG:
                {
                    result = new SlotLogDetail( this );
                    break;
                }
                case WEIGHT:
                {
                    result = new WeightSlot( this );
                    break;
                }
            }
        }
        return result;
    }
    
    public Slot getLastSlot()
    {
        return this.moveToLast() ? this.getSlot() : null;
    }
    
    public SlotSleepDetail getSleep()
    {
        // The typed readers do not check eSlotType, so the caller must know the row's kind.
        return this.isWithinBounds() ? new SlotSleepDetail( this ) : null;
    }
    
    public SlotActivityDetail getRecording()
    {
        return this.isWithinBounds() ? new SlotActivityDetail( this ) : null;
    }
    
    public HeartRateSlot getHeartRate()
    {
        return this.isWithinBounds() ? new HeartRateSlot( this ) : null;
    }
    
    public WeightSlot getWeight()
    {
        return this.isWithinBounds() ? new WeightSlot( this ) : null;
    }
    
    public SlotMarkerDetail getMarker()
    {
        return this.isWithinBounds() ? new SlotMarkerDetail( this ) : null;
    }
    
    public ArrayList getAllSlots()
    {
        // A list entry is null for any row whose type getSlot does not handle. The saved position
        // is restored so the caller's place survives the scan.
        final ArrayList result = new ArrayList( this.getCount() );
        final int pos = this.getPosition();
        for( boolean haveRows = this.moveToFirst(); haveRows; haveRows = this.moveToNext() )
        {
            result.add( this.getSlot() );
        }
        this.moveToPosition( pos );
        return result;
    }
    
    public ArrayList getAllSleeps()
    {
        final ArrayList result = new ArrayList( this.getCount() );
        final int pos = this.getPosition();
        for( boolean haveRows = this.moveToFirst(); haveRows; haveRows = this.moveToNext() )
        {
            result.add( this.getSleep() );
        }
        this.moveToPosition( pos );
        return result;
    }
    
    public ArrayList getAllRecordings()
    {
        final ArrayList result = new ArrayList( this.getCount() );
        final int pos = this.getPosition();
        for( boolean haveRows = this.moveToFirst(); haveRows; haveRows = this.moveToNext() )
        {
            result.add( this.getRecording() );
        }
        this.moveToPosition( pos );
        return result;
    }
    
    public SessionStats getTotals()
    {
        // Reuses the cached totals until they are marked invalid. If the aggregate query yields no
        // row, the old value, possibly null, is returned.
        if( this.slotTotals == null || !this.slotTotals.isValid() )
        {
            ArrayList columns = new ArrayList();
            // The builder's column list holds slot types here, and each type maps to a set of
            // aggregate expressions.
            for( final SlotType kind : (ArrayList<SlotType>)this.slotQuery.getColumns() )
            {
                if( kind == SlotType.MONITOR || kind == SlotType.RECORDING )
                {
                    columns.addAll( ActivityDetail.getActivityAggregates() );
                }
                else if( kind == SlotType.RMR )
                {
                    columns.addAll( SlotRmrDetail.getTotalProjection() );
                }
            }
            final SlotJoinBuilder qb = new SlotJoinBuilder( this.slotQuery );
            // The activity aggregate expressions refer only to TSlot and TSlotActivityDetail, so
            // the location and generator joins are removed from the copied builder.
            qb.getJoins().remove( "TLocation" );
            qb.getJoins().remove( "TGenerator" );
            qb.setColumns( columns );
            final String sql = qb.buildSql( false );
            final Cursor c = SleepDatabase.getCurrent().getBackend().rawQuery( sql, (String[])null );
            if( c != null && c.moveToFirst() )
            {
                this.slotTotals = new SessionStats();
                // Reads count_SLOT, tmin_SLOT and tmax_SLOT, which the activity aggregate list
                // contains because it was cloned from Slot's list.
                Slot.readAggregates( c, this.slotTotals );
                for( final SlotType kind : (ArrayList<SlotType>)qb.getColumns() )
                {
                    if( kind == SlotType.MONITOR || kind == SlotType.RECORDING )
                    {
                        ActivityDetail.readActivityAggregates( c, this.slotTotals );
                    }
                    else if( kind == SlotType.RMR )
                    {
                        SlotRmrDetail.readTotals( c, this.slotTotals );
                    }
                }
                // Marked valid only after every reader has run.
                this.slotTotals.valid = true;
            }
            if( c != null )
            {
                c.close();
            }
        }
        return this.slotTotals;
    }
    
    public long getSlotCount()
    {
        return this.getCount();
    }
}
