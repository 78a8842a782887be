/*
 * Stores a timezone string with a timestamp and a request id in the timezone table.
 */
package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

@DatabaseTable(name = "timezone")
public class Timezone extends Table {

	private static final String TAG = "Timezone";

  @DatabaseField
	public String tz;

  @DatabaseField
	public String timeStamp;
  
  /**
   * Its column is named by the shared Table.REQUEST_ID constant, and Jackson ignores it.
   */
  @JsonIgnore
  @DatabaseField( name = Table.REQUEST_ID)
  public String request_id;
  
  public static final DatabaseTableBuilder<Timezone> builder = new DatabaseTableBuilder<Timezone>( Timezone.class );
  
	@Override
	public boolean save() {
		SQLiteDatabase db = ArmstrongProvider.getDatabase();
		db.beginTransaction();
		try {
			// Updates the row whose _id matches this object and inserts when nothing was updated,
			// all in one transaction; it returns true unless an SQLiteException is thrown, which
			// is logged and rolled back.
			if (!builder.updateWhereEquals( db, this, "_id"))
				builder.insert( db, this );
			db.setTransactionSuccessful();
			return true;
		} catch ( SQLiteException e ) {
			JBLog.error( TAG, e.getMessage() );
			return false;
		} finally {
			db.endTransaction();
		}
	}
	
}
