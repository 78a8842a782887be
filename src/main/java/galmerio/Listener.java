/*
 * Callback pair reporting whether an operation succeeded or failed.
 */
package galmerio;

public interface Listener {
    void onFailure();

    void onSuccess();
}
