package com.pridarix.framework.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.pridarix.framework.utils.JBLog;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseTableBuilder<T> extends Builder<T>
{
    /**
     * One builder per mapped class, guarded by synchronizing on this map in builder(); because
     * each instance is reused, the lazily computed _name and _fields are worked out once per
     * class.
     */
    private static final Map<Class<?>, DatabaseTableBuilder<?>> builders = new HashMap<Class<?>, DatabaseTableBuilder<?>>();

    /**
     * Mapped columns in the order extractFieldsAsList finds them; null until fields() first runs.
     */
    private DatabaseFieldMeta[] _fields;
    private String _name;

    public DatabaseTableBuilder(Class<T> cls)
    {
        super(cls);
    }

    /**
     * Pairs a cached builder with a choice fixed at construction: whether migrate() keeps rows by
     * altering the table or discards them by dropping it.
     */
    public static class TableBuilder<T>
    {
        final DatabaseTableBuilder<T> tableBuilder;
        final boolean upgrade;


        public TableBuilder(Class<T> cls)
        {
            // Defaults to the drop-and-create form of migrate().
            this(cls, false);
        }

        public TableBuilder(Class<T> cls, boolean upgrade)
        {
            tableBuilder = builder(cls);
            this.upgrade = upgrade;
        }

        public void createTable(SQLiteDatabase db)
        {
            tableBuilder.createTable(db);
        }

        public void migrate(SQLiteDatabase db)
        {
            // upgradeTable keeps existing rows and only adjusts columns; the else branch drops the
            // table first, so every stored row is lost.
            if (upgrade) {
                tableBuilder.upgradeTable(db);
            }
            else {
                tableBuilder.dropTable(db);
                tableBuilder.createTable(db);
            }
        }

        public void recreateTable(SQLiteDatabase db)
        {
            tableBuilder.recreateTable(db);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> String extractTableName(Class<T> cls)
    {
        final DatabaseTable desc = cls.getAnnotation(DatabaseTable.class);
        // An annotation with an empty name counts as absent, so a class UserProfile without a
        // usable name maps to the table userprofile.
        if (desc != null && desc.name() != null && desc.name().length() > 0) {
            return desc.name();
        } else {
            return cls.getSimpleName().toLowerCase();
        }
    }



    static <T> DatabaseFieldMeta[] extractFieldsAsArray(Class<T> cls, Field... ignoredFields)
        throws IllegalArgumentException
    {
        final List<DatabaseFieldMeta> list = extractFieldsAsList(cls, ignoredFields);
        return list.toArray(new DatabaseFieldMeta[list.size()]);
    }

    static <T> List<DatabaseFieldMeta> extractFieldsAsList(Class<T> cls, Field... ignoredFields)
        throws IllegalArgumentException
    {
        final List<DatabaseFieldMeta> list = new ArrayList<DatabaseFieldMeta>();
        // Walks from the class up through each superclass until getSuperclass returns null, so
        // inherited annotated fields such as Table's id are mapped too; the class's own fields
        // come before its superclasses' fields in the list.
        for (Class<?> currentCls = cls; currentCls != null; currentCls = currentCls.getSuperclass()) {
            final Field[] metaFields = currentCls.getDeclaredFields();
            for (final Field f : metaFields) {
                // fromField returns a list of metas for this field, possibly empty; ignoredFields
                // is passed through so it can leave those fields out.
                list.addAll(DatabaseFieldMeta.fromField(f, ignoredFields));
            }
        }
        // A class with no mapped field is rejected here, so fields() either returns a non-empty
        // array or throws.
        if (list.size() == 0) {
            throw new IllegalArgumentException(
                    "No fields have a " + DatabaseField.class.getSimpleName() + " annotation in " + cls.getSimpleName());
        }
        return list;
    }

    private String name()
    {
        // Computed on first use and kept, since the class never changes for this builder.
        if (_name == null) {
            _name = extractTableName(cls);
        }
        return _name;
    }

    private DatabaseFieldMeta[] fields()
    {
        if (_fields == null) {
            _fields = extractFieldsAsArray(cls);
        }
        return _fields;
    }

    public String getTableName() {
        return name();
    }

    public void createTable(SQLiteDatabase db) {
        // Builds the statement from the full mapped field list; the table must not already exist,
        // as no IF NOT EXISTS is added.
        final String createStatement = constructCreateStatement(name(), fields());
        JBLog.debug("TABLE " + name(), createStatement);
        db.execSQL(createStatement);
    }

    private static String constructCreateStatement(String tableName, DatabaseFieldMeta[] fields)
    {
        // False before the first column so the list starts without a separator; set true after
        // each column so later ones get ", ".
        boolean skipComma = false;
        boolean hasPrimaryKey = false;
        StringBuilder b = new StringBuilder();
        b.append("CREATE TABLE ");
        b.append(tableName);
        b.append(" (");
        for (DatabaseFieldMeta meta : fields) {
            if (skipComma) {
                b.append(", ");
            }
            skipComma = true;

            b.append(meta.columnName);
            b.append(" ");
            b.append(meta.sqlType);
            // Only the first primary-key field gets PRIMARY KEY AUTOINCREMENT; e.g. fields _id
            // (INTEGER, key) and xid (TEXT, unique) on table t give "CREATE TABLE t (_id INTEGER
            // PRIMARY KEY AUTOINCREMENT, xid TEXT UNIQUE);".
            if (!hasPrimaryKey && meta.primaryKey) {
                b.append(" PRIMARY KEY AUTOINCREMENT");
                hasPrimaryKey = true;
            }
            if (meta.unique) {
                b.append(" UNIQUE");
            }
        }
        b.append(");");
        return b.toString();
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + name());
    }

    /**
     * Counts rows in the table named by the argument rather than this builder's table; the
     * compiled statement is closed in finally even if the query throws.
     */
    public long getRowCount(SQLiteDatabase db, String table) {
        final String sql = "SELECT COUNT(*) FROM " + table;
        final SQLiteStatement statement = db.compileStatement(sql);
        try {
            return statement.simpleQueryForLong();
        }
        finally {
            statement.close();
        }
    }

    public ContentValues createContentValues(T obj) {
        final ContentValues values = new ContentValues();
        final DatabaseFieldMeta[] fields = fields();
        for (DatabaseFieldMeta meta : fields) {
            // Each meta writes its field's current value from obj into values under its column
            // name.
            meta.putValue(values, obj);
        }
        return values;
    }

    public T createFromCursor(Cursor c) {
        try {
            // newInstance needs an accessible no-argument constructor; if it fails, null is
            // returned and queryAsList leaves that row out.
            final T obj = cls.newInstance();
            final DatabaseFieldMeta[] fields = fields();
            for (DatabaseFieldMeta meta : fields) {
                meta.readValue(c, obj);
            }
            return obj;
        }
        catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean insert(SQLiteDatabase db, T obj) {
        boolean success = false;
        final ContentValues values = createContentValues(obj);
        // Removing _id lets SQLite assign the next key; passing "_id" as the null column hack lets
        // the insert run even if no other values remain.
        values.remove("_id");
        final long newPk = db.insert(name(), "_id", values);

        // -1 is the failure result of db.insert; obj is left unchanged in that case.
        if (newPk == -1) {
            return success;
        }

        final DatabaseFieldMeta[] fields = fields();
        for (DatabaseFieldMeta meta : fields) {
            // Writes the new key into the first meta whose fieldName is "_id", so a later update
            // through that object targets the inserted row; reflection errors are only printed and
            // the insert still reports success.
            if (meta.fieldName.equals("_id")) {
                try {
                    meta.field.setLong(obj, newPk);
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        success = true;
        return success;
    }

    public boolean insertBulk(SQLiteDatabase db, T[] objects) {
        // The helper prepares inserts against this builder's table and is closed in finally
        // whatever the outcome.
        final DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(db, name());
        db.beginTransaction();
        try {
            for (T obj : objects) {
                final ContentValues values = createContentValues(obj);
                values.remove("_id");
                // Returning here skips setTransactionSuccessful, so endTransaction in finally
                // rolls back every row already inserted in this call; the batch lands fully or not
                // at all.
                if (inserter.insert(values) == -1) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
            inserter.close();
        }
        return true;
    }

    /**
     * Matches fieldName against the Java field name but builds the WHERE clause from its
     * columnName; returns false when no field matches or no row changes.
     */
    public boolean updateWhereEquals(final SQLiteDatabase db, T obj, String fieldName, String equalsTo) {
        boolean success = false;
        final DatabaseFieldMeta[] fields = fields();

        for (DatabaseFieldMeta f : fields) {
            if (f.fieldName.equals(fieldName)) {
                try {
                    final String selection = f.columnName + " = ?";
                    success = update(db, obj, selection, new String[] {equalsTo});
                    break;
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        return success;
    }

    public boolean updateWhereEquals(final SQLiteDatabase db, T obj, String fieldName) {
        boolean success = false;
        final DatabaseFieldMeta[] fields = fields();

        for (DatabaseFieldMeta f : fields) {
            if (f.fieldName.equals(fieldName)) {

                try {
                  // The object's current value for that field, as a string, selects the rows; then
                  // all mapped columns of obj are written over them.
                  final String value = f.field.get(obj).toString();
                  final String selection = f.columnName + " = ?";
                  success = update(db, obj, selection, new String[] {value});
                  break;
                }
                catch (IllegalArgumentException e) {
                  e.printStackTrace();
                }
                catch (IllegalAccessException e) {
                  e.printStackTrace();
                }
            }
        }

        return success;
    }

    /**
     * Writes only the column of valueFieldName into rows whose whereFieldName column equals obj's
     * current value for that field; returns false unless both fields are found and a row changes.
     */
    public boolean updateValue(final SQLiteDatabase db, T obj, String valueFieldName, String whereFieldName) {
        String selectionValue = null;
        final ContentValues values = new ContentValues();
        final String[] selectionArgs = new String[] {selectionValue};
        try {
            final DatabaseFieldMeta[] fields = fields();

            for (DatabaseFieldMeta f : fields) {
                if (f.fieldName.equals(whereFieldName)) {
                    selectionValue = f.columnName + " = ?";
                    final Object o = f.field.get(obj);
                    // Fills the single bound argument of the array created before the loop, so the
                    // later null check tells whether the where field was found.
                    selectionArgs[0] = o.toString();
                }
                else {
                    if (f.fieldName.equals(valueFieldName)) {
                        f.putValue(values, obj);
                    }
                }
            }

            if (values.size() > 0 && selectionValue != null && selectionArgs[0] != null) {
                return update(db, values, selectionValue, selectionArgs);
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    public boolean update(SQLiteDatabase db, T obj, String selection, String[] selectionArgs) {
        return update(db, createContentValues(obj), selection, selectionArgs);
    }

    /**
     * True when at least one row changed; zero changed rows or an SQLiteException give false and
     * are logged.
     */
    public boolean update(SQLiteDatabase db, ContentValues values, String selection, String[] selectionArgs) {
        try {
            if (db.update(name(), values, selection, selectionArgs) != 0) {
                return true;
            }
            else {
                if (selection != null && selectionArgs != null) {
                    // Renders the WHERE clause for the log by escaping % and turning each ? into
                    // %s; e.g. "xid = ?" with {"a1"} logs "xid = a1".
                    JBLog.debug("TABLE " + name(), "Failed to update table where " + String.format(selection.replace("%", "%%").replace("?", "%s"), (Object[]) selectionArgs));
                }
                else {
                    JBLog.debug("TABLE " + name(), "Failed to update entire table");
                }
                return false;
            }
        }
        catch (SQLiteException e) {
            JBLog.debug("TABLE " + name(), "SQLiteException: " + e.getMessage());
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public List<T> queryAsList(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, String sortOrder, String limit) {
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(name());
        final List<T> list = new ArrayList<T>();

        Cursor c = null;
        try {
            // Requests every column with a null projection so createFromCursor can read each
            // mapped field; no grouping or having.
            c = builder.query(db, null, selection, selectionArgs, null, null, sortOrder, limit);

            // An empty result is logged with the built SQL; the list is then returned empty, as it
            // also is after an IllegalArgumentException.
            if (c != null && c.moveToFirst()) {
                do {
                    final T object = createFromCursor(c);
                    if (object != null) {
                        list.add(object);
                    }
                } while (c.moveToNext());
            } else {
                JBLog.info("TABLE " + name(),"Failed to query table " + builder.buildQuery(null, selection, null, null, sortOrder, limit));
            }
        }
        catch (IllegalArgumentException ex) {
            JBLog.debug("TABLE " + name(), ex.getMessage());
        }
        finally {
            // Closes the cursor on every path, including an exception.
            if (c != null) {
                c.close();
            }
        }

        return list;
    }

    /**
     *
     * @param db : an instance of SQLiteDatabase
     *
     * @return the row_id (_id field) of the last row in all records of this table
     */
    public int getLastRowId(SQLiteDatabase db) {
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(name());
        Cursor c = null;
        try {
            // Picks the highest _id by sorting descending with limit 1; an empty table or an
            // IllegalArgumentException yields 0.
            c = builder.query(db, new String[] {"_id"}, null, null, null, null, "_id DESC", "1");
            if (c != null && c.moveToFirst()) {
                return c.getInt(0);
            } else {
                return 0;
            }
        }
        catch (IllegalArgumentException ex) {
            JBLog.debug("TABLE " + name(), ex.getMessage());
        }
        finally {
            if (c != null) {
              c.close();
            }
        }
        return 0;
    }

    /**
     * Queries the rows whose _id lies in a range counted backwards from the last row.
     * The caller must close the returned cursor.
     *
     * @param db -- db
     * @param offset -- current offset starting from the last element counting from backward direction
     * @param max_count_of_records -- maximum number of fetched records
     * @param table_last_id_value -- max value of _id field in a table
     *
     */
    @SuppressWarnings("unchecked")
    public Cursor fetchFastValues(SQLiteDatabase db, int offset, int max_count_of_records, int table_last_id_value) {
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(name());
        Cursor c = null;
        try {
            String selection = null;
            // A range filter is used only when max_count_of_records < offset; e.g. last id 100,
            // offset 30, max 10 gives "_id>=70 and _id <= 80", sorted newest first and limited to
            // 10, so ids 80 down to 71 where present; otherwise there is no filter and the newest
            // max rows come back.
            if (max_count_of_records < offset)
              selection = "_id>=" + (table_last_id_value - offset) + " and _id <= " + (table_last_id_value - offset + max_count_of_records);
            c = builder.query(db, null, selection, null, null, null, "_id DESC", "" + max_count_of_records);
            // Returned open for the caller to close; null comes back only after an
            // IllegalArgumentException.
            return c;
        }
        catch (IllegalArgumentException ex) {
            JBLog.debug("TABLE " + name(), ex.getMessage());
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public T[] query(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, String sortOrder, String limit) {
        final List<T> list = queryAsList(db, columns, selection, selectionArgs, sortOrder, limit);
        // Array.newInstance builds an array of the mapped class at run time, since a generic T[]
        // cannot be created directly.
        return list.toArray((T[]) Array.newInstance(cls, list.size()));
    }

    public T query(SQLiteDatabase db, long _id) {
        final T[] objects = query(db, null, "_id = ?", new String[] {Long.toString(_id)}, null, null);
        // Null when no row has that _id; otherwise the first match.
        return (objects.length == 0) ? null : objects[0];
    }

    public T[] query(SQLiteDatabase db, String field, String value) {
        // field goes into the SQL text as written, so it must be a column name; only value is
        // bound.
        return query(db, null, field + " = ?", new String[] {value}, null, null);
    }

    @SuppressWarnings("unchecked")
    public T query(SQLiteDatabase db, String xid) {
        // Sorting by _id descending returns the newest row when several share the xid.
        final T[] objects = query(db, null, "xid = ?", new String[] {xid}, "_id DESC", null);
        return (objects.length == 0) ? null : objects[0];
    }

    public int delete(SQLiteDatabase db, String selection, String[] selectionArgs) {
        final int count = db.delete(name(), selection, selectionArgs);
        // Deleting nothing is only logged as a warning; the count is returned either way.
        if (count == 0) {
            if (selection != null && selectionArgs != null) {
                JBLog.warn("TABLE " + name(), "Failed DELETE FROM " + name() + " WHERE " + String.format(selection.replace("%", "%%").replace("?", "%s"), (Object[]) selectionArgs));
            } else {
                JBLog.warn("TABLE " + name(), "Failed DELETE * FROM " + name());
            }
        }
        return count;
    }

    public int delete(SQLiteDatabase db, long row_id) {
        return delete(db, "_id = ?", new String[] {Long.toString(row_id)});
    }

    public int delete(SQLiteDatabase db, String xid) {
        return delete(db, "xid = ? ", new String[] {xid});
    }

    /**
     * defaultValue is pasted into the SQL unquoted, so a text default must carry its own quotes,
     * e.g. "'none'"; returns false when no mapped field has that name.
     */
    public boolean addColumn(SQLiteDatabase db , String fieldName, String defaultValue) {
        boolean success = false;

        final DatabaseFieldMeta[] fields = fields();
        for (DatabaseFieldMeta f : fields) {
            if (f.fieldName.equals(fieldName)) {
                final String addColumnSql = String.format("ALTER TABLE %s ADD COLUMN %s %s DEFAULT %s", name(), f.columnName, f.sqlType, defaultValue);
                JBLog.verbose("TABLE " + name(), addColumnSql);
                db.execSQL(addColumnSql);
                success = true;
                break;
            }
        }
        return success;
    }

    public boolean addColumn(SQLiteDatabase db, String name) {
        boolean success = false;

        final DatabaseFieldMeta[] fields = fields();
        for (DatabaseFieldMeta f : fields) {
            if (f.fieldName.equals(name)) {
                // Without a DEFAULT clause, existing rows hold NULL in the new column.
                final String addColumnSql = String.format("ALTER TABLE %s ADD COLUMN %s %s", name(), f.columnName, f.sqlType);
                JBLog.verbose("TABLE " + name(), addColumnSql);
                db.execSQL(addColumnSql);
                success = true;
                break;
            }
        }
        return success;
    }

    public void recreateTable(SQLiteDatabase db) {
        // Snapshots every row through createFromCursor, newest first, so only mapped columns
        // survive. insertBulk drops _id, so keys are reassigned in this order: old ids 1,2,3 are
        // read as 3,2,1 and receive 1,2,3.
        final T[] objs = query(db, null, null, null, "_id DESC", null);
        JBLog.info("TABLE " + name(), "recreateTable > Dropping " + objs.length + " rows");
        dropTable(db);
        createTable(db);
        final boolean bulkInsertResult = insertBulk(db, objs);
        // When insertBulk fails it has rolled back, so the recreated table holds no rows and
        // nothing is logged.
        if (bulkInsertResult) {
            JBLog.info("TABLE " + name(), "recreateTable > " + objs.length + " rows reinserted successfully");
        }
    }

    public void upgradeTable(SQLiteDatabase db) {
        final List<String> dbTableColumns = getTableColumns(db);
        if (dbTableColumns == null) {
            JBLog.info("TABLE " + name(), "Does not exist, so creating it instead");
            createTable(db);
        } else {

            final List<DatabaseFieldMeta> cursorColumns = new ArrayList<DatabaseFieldMeta>(Arrays.asList(fields()));

            final Comparator<String> comparator = new Comparator<String>() {
                public int compareStrings(String s1, String s2) {
                  return s1.compareTo(s2);
                }

                @Override
                public int compare(String o1, String o2) {
                  return compareStrings(o1, o2);
                }
            };


            // binarySearch below needs the list sorted by the same comparator.
            Collections.sort(dbTableColumns, comparator);

            // Runs backwards so remove(i) never shifts an unvisited index. Each match leaves both
            // lists, so cursorColumns ends with mapped fields lacking a live column and
            // dbTableColumns with live columns no field maps. E.g. fields _id,xid,name and live
            // _id,xid,old give [name] and [old].
            for (int i = cursorColumns.size() - 1; i >= 0; i--) {
                final int index = Collections.binarySearch(dbTableColumns, cursorColumns.get(i).columnName, comparator);
                if (index >= 0) {
                    cursorColumns.remove(i);
                    dbTableColumns.remove(index);
                }
            }
            // Rebuilds only when stale columns exist; diff keeps the mapped fields already live
            // (in the example _id, xid), and the missing ones are added afterwards by addColumns.
            if (dbTableColumns.size() > 0) {
                final List<DatabaseFieldMeta> diff = new ArrayList<DatabaseFieldMeta>(Arrays.asList(fields()));
                diff.removeAll(cursorColumns);
                final String createStatement = constructCreateStatement(
                        name(),
                        diff.toArray(new DatabaseFieldMeta[diff.size()]));

                dropColumn(db, dbTableColumns, createStatement);
            }

            // Runs whether or not a rebuild happened, adding each mapped field still without a
            // live column.
            addColumns(db, cursorColumns);
        }
    }

    private void dropColumn(SQLiteDatabase db, List<String> dbTableColumns, String createStatement) {
        final String tableName = getTableName();

        final List<String> exclusion = dbTableColumns;
        final List<String> cols = getTableColumns(db);
        // Leaves the columns both tables share, e.g. _id,xid, which is the list copied across.
        cols.removeAll(exclusion);
        final String temp_tableName = tableName;
        final String columnsSeperated = TextUtils.join(",", cols);

        final List<String> sqlBuilder = new ArrayList<String>();
        // Renaming first frees the name for the new table; then create, copy the shared columns
        // from the _old copy, and drop it, in this order.
        sqlBuilder.add("ALTER TABLE " + tableName + " RENAME TO " + temp_tableName + "_old;");
        sqlBuilder.add(createStatement);
        sqlBuilder.add("INSERT INTO " + tableName + "(" + columnsSeperated + ") SELECT " + columnsSeperated + " FROM " + temp_tableName + "_old;");
        sqlBuilder.add("DROP TABLE " + temp_tableName + "_old;");
        for (String s : sqlBuilder) {
            db.execSQL(s);
        }


    }

    private void addColumns(SQLiteDatabase db, List<DatabaseFieldMeta> cols) {
        String addColumnSql;
        for (DatabaseFieldMeta field : cols) {
            // A non-empty defaultValue goes into the DEFAULT clause verbatim.
            if (!field.defaultValue.isEmpty()) {
                addColumnSql = String.format("ALTER TABLE %s ADD COLUMN %s %s DEFAULT %s", name(), field.columnName, field.sqlType, field.defaultValue);
            } else {
                addColumnSql = String.format("ALTER TABLE %s ADD COLUMN %s %s", name(), field.columnName, field.sqlType);
            }
            JBLog.verbose("TABLE " + name(), addColumnSql);
            db.execSQL(addColumnSql);
        }
    }

    public List<String> getTableColumns(SQLiteDatabase db) {
        final ArrayList<String> columnNames = new ArrayList<String>();
        final String query = "pragma table_info(" + getTableName() + ");";

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(query, null);
            while (cursor.moveToNext()) {
                columnNames.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Null rather than an empty list tells upgradeTable that the table does not exist.
        return columnNames.isEmpty() ? null : columnNames;
    }

    public long count(SQLiteDatabase db, String selection, String[] selectionArgs) {
        // Counts rows matching the optional selection; null counts all rows.
        return DatabaseUtils.queryNumEntries(db, name(), selection, selectionArgs);
    }

    public static <T> DatabaseTableBuilder<T> builder(Class<T> componentType)
    {
        // Synchronizing means two threads asking for the same class receive the same instance.
        synchronized (builders) {
            @SuppressWarnings("unchecked")
            DatabaseTableBuilder<T> builder = (DatabaseTableBuilder<T>) builders.get(componentType);
            if (builder == null) {
                builder = new DatabaseTableBuilder<T>(componentType);
                builders.put(componentType, builder);
            }
            return builder;
        }
    }
}
