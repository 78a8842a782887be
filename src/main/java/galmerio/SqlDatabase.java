package galmerio;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * Delegates each call to the wrapped SQLiteDatabase.
 */
public class SqlDatabase {
  private final SQLiteDatabase db;

  SqlDatabase(SQLiteDatabase db) {
    this.db = db;
    // Dereferencing db here makes construction fail with a NullPointerException on a null
    // database.
    db.getPath();
  }

  public void beginTransaction() {
    db.beginTransaction();
  }

  public SQLiteStatement compileStatement(String sql) {
    return db.compileStatement(sql);
  }

  public int delete(String table, String whereClause, String[] whereArgs) {
    return db.delete(table, whereClause, whereArgs);
  }

  public void endTransaction() {
    db.endTransaction();
  }

  public void execSql(String sql) {
    db.execSQL(sql);
  }

  public void execSqlWithArgs(String sql, Object[] args) {
    db.execSQL(sql, args);
  }

  public final String getPath() {
    return db.getPath();
  }

  public int getVersion() {
    return db.getVersion();
  }

  public boolean inTransaction() {
    return db.inTransaction();
  }

  public long insert(String table, String nullColumnHack, ContentValues values) {
    return db.insert(table, nullColumnHack, values);
  }

  public long insertWithOnConflict(String table,
      String nullColumnHack, ContentValues initialValues,
      int conflictAlgorithm) {
    return db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
  }

  public boolean isOpen() {
    return db.isOpen();
  }

  public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
      String groupBy, String having, String orderBy, String limit) {
    return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
  }

  public Cursor query(String table,
      String[] columns, String selection, String[] selectionArgs,
      String groupBy, String having, String orderBy) {
    return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
  }

  public Cursor rawQuery(String sql, String[] selectionArgs) {
    return db.rawQuery(sql, selectionArgs);
  }

  public void setTransactionSuccessful() {
    db.setTransactionSuccessful();
  }

  @Override
  public String toString() {
    return db.toString();
  }

  public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
    return db.update(table, values, whereClause, whereArgs);
  }

  public boolean yieldIfContendedSafely() {
    return db.yieldIfContendedSafely();
  }

  public void close() {
    db.close();
  }

  public Cursor query(String table, String[] columns, String selection, String[] selectionArgs) {
    return db.query(table, columns, selection, selectionArgs, null, null, null, null);
  }

  /**
   * With no null-column hack, an empty values set cannot be inserted as a row.
   */
  public long insert(String table, ContentValues values) {
    return db.insert(table, null, values);
  }

  /**
   * Compile a statement to db.
   *
   * @param sql
   * @return the compiled statement, or null if the database is not open
   */
  CompiledStatement prepare(String sql) {
    // Callers must check for null: a closed database yields no statement.
    if (!isOpen())
      return null;

    return new CompiledStatement(this, sql);
  }

  public double queryDouble(String sql) {
    return queryDouble(sql, null);
  }

  /**
   * Query exactly one double value returned by the sql if successful; otherwise
   * NaN.
   *
   * @param sql
   * @param selectionArgs
   * @return
   */
  double queryDouble(String sql, String[] selectionArgs) {
    // NaN marks the no-row case, so it stays distinct from a stored 0.
    double d = Double.NaN;
    Cursor cursor = db.rawQuery(sql, selectionArgs);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        d = cursor.getDouble(0);
      }
    }
    // The cursor is closed whether or not a row was found.
    if (cursor != null)
      cursor.close();
    return d;
  }

  public long queryLongWhere(String table, String column, String where,
      String[] whereArgs) {
    return queryLongFirst(table, new String[] { column }, where, whereArgs);
  }

  /**
   * Only read the first row, and return the first col of the first row.
   *
   * @param table
   * @param columns
   * @param where
   * @param whereArgs
   * @return
   */
  public long queryLongFirst(String table, String[] columns, String where,
      String[] whereArgs) {
    // The query is limited to one row. No row returns 0, which cannot be told apart from a stored
    // 0.
    Cursor cursor = db.query(table, columns, where, whereArgs,
        null, null, null, "1");
    long value = 0;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        value = cursor.getLong(0);
      }
    }
    if (cursor != null)
      cursor.close();
    return value;
  }

  public long queryLong(String sql) {
    return queryLong(sql, null);
  }

  /**
   * Only read the first row, and return the first col of the first row.
   *
   * @param sql
   * @param selectionArgs
   * @return
   */
  public long queryLong(String sql, String[] selectionArgs) {
    // No limit is applied; rows after the first are fetched but never read.
    Cursor cursor = db.rawQuery(sql, selectionArgs);
    long value = 0;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        value = cursor.getLong(0);
      }
    }
    if (cursor != null)
      cursor.close();
    return value;
  }

  public int queryIntWhere(String table, String column, String where,
      String[] whereArgs) {
    return queryIntFirst(table, new String[] { column }, where, whereArgs);
  }

  /**
   * Only read the first row, and return the first col of the first row.
   *
   * @param table
   * @param columns
   * @param where
   * @param whereArgs
   * @return
   */
  int queryIntFirst(String table, String[] columns, String where, String[] whereArgs) {
    // The query is limited to one row. No row returns 0.
    Cursor cursor = db.query(table, columns, where, whereArgs,
        null, null, null, "1");
    int value = 0;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        value = cursor.getInt(0);
      }
    }
    if (cursor != null)
      cursor.close();
    return value;
  }

  public int queryInt(String sql) {
    return queryInt(sql, null);
  }

  /**
   * Only read the first row, and return the first col of the first row.
   *
   * @param sql
   * @param selectionArgs
   * @return
   */
  public int queryInt(String sql, String[] selectionArgs) {
    Cursor cursor = db.rawQuery(sql, selectionArgs);
    int value = 0;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        value = cursor.getInt(0);
      }
    }
    if (cursor != null)
      cursor.close();
    return value;
  }

  public byte[] queryBlobWhere(String table, String column, String where,
      String[] whereArgs) {
    return queryBlobFirst(table, new String[] { column }, where, whereArgs);
  }

  /**
   * Only read the first row, and return the first col of the first row.
   *
   * @param table
   * @param columns
   * @param where
   * @param whereArgs
   * @return
   */
  byte[] queryBlobFirst(String table, String[] columns, String where,
      String[] whereArgs) {
    // No row returns null.
    Cursor cursor = db.query(table, columns, where, whereArgs,
        null, null, null, "1");
    byte[] value = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        value = cursor.getBlob(0);
      }
    }
    if (cursor != null)
      cursor.close();
    return value;
  }

  public String queryStringWhere(String table, String column, String where,
      String[] whereArgs) {
    return queryStringFirst(table, new String[] { column }, where, whereArgs);
  }

  /**
   * Only read the first row, and return the first col of the first row.
   *
   * @param table
   * @param columns
   * @param where
   * @param whereArgs
   * @return
   */
  String queryStringFirst(String table, String[] columns, String where,
      String[] whereArgs) {
    // No row returns null.
    Cursor cursor = db.query(table, columns, where, whereArgs,
        null, null, null, "1");
    String value = null;
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        value = cursor.getString(0);
      }
    }
    if (cursor != null)
      cursor.close();
    return value;
  }

}
