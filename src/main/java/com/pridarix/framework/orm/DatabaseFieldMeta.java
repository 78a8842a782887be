/*
 * Maps one annotated field, reached directly or through a chain of nested objects, to a single
 * SQLite column, and copies its value between an object and ContentValues or a Cursor. fromField
 * turns a field into metas, recursing through DatabaseTableBuilder.extractFieldsAsList for nested
 * fields with the path extended by that field, so only leaf fields become metas. The path sets the
 * column name prefix; putValue follows it to read the value, and readValue follows it and creates
 * missing intermediate objects.
 */
package com.pridarix.framework.orm;

import android.content.ContentValues;
import android.database.Cursor;

import com.pridarix.framework.utils.JBLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

public class DatabaseFieldMeta {

    private static final String TAG = "DatabaseFieldMeta";
    public final String columnName;
    public final String fieldName;
    public final String sqlType;
    public final String defaultValue;
    public final boolean unique;
    public final boolean primaryKey;
    public final boolean nested;

    /**
     * Leaf field whose value is stored; fields is the path of outer fields, outermost first,
     * walked to reach the object that owns it.
     */
    public final Field field;
    public final Field[] fields;

    private DatabaseFieldMeta(Field field, DatabaseField annotation, Field... fields) throws IllegalArgumentException {

        // Each path field adds its name and an underscore, so path [location, address] with leaf
        // city gives column location_address_city.
        String prefix = new String();
        if(fields != null) {
            for(Field f : fields) {
                prefix += f.getName() + "_";
            }
        }
        nested = annotation.nested();

        this.field = field;
        this.fields = fields;
        unique = annotation.unique();
        defaultValue = annotation.defaultValue();

        // A non-empty name() replaces the field name but keeps the path prefix, so name "town" on
        // that same path gives location_address_town.
        if(annotation.name() != null && annotation.name().length() > 0) {
            fieldName = annotation.name();
            columnName = prefix + annotation.name();
        } else {
            fieldName = field.getName();
            columnName = prefix + field.getName();
        }

        // Only the six integer types honour key(). Every other supported type forces primaryKey to
        // false, and booleans go to TEXT. Any type outside this list throws, fromField catches
        // that, and the field gets no column.
        if(field.getType() == int.class
                || field.getType() == long.class
                || field.getType() == short.class
                || field.getType() == Integer.class
                || field.getType() == Long.class
                || field.getType() == Short.class) {
            primaryKey = annotation.key();
            sqlType = "INTEGER";
        } else if(field.getType() == String.class) {
            primaryKey = false;
            sqlType = "TEXT";
        } else if(field.getType() == boolean.class) {
            primaryKey = false;
            sqlType = "TEXT";
        } else if(field.getType() == Boolean.class) {
            primaryKey = false;
            sqlType = "TEXT";
        } else if(field.getType() == float.class) {
            primaryKey = false;
            sqlType = "FLOAT";
        } else if(field.getType() == Float.class) {
            primaryKey = false;
            sqlType = "FLOAT";
        } else if(field.getType() == double.class) {
            primaryKey = false;
            sqlType = "DOUBLE";
        } else if(field.getType() == Double.class) {
            primaryKey = false;
            sqlType = "DOUBLE";
        } else {
            JBLog.debug(TAG,"Field type not supported :" + fieldName);
            throw new IllegalArgumentException("Field type not supported");
        }
    }

