package galmerio;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * A slot marking an activity monitor change.
 */
public class SlotMonitorDetail extends ActivityDetail {

  /***
   * Blank constructor.
   */
  public SlotMonitorDetail() {

    super();
    setSlotType( SlotType.MONITOR );
  }

  /***
   * Copies the detail part of the provided slot.
   *
   * @param monitorDetail Slot with detail to copy.
   */
  public SlotMonitorDetail( SlotMonitorDetail monitorDetail ) {

    // The implicit super() runs first, then copyFrom overwrites the detail fields from the source.
    copyFrom( monitorDetail );
    setSlotType( SlotType.MONITOR );
  }

  /***
   * Initialize from db row.
   *
   * @param cursor Db row.
   */
  SlotMonitorDetail( Cursor cursor ) {

    super( cursor );

    setSlotType( SlotType.MONITOR );
  }

  /**
   * Initializes with a timestamp and time zone offset.
   *
   * @param timestamp    Epoch timestamp.
   * @param gmtOffsetSecs Seconds to local time zone.
   */
  SlotMonitorDetail( long timestamp, int gmtOffsetSecs ) {

    // Only the time fields are set here; everything else keeps its blank defaults.
    this.timestamp = timestamp;
    this.gmtOffsetSecs = gmtOffsetSecs;
    setSlotType( SlotType.MONITOR );
  }

  /*
    Package methods.
    --------------------------------------------------------------------------*/

  @Override
  ContentValues toDetailValues() {

    ContentValues contentValues = super.toDetailValues();
    // A monitor slot carries no recording id, so 0 is written in its place.
    contentValues.put( "_recordingId", 0 );
    return contentValues;
  }

  static ArrayList getProjection() {

    // Returns the ActivityDetail list itself, not a copy; callers must not add to it.
    return ActivityDetail.getActivityColumns();
  }

  static HashMap getJoins() {

    return ActivityDetail.getActivityJoinClauses();
  }

  @Override
  public int getSubtypeCode() {

    // Tells this subtype apart from SlotActivityDetail, which returns 10.
    return 60;
  }

  void copyFrom( SlotMonitorDetail monitorDetail ) {

    super.copyFrom( monitorDetail );
  }
}
