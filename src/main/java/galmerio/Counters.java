/*
 * Read-only access to three integer counts, the type passed to SummaryDevice.onSummary.
 */
package galmerio;

public interface Counters {

    int getCountX();

    int getCountY();

    int getCountZ();
}
