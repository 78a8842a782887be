package com.pridarix.up.datamodel;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.pridarix.framework.orm.DatabaseField;
import com.pridarix.framework.orm.DatabaseTable;
import com.pridarix.framework.orm.DatabaseTableBuilder;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;

/**
 * One row per xid in "app_dialogs". save() updates by xid and inserts only when nothing was
 * updated.
 */
@DatabaseTable(name = "app_dialogs")
public class AppOverlayItem extends Table {

  private static final String TAG = "AppOverlayItem";

  public static final DatabaseTableBuilder<AppOverlayItem> builder = new DatabaseTableBuilder<AppOverlayItem>
      (AppOverlayItem.class);

  @DatabaseField(name = "xid")
  public String xid;

  @DatabaseField(name = "request_id")
  public String request_id;

  @DatabaseField
  public boolean accepted;

  /**
   * No null check on xid, unlike AppGallery.getAppGallery.
   */
  public static AppOverlayItem getOverlayItem(final String xid) {
    final SQLiteDatabase db = ArmstrongProvider.getDatabase();
    return AppOverlayItem.builder.query(db, xid);
  }

  /**
   * Save the current object into the database. It may wrap this in an SQL transaction.
   *
   * @return true when the row is successfully written
   */
  @Override
  public boolean save() {
    final SQLiteDatabase db = ArmstrongProvider.getDatabase();
    db.beginTransaction();
    try {
      if (!builder.updateWhereEquals(db, this, "xid")) {
        builder.insert(db, this);
      }
      db.setTransactionSuccessful();
      // The finally block still runs, so the transaction is committed before true reaches the
      // caller. On SQLiteException it rolls back and false is returned.
      return true;
    } catch (SQLiteException se) {
      JBLog.error(TAG, se.getMessage());
    } finally {
      db.endTransaction();
    }

    return false;
  }

  /**
   * Deletes the ORM by constructing and store an SQL statement instance.
   *
   * @return true if successfully deleted
   */
  @Override
  public boolean delete() {
    final SQLiteDatabase db = ArmstrongProvider.getDatabase();
    return builder.delete(db, this.xid) > 0;
  }

}
