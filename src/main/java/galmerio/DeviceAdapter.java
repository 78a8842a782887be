/*
 * Adapts a stored Generator band record and the database connection to the ABDevice interface.
 * Most getters read straight from the record, converting codes to the interface's enums and long
 * times to int; setSleepMeasurementSite changes the record and saves it through the generator
 * repository. History methods query the SleepDatabase with the record's id and a GMT range and
 * convert each row into an interface object. Diagnostics, firmware updates, resets and sync limits
 * go to the ABSynchronizer singleton, and create() chooses between a BLE BandDevice lookup and a
 * new adapter.
 */
package galmerio;

import com.telnonex.activeband.ABBandEventListener;
import com.telnonex.activeband.ABBatteryInfo;
import com.telnonex.activeband.ABChargeInfo;
import com.telnonex.activeband.ABDefs.ABBandFaultCode;
import com.telnonex.activeband.ABDefs.ABDeviceType;
import com.telnonex.activeband.ABDefs.ABLocation;
import com.telnonex.activeband.ABDefs.ABMarker;
import com.telnonex.activeband.ABDefs.ABResult;
import com.telnonex.activeband.ABDefs.ABSleepMeasurementSite;
import com.telnonex.activeband.ABDevice;
import com.telnonex.activeband.ABDiagnostics;
import com.telnonex.activeband.ABErrorLogEvent;
import com.telnonex.activeband.ABHardwareStats;
import com.telnonex.activeband.ABMarkerTime;
import com.telnonex.activeband.ABSynchronizer;
import com.telnonex.bandito.ActiveBandDatabaseImpl;
import com.telnonex.bandito.SyncUtils;
import com.telnonex.support.Logger;
import com.telnonex.synchromesh.FeatureMask;
import com.telnonex.synchromesh.ResultCode;

import java.util.ArrayList;

public class DeviceAdapter implements ABDevice {

    private static final Logger LOG = Logger.forClass(DeviceAdapter.class);
    /**
     * Gives access to the SleepDatabase for saves, history queries and marker lookups.
     */
    final ActiveBandDatabaseImpl connection;
    /**
     * The setters other than setSleepMeasurementSite write only to this object; none of them calls
     * the repository.
     */
    Generator bandRecord;
    /**
     * Held for callers through listener() and setListener(); each set replaces it.
     */
    ABBandEventListener listener;

    /**
     * Package-private; outside code obtains devices through create().
     */
    DeviceAdapter(Generator gen, ActiveBandDatabaseImpl conn) {
        bandRecord = gen;
        connection = conn;
    }

    public ABBandEventListener listener() {
        return listener;
    }

    public void setListener(ABBandEventListener l) {
         listener = l;
    }

    public String userName() { return bandRecord.getGeneratorName(); }

    @Override
    public int userPriority() {
        return bandRecord.getUserPriority();
    }

    public void setUserName(String name) { bandRecord.setGeneratorName(name); }

    @Override
    public void setUserPriority(int userPriority) {
        bandRecord.setUserPriority(userPriority);
    }

    public String serialNumber() { return bandRecord.getIdentifier(); }

    public String firmwareVersion() { return bandRecord.getFirmwareVersion(); }

    @Override
    public ABLocation location() {
        return SyncUtils.toABLocation(bandRecord.getLocation());
    }

    /**
     * Maps the stored type through its numeric code, as sleepMeasurementSite() does for the sleep
     * site.
     */
    public ABDeviceType type() { return ABDeviceType.fromValue(bandRecord.getType().getCode()); }

    public int hardwareVersion() { return bandRecord.getPlatformId(); }

    public byte[] userData() { return bandRecord.getBlobData(); }

    public void setUserData(byte[] data) { bandRecord.setBlobData(data); }

    public int lastSyncTime() { return (int) bandRecord.getLastSyncTime(); }

    public int lastSyncHostTimeZone() { return bandRecord.getSyncInfo().flags; }

    public int lastSyncOldestRecTime() { return (int) bandRecord.getLastSyncOldest(); }

    public int lastSyncOldestRecTimeZone() { return bandRecord.getSyncInfo().count; }

    public int lastSyncNewestRecTime() { return (int) bandRecord.getLastSyncNewest(); }

