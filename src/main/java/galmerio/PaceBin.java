package galmerio;

/**
 * One pace bin of the ActivityEngine stride model: the bin's pace (ms per step), the energy
 * (stride) and METs learned for it, how often it was updated and its share of peak samples.
 */
public class PaceBin {

    public double pace;
    public double energy;
    public double mets;
    public int updateCount;
    public int peakShare;

    public PaceBin(double pace, double energy, double mets, int updateCount, int peakShare) {
        this.pace = pace;
        this.energy = energy;
        this.mets = mets;
        this.updateCount = updateCount;
        this.peakShare = peakShare;
    }

    public double getPace() { return pace; }
    public double getEnergy() { return energy; }
    public double getMets() { return mets; }
    public int getUpdateCount() { return updateCount; }
    public int getPeakShare() { return peakShare; }
}
