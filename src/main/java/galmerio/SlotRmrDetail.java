/*
 * Maps a slot carrying a resting metabolic rate in kilocalories, stored in TSlotRMRDetail. Besides
 * the per-row projection and join, initStatics builds an aggregate projection that sums that
 * column. readTotals then copies the sum out of a cursor built over that aggregate projection.
 */
package galmerio;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

public class SlotRmrDetail extends Slot {

  /***
   * Blank constructor.
   */
  public SlotRmrDetail() {

    super();
    setSlotType( SlotType.RMR );
  }

  SlotRmrDetail( Cursor cursor ) {

    super( cursor );

    kCals = cursor.getDouble( cursor.getColumnIndex( "nKCals_RMR" ) );
    setSlotType( SlotType.RMR );
  }

  public double getKCals() {

    return kCals;
  }

  public void setKCals( double kCals ) {

    this.kCals = kCals;
  }

  /*
    Package methods.
    --------------------------------------------------------------------------*/

  @Override
  String getDetailTable() {

    return "TSlotRMRDetail";
  }

  @Override
  ContentValues toDetailValues() {

    ContentValues contentValues = new ContentValues();
    // Written under the table's column name, while reads go through the nKCals_RMR alias from the
    // projection.
    contentValues.put( "nRMRKCals", kCals );

    return contentValues;
  }

  static ArrayList getProjection() {

    return projection;
  }

  static HashMap getJoins() {

    return joins;
  }

  static ArrayList getTotalProjection() {

    return totalProjection;
  }

  static void initStatics() {

    projection = ( ArrayList ) Slot.getColumns().clone();
    projection.add( "TSlotRMRDetail.nRMRKCals AS nKCals_RMR" );

    joins = ( HashMap ) Slot.getJoinClauses().clone();
    joins.put( "TSlotRMRDetail", "TSlot._id=TSlotRMRDetail._slotId" );

    totalProjection = ( ArrayList ) Slot.getAggregateColumns().clone();
    // SQLite's total() returns a floating sum, and 0.0 when no rows match; for example, rows of
    // 1200.5 and 1300 give 2500.5.
    totalProjection.add( "total(TSlotRMRDetail.nRMRKCals) AS totRMR_RMR" );
  }

  static void readTotals( Cursor cursor, SessionStats rmrTotals ) {

    // The sum, not an average, is what lands in avgValue.
    rmrTotals.avgValue = cursor.getDouble( cursor.getColumnIndex( "totRMR_RMR" ) );
  }

  @Override
  protected void reset() {

    super.reset();
    kCals = 0.0;
  }

  /*
    Private properties.
    --------------------------------------------------------------------------*/

  // From TSlotRMRDetail.
  private double kCals;

  // Derived from the slot projection, joins and aggregate columns.
  private static ArrayList projection;
  private static HashMap joins;
  private static ArrayList totalProjection;
}
