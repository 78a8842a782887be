/*
 * Named device that is given a Totals as its totals handler.
 */
package galmerio;

/**
 * Totals device.
 */
public interface TotalsDevice extends Named {

    void setTotalsHandler(Totals totals);
}
