/*
 * Models one heart-rate reading as a Slot of type HEART_RATE carrying beats per minute, signal
 * strength, sensor type and wear location, kept in a TSlotHeartDetail row linked to TSlot by
 * _slotId. Instances come either from values in memory or from a cursor whose projection was built
 * from getHeartColumns. toDetailValues writes the same fields back, with enums stored by code.
 */
package galmerio;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class HeartRateSlot extends Slot
{
    /**
     * Beats per minute; 0 after reset.
     */
    private int bpm;
    private double signalStrength;
    private SensorType sensorType;
    private WearLocation sensorLoc;
    private static ArrayList heartColumns;
    private static HashMap heartJoinClauses;
    
    public HeartRateSlot()
    {
        this.sensorType = SensorType.UNDEFINED;
        this.sensorLoc = WearLocation.UNDEFINED;
        this.setSlotType( SlotType.HEART_RATE );
    }
    
    /**
     * Passing timestamp and offset to Slot's constructor also sets blt to their sum.
     * signalStrength stays 0.0 here, as no parameter supplies it.
     */
    public HeartRateSlot( final long rowId, final long timestamp, final int gmtOffsetSecs, final int bpm, final long generatorId, final long uniqueRecId, final GeoPoint location, final SensorType sensorType, final WearLocation sensorLoc )
    {
        super( timestamp, gmtOffsetSecs );
        this.bpm = bpm;
        this.sensorType = sensorType;
        this.sensorLoc = sensorLoc;
        this.rowId = rowId;
        this.setSlotType( SlotType.HEART_RATE );
        this.generatorId = generatorId;
        this.uniqueRecId = uniqueRecId;
        this.location = location;
        this.setSlotType( SlotType.HEART_RATE );
    }
    
    public HeartRateSlot( final long rowId, final long timestamp, final int gmtOffsetSecs, final int bpm )
    {
        // Fills the remaining fields with zero ids, a new GeoPoint and UNDEFINED sensor values.
        this( rowId, timestamp, gmtOffsetSecs, bpm, 0L, 0L, new GeoPoint(), SensorType.UNDEFINED, WearLocation.UNDEFINED );
    }
    
    /**
     * Reads the _HRT aliases that initHeartColumns registers. The type is set to HEART_RATE after
     * Slot's constructor has set it from the row, so a row whose rowId is 0 still reports
     * HEART_RATE.
     */
    HeartRateSlot( final Cursor c )
    {
        super( c );
        this.bpm = c.getInt( c.getColumnIndex( "nBPM_HRT" ) );
        this.sensorType = SensorType.fromCode( c.getInt( c.getColumnIndex( "eSensorType_HRT" ) ) );
        this.sensorLoc = WearLocation.fromCode( c.getInt( c.getColumnIndex( "eSensorLoc_HRT" ) ) );
        this.signalStrength = c.getDouble( c.getColumnIndex( "nSignalStrength_HRT" ) );
        this.setSlotType( SlotType.HEART_RATE );
    }
    
    public int getBpm()
    {
        return this.bpm;
    }
    
    public double getSignalStrength()
    {
        return this.signalStrength;
    }
    
    public SensorType getSensorType()
    {
        return this.sensorType;
    }
    
    public WearLocation getSensorLoc()
    {
        return this.sensorLoc;
    }
    
    @Override
    public void reset()
    {
        super.reset();
        this.bpm = 0;
        this.signalStrength = 0.0;
        this.sensorType = SensorType.UNDEFINED;
        this.sensorLoc = WearLocation.UNDEFINED;
    }
    
    @Override
    String getDetailTable()
    {
        return "TSlotHeartDetail";
    }
    
    @Override
    ContentValues toDetailValues()
    {
        // Keys are TSlotHeartDetail column names; the _slotId link is added by
        // Slot.toContentValuesForSlot.
        final ContentValues v = new ContentValues();
        v.put( "nBPM", new Integer( this.bpm ) );
        v.put( "eSensorLoc", new Integer( this.sensorLoc.getCode() ) );
        v.put( "eSensorType", new Integer( this.sensorType.getCode() ) );
        v.put( "nSignalStrength", new Double( this.signalStrength ) );
        return v;
    }
    
    static ArrayList getHeartColumns()
    {
        return HeartRateSlot.heartColumns;
    }
    
    static HashMap getHeartJoinClauses()
    {
        return HeartRateSlot.heartJoinClauses;
    }
    
    /**
     * Must run after Slot.initColumns, since it clones Slot's projection and joins; the additions
     * leave Slot's own lists unchanged.
     */
    static void initHeartColumns()
    {
        HeartRateSlot.heartColumns = (ArrayList)Slot.getColumns().clone();
        HeartRateSlot.heartColumns.add( "TSlotHeartDetail.nBPM AS nBPM_HRT" );
        HeartRateSlot.heartColumns.add( "TSlotHeartDetail.eSensorLoc AS eSensorLoc_HRT" );
        HeartRateSlot.heartColumns.add( "TSlotHeartDetail.eSensorType AS eSensorType_HRT" );
        HeartRateSlot.heartColumns.add( "TSlotHeartDetail.nSignalStrength AS nSignalStrength_HRT" );
        HeartRateSlot.heartJoinClauses = (HashMap)Slot.getJoinClauses().clone();
        HeartRateSlot.heartJoinClauses.put( "TSlotHeartDetail", "TSlot._id=TSlotHeartDetail._slotId" );
    }
}
