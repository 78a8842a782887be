/*
 * Holds one immutable calibration row: an index plus a minimum cadence, distance per step and
 * calories per step. The values are stored in narrow signed fields and read back as unsigned ints.
 */
package galmerio;

/**
 * Calibration row for a cadence range.
 */
public class CadenceRow implements CalibrationEntry
{
    private final byte  rowIndex;
    private final short minCadence;
    private final byte  distancePerStep;
    private final byte  caloriesPerStep;

    /**
     * Builds a row with only its index; the three measurements are zero.
     */
    public CadenceRow(byte rowIndex)
    {
        this(rowIndex, (short)0, (byte)0, (byte)0);
    }

    public CadenceRow(byte rowIndex, short minCadence, byte distancePerStep,
            byte caloriesPerStep)
    {
        this.rowIndex = rowIndex;
        this.minCadence = minCadence;
        this.distancePerStep = distancePerStep;
        this.caloriesPerStep = caloriesPerStep;
    }

    @Override
    public byte rowIndex()
    {
        return rowIndex;
    }

    @Override
    public int minCadence()
    {
        // Masking undoes sign extension, so a stored (short)-1 reads as 65535.
        return (minCadence & 0xffff);
    }

    @Override
    public int distancePerStep()
    {
        // A stored byte of -56 reads as 200, giving a range of 0 to 255.
        return (distancePerStep & 0xff);
    }

    @Override
    public int caloriesPerStep()
    {
        return (caloriesPerStep & 0xff);
    }

    @Override
    public String toString()
    {
        return "row: " + rowIndex() + ", min cadence: " + minCadence()
                + ", distance per step: " + distancePerStep()
                + ", calories per step: " + caloriesPerStep() + "\n";
    }
}
