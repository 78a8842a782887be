/*
 * Adapts an SQLiteCursor to the Cursor interface by passing every call straight to the wrapped
 * cursor. Position, column reads, observers and closing therefore all act on that one cursor, and
 * the wrapper keeps no state of its own. Subclasses such as TimelineCursor add row readers on top
 * and use isWithinBounds to check that the cursor sits on a row before they read columns.
 */
package galmerio;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;
import android.os.Bundle;

public abstract class CursorWrapper implements Cursor
{
    /**
     * The cursor that every method delegates to; closing the wrapper closes it.
     */
    final SQLiteCursor cursor;

    /**
     * Casts to SQLiteCursor, so any other Cursor implementation fails here with a
     * ClassCastException, while a null passes through the cast.
     */
    CursorWrapper(Cursor cursor)
    {
        this((SQLiteCursor) cursor);
    }

    /**
     * The cursor is stored as given; a null fails with a NullPointerException at the first
     * delegated call.
     */
    CursorWrapper(SQLiteCursor cursor)
    {
        this.cursor = cursor;
    }

    @Override
    public int getCount()
    {
        return cursor.getCount();
    }

    @Override
    public Uri getNotificationUri()
    {
        return cursor.getNotificationUri();
    }

    @Override
    public int getPosition()
    {
        return cursor.getPosition();
    }

    @Override
    public boolean move(int offset)
    {
        return cursor.move(offset);
    }

    /**
     * Positions run from -1 to getCount(); the standard cursor returns false for any target
     * outside 0 to getCount()-1.
     */
    @Override
    public boolean moveToPosition(int position)
    {
        return cursor.moveToPosition(position);
    }

    @Override
    public boolean moveToFirst()
    {
        return cursor.moveToFirst();
    }

    @Override
    public boolean moveToLast()
    {
        return cursor.moveToLast();
    }

    @Override
    public boolean moveToNext()
    {
        return cursor.moveToNext();
    }

    @Override
    public boolean moveToPrevious()
    {
        return cursor.moveToPrevious();
    }

    @Override
    public boolean isFirst()
    {
        return cursor.isFirst();
    }

    @Override
    public boolean isLast()
    {
        return cursor.isLast();
    }

    @Override
    public boolean isBeforeFirst()
    {
        return cursor.isBeforeFirst();
    }

    @Override
    public boolean isAfterLast()
    {
        return cursor.isAfterLast();
    }

    /**
     * Returns -1 for an unknown column, whereas getColumnIndexOrThrow throws
     * IllegalArgumentException.
     */
    @Override
    public int getColumnIndex(String s)
    {
        return cursor.getColumnIndex(s);
    }

    @Override
    public int getColumnIndexOrThrow(String s)
    {
        return cursor.getColumnIndexOrThrow(s);
    }

    @Override
    public String getColumnName(int index)
    {
        return cursor.getColumnName(index);
    }

    @Override
    public String[] getColumnNames()
    {
        return cursor.getColumnNames();
    }

    @Override
    public int getColumnCount()
    {
        return cursor.getColumnCount();
    }

    @Override
    public byte[] getBlob(int index)
    {
        return cursor.getBlob(index);
    }

    @Override
    public String getString(int index)
    {
        return cursor.getString(index);
    }

    @Override
    public void copyStringToBuffer(int index, CharArrayBuffer buffer)
    {
        cursor.copyStringToBuffer(index, buffer);
    }

    @Override
    public short getShort(int index)
    {
        return cursor.getShort(index);
    }

    @Override
    public int getInt(int index)
    {
        return cursor.getInt(index);
    }

    @Override
    public long getLong(int index)
    {
        return cursor.getLong(index);
    }

    @Override
    public float getFloat(int index)
    {
        return cursor.getFloat(index);
    }

    @Override
    public double getDouble(int index)
    {
        return cursor.getDouble(index);
    }

    /**
     * Returns one of the Cursor FIELD_TYPE constants, which lets a caller tell a NULL column apart
     * before reading it.
     */
    @Override
    public int getType(int index)
    {
        return cursor.getType(index);
    }

    @Override
    public boolean isNull(int index)
    {
        return cursor.isNull(index);
    }

    @Override
    public void deactivate()
    {
        cursor.deactivate();
    }

    /**
     * The warning is suppressed because Cursor.requery is deprecated on Android.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean requery()
    {
        return cursor.requery();
    }

    /**
     * This closes the wrapped SQLiteCursor, and every delegated call after it acts on a closed
     * cursor.
     */
    @Override
    public void close()
    {
        cursor.close();
    }

    @Override
    public boolean isClosed()
    {
        return cursor.isClosed();
    }

    @Override
    public void registerContentObserver(ContentObserver contentobserver)
    {
        cursor.registerContentObserver(contentobserver);
    }

    @Override
    public void unregisterContentObserver(ContentObserver contentobserver)
    {
        cursor.unregisterContentObserver(contentobserver);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver datasetobserver)
    {
        cursor.registerDataSetObserver(datasetobserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver datasetobserver)
    {
        cursor.unregisterDataSetObserver(datasetobserver);
    }

    @Override
    public void setNotificationUri(ContentResolver contentresolver, Uri uri)
    {
        cursor.setNotificationUri(contentresolver, uri);
    }

    @Override
    public boolean getWantsAllOnMoveCalls()
    {
        return cursor.getWantsAllOnMoveCalls();
    }

    @Override
    public Bundle getExtras()
    {
        return cursor.getExtras();
    }

    @Override
    public void setExtras(Bundle extras)
    {
        cursor.setExtras(extras);
    }

    @Override
    public Bundle respond(Bundle bundle)
    {
        return cursor.respond(bundle);
    }

    /**
     * True only when the cursor is on a row. The position is -1 (before first) until the first
     * move, and it reaches getCount() (after last) once moveToNext passes the end. An empty cursor
     * reports before-first, so the result is false for it.
     */
    boolean isWithinBounds()
    {
        boolean flag;
        if (cursor.isBeforeFirst() || cursor.isAfterLast())
        {
            flag = false;
        }
        else
        {
            flag = true;
        }
        return flag;
    }
}
