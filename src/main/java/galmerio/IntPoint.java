/*
 * Mutable integer x,y pair whose equals compares both coordinates, treating null or any other type
 * as unequal.
 */
package galmerio;

public class IntPoint {
    public int x;
    public int y;

    @Override
    public boolean equals(final Object o) {
        boolean result = true;
        if (!(o instanceof IntPoint)) result = false;
        else if (o != this) {
            final IntPoint pt = (IntPoint) o;
            if (x != pt.x || y != pt.y) result = false;
        }
        return result;
    }
}
