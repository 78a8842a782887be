/*
 * Converts an x/y input pair into results written to the caller's output array.
 */
package galmerio;

public interface CoordinateTransform extends TotalsDevice
{
    public void convert(double inx, double iny, double[] output);
}
