/*
 * Maps a sleep slot: a sleep state, an integer metric and a recording id held in TSlotSleepDetail.
 * The cursor constructor reads these through the _SLOTSLP aliases that initStatics adds to the
 * slot projection. toDetailValues writes them back under the table's own column names. reset and
 * copyFrom handle the three fields together with the base slot fields.
 */
package galmerio;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class SlotSleepDetail extends Slot {

  /***
   * Blank constructor.
   */
  public SlotSleepDetail() {

    super();
    setSlotType( SlotType.SLEEP );
  }

  /***
   * Copy the detail part of a slot.
   *
   * @param sleepDetail Slot with detail to copy.
   */
  public SlotSleepDetail( SlotSleepDetail sleepDetail ) {

    // Java runs Slot's blank constructor implicitly before this line, and copyFrom then overwrites
    // both the base and the detail fields.
    copyFrom( sleepDetail );
    setSlotType( SlotType.SLEEP );
  }

  /***
   * Initialize from db row.
   *
   * @param cursor Db row.
   */
  SlotSleepDetail( Cursor cursor ) {

    super( cursor );

    // SleepState.fromCode turns the stored integer back into the enum whose code toDetailValues
    // writes.
    sleepType =
      SleepState.fromCode(
        cursor.getInt( cursor.getColumnIndex( "eSleepType_SLOTSLP" ) )
      );

    sleepMetric =
      cursor.getInt( cursor.getColumnIndex( "nSleepMetric_SLOTSLP" ) );

    recordingId =
      cursor.getLong( cursor.getColumnIndex( "_recordingId_SLOTSLP" ) );

    setSlotType( SlotType.SLEEP );
  }

  /*
    Public methods.
    --------------------------------------------------------------------------*/

  public SleepState getSleepType() {

    return sleepType;
  }

  public int getSleepMetric() {

    return sleepMetric;
  }

  public void setAwake() {

    // Shorthand for setSleepType with AWAKE; the metric and recording id are left as they are.
    sleepType = SleepState.AWAKE;
  }

  public long getRecordingId() {

    return recordingId;
  }

  public void setRecordingId( long recordingId ) {

    this.recordingId = recordingId;
  }

  public void setSleepType( SleepState sleepType ) {

    this.sleepType = sleepType;
  }

  public void setSleepMetric( int sleepMetric ) {

    this.sleepMetric = sleepMetric;
  }

  /*
    Package methods.
    --------------------------------------------------------------------------*/

  @Override
  String getDetailTable() {

    return "TSlotSleepDetail";
  }

  @Override
  ContentValues toDetailValues() {

    ContentValues contentValues = new ContentValues();
    contentValues.put( "_recordingId", recordingId );
    // Requires sleepType to be non-null, since its code is what gets stored.
    contentValues.put( "eSleepType", sleepType.getCode() );
    contentValues.put( "nSleepMetric", sleepMetric );

    return contentValues;
  }

  static ArrayList getProjection() {

    return projection;
  }

  static HashMap getJoins() {

    return joins;
  }

  static void initStatics() {

    projection = ( ArrayList ) Slot.getColumns().clone();
    projection.add( "TSlotSleepDetail.eSleepType AS eSleepType_SLOTSLP" );
    projection.add( "TSlotSleepDetail.nSleepMetric AS nSleepMetric_SLOTSLP" );
    // The suffix keeps this alias apart from other slot types' recording id aliases, such as
    // _recordingId_TIMED in the activity slot.
    projection.add( "TSlotSleepDetail._recordingId AS _recordingId_SLOTSLP" );

    joins = ( HashMap ) Slot.getJoinClauses().clone();
    joins.put( "TSlotSleepDetail", "TSlot._id=TSlotSleepDetail._slotId" );
  }

  @Override
  protected void reset() {

    super.reset();
    sleepType = SleepState.UNDEFINED;
    sleepMetric = 0;
    // Zero matches what the monitor slot stores in its _recordingId column.
    recordingId = 0L;
  }

  void copyFrom( SlotSleepDetail sleepDetail ) {

    super.copyFrom( sleepDetail );

    sleepType = sleepDetail.sleepType;
    sleepMetric = sleepDetail.sleepMetric;
    recordingId = sleepDetail.recordingId;
  }

  /*
    Private properties.
    --------------------------------------------------------------------------*/

  // From TSlotSleepDetail.
  private SleepState sleepType;
  private int sleepMetric;
  private long recordingId;

  // Derived from the slot projection and joins.
  private static ArrayList projection;
  private static HashMap joins;
}
