/*
 * Immutable snapshot of one timeline row, read by column name: the type is decoded with
 * DataType.fromCode, and itemId, itemIdEx and tTimestamp are copied.
 */
package galmerio;

import android.database.Cursor;

public class TimelineItem
{
    public final DataType type;
    public final long itemId;
    public final String itemIdEx;
    public final long timestamp;
    
    /**
     * The cursor must sit on a row, and the column indexes go unchecked, so all four named columns
     * must be in the query.
     */
    public TimelineItem(Cursor cursor)
    {
        this.type = DataType.fromCode(cursor.getInt(cursor.getColumnIndex("eItemType")));
        this.itemId = cursor.getLong(cursor.getColumnIndex("itemId"));
        this.itemIdEx = cursor.getString(cursor.getColumnIndex("itemIdEx"));
        this.timestamp = cursor.getLong(cursor.getColumnIndex("tTimestamp"));
    }
}
