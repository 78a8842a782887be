/*
 * Stores teammates in the teammates table, keyed by the teammate xid together with the owning
 * user's xid, so rows of different users that share a teammate xid stay apart. save upserts on
 * that pair inside a transaction. searchTeammates does a prefix match on first or last name within
 * the current user's rows.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

@DatabaseTable( name = "teammates" )
public class Teammate extends Xid
{
  private static final String                       TAG         = "com.pridarix.up.datamodel.Teammate";

  private static final DatabaseTableBuilder<Teammate> builder   = new DatabaseTableBuilder<Teammate>( Teammate.class );

  @DatabaseField
  public String                                     name;

  @DatabaseField
  public String                                     first;

  @DatabaseField
  public String                                     last;

  @DatabaseField
  public int                                        gender;

  @DatabaseField
  public String                                     image;

  @DatabaseField
  public String                                     userXid;

  @Override
  public boolean save()
  {
    SQLiteDatabase database = ArmstrongProvider.getDatabase();
    boolean opResult = false;
    database.beginTransaction();
    try
    {
      // Updates the row matching both xid and userXid; when no row is updated, a new one is
      // inserted.
      if ( !builder.update( ArmstrongProvider.getDatabase(), this, "xid = ? and " + "userXid = ?",
          new String[] { xid, userXid } ) )
      {
        builder.insert( database, this );
      }
      // True whenever no SQLiteException is thrown, regardless of what insert returns.
      database.setTransactionSuccessful();
      opResult = true;
    }
    catch ( SQLiteException e )
    {
      JBLog.error( TAG, e.getMessage() );
    }
    finally
    {
      database.endTransaction();
    }

    return opResult;
  }

  public static Teammate[] searchTeammates( String searchString )
  {
    // Need match % and _ as well as the operative wildcard characters, so escape them.
    // Remember that within a java string, an escaped \\ is 1 backslash character.
    searchString = searchString.replace( "\\", "\\\\" );
    // The backslash is doubled first so the escapes added next stay distinct: input a_b% becomes
    // a\_b\%, and with the trailing % appended it matches names starting with the literal a_b%. A
    // null searchString throws at the first replace.
    searchString = searchString.replace( "_", "\\_" );
    searchString = searchString.replace( "%", "\\%" );

    // SQLite's LIKE ignores ASCII case, so 'ann' also matches 'Ann'; User.getCurrent() must be
    // non-null.
    String predicate = "userXid = ? and ( first like ? escape '\\' or last like ? escape '\\' )";
    String[] parameters = new String[] { User.getCurrent().xid, searchString + "%", searchString + "%" };
    return builder.query( ArmstrongProvider.getDatabase(), null, predicate, parameters, null, null );
  }

  public boolean isFemale()
  {
    // Only gender code 1 counts as female; the default 0 does not.
    return gender == 1;
  }
}
