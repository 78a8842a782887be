package galmerio;

/**
 * Columns of TBattery in the order getBatteryReadings reads them.
 */
final class BatteryColumns {

    static final String[] COLUMNS = {"_id", "_generatorId", "tTimestamp", "nPercent", "nVoltage"};

    private BatteryColumns() {
    }
}