    public int lastSyncNewestRecTimeZone() { return bandRecord.getSyncInfo().kind; }

    public int batteryLevelPercent() { return bandRecord.getBatteryLevel(); }

    public int batteryLevelTime() { return (int) bandRecord.getBatteryLevelTime(); }

    public int batteryLevelHostTimeZone() { return bandRecord.getBatteryInfo().lastValue; }

    public ABSleepMeasurementSite sleepMeasurementSite() { return ABSleepMeasurementSite.fromValue(bandRecord.getSleepSite().getCode()); }

    public ABResult setSleepMeasurementSite(ABSleepMeasurementSite site) {
        // Checks run in order: an UNSUPPORTED site is rejected with PARAM_ERR before the record is
        // looked at, and an undefined record gives GENERAL_ERROR without saving.
        ABResult result = ABResult.GENERAL_ERROR;
        if (site == ABSleepMeasurementSite.UNSUPPORTED) {
            result = ABResult.PARAM_ERR;
        }
        else if (!bandRecord.isDefined()) {
            result = ABResult.GENERAL_ERROR;
        } else {
            // The record is changed before the save, so if saving fails the in-memory record still
            // holds the new site.
            bandRecord.setSleepSite(WearPosition.fromCode(site.value()));
            long genId = connection.getDatabase().getGeneratorRepository().save(bandRecord);
            // The repository returns the saved id, and 0 is taken as a failed save.
            if (genId == 0) {
                result = ABResult.DB_ERROR;
            }
            else {
                result = ABResult.OK;
            }
        }
        return result;
    }

    @Override
    public ABDiagnostics diagnostics() {
        // Comes from the synchronizer singleton rather than from this band's record.
        return ABSynchronizer.getSynchronizer().diagnostics();
    }

    /**
     * Loads the battery readings of this band in the given range and
     * converts each one into an ABBatteryInfo.
     *
     * @param dateFromGMT start time of query range
     * @param dateToGMT end time of query range
     * @return ABBatteryInfo[] info created from data read out of db
     */
    public ABBatteryInfo[] batteryHistoryFromDate(int dateFromGMT, int dateToGMT) {
        SleepDatabase context = connection.getDatabase();
        BatteryRecord[] readings = context.getBatteryReadings(bandRecord.getId(),
                dateFromGMT, dateToGMT);

        ABBatteryInfo[] infos;
        // A null result from the database becomes an empty array, so callers always get an array
        // from this method.
        if (readings == null) {
            infos = new ABBatteryInfo[0];
        }
        else {
            infos = new ABBatteryInfo[readings.length];
            for (int i = 0; i < readings.length; i++) {
                BatteryRecord reading = readings[i];
                ABBatteryInfo batteryInfo = new ABBatteryInfo();
                // Each reading maps to one ABBatteryInfo in the same order, with its timestamp
                // cast to int.
                batteryInfo.date = (int) (reading.timestamp);
                batteryInfo.percentCharge = reading.percent;
                batteryInfo.voltage = reading.voltage;
                infos[i] = batteryInfo;
            }
        }
        return infos;
    }

    /**
     * Callers use this method to discover when the band was charging in a
     * given interval.
     *
     * @param dateFromGMT start time of query range
     * @param dateToGMT end time of query range
     * @return an array of ABChargeInfo instances.
     */
    @Override
    public ABChargeInfo[] chargeHistoryFromDate(int dateFromGMT, int dateToGMT) {
        SleepDatabase context = connection.getDatabase();
        SyncState[] hardwareHistory =
                context.getPowerEvents(bandRecord.getId(), dateFromGMT, dateToGMT);

        ABChargeInfo[] chargeInfo;
        // As with battery history, null rows become an empty array.
        if (hardwareHistory == null) {
            chargeInfo = new ABChargeInfo[0];
        }
        else {
            // Fill out the resultset from the data
            chargeInfo = new ABChargeInfo[hardwareHistory.length];
            for (int i = 0; i < hardwareHistory.length; i++) {
                SyncState hardwareEvent = hardwareHistory[i];
                ABChargeInfo charge = new ABChargeInfo();
                charge.date = (int) (hardwareEvent.timestamp);
                // getPowerEvents sets dirty for a USB_PLUGGED marker.
                charge.isCharging = hardwareEvent.dirty;
                chargeInfo[i] = charge;
            }
        }
        return chargeInfo;
    }

