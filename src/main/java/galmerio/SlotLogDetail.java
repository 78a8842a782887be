/*
 * Maps a log slot: a marker slot whose marker type is always forced to LOG, plus a log type
 * integer stored in TSlotLogDetail. Rows are read through the aliased projection built by
 * initStatics. Because initStatics clones the marker projection and joins,
 * SlotMarkerDetail.initStatics has to run first.
 */
package galmerio;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class SlotLogDetail extends SlotMarkerDetail {

  /***
   * Blank constructor.
   */
  public SlotLogDetail() {

    super();
    setSlotType( SlotType.LOG );
    markerType = EventType.LOG;
  }

  /***
   * Initialize from db row.
   *
   * @param cursor Db row.
   */
  SlotLogDetail( Cursor cursor ) {

    super( cursor );
    setSlotType( SlotType.LOG );
    // Overrides whatever marker type the marker constructor read from the row, so a log slot
    // always reports LOG.
    markerType = EventType.LOG;
    // Relies on the eLogType_SLOTL alias added in initStatics; without it getColumnIndex gives
    // -1.
    logType = cursor.getInt( cursor.getColumnIndex( "eLogType_SLOTL" ) );
  }

  /*
    Public methods.
    --------------------------------------------------------------------------*/

  public int getLogType() {

    return logType;
  }

  public void setLogType( int logType ) {

    this.logType = logType;
  }

  /*
    Package methods.
    --------------------------------------------------------------------------*/

  @Override
  String getDetailTable() {

    return "TSlotLogDetail";
  }

  @Override
  ContentValues toDetailValues() {

    // Holds only the log detail column; the marker type column is not included.
    ContentValues contentValues = new ContentValues();
    contentValues.put( "eLogType", logType );

    return contentValues;
  }

  static ArrayList getProjection() {

    return projection;
  }

  static HashMap getJoins() {

    return joins;
  }

  static void initStatics() {

    projection = ( ArrayList ) SlotMarkerDetail.getProjection().clone();
    projection.add( "TSlotLogDetail.eLogType AS eLogType_SLOTL" );

    joins = ( HashMap ) SlotMarkerDetail.getJoins().clone();
    // The map key is the table name that the join builder writes after JOIN or LEFT JOIN, and the
    // value is its ON condition.
    joins.put( "TSlotLogDetail", "TSlot._id=TSlotLogDetail._slotId" );
  }

  @Override
  protected void reset() {

    super.reset();
    // Restores LOG rather than the marker default, so a reset log slot stays a log marker.
    markerType = EventType.LOG;
    logType = 0;
  }

  /*
    Private properties.
    --------------------------------------------------------------------------*/

  // From TSlotLogDetail
  private int logType;

  // Derived from the marker projection and joins.
  private static ArrayList projection;
  private static HashMap joins;
}