    /**
     * Copies this column's value from dst into values. dst is replaced by each path object in
     * turn. If any object on the path is null, the column is left out: either the null check below
     * skips it, or Field.get throws NullPointerException for the null owner, which is caught and
     * logged.
     */
    void putValue(ContentValues values, Object dst) {
        // don't persist primary key

        if(primaryKey) {

        } else {
            try {

                Field f = field;

                if (fields != null) {

                    for (Field ff : fields) {
                        dst = ff.get(dst);
                    }
                }

                if ( dst != null ) {

                        if( f.getType() == int.class ) {

                            values.put(columnName, f.getInt(dst) );
                        } else if(f.getType() == long.class) {

                            values.put(columnName, f.getLong(dst) );
                        } else if(f.getType() == short.class) {

                            values.put(columnName, f.getShort(dst) );
                        } else if(f.getType() == String.class) {

                            if(f.get(dst) == null) {
                                values.putNull(columnName);
                            } else {
                                values.put(columnName, (String) f.get(dst) );
                            }
                        } else if(f.getType() == boolean.class) {

                            // Stored as the text "true" or "false", which readValue compares
                            // against.
                            values.put(columnName, f.getBoolean(dst) ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                        } else if(f.getType() == float.class) {

                            values.put(columnName, f.getFloat(dst) );
                        } else if(f.getType() == double.class) {

                            values.put(columnName, f.getDouble(dst) );
                        } else if(f.getType() == Integer.class) {

                            Integer value = (Integer) f.get(dst);
                            // The conditional has type Integer, so a null wrapper is stored as
                            // NULL instead of failing on unboxing; the other wrapper branches work
                            // the same way.
                            values.put(columnName, (value != null ? value.intValue() : null));
                        } else if(f.getType() == Long.class) {

                            Long value = (Long) f.get(dst);
                            values.put(columnName, (value != null ? value.longValue() : null));
                        } else if(f.getType() == Short.class) {

                            Short value = (Short) f.get(dst);
                            values.put(columnName, (value != null ? value.shortValue() : null));
                        } else if(f.getType() == Boolean.class) {

                            Boolean value = (Boolean) f.get(dst);
                            values.put(columnName, (value != null ? value.toString() : null));
                        } else if(f.getType() == Float.class) {

                            Float value = (Float) f.get(dst);
                            values.put(columnName, (value != null ? value.floatValue() : null));
                        } else if(f.getType() == Double.class) {

                            Double value = (Double) f.get(dst);
                            values.put(columnName, (value != null ? value.doubleValue() : null));
                        }
                }
            } catch(NullPointerException e) {
                JBLog.debug(TAG, "DatabaseFieldMeta >>> NullPointerException > " + e.getMessage());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                JBLog.debug(TAG,"Illegal Access exception for field : " + columnName);
                e.printStackTrace();
            }

        }
    }

    /**
     * Sets this column's value on dst from the cursor's current row; a column the cursor lacks
     * leaves dst untouched.
     */
    void readValue(Cursor cursor, Object dst) {

        try {

            int index = cursor.getColumnIndex(columnName);
            if(index != -1) {

                Field f = field;

                // instantiate missing intermediate objects along the nested field path
                if(fields != null) {

                    // Intermediate objects are created even when the column holds NULL. A path
                    // type without an accessible no-argument constructor raises
                    // InstantiationException or IllegalAccessException, which is caught and leaves
                    // the leaf unset.
                    for(Field ff : fields) {

                        Object d = ff.get(dst);
                        if(d == null) {
                            d = ff.getType().newInstance();
                            ff.set(dst, d);
                        }
                        dst = d;
                    }
                }

                if(f.getType() == int.class) {

                    f.setInt(dst, cursor.getInt(index));
                } else if(f.getType() == long.class) {

                    f.setLong(dst, cursor.getLong(index));
                } else if(f.getType() == short.class) {

                    f.setShort(dst, cursor.getShort(index));
                } else if(f.getType() == String.class) {

                    f.set(dst, cursor.getString(index));
                } else if(f.getType() == boolean.class) {

                    // A NULL column gives false, and otherwise only the exact text "true" gives
                    // true. So "TRUE" reads as false here, but reads as true in the Boolean branch
                    // below, because Boolean.valueOf ignores case.
                    f.setBoolean(dst, (cursor.getType(index) != Cursor.FIELD_TYPE_NULL ? (cursor.getString(index).equals(Boolean.TRUE.toString())) : false));
                } else if(f.getType() == float.class) {

                    f.setFloat(dst, cursor.getFloat(index));
                } else if(f.getType() == double.class) {

                    f.setDouble(dst, cursor.getDouble(index));
                } else if(f.getType() == Integer.class) {

                    // Wrapper types read NULL columns back as null rather than zero.
                    f.set(dst, (cursor.getType(index) != Cursor.FIELD_TYPE_NULL ? Integer.valueOf(cursor.getInt(index)) : (Integer) null));
                } else if(f.getType() == Long.class) {

                    f.set(dst, (cursor.getType(index) != Cursor.FIELD_TYPE_NULL ? Long.valueOf(cursor.getLong(index)) : (Long) null));
                } else if(f.getType() == Short.class) {

                    f.set(dst, (cursor.getType(index) != Cursor.FIELD_TYPE_NULL ? Short.valueOf(cursor.getShort(index)) : (Short) null));
                } else if(f.getType() == Double.class) {

                    f.set(dst, (cursor.getType(index) != Cursor.FIELD_TYPE_NULL ? Double.valueOf(cursor.getDouble(index)) : (Double) null));
                } else if(f.getType() == Float.class) {

                    f.set(dst, (cursor.getType(index) != Cursor.FIELD_TYPE_NULL ? Float.valueOf(cursor.getFloat(index)) : (Float) null));
                } else if(f.getType() == Boolean.class) {

                    f.set(dst, (cursor.getType(index) != Cursor.FIELD_TYPE_NULL ? Boolean.valueOf(cursor.getString(index)) : (Boolean) null));
                }

            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    public static Collection<DatabaseFieldMeta> fromField(Field field, Field... fields) {

        Collection<DatabaseFieldMeta> metas = new ArrayList();

        DatabaseField annotation = field.getAnnotation(DatabaseField.class);

        if(annotation != null) {

            if(annotation.nested() == true) {

                // Appends this field to the path, so an empty path with field device becomes
                // [device] and the nested type's columns get the prefix device_.
                Field[] temp = new Field[fields.length + 1];
                System.arraycopy(fields, 0, temp, 0, fields.length);
                temp[fields.length] = field;
                fields = temp;
                metas.addAll(DatabaseTableBuilder.extractFieldsAsList(field.getType(), fields));
            } else {
                try {

                    metas.add(new DatabaseFieldMeta(field, annotation, fields));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

        }

        return metas;
    }
}