    @Override
    public ABHardwareStats[] hardwareStatisticsFromDate(int dateFromGMT, int dateToGMT) {
        SleepDatabase context = connection.getDatabase();
        TimeRange[] hardwareHistory =
                context.getHardwareStats(bandRecord.getId(), dateFromGMT, dateToGMT);
        // One ABHardwareStats per returned row, in the order the database returns them.
        ABHardwareStats[] hwStats = new ABHardwareStats[hardwareHistory.length];
        for (int i = 0; i < hwStats.length; ++i) {
            ABHardwareStats stats = new ABHardwareStats();
            // getHardwareStats fills the row as (generator id, timestamp, gmt offset, vibrator
            // secs, led secs) into start, end, slotType, count and flags.
            TimeRange hwStat = hardwareHistory[i];
            stats.timestamp = (int) hwStat.end;
            stats.gmtOffset = hwStat.slotType;
            stats.vibratorOnSecs = hwStat.count;
            stats.ledOnSecs = hwStat.flags;
            hwStats[i] = stats;
        }
        return hwStats;
    }

    @Override
    public int[] getTimesOfMarker(ABMarker marker, int dateFromGMT, int dateToGMT)  {
        // Marker times are restricted to this band by passing its record id.
        return connection.getMarkerTimes(marker, dateFromGMT, dateToGMT, bandRecord.getId());
    }

    @Override
    public ArrayList getErrorLogEventsFromTime(int dateFromGMT, int dateToGMT) {
        SleepDatabase context = connection.getDatabase();
        ArrayList logEvents = new ArrayList();

        ArrayList types = new ArrayList();
        // Only LOG slots are requested, which is why each slot can be cast to SlotLogDetail below.
        types.add(SlotType.LOG);

        SlotCursor sc = context.getSessionDao().queryRangeByGenerator(types, dateFromGMT, dateToGMT, false, true, bandRecord.getId());
        while (sc.moveToNext()) {
            Slot s = sc.getSlot();
            // A null slot stops reading early; the events gathered so far are still returned.
            if (s == null) {
                break;
            }
            SlotLogDetail log = (SlotLogDetail)s;
            // Boot reasons caused by software resets are not reported; every
            // other log entry is returned as a new ABErrorLogEvent.
            ABBandFaultCode bfc = ABBandFaultCode.fromValue(log.getLogType());
            if (!((bfc == ABBandFaultCode.BOOT_REASON_CODE_SOFTWARE_BOR) ||
                  (bfc == ABBandFaultCode.BOOT_REASON_CODE_SW_SLEEP_WAKEUP_BOR))) {
                ABErrorLogEvent event = new ABErrorLogEvent();
                event.timestamp = (int) log.getTimestamp();
                event.code = bfc;
                logEvents.add(event);
            }
         }
         // Closed once the loop ends, whether it ran out of rows or hit a null slot.
         sc.close();
         return logEvents;
    }

    @Override
    public ABResult limitSyncDataToDaysPast(int days) {
        return ABSynchronizer.getSynchronizer().limitSyncDataToDaysPast(days);
    }

    @Override
    public ABResult quickCheckMxuPackage(byte[] fpdata) {
        // Passing null for version skips the version output.
        return quickCheckMxuPackage(fpdata, null);
    }

