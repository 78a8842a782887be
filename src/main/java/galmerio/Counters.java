package galmerio;

/**
 * Three counts passed to SummaryDevice.onSummary.
 */
public interface Counters {

    int getCountA();

    int getCountB();

    int getCountC();
}
