/*
 * Base class for mapped records: supplies the _id key column, plus save, update and delete by
 * delegating to the cached DatabaseTableBuilder of a given class. Each instance method first
 * checks that this object is an instance of cls, returning false otherwise; the overloads without
 * cls pass getClass().
 */
package com.pridarix.framework.orm;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class Table implements BaseColumns
{
    /**
     * Mapped to column _ID as the key and left out of JSON; 0 means not yet stored as far as save
     * is concerned.
     */
    @DatabaseField(name = _ID, key = true)
    @JsonIgnore
    public long id;

    public <T> boolean update(Class<T> cls, SQLiteDatabase db, String whereClause, String[] whereArgs) {
        if (!cls.isInstance(this)) {
            return false;
        }

        final DatabaseTableBuilder<T> builder = DatabaseTableBuilder.builder(cls);
        return builder.update(db, cls.cast(this), whereClause, whereArgs);
    }

    public <T> boolean update(Class<T> cls, SQLiteDatabase db, String whereClause, String whereArg) {
        // whereClause must be a column name, since " = ?" is appended and whereArg bound.
        return update(cls, db, whereClause + " = ?", new String[] {whereArg});
    }

    public <T> boolean update(Class<T> cls, SQLiteDatabase db) {
        return update(cls, db, _ID, Long.toString(id));
    }

    public <T> boolean save(Class<T> cls, SQLiteDatabase db) {
        if (!cls.isInstance(this)) {
            return false;
        }
        // A positive id tries an update first; if that changes no row, the object is inserted
        // instead.
        if (id > 0 && update(cls, db)) {
            return true;
        }
        final DatabaseTableBuilder<T> builder = DatabaseTableBuilder.builder(cls);
        return builder.insert(db, cls.cast(this));
    }

    public <T> boolean delete(Class<T> cls, SQLiteDatabase db) {
        if (!cls.isInstance(this)) {
            return false;
        }

        final DatabaseTableBuilder<T> builder = DatabaseTableBuilder.builder(cls);
        // True only when at least one row with this id was deleted.
        return builder.delete(db, id) > 0;
    }

    public static <T> T[] query(Class<T> cls, SQLiteDatabase db, String selection, String[] selectionArgs, String sortOrder) {
        final DatabaseTableBuilder<T> builder = DatabaseTableBuilder.builder(cls);
        return builder.query(db, null, selection, selectionArgs, sortOrder, null);
    }

    public boolean update(SQLiteDatabase db) {
        return update(getClass(), db);
    }

    public boolean save(SQLiteDatabase db) {
        return save(getClass(), db);
    }

    public boolean delete(SQLiteDatabase db) {
        return delete(getClass(), db);
    }
}
