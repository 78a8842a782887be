/*
 * Named device that receives a Counters summary through onSummary.
 */
package galmerio;

public interface SummaryDevice extends Named {

    void onSummary(Counters summary);
}
