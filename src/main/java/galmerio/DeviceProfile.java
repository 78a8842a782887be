/*
 * Keeps every profile value in int fields that start at -1 and are set in groups: production data,
 * store versions and counters, and wearer fields. copyFrom carries all of them across, reusing the
 * two group setters for the store and wearer values. toString renders the production, brand,
 * model, version and counter values.
 */
package galmerio;

/**
 * What a band tells about itself beyond its identity: production data (stored in the nProd*
 * columns of TGenerator), brand and model (the keys of THardwarePersonality), the storage
 * versions and counters read from the band, and the wearer data the band holds. Unset values are
 * -1, as in the nProd* column defaults.
 */
public class DeviceProfile {

    private int year, month, day, hardwareRev, config, testInfo, otherInfo, set;
    private int brand, model;
    private int loaderVersion, flashVersion, shadowVersion;
    private int counterLow, counterMid, counterHigh, counterTop;
    private int sex, age, heightCm, weightKg, signalLevel, stepLength, batteryLevel;

    /**
     * Starts fully unset, so a fresh profile reads -1 from every getter.
     */
    public DeviceProfile() {
        reset();
    }

    /**
     * Chained assignment sets each field of a group to -1 in one statement, and reset can also be
     * called later to clear a profile for reuse.
     */
    public void reset() {
        year = month = day = hardwareRev = config = testInfo = otherInfo = set = -1;
        brand = model = -1;
        loaderVersion = flashVersion = shadowVersion = -1;
        counterLow = counterMid = counterHigh = counterTop = -1;
        sex = age = heightCm = weightKg = signalLevel = stepLength = batteryLevel = -1;
    }

    /**
     * Copies the fields that no group setter covers directly. Apart from reset, this is the only
     * method here that sets set, brand and model. A null source throws NullPointerException.
     */
    public void copyFrom(DeviceProfile src) {
        year = src.year;
        month = src.month;
        day = src.day;
        hardwareRev = src.hardwareRev;
        config = src.config;
        testInfo = src.testInfo;
        otherInfo = src.otherInfo;
        set = src.set;
        brand = src.brand;
        model = src.model;
        setStoreFields(src.loaderVersion, src.flashVersion, src.shadowVersion, src.counterLow,
                src.counterMid, src.counterHigh, src.counterTop);
        setFields(src.sex, src.age, src.heightCm, src.weightKg, src.signalLevel, src.stepLength,
                src.batteryLevel);
    }

    /**
     * Leaves set, brand, model and all other groups untouched, so earlier values there survive.
     */
    public void setProductionData(int year, int month, int day, int hardwareRev, int config,
            int testInfo, int otherInfo) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hardwareRev = hardwareRev;
        this.config = config;
        this.testInfo = testInfo;
        this.otherInfo = otherInfo;
    }

    /** Loader, flash and shadow versions, then the four storage counters (-1 when unread). */
    public void setStoreFields(int loaderVersion, int flashVersion, int shadowVersion,
            int counterLow, int counterMid, int counterHigh, int counterTop) {
        this.loaderVersion = loaderVersion;
        this.flashVersion = flashVersion;
        this.shadowVersion = shadowVersion;
        this.counterLow = counterLow;
        this.counterMid = counterMid;
        this.counterHigh = counterHigh;
        this.counterTop = counterTop;
    }

    /**
     * Overwrites all seven wearer fields at once; pass -1 for any value that is not known to keep
     * it unset.
     */
    public void setFields(int sex, int age, int heightCm, int weightKg, int signalLevel,
            int stepLength, int batteryLevel) {
        this.sex = sex;
        this.age = age;
        this.heightCm = heightCm;
        this.weightKg = weightKg;
        this.signalLevel = signalLevel;
        this.stepLength = stepLength;
        this.batteryLevel = batteryLevel;
    }

    public int getYear() { return year; }
    public int getMonth() { return month; }
    public int getDay() { return day; }
    public int getHardwareRev() { return hardwareRev; }
    public int getConfig() { return config; }
    public int getTestInfo() { return testInfo; }
    public int getOtherInfo() { return otherInfo; }
    public int getSet() { return set; }
    public int getBrand() { return brand; }
    public int getModel() { return model; }
    public int getSex() { return sex; }
    public int getAge() { return age; }
    public int getHeightCm() { return heightCm; }
    public int getWeightKg() { return weightKg; }
    public int getStepLength() { return stepLength; }

    /**
     * Unset values show as -1, so a fresh profile prints its date as prod -1--1--1. Set and the
     * wearer fields are not included.
     */
    @Override
    public String toString() {
        return "DeviceProfile[prod " + year + "-" + month + "-" + day + " hw " + hardwareRev
                + " config " + config + " test " + testInfo + " other " + otherInfo
                + " brand " + brand + " model " + model + " versions " + loaderVersion + "/"
                + flashVersion + "/" + shadowVersion + " counters " + counterLow + "/"
                + counterMid + "/" + counterHigh + "/" + counterTop + "]";
    }
}
