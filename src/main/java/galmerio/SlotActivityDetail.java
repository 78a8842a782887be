package galmerio;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * An activity slot linked to a recording.
 */
public class SlotActivityDetail extends ActivityDetail {

  /***
   * Blank constructor.
   */
  public SlotActivityDetail() {

    super();
    setSlotType( SlotType.RECORDING );
  }

  /***
   * Copies the detail part of the provided slot.
   *
   * @param activityDetail Slot with detail to copy.
   */
  public SlotActivityDetail( SlotActivityDetail activityDetail ) {

    // The implicit super() runs first, then copyFrom takes the detail fields and recordingId from
    // the source.
    copyFrom( activityDetail );
    setSlotType( SlotType.RECORDING );
  }

  /***
   * Initialize from db row.
   *
   * @param cursor Db row.
   */
  SlotActivityDetail( Cursor cursor ) {

    super( cursor );

    // Read through the _recordingId_TIMED alias added by initStatics.
    recordingId = cursor.getLong( cursor.getColumnIndex( "_recordingId_TIMED" ) );
    setSlotType( SlotType.RECORDING );
  }

  /*
    Public methods.
    --------------------------------------------------------------------------*/

  public void setRecordingId( long recordingId ) {

    this.recordingId = recordingId;
  }

  /*
    Package methods.
    --------------------------------------------------------------------------*/

  @Override
  ContentValues toDetailValues() {

    ContentValues contentValues = super.toDetailValues();
    contentValues.put( "_recordingId", recordingId );
    return contentValues;
  }

  static void initStatics() {
    // Only the projection is built here; the joins come straight from ActivityDetail.
    // ActivityDetail's columns must be set before this clone.
    projection = ( ArrayList ) ActivityDetail.getActivityColumns().clone();
    projection.add( "TSlotActivityDetail._recordingId AS _recordingId_TIMED");

  }

  static ArrayList getProjection() {
    return projection;
  }

  static HashMap getJoins() {
    return ActivityDetail.getActivityJoinClauses();
  }

  @Override
  public int getSubtypeCode() {

    // Differs from SlotMonitorDetail's 60, which uses the same ActivityDetail fields without a
    // recording.
    return 10;
  }

  void copyFrom( SlotActivityDetail md ) {

    super.copyFrom( md );
    // Copied after super.copyFrom, so the source's recording id is the one kept.
    recordingId = md.recordingId;
  }

  private long recordingId;

  private static ArrayList projection;

}
