package galmerio;

import android.database.Cursor;

import java.util.ArrayList;

/** Cursor over the generators matching a GeneratorRepository query. */
public class GeneratorCursor extends CursorWrapper {

    public GeneratorCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * The generator of the current row. A cursor not yet moved is moved to its first row; null
     * when there is no row.
     */
    public Generator getGenerator() {
        if (getPosition() == -1) {
            moveToFirst();
        }
        return isWithinBounds() ? new Generator(this) : null;
    }

    /** Every generator from the first row on; the cursor position is restored. */
    public ArrayList getAllGenerators() {
        ArrayList generators = new ArrayList(getCount());
        int oldPos = getPosition();
        if (moveToFirst()) {
            do {
                generators.add(new Generator(this));
            } while (moveToNext());
        }
        moveToPosition(oldPos);
        return generators;
    }
}
