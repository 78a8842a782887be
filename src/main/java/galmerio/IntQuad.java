/*
 * Plain mutable holder for four integer fields with no behavior.
 */
package galmerio;

public class IntQuad {

    public int first;
    public int second;
    public int third;
    public int fourth;
}
