/*
 * Maps a marker slot: the common slot fields plus an event type stored as an integer code in
 * TSlotMarkerDetail. initStatics adds the aliased eMarkerType_SLOTM column to the shared slot
 * projection and adds a join on _slotId. The cursor constructor reads that alias, so Slot's
 * statics and then this initStatics must be set up before any rows are read.
 */
package galmerio;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class SlotMarkerDetail extends Slot {

  /***
   * Blank constructor.
   */
  public SlotMarkerDetail() {

    super();
    setSlotType( SlotType.MARKER );
  }

  /***
   * Initialize from db row.
   *
   * @param cursor Db row.
   */
  SlotMarkerDetail( Cursor cursor ) {

    super( cursor );

    markerType = EventType.fromCode( cursor.getInt( cursor.getColumnIndex( "eMarkerType_SLOTM" ) ) );
    setSlotType( SlotType.MARKER );
  }

  /*
    Public methods.
    --------------------------------------------------------------------------*/

  public EventType getMarkerType() {

    return markerType;
  }

  public void setMarkerType( EventType markerType ) {

    this.markerType = markerType;
  }

  /*
    Package methods.
    --------------------------------------------------------------------------*/

  @Override
  String getDetailTable() {

    return "TSlotMarkerDetail";
  }

  @Override
  ContentValues toDetailValues() {

    ContentValues contentValues = new ContentValues();
    // Stores the enum's code, so markerType must be non-null here.
    contentValues.put( "eMarkerType", markerType.getCode() );

    return contentValues;
  }

  static ArrayList getProjection() {

    return projection;
  }

  static HashMap getJoins() {

    return joins;
  }

  static void initStatics() {

    // Cloned so that adding the marker column leaves Slot's shared list unchanged; the log detail
    // in turn clones this list.
    projection = ( ArrayList ) Slot.getColumns().clone();
    projection.add( "TSlotMarkerDetail.eMarkerType AS eMarkerType_SLOTM" );

    joins = ( HashMap ) Slot.getJoinClauses().clone();
    joins.put( "TSlotMarkerDetail", "TSlot._id=TSlotMarkerDetail._slotId" );
  }

  @Override
  protected void reset() {

    super.reset();
    markerType = EventType.UNDEFINED;
  }

  /*
    Private properties.
    --------------------------------------------------------------------------*/

  // From TSlotMarkerDetail.
  EventType markerType;

  // Derived from the slot projection and joins.
  private static ArrayList projection;
  private static HashMap joins;
}
