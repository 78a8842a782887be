package galmerio;

/**
 * The state ActivityEngine exports and imports: model version, the user's height (inches),
 * weight (pounds), birth year and sex, whether the model is calibrated, and the pace bins.
 */
public class EngineState {

    public byte version;
    public int height;
    public int weight;
    public int year;
    public boolean male;
    public boolean calibrated;
    public final PaceBin[] paceBins;

    public EngineState(int version, int height, int weight, int year, boolean male,
            boolean calibrated, PaceBin[] paceBins) {
        this.version = (byte) version;
        this.height = height;
        this.weight = weight;
        this.year = year;
        this.male = male;
        this.calibrated = calibrated;
        this.paceBins = paceBins;
    }

    public byte getVersion() { return version; }
    public int getHeight() { return height; }
    public int getWeight() { return weight; }
    public int getYear() { return year; }
    public boolean isMale() { return male; }
    public boolean isCalibrated() { return calibrated; }
    public PaceBin[] getPaceBins() { return paceBins; }
}
