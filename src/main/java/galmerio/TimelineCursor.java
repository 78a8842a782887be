/*
 * Cursor over timeline rows that builds a TimelineItem from the current row.
 */
package galmerio;

import android.database.Cursor;

public class TimelineCursor extends CursorWrapper
{
    public TimelineCursor(Cursor cursor)
    {
        super(cursor);
    }

    /**
     * Returns null when the cursor is not on a row, for example before the first move or on an
     * empty result.
     */
    public TimelineItem getItem()
    {
        TimelineItem object;
        if (!isWithinBounds())
        {
            object = null;
        }
        else
        {
            object = new TimelineItem(this);
        }
        return object;
    }
}
