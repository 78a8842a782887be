/*
 * Plain holder for one battery reading, which saveBatteryRecord writes as a TBattery row.
 */
package galmerio;

public class BatteryRecord
{
    public long generatorId;
    public long timestamp;
    public float percent;
    public float voltage;
}
