/*
 * Mutable holder for a start and end value plus four fixed integer slots.
 */
package galmerio;

public class Bucket {
    public int start;
    public int end;
    public final int values[] = new int[4];
}
