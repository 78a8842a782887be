/*
 * Read-only access to four integer totals.
 */
package galmerio;

public interface Totals {

    int getFirstTotal();

    int getSecondTotal();

    int getThirdTotal();

    int getFourthTotal();
}