    @Override
    public ABResult quickCheckMxuPackage(byte[] fpdata, String[] version) {
        ImageSet set = new ImageSet();
        FirmwareLoader fl = new FirmwareLoader();
        ResultCode rc;
        // Null data fails with PARAM_ERR before anything is loaded, and version is left untouched.
        if (fpdata == null) {
            rc = ResultCode.PARAM_ERR;
        }
        else {
            rc = fl.load(fpdata, set);
            // The device checks only run after a successful load; a load failure code is returned
            // as it is.
            if (rc == ResultCode.NOERR) {
                Generator gen = bandRecord;
                // Check that we have a defined band record.
                boolean isValidRecord = (gen != null && gen.isDefined());
                // A missing or undefined record gives DB_ERROR.
                if (!isValidRecord) {
                    rc = ResultCode.DB_ERROR;
                } else {
                    FirmwareImage appEntry = set.getAppEntry();
                    int set_hw_ver = appEntry.getIntParam("HW_VER");
                    // The package's HW_VER parameter must equal the band's platform id.
                    if (gen.getPlatformId() != set_hw_ver) {
                        rc = ResultCode.HW_VER_DIFFER;
                    } else {
                        // Also need to check the actual device's protocol
                        SyncProtocol dfu_flavor = gen.getDfuFlavor();
                        if (dfu_flavor == SyncProtocol.UNDEFINED ||
                                dfu_flavor == SyncProtocol.UNSUPPORTED) {
                            rc = ResultCode.UNSUPPORTED_DEVICE;
                        } else {
                            // Only download-and-activate bands with a nonzero protocol id get the
                            // feature mask check; other supported flavors keep the NOERR from the
                            // load.
                            if (dfu_flavor == SyncProtocol.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE &&
                                    gen.getProtocolId() != 0) {
                                FeatureMask fm = new FeatureMask(gen.getProtocolId(),
                                        gen.getPduBits());
                                if (!fm.supportsCore()) {
                                    rc = ResultCode.UNSUPPORTED_DEVICE;
                                } else {
                                    rc = ResultCode.NOERR;
                                }
                            }
                        }
                    }
                }
                // Filled whenever the load succeeded, even when a device check above failed; the
                // package descriptor's version is preferred, else the app entry's APP_VER
                // parameter.
                if (version != null && version.length > 0) {
                    if (set.getDescriptor() != null) {
                        version[0] = set.getDescriptor().getPackageVersion();
                    }
                    else {
                        version[0] = set.getAppEntry().getParam("APP_VER");
                    }
                }
            }
        }
        // The internal ResultCode is mapped to the interface's ABResult.
        return ABResult.getResultForError(rc);
    }

    @Override
    public ABResult updateDeviceWithMxuPackage(byte[] fpdata) {
        ABSynchronizer synchronizer = ABSynchronizer.getSynchronizer();
        return synchronizer.updateDeviceWithMxuPackage(fpdata);
    }

    @Override
    public boolean supportsDownloadAndActivate() {
        Generator gen = bandRecord;
        // False for a missing or undefined record as well as for any other DFU flavor.
        return gen != null && gen.isDefined() &&
                (gen.getDfuFlavor() == SyncProtocol.SYNC_PROTO_DOWNLOAD_AND_ACTIVATE);
    }

    @Override
    public ABResult resetBandDeleteDevice() {
        // Passes no device, unlike resetBand(), which passes this adapter.
        return  ABSynchronizer.getSynchronizer().resetBandAndBlockUntilDone(true);
    }

    @Override
    public ABResult resetBand() {
        // Resets this band through its own record, which is not invalidated first.
        return     ABSynchronizer.getSynchronizer().resetBandAndBlockUntilDone(this, true);
    }

    @Override
    public ABMarkerTime[] getMarkersWithTime(ABMarker[] markers, int dateFromGMT, int dateToGMT) {
        // Looks up several markers in one call, restricted to this band's id.
        return connection.getMarkersTimes(markers, dateFromGMT, dateToGMT, bandRecord.getId());
    }

    @Override
    public int brandId() {
        return bandRecord.getProductInfo().getBrand();
    }

    @Override
    public int modelId() {
        return bandRecord.getProductInfo().getModel();
    }

    public boolean needsSync () {
        // True if any dirty flag on the record is set or its next DST data is stale.
        return bandRecord.isAnyDirty() || bandRecord.isNextDstStale();
    }

    public Generator getBandRecord() {
        return bandRecord;
    }

    /**
     * Factory method: BLE bands are looked up as BandDevice, others are wrapped.
     * @return Instance of ABDevice
     */
    public static ABDevice  create(Generator gen, ActiveBandDatabaseImpl conn) {
        // gen must not be null, since its channel type is read. BLE bands come from
        // BandDevice.find, so the result need not be a DeviceAdapter and conn is not used for
        // them.
        return gen.getChannelType() == ConnectionType.BLE ?
                BandDevice.find(gen) :
                new DeviceAdapter(gen, conn);
    }
}
