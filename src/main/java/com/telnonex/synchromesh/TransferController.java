/*
 * Keeps a band's Generator record in the sleep database in step with the band. runCommand checks a
 * band's device info and protocol version. needsUpdate reports whether the band's serial lacks a
 * defined record. fetchRecord finds or creates that record, then calls syncRecord to align its
 * storage id with the band. Failures surface as SyncException carrying a ResultCode, thrown
 * unchecked through @SneakyThrows.
 */
package com.telnonex.synchromesh;

import galmerio.Generator;
import galmerio.GeneratorRepository;
import galmerio.GeneratorType;
import galmerio.GeoPoint;
import galmerio.SleepDatabase;
import galmerio.TimelineManager;

import com.telnonex.support.Logger;

import java.util.ArrayList;

import lombok.SneakyThrows;

public class TransferController
{
    private static final Logger log = Logger.forClass(TransferController.class);
    private final SleepDatabase connection;
    private final BandCommander session;
    private final GeoPoint storage;
    
    public TransferController(final SleepDatabase connection, final BandCommander session, final GeoPoint storage)
    {
        this.connection = connection;
        this.session = session;
        this.storage = storage;
    }
    
    /**
     * A null deviceInfo fails before the band is contacted. Otherwise the session fills deviceInfo
     * with the flag false, and any result but NOERR, or a protocol version below 11, throws
     * SyncException.
     */
    @SneakyThrows
    public void runCommand(final BandCommander.DeviceInfo deviceInfo, final BandCommander.Timeout... array)
    {
        if (deviceInfo == null) {
            throw new IllegalArgumentException();
        }
        final ResultCode executeCommand = this.session.loadDeviceInfo(deviceInfo, false, array);
        if (executeCommand != ResultCode.NOERR) {
            throw new SyncException(executeCommand);
        }
        if (deviceInfo.protocolVersion < 11) {
            throw new SyncException(ResultCode.BAD_PROTOCOL);
        }
    }
    
    /**
     * Returns true when no defined Generator matches the band's serial. The varargs act as an
     * optional out-parameter: when array[0] has a slot, array[0][0] receives the count of valid
     * DEFAULT and BLE generators. For example, needsUpdate(new int[1]) for an unknown band fills
     * that slot and returns true.
     */
    public boolean needsUpdate(final int[]... array)
    {
        boolean b = false;
        final GeneratorRepository generatorRepository = this.connection.getGeneratorRepository();
        final String identifier = this.session.readSerialNumber();
        if (identifier.length() <= 0) {}
        final Generator byIdentifier = generatorRepository.findByIdentifier(identifier);
        if (byIdentifier == null || !byIdentifier.isDefined()) {
            if (array != null && array.length > 0 && array[0] != null && array[0].length > 0) {
                final ArrayList<GeneratorType> list = new ArrayList<GeneratorType>(2);
                list.add(GeneratorType.DEFAULT);
                list.add(GeneratorType.BLE);
                array[0][0] = generatorRepository.countValid(list);
            }
            b = true;
        }
        return b;
    }
    
    @SneakyThrows
    public Generator fetchRecord(final int n)
    {
        final GeneratorRepository generatorRepository = this.connection.getGeneratorRepository();
        final BandCommander.DeviceInfo deviceInfo = new BandCommander.DeviceInfo();
        // This call passes true and a single new Timeout, and unlike runCommand it does not check
        // the protocol version.
        final ResultCode executeCommand = this.session.loadDeviceInfo(deviceInfo, true, new BandCommander.Timeout[] { new BandCommander.Timeout() });
        if (executeCommand != ResultCode.NOERR) {
            throw new SyncException(executeCommand);
        }
        final String identifier = this.session.readSerialNumber();
        if (identifier.length() == 0) {}
        Generator create = generatorRepository.findByIdentifier(identifier);
        // A record is built from the device info only if none exists or the stored one is
        // undefined. A failed insert throws DB_ERROR before any sync happens.
        if (create == null || !create.isDefined()) {
            final byte[] bytes = FeatureMask.toBytes(deviceInfo.protocolVersion);
            create = Generator.create(deviceInfo.hardwareVersion, deviceInfo.serialNumber, deviceInfo.protocolVersion, deviceInfo.getVersionString(), this.storage, null, bytes);
            if (create != null && !create.isDefined()) {}
            if (!new TimelineManager(this.connection).insertGenerator(create)) {
                throw new SyncException(ResultCode.DB_ERROR);
            }
        }
        this.syncRecord(create, new BandCommander.Timeout[0]);
        return create;
    }
    
    /**
     * Reads band register 19 into a one-element array. A failed read, or a zero id, leaves the
     * generator unchanged.
     */
    @SneakyThrows
    public void syncRecord(final Generator generator, final BandCommander.Timeout... array)
    {
        int storageUuid = generator.getStorageUuid();
        final int[] bandStorageId = { 0 };
        if (this.session.readRegister((byte)19, bandStorageId, array) == ResultCode.NOERR) {
            final int n = bandStorageId[0];
            if (n != 0) {
                // If the record is bound to another storage id, it is overwritten by a duplicate
                // and then treated as unbound. For example, stored 5 and band 7 gives a duplicate
                // that is set to 7 and saved.
                if (storageUuid != 0 && storageUuid != n) {
                    generator.copyFrom(new TimelineManager(this.connection).duplicateGenerator(generator));
                    if (generator == null || !generator.isDefined()) {
                        throw new SyncException(ResultCode.DB_ERROR);
                    }
                    storageUuid = 0;
                }
                if (storageUuid == 0) {
                    generator.setStorageUuid(n);
                    // A save result of zero or less counts as failure.
                    if (this.connection.getGeneratorRepository().save(generator) <= 0L) {
                        throw new SyncException(ResultCode.DB_ERROR);
                    }
                }
            }
        }
    }
}
