/*
 * Builds the JOIN part of a SQL query over slot tables, using the table list and join map held by
 * QueryBuilder. By default every entry in the join map becomes a LEFT JOIN. Once setJoined is
 * called, the first listed table is joined onto TSlot with an inner JOIN, and the remaining
 * entries follow as inner joins. The builder also carries a list of extra columns and the joined
 * flag, and the copy constructor carries both over.
 */
package galmerio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/***
 * A helper class for constructing SQL queries with JOINS.
 */
public class SlotJoinBuilder extends QueryBuilder {

  /***
   * Blank
   */
  public SlotJoinBuilder() {

  }

  /***
   * Equivalent to init blank then CopyFrom.
   *
   * @param joinBuilder Builder to copy.
   */
  public SlotJoinBuilder( SlotJoinBuilder joinBuilder ) {

    copyFrom( joinBuilder );
  }

  public void setJoined() {

    joined = true;
  }

  public void addColumns( ArrayList col ) {

    slotTypes.addAll( col );
  }

  public ArrayList getColumns() {

    return ( slotTypes );
  }

  @Override
  protected String buildJoinClause() {

    StringBuilder sql = new StringBuilder();

    if( joined ) {

      // Works on a clone so that removing the base table below leaves the builder's own join map
      // intact for later calls.
      HashMap joins = ( HashMap ) this.joins.clone();

      if( tables.size() != 1 ) {

      }

      // The first table is joined onto TSlot, the rest follow as plain joins.
      sql.append( "JOIN TSlot ON " );
      String baseTable = ( String ) tables.get( 0 );
      sql.append( ( String ) joins.get( baseTable ) );
      joins.remove( baseTable );

      if( joins.size() != 0 ) {
        sql.append( " " );
        sql.append( joinsToSql( joins, false ) );
      }
    }
    else {
      sql.append( joinsToSql( joins, true ) );
    }

    return ( sql.toString() );
  }

  /*
    Private methods.
    --------------------------------------------------------------------------*/

  private void copyFrom( SlotJoinBuilder joinBuilder ) {

    super.copyFrom( joinBuilder );

    // The column list is shared by reference, so columns added to either builder show up in both.
    slotTypes = joinBuilder.slotTypes;
    joined = joinBuilder.joined;
  }

  private String joinsToSql( HashMap joins, boolean leftJoin ) {

    String joinSql = "";

    if( joins.size() != 0 ) {

      StringBuilder sql = new StringBuilder();
      String joinKeyword = leftJoin ? "LEFT JOIN " : "JOIN ";

      // HashMap has no fixed iteration order, so the joins can come out in any order. Each entry
      // maps a table name to its ON condition; for example, TSlotLogDetail with
      // TSlot._id=TSlotLogDetail._slotId gives "LEFT JOIN TSlotLogDetail ON
      // TSlot._id=TSlotLogDetail._slotId " with a trailing space.
      for( Map.Entry<String, String> joinEntry : ( ( Set<Map.Entry<String, String>> ) joins.entrySet() ) ) {

        sql.append(
          joinKeyword
            + joinEntry.getKey()
            + " ON "
            + joinEntry.getValue()
            + " "
        );
      }

      joinSql = sql.toString();
    }

    return ( joinSql );
  }

  /*
    Private properties.
    --------------------------------------------------------------------------*/

  private boolean joined;
  private ArrayList slotTypes = new ArrayList();
}
