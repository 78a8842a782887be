/*
 * Callback that receives an int kind with a double value.
 */
package galmerio;

public interface ValueListener {

    void onValue(int kind, double value);
}
