/*
 * Mutable pair of horizontal and vertical integer offsets.
 */
package galmerio;

public class Offset {
    public int horizontal;

    public int vertical;
}
