/*
 * Base type for every timeline slot: the shared TSlot fields, their mapping to and from database
 * rows, and the static column, join and aggregate lists that subclass lists are cloned from. A
 * slot is read from a cursor by aliased column names. It is written back as a TSlot row from
 * toContentValues plus a detail row from toContentValuesForSlot, whose fields each subclass
 * supplies through toDetailValues and getDetailTable. The field blt holds timestamp plus
 * gmtOffsetSecs, and each setter that changes either part recomputes it. initColumns must run
 * before any subclass builds its lists.
 */
package galmerio;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class Slot
{
    private static ArrayList columns;
    private static HashMap joinClauses;
    private static ArrayList aggregateColumns;
    /**
     * Row id in TSlot; the cursor constructor stops reading when it is 0.
     */
    long rowId;
    long generatorId;
    long locationId;
    private SlotType slotType;
    long uniqueRecId;
    long timestamp;
    int gmtOffsetSecs;
    /**
     * Set to timestamp plus gmtOffsetSecs by the two-argument constructor and both setters, e.g.
     * 100000 with an offset of 3600 gives 103600. The cursor constructor and copyFrom take the
     * stored value instead.
     */
    private long blt;
    private boolean redundantForTime;
    GeoPoint location;
    /**
     * Read from the joined TGenerator row; buildValues does not write it.
     */
    private int userPriority;
    
    Slot()
    {
    }
    
    Slot( long timestamp, int gmtOffsetSecs )
    {
        this.timestamp = timestamp;
        this.gmtOffsetSecs = gmtOffsetSecs;
        this.blt = timestamp + gmtOffsetSecs;
    }
    
    /**
     * Reads the aliases registered in initColumns, so the alias names in both places must match
     * exactly.
     */
    Slot( Cursor c )
    {
        this.setSlotType( SlotType.UNDEFINED );
        this.rowId = c.getLong( c.getColumnIndex( "_id_SLOT" ) );
        // A row id of 0 leaves every other field at its default and the type UNDEFINED, so
        // hasSlotType then returns false.
        if( this.rowId == 0L )
        {
            return;
        }
        int kind = c.getInt( c.getColumnIndex( "eSlotType_SLOT" ) );
        this.setSlotType( SlotType.fromCode( kind ) );
        this.generatorId = c.getLong( c.getColumnIndex( "_generatorId_SLOT" ) );
        this.locationId = c.getLong( c.getColumnIndex( "_locationId_SLOT" ) );
        this.uniqueRecId = c.getLong( c.getColumnIndex( "nUnqiueRecId_SLOT" ) );
        this.timestamp = c.getLong( c.getColumnIndex( "tTimestamp_SLOT" ) );
        this.gmtOffsetSecs = c.getInt( c.getColumnIndex( "nOffsetFromGmtSecs_SLOT" ) );
        this.blt = c.getLong( c.getColumnIndex( "tBlt_SLOT" ) );
        this.redundantForTime = ( c.getInt( c.getColumnIndex( "bRedundantForTime_SLOT" ) ) != 0 );
        // The location values come from the joined TLocation row, so the query must include that
        // join.
        this.location = new GeoPoint( c.getDouble( c.getColumnIndex( "nLat_SLOT" ) ), c.getDouble( c.getColumnIndex( "nLon_SLOT" ) ), c.getDouble( c.getColumnIndex( "nAlt_SLOT" ) ), c.getLong( c.getColumnIndex( "tLoc_SLOT" ) ) );
        this.userPriority = c.getInt( c.getColumnIndex( "nUserPriority_SLOT" ) );
    }
    
    public boolean hasSlotType()
    {
        return this.slotType != SlotType.UNDEFINED;
    }
    
    public SlotType getSlotType()
    {
        return this.slotType;
    }
    
    void setSlotType( SlotType slotType )
    {
        this.slotType = slotType;
    }
    
    public long getTimestamp()
    {
        return this.timestamp;
    }
    
    /**
     * Recomputes blt from the current offset so it stays equal to the sum.
     */
    public void setTimestamp( long timestamp )
    {
        this.timestamp = timestamp;
        this.blt = timestamp + this.getGmtOffsetSecs();
    }
    
    long getBlt()
    {
        return this.blt;
    }
    
    public int getGmtOffsetSecs()
    {
        return this.gmtOffsetSecs;
    }
    
    public long getGeneratorId()
    {
        return this.generatorId;
    }
    
    public void setGeneratorId( long generatorId )
    {
        this.generatorId = generatorId;
    }
    
    public long getUniqueRecId()
    {
        return this.uniqueRecId;
    }
    
    public void setUniqueRecId( long uniqueRecId )
    {
        this.uniqueRecId = uniqueRecId;
    }
    
    public boolean isRedundantForTime()
    {
        return this.redundantForTime;
    }
    
    public void setRedundantForTime( boolean redundant )
    {
        this.redundantForTime = redundant;
    }
    
    public GeoPoint getLocation()
    {
        return this.location;
    }
    
    public void setLocation( GeoPoint location )
    {
        this.location = location;
    }
    
    public void setLocationId( long locationId )
    {
        this.locationId = locationId;
    }
    
    public void setUserPriority( int userPriority )
    {
        this.userPriority = userPriority;
    }
    
    public int getUserPriority()
    {
        return this.userPriority;
    }
    
    public long getRowId()
    {
        return this.rowId;
    }
    
    /**
     * BLT returns the stored local time. HLT adds the device's current offset from TimeUtil, which
     * can differ from the slot's own gmtOffsetSecs. Any other zone returns the raw timestamp.
     */
    public long timeFor( ZoneKind zone )
    {
        if( zone == ZoneKind.BLT )
        {
            return this.getBlt();
        }
        if( zone == ZoneKind.HLT )
        {
            return this.getTimestamp() + TimeUtil.offsetSeconds();
        }
        return this.getTimestamp();
    }
    
    public static SlotType slotTypeOf( Cursor c )
    {
        int kind = c.getInt( c.getColumnIndex( "eSlotType_SLOT" ) );
        return SlotType.fromCode( kind );
    }
    
    public void setGmtOffsetSecs( int gmtOffsetSecs )
    {
        this.gmtOffsetSecs = gmtOffsetSecs;
        this.blt = this.timestamp + this.gmtOffsetSecs;
    }
    
    String getTableName()
    {
        return "TSlot";
    }
    
    abstract String getDetailTable();
    
    ContentValues toContentValues()
    {
        return this.buildValues( this.locationId );
    }
    
    /**
     * Takes locationId as an argument, so a caller can store a location row other than the one
     * held; _id and userPriority are not written.
     */
    ContentValues buildValues( long locationId )
    {
        ContentValues v = new ContentValues();
        v.put( "_generatorId", new Long( this.generatorId ) );
        v.put( "_locationId", new Long( locationId ) );
        v.put( "nUniqueRecId", new Long( this.uniqueRecId ) );
        v.put( "tTimestamp", new Long( this.timestamp ) );
        v.put( "nOffsetFromGmtSecs", new Integer( this.gmtOffsetSecs ) );
        v.put( "tBlt", new Long( this.blt ) );
        v.put( "bRedundantForTime", new Integer( this.redundantForTime ? 1 : 0 ) );
        v.put( "eSlotType", new Integer( this.getSlotType().getCode() ) );
        return v;
    }
    
    String getIdSelection()
    {
        return "_id=?";
    }
    
    String[] getIdSelectionArgs()
    {
        // Pairs with getIdSelection to target this slot's own TSlot row.
        return new String[] { String.valueOf( this.rowId ) };
    }
    
    abstract ContentValues toDetailValues();
    
    /**
     * Final, so every detail row carries the slot's row id in _slotId, whatever the subclass
     * returns from toDetailValues.
     */
    final ContentValues toContentValuesForSlot( long slotId )
    {
        ContentValues v = this.toDetailValues();
        v.put( "_slotId", new Long( slotId ) );
        return v;
    }
    
    /**
     * Selects the detail row that belongs to this slot, the counterpart of getIdSelection for
     * TSlot.
     */
    String getSlotIdSelection()
    {
        return "_slotId=?";
    }
    
    String[] getSlotIdSelectionArgs()
    {
        return new String[] { String.valueOf( this.getRowId() ) };
    }
    
    static ArrayList getColumns()
    {
        return Slot.columns;
    }
    
    static HashMap getJoinClauses()
    {
        return Slot.joinClauses;
    }
    
    static ArrayList getAggregateColumns()
    {
        return Slot.aggregateColumns;
    }
    
    void copyFrom( Slot other )
    {
        this.rowId = other.rowId;
        this.generatorId = other.generatorId;
        this.locationId = other.locationId;
        this.uniqueRecId = other.uniqueRecId;
        this.timestamp = other.timestamp;
        this.gmtOffsetSecs = other.gmtOffsetSecs;
        this.blt = other.blt;
        this.redundantForTime = other.redundantForTime;
        // Copies the reference, so both slots share one GeoPoint.
        this.location = other.location;
        this.userPriority = other.userPriority;
        this.slotType = other.slotType;
    }
    
    void reset()
    {
        this.rowId = 0L;
        this.generatorId = 0L;
        this.locationId = 0L;
        this.uniqueRecId = 0L;
        this.timestamp = 0L;
        this.gmtOffsetSecs = 0;
        this.blt = 0L;
        this.redundantForTime = false;
        // Unlike the cursor constructor, which always builds a GeoPoint, this leaves location
        // null.
        this.location = null;
        this.userPriority = 0;
        this.slotType = SlotType.UNDEFINED;
    }
    
    /**
     * Reads the three aggregates registered in initColumns by alias; the row count goes into
     * stats.id.
     */
    static void readAggregates( Cursor c, SessionStats stats )
    {
        stats.id = c.getLong( c.getColumnIndex( "count_SLOT" ) );
        stats.startTime = c.getLong( c.getColumnIndex( "tmin_SLOT" ) );
        stats.endTime = c.getLong( c.getColumnIndex( "tmax_SLOT" ) );
    }
    
    /**
     * Rebuilds all three lists. Join clauses are keyed by table name, so a caller can drop or
     * replace a join by that key, as SlotCursor.getTotals does.
     */
    static void initColumns()
    {
        Slot.columns = new ArrayList();
        final ArrayList v = new ArrayList();
        Slot.joinClauses = new HashMap();
        Slot.aggregateColumns = new ArrayList();
        Slot.columns.add( "TSlot._id AS _id_SLOT" );
        Slot.columns.add( "TSlot._generatorId AS _generatorId_SLOT" );
        Slot.columns.add( "TSlot._locationId AS _locationId_SLOT" );
        Slot.columns.add( "TSlot.nUniqueRecId AS nUnqiueRecId_SLOT" );
        Slot.columns.add( "TSlot.tTimestamp AS tTimestamp_SLOT" );
        Slot.columns.add( "TSlot.nOffsetFromGmtSecs AS nOffsetFromGmtSecs_SLOT" );
        Slot.columns.add( "TSlot.tBlt AS tBlt_SLOT" );
        Slot.columns.add( "TSlot.bRedundantForTime AS bRedundantForTime_SLOT" );
        Slot.columns.add( "TSlot.eSlotType AS eSlotType_SLOT" );
        Slot.columns.add( "TLocation.nLat AS nLat_SLOT" );
        Slot.columns.add( "TLocation.nLon AS nLon_SLOT" );
        Slot.columns.add( "TLocation.nAlt AS nAlt_SLOT" );
        Slot.columns.add( "TLocation.tTimestamp AS tLoc_SLOT" );
        Slot.columns.add( "TGenerator.nUserPriority AS nUserPriority_SLOT" );
        Slot.joinClauses.put( "TLocation", "TSlot._locationId=TLocation._id" );
        Slot.joinClauses.put( "TGenerator", "TSlot._generatorId=TGenerator._id" );
        Slot.aggregateColumns.add( "count( TSlot._id ) as count_SLOT" );
        Slot.aggregateColumns.add( "min( TSlot.tTimestamp ) as tmin_SLOT" );
        Slot.aggregateColumns.add( "max( TSlot.tTimestamp ) as tmax_SLOT" );
    }
}
