/*
 * Drives a band over a DeviceLink. Most methods build one request record, pass it to execute with
 * a one-slot reply array, and turn the reply into a ResultCode, copying reply fields into arrays,
 * holders or objects the caller supplies. execute is the common gate: it consumes the cancelled
 * flag, sends through transport.openStream, and sorts the reply into NAK, mismatched or good.
 * loadDeviceInfo reads the identity record, steps down through transport speeds on failure and
 * caches the first complete result, which readSerialNumber, getHardwareVersion and getBandIdentity
 * reuse. syncHistory pulls history block by block and feeds parsed records to a SyncListener
 * through processPage, while the store methods seek, read, write and activate an image. getStatus,
 * resume, cancel and execute share the suspended and cancelled flags.
 */
package com.telnonex.synchromesh;

import com.telnonex.activeband.BandStats;
import com.telnonex.support.ByteUtil;
import com.telnonex.support.Logger;

import galmerio.ActivityEngine;
import galmerio.AlarmList;
import galmerio.CadenceRow;
import galmerio.DeviceProfile;
import galmerio.ErrorCode;
import galmerio.FirmwareImage;
import galmerio.IntQuad;
import galmerio.CalibrationEntry;
import galmerio.PackedPair;
import galmerio.Schedule;
import galmerio.DstTransition;
import galmerio.ValueHolder;
import galmerio.Record;
import galmerio.NestedRecord;
import galmerio.InfoRequest;
import galmerio.StoreRequest;
import galmerio.StoreReadRequest;
import galmerio.StoreWriteRequest;
import galmerio.SlotListRequest;
import galmerio.RegisterRequest;
import galmerio.TimestampRequest;
import galmerio.ChannelRequest;
import galmerio.ExchangeRequest;
import galmerio.BlockRequest;
import galmerio.BlockReadRequest;
import galmerio.SummaryRequest;
import galmerio.PacketHeaderRequest;
import galmerio.BinRequest;
import galmerio.ValueRequest;
import galmerio.WindowRequest;
import galmerio.RecordRequest;
import galmerio.RawRequest;
import galmerio.RestrictionRequest;
import galmerio.CalibrationRequest;
import galmerio.DeviceInfoRecord;
import galmerio.IdentityRecord;
import galmerio.StatusRecord;
import galmerio.ThresholdRecord;
import galmerio.ThresholdTableRecord;
import galmerio.ConfigRecord;
import galmerio.CounterRecord;
import galmerio.TimestampRecord;
import galmerio.LargeBufferRecord;
import galmerio.FlagRecord;
import galmerio.EntryListRecord;
import galmerio.IntRecord;
import galmerio.LongRecord;
import galmerio.TokenRecord;
import galmerio.NakRecord;
import galmerio.DataBlockRecord;
import galmerio.BlockReadRecord;
import galmerio.ValueRecord;
import galmerio.CalibrationRecord;
import galmerio.PageInfoRecord;
import galmerio.WordValueRecord;
import galmerio.EpochRecord;
import galmerio.GmtOffsetRecord;
import galmerio.InfoHostNote;
import galmerio.InfoLocationFix;
import galmerio.DataRecord;
import galmerio.PayloadWrapper;
import galmerio.ChunkRecord;
import galmerio.TaggedValueRecord;

import java.util.Calendar;

import lombok.SneakyThrows;

/**
 * Class BandCommander does various request/reply calls with the device.
 * It executes one-off request/reply calls (or a read of a single register)
 * and reads the history page by page.
 */
public class BandCommander {
    private static final Logger log = Logger.forClass(BandCommander.class);

    /**
     * Speed values recorded as the transport's reported value plus one. loadDeviceInfo sets both
     * when it sends its identity request, and syncHistory moves endingSpeed again when it falls
     * back to another speed. readBandStats copies both into its result.
     */
    private int startingSpeed;
    private int endingSpeed;

    private final DeviceLink transport;
    /**
     * Mode byte placed in each ChannelRequest, both in loadDeviceInfo and in the speed fallback of
     * syncHistory.
     */
    private final Mode channel;
    /**
     * Set by getStatus once the transport reports NOERR and cleared by resume. While it is set,
     * getStatus answers NOERR without asking the transport, and cancel or a cancelled execute
     * releases the transport.
     */
    private boolean suspended;
    /**
     * Volatile, so a cancel() from any thread is seen at the next check. execute clears it when it
     * reports CANCEL, so one cancel fails one request.
     */
    private volatile boolean cancelled;
    /**
     * NAK code from the most recent execute, unsigned 0 to 255; it is reset to 0 at the start of
     * every execute.
     */
    private int lastErrorCode; 

    /**
     * Last DeviceInfo that finished a full read with NOERR. loadDeviceInfo copies from it when
     * allowed and when its protocolVersion is not zero. It is the caller's own object, not a copy,
     * so later changes to that object show up in the cache.
     */
    private DeviceInfo cachedInfo; 

    /**
     * Wraps the tick count in a Timeout; Timeout.toMillis turns the ticks into the value passed to
     * the transport.
     */
    public Timeout newTimeout (int ticks) {
        return new Timeout(ticks);
    }

    /**
     * Constructor that builds the class with blank values.
     * @param transportLevel is the transport to do the actual communications coding.
     * @param channelMode is the channel mode sent with the device info request.
     */
    public BandCommander (DeviceLink transportLevel, Mode channelMode) {
        transport = transportLevel;
        channel = channelMode;
    }

    /**
     * getStatus checks the state of the device's transport and suspends the
     * connection when the transport is ready.
     * @return NOERR if already suspended, CANCEL if cancelled, else the status
     * of the device transport.
     */
    public ResultCode getStatus () {
        ResultCode code;

        // A suspended connection answers NOERR at once. The cancel check comes second, so a cancel
        // made after suspension is not reported by this call.
        if (suspended)
            code = ResultCode.NOERR;
        else if (cancelled)
            code = ResultCode.CANCEL;
        else {
            // Only this branch asks the transport; a NOERR status marks the connection suspended
            // for later calls.
            code = ResultCode.fromCode(transport.getStatus().getCode());

            if (code == ResultCode.NOERR)
                suspended = true;

            // A cancel that arrives while the status call is in flight undoes the suspension
            // through resume and reports CANCEL instead of the transport's result.
            if (cancelled) {
                resume();
                code = ResultCode.CANCEL;
            }
        }

        return code;
    }

    /**
     * resume continues a connection suspended by getStatus. */
    public ResultCode resume () {
        ResultCode code = ResultCode.NOERR;

        // Only a suspended connection reconnects; otherwise NOERR comes back without touching the
        // transport. The flag is cleared before connect, so a failed connect still leaves the
        // object not suspended.
        if (suspended) {
            suspended = false;
            code = ResultCode.fromCode(transport.connect().getCode());
        }

        return code;
    }

    /**
     * loadDeviceInfo populates the DeviceInfo parameter with current information from the
     * device, serially.
     * @param info is the result to be loaded with values.
     * @param times optional timeout for the request.
     * @return ResultCode is the exciting results - NOERR or a harbinger of doom on failure.
     */
    public ResultCode loadDeviceInfo (DeviceInfo info, Timeout... times) {

        // Allows the cache, so a repeated call after a complete read returns the stored values
        // without a new identity request.
        return loadDeviceInfo (info, true, times);
    }

    /**
     * loadDeviceInfo populates the DeviceInfo parameter with current information from the
     * device, serially.
     * @param info is the result to be loaded with values.
     * @param allow allows the use of the cached info, if the command has been executed
     * before and the info has been cached.
     * @param times optional timeout for the request.
     * @return ResultCode is the exciting results - NOERR or a harbinger of doom on failure.
     */
    public ResultCode loadDeviceInfo (DeviceInfo info, boolean allow, Timeout... times) {
        int nextSpeed;
        ResultCode code;
        boolean didExtended;
        ValueHolder holder = new ValueHolder();
        boolean done;
        boolean restoreFlags;
        int saveVal;

        // Prologue: a non-zero value for request 2 selects the extended path. The value for
        // request 32 is saved so it can be sent back with pair 33 after the loop.
        transport.sendRequest(2, holder);
        didExtended = ((Integer) holder.getValue()).intValue() != 0;
        transport.sendRequest(32, holder);
        saveVal = (Integer) holder.getValue();

        // On the non-extended path, the speed from request 4 is set with pair 5 and pair 33 is
        // zeroed; restoreFlags puts the saved value back at the end whatever the outcome. The
        // extended path sets the speed from request 7 and leaves pair 33 alone.
        if (!didExtended) {
            transport.sendRequest(4, holder);
            transport.sendPair(5, ((Integer) holder.getValue()).intValue());
            transport.sendPair(33, 0);
            restoreFlags = true;
            done = false;
        } else {
            transport.sendRequest(7, holder);
            transport.sendPair(5, ((Integer) holder.getValue()).intValue());
            restoreFlags = false;
            done = false;
        }

        // Each pass tries one speed. A pass that sets nextSpeed to -1 ends the loop: a cache hit,
        // a failed request 1, a finished pass, or a fallback with no speed left.
        do { 
            // read from cache, if allowed to
            if (allow && cachedInfo != null && cachedInfo.protocolVersion != 0) {
                // A cache hit still ran the prologue sends above, and the cached prodInfo object
                // is shared with the caller rather than copied.
                info.copyFrom (cachedInfo);
                code = ResultCode.NOERR;
                nextSpeed = -1;
            } else {
                // Request 1 yields the current speed. It goes into the identity request as a byte,
                // and plus one into startingSpeed and endingSpeed; for example, a value of 3 sends
                // speed 3 and records 4.
                code = ResultCode.fromCode(transport.sendRequest(1, holder).getCode());
                if (code == ResultCode.NOERR) {
                    IdentityRecord rec;
                    Record[] ary = new Record[1];
                    ChannelRequest req = new ChannelRequest();

                    req.command = 13;
                    req.mode = channel.getByteCode();
                    req.speed = (byte) ((Integer) holder.getValue()).intValue();
                    startingSpeed = endingSpeed = ((Integer) holder.getValue()).intValue() + 1;
                    // Only the first Timeout is used; without one, execute waits one tick.
                    if (times.length == 0)
                        code = execute (req, ary);
                    else
                        code = execute (req, ary, times[0]);

                    if (code == ResultCode.NOERR) {
                        rec = (IdentityRecord)ary[0];

                        // Identity record fields are mapped to DeviceInfo as shown, and
                        // betaFirmware is taken from bit 0x80000 of typeWord.
                        info.protocolVersion = rec.formatVersion;
                        info.firmwareMajor = rec.flags;
                        info.firmwareMinor = rec.reserved;
                        info.buildNumber = rec.lengthCode;
                        info.epochSecs = rec.serial;
                        info.batteryPercent = rec.mode;
                        info.flags = rec.typeWord;
                        info.gmtOffsetSecs = rec.gmtOffsetSecs;
                        info.recordFilter = rec.recordFilter;
                        info.calibrationTimestamp = rec.calibrationTimestamp;
                        info.hardwareVersion = rec.status;
                        info.betaFirmware = (rec.typeWord & 0x80000) != 0;
                        // populate the extra product information
                        if ((rec.typeWord & 0x100000) != 0) {
                            // Bit 0x100000 of typeWord enables seven extra values read by five
                            // calls. Each value that cannot be read is stored as -1 instead of
                            // failing the whole call, so prodInfo may mix real values and -1.
                            int[] versions = new int[3];
                            ValueHolder hvals = new ValueHolder();

                            if (readVersions (versions) != ResultCode.NOERR) {
                                versions[2] = -1;
                                versions[1] = -1;
                                versions[0] = -1;
                            }
                            int vlow = readCounterLow (hvals) == ResultCode.NOERR ? ((Integer) hvals.getValue()).intValue() : -1;
                            int vmid = readCounterMid (hvals) == ResultCode.NOERR ? ((Integer) hvals.getValue()).intValue() : -1;
                            int vhigh = readCounterHigh (hvals) == ResultCode.NOERR ? ((Integer) hvals.getValue()).intValue() : -1;
                            int vtop = readCounterTop (hvals) == ResultCode.NOERR ? ((Integer) hvals.getValue()).intValue() : -1;
                            info.prodInfo.setStoreFields (versions[0], versions[1], versions[2], vlow, vmid, vhigh, vtop);
                        }

                        // hardwareSerial is set only for HW_PLUS_MFG identities; otherwise it
                        // keeps whatever the passed info already held.
                        info.serialNumber = rec.getUuidString();
                        if (rec.getType() == IdentityRecord.IdType.HW_PLUS_MFG)
                            info.hardwareSerial = rec.getUuidSecondHalfHex();

                        // From format version 13 the feature bytes come from the record's
                        // secondaryKey, cloned so the record's array is not shared, and are then
                        // normalized. Older versions derive them from the version number alone and
                        // set the loopback register to 0.
                        if (rec.formatVersion >= 13) {
                            info.pduBits = rec.secondaryKey.clone();         
                            info.loopbackRegister = rec.extraShort;  
                            normalizeInfo (info);
                        } else {
                            info.pduBits = FeatureMask.toBytes (rec.formatVersion); 
                            info.loopbackRegister = 0; 
                        }
                    }

                    // The non-extended path confirms the link with a 1008-byte read from offset 0,
                    // which readBlock performs as four pieces of 252, before it accepts the speed.
                    if (!didExtended && code == ResultCode.NOERR) {
                        code = readBlock (0, 1008, new byte [1008], false);
                    }
                    // On success, pair 6 is sent and the pass is final. On failure, the partly
                    // filled info is cleared, request 3 supplies the next speed, and pair 5
                    // selects it. A value of -1 means no speed is left, and the loop ends with the
                    // failure code.
                    if (!didExtended) {
                        if (code == ResultCode.NOERR) {
                            transport.sendPair (6, 0);
                            done = true;
                            nextSpeed = -1; 
                            didExtended = true;
                        } else {
                            done = false;
                            info.clear();
                            transport.sendRequest (3, holder);
                            nextSpeed = (Integer) holder.getValue();
                            if (nextSpeed != -1) 
                                transport.sendPair (5, nextSpeed);
                        }
                    } else {
                        done = true;
                        nextSpeed = -1; 
                    }

                    // the cache is only populated by a complete read
                    if (done && code == ResultCode.NOERR)
                        cachedInfo = info; 

                }
                else 
                    nextSpeed = -1;
            } 
        } while (!done && nextSpeed != -1);

        // Runs on every exit from the loop on the non-extended path, failures included, so the
        // value read with request 32 is always restored.
        if (restoreFlags)
            transport.sendPair (33, saveVal);

        return code;
    }


    /**
     * setDeviceClock sets the real time clock in the device with the current system
     * time.
     * @param time is the desired level of patience, in ticks, when waiting for a response.
     * @return ResultCode indicates success or failure.
     */
    public ResultCode setDeviceClock (Timeout... time) {
        Calendar cal;
        boolean stupidJava;
        ResultCode result;
        ConfigRecord rec = new ConfigRecord();
        Record[] ary = new Record[1];

        // Only years from 2011 to 2999 are sent; any other host year returns BAD_HOST_TIME without
        // contacting the device.
        cal = Calendar.getInstance();
        stupidJava = cal.get(Calendar.YEAR) >= 2011 && cal.get(Calendar.YEAR) < 3000;
        if (stupidJava) {
            rec.code = (short) cal.get(Calendar.YEAR);
            // Calendar months are zero-based, so January is sent as 0.
            rec.channel = (byte) cal.get(Calendar.MONTH);
            rec.gain = (byte) cal.get(Calendar.DAY_OF_MONTH);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one sends Sunday as 0 and
            // Saturday as 6.
            rec.offset = (byte) (cal.get(Calendar.DAY_OF_WEEK)-1);
            rec.limit = (byte) cal.get(Calendar.HOUR_OF_DAY);
            rec.timeout = (byte) cal.get(Calendar.MINUTE);
            rec.priority = (byte) cal.get(Calendar.SECOND);
            // Zone offset in seconds at the current instant, daylight saving included; a zone one
            // hour ahead of UTC in summer time gives 7200.
            rec.duration = cal.getTimeZone().getOffset (cal.getTimeInMillis()) / 1000;
            if (time.length == 0)
                result = execute (rec, ary);
            else
                result = execute (rec, ary, time[0]);
        } else {
            result = ResultCode.BAD_HOST_TIME;
        }

        return result;
    }

    /**
     * Method to exchange calibration data with the device.
     *
     * @param request is the calibration information sent to the device.
     * @param response is the place to put the returned calibration, may be null.
     * @return ResultCode indicates success or failure.
     */
    ResultCode readCalibration(ReadOptions request, ReadOptions response, Timeout... times) {
        Record[] record = new Record [1];
        CalibrationRequest write = new CalibrationRequest();
        ResultCode status;

        // Exactly 4 values are copied both ways, so request.params and response.params must each
        // hold at least 4. response may be null.
        write.operation = 0;
        // Operation 0 carries the request's kind and extra as the calibration start and end.
        write.calibration.start = request.kind;
        write.calibration.end = request.extra;
        System.arraycopy(request.params, 0, write.calibration.values, 0, 4);

        if (times.length > 0)
            status = execute (write, record, times[0]);
        else
            status = execute (write, record);

        // The reply is copied back only on NOERR and only when a response object is given; on
        // failure, response is left untouched.
        if (status == ResultCode.NOERR && response != null) {
                CalibrationRecord calRec = (CalibrationRecord) record[0];
                response.kind = calRec.calibration.start;
                response.extra = calRec.calibration.end;
                System.arraycopy (calRec.calibration.values, 0, response.params, 0, 4);
        }
        return status;
    }

    /**
     * readTimestamp reads the point in time associated with channel history.
     * @param channel whose history to look at.
     * @param time[] returns the timestamp.
     * @param channelCount [] returns the count.
     * @return ResultCode is PARAM_ERR or a failure, NOERR and timestamp when found.
     */
    ResultCode readTimestamp (int channel, long[] time, int[] channelCount) {
        ResultCode code;

        // Both output arrays must be non-null and hold at least one element; null gives PARAM_ERR
        // before anything is sent.
        if (time == null || channelCount == null)
            code = ResultCode.PARAM_ERR;
        else {
            LongRecord rec;
            Record[] ary = new Record[1];
            TimestampRequest req = new TimestampRequest();

            req.sequence = channel;
            // Fixed wait of 15 ticks; the request's sequence field carries the channel number.
            code = execute (req, ary, 15);
            if (code == ResultCode.NOERR) {
                rec = (LongRecord)ary[0];
                time[0] = rec.total;
                channelCount[0] = rec.count;
                code = ResultCode.NOERR;
            } 
        }

        return code;
    }


    /**
     * readPageBefore reads the page information for a sequence number.
     * @param sequenceNumber is the page you wish to acquire.
     * @param desired is the result. You must pass this in using an array of size one.
     * @param time is optional and presets the amount of time to wait before giving up 
     * on acquisition of the specified page.
     * @return ResultCode is the existential summary - NOERR or a failure.
     */
    ResultCode readPageBefore (long sequenceNumber, PageInfoRecord[] desired, Timeout... time) {
        ResultCode code;
        DeviceLink.TransportType m = transport.getTransportType();
        // On Modem and USBHid transports, any sequence above 1 goes through the two-step private
        // overload. That overload uses its own 15-tick waits and ignores the time argument.
        boolean subtleBand = m == DeviceLink.TransportType.Modem || m == DeviceLink.TransportType.USBHid; 

        if (subtleBand && sequenceNumber > 1) {
            code = readPageBefore (sequenceNumber, desired);
        } else {
            Record[] ary = new Record[1];
            CounterRecord req = new CounterRecord();

            req.value = sequenceNumber;
            // Without a Timeout, the wait is 15 ticks.
            if (time.length == 0)
                code = execute (req, ary, 15);
            else
                code = execute (req, ary, time[0]);

            // desired is optional; with a null or empty array the request is still sent and only
            // the ResultCode is returned.
            if (code == ResultCode.NOERR)
                if (desired != null && desired.length != 0)
                    desired[0] = (PageInfoRecord) ary[0];
        }
        return code;
    }


    /**
     * Used by readPageBefore above for Modem and USB HID transports: reads the
     * page before the requested one first; if its counter is one, a blank result
     * is returned, otherwise the requested page is read.
     */
    private ResultCode readPageBefore (long sequenceNumber, PageInfoRecord[] desired) {
        Record[] ary = new Record[1];
        CounterRecord req = new CounterRecord();
        ResultCode code;

        // For sequence 5, sequence 4 is read first, and sequence 5 is fetched only if that
        // record's counter is not 1.
        req.value = sequenceNumber - 1;
        code = execute (req, ary, 15);

        if (code == ResultCode.NOERR) {
            PageInfoRecord got = (PageInfoRecord) ary[0];
            // The blank result is the earlier record with counter, timestamp, low and high zeroed.
            // syncHistory reads a counter of 0 as nothing to transfer.
            if (got.counter == 0x01) {
                if (desired != null && desired.length != 0) {
                    got.counter = 0;
                    got.timestamp = 0L;
                    got.low = 0;
                    got.high = 0;
                    desired[0] = (PageInfoRecord) ary[0];
                }
            } else {
                req.value = sequenceNumber;
                code = execute (req, ary, 15);
                if (code == ResultCode.NOERR)
                    if (desired != null && desired.length != 0)
                        desired[0] = (PageInfoRecord) ary[0];
            }
        }

        return code;
    } 

    /**
     * SneakyThrows lets the checked SyncException escape without a throws clause, so syncHistory
     * and writeImage can propagate it from here.
     */
    @SneakyThrows
    private static void throwIfFailed (ResultCode code) {
        if (code != ResultCode.NOERR)
            throw new SyncException (code);
    }


    /**
     * Transfers history from sequence start. It reads the serial number and the header record,
     * emits epoch and GMT offset events when the header timestamp exceeds 1, then reads a chain of
     * blocks in which each reply names the next sequence. The chain stops when a block's end byte
     * is not 0xFE. Failures are thrown as SyncException.
     */
    @SneakyThrows
    void syncHistory (SyncListener sink, long start, long length, Timeout headerTimeout, Timeout blockTimeout) {
        DataBlockRecord dataRecord;
        TransferState state = new TransferState();

        // readSerialNumber retries loadDeviceInfo up to three times and gives an empty string if
        // all three fail.
        state.serialNumber = readSerialNumber();

        PageInfoRecord[] desired = new PageInfoRecord[1];
        
        throwIfFailed (readPageBefore (start, desired, new Timeout[] { headerTimeout }));
        // Header fields are reused as follows: counter is the record count, timestamp is the first
        // block sequence, and low and high are the epoch and GMT offset passed to the listener
        // below.
        state.pageCount = desired[0].counter;
        state.offset = desired[0].timestamp;
        state.pageSize = desired[0].low;
        state.firstPage = desired[0].high;

        // A zero count, which the two-step lookup also produces for a blank record, means no block
        // is read.
        if (state.pageCount != 0) {
            boolean loop = true;
            byte[] array;
            Record[] ary = new Record[1];
            BlockRequest breq = new BlockRequest();

            // length caps how many records processPage hands to the listener; see the limit
            // computed there.
            state.totalBytes = length;
            breq.sequence = state.offset;

            // The epoch event is stamped two before the header timestamp, so a header timestamp of
            // 100 gives an EpochRecord timestamp of 98. Both events report 0 percent.
            if (desired[0].timestamp > 1) {
                EpochRecord erec = new EpochRecord();

                erec.epochSeconds = desired[0].low;
                erec.timestamp = desired[0].timestamp - 2;
                sink.onEvent (erec, 0, false);
                
                GmtOffsetRecord grec = new GmtOffsetRecord();
                grec.offset = desired[0].high; 
                sink.onEvent (grec, 0, false);
            }
            while (loop) {
                // The listener gets the sequence before each block request, including a retry
                // after a speed fallback.
                sink.setTimestamp (breq.sequence);
                // Only Modem links retry. Any failure except NO_BANDS_FOUND or CANCEL asks request
                // 3 for the next speed, selects it with pair 5, records it plus one in
                // endingSpeed, and resends the channel request; if that succeeds, continue repeats
                // the same block. No speed left, a failed channel request or either excluded code
                // throws.
                if (transport.getTransportType() == DeviceLink.TransportType.Modem) {
                    ResultCode code = execute (breq, ary, blockTimeout);
                    if (code != ResultCode.NOERR) {
                        if (code != ResultCode.NO_BANDS_FOUND && code != ResultCode.CANCEL) {
                            // fall back to the next speed and retry the block
                            ValueHolder holder = new ValueHolder();

                            transport.sendRequest (3, holder);
                            int speed = (Integer) holder.getValue();
                            if (speed != -1) {
                                transport.sendPair (5, speed);
                                endingSpeed = speed + 1;
                                ChannelRequest creq = new ChannelRequest();
                                Record[] cary = new Record[1];
                                creq.command = 13;
                                creq.mode = channel.getByteCode();
                                creq.speed = (byte) speed;
                                if (execute (creq, cary) == ResultCode.NOERR)
                                    continue;
                            }
                        }
                        throw new SyncException(code);
                    }
                } else
                    executeOrThrow (breq, ary, blockTimeout);
                // Reached only after a block has arrived, so a retried block resets the listener
                // once.
                sink.reset();
                dataRecord = (DataBlockRecord) ary[0];
                // The reply's value is the sequence of the next block in the chain.
                breq.sequence = dataRecord.value;
                array = dataRecord.data;

                // Index of the byte at header length minus 5; for example, a header length of 256
                // gives 251. Records are parsed only below this index.
                int checksum = dataRecord.header.length - 4 - 1;

                processPage (state, array, checksum, sink);

                // 0xFE at that index means another block follows; any other value ends the
                // transfer.
                int lastByte = array[checksum] & 0xff;
                loop = lastByte == 0xfe;
            }

            if (state.state == StateEnums.ProtocolVersion.V1) {
            }
        }
    }

    /**
     * Parses consecutive DataRecords starting at array offset 0 and stopping below index min,
     * handing each one to the listener with a percent figure.
     */
    @SneakyThrows
    void processPage (TransferState state, byte[] array, int min, SyncListener sink) {
        int ofs;

        DataRecord record;

        state.state = StateEnums.ProtocolVersion.V1;

        if (state.bytesDone == 0 && state.pageCount != 0 && state.serialNumber.length() > 1024) {
        } 

        ofs = 0;
        int total = state.pageCount;
        // bytesDone lives in the shared state and counts records across all blocks. limit, the
        // smaller of totalBytes and pageCount, therefore bounds the whole transfer rather than one
        // block, and once it is reached later blocks deliver nothing.
        int limit = (int) Math.min (state.totalBytes, total);
        while (ofs < min && state.bytesDone < limit) {
            try {
                // An UnsupportedOperationException from the parser becomes a SyncException with
                // BAD_CONTENT, which ends syncHistory.
                record = DataRecord.parse (array, ofs);
            } catch (UnsupportedOperationException thrown) {
                throw new SyncException (ResultCode.BAD_CONTENT, thrown);
            }

            // Each record's payload size moves the offset to the start of the next record.
            ofs += record.getPayloadSize();
            state.bytesDone++;

            int pct;
            // Percent of limit, capped at 100; for example, a limit of 200 with bytesDone at 50
            // gives 25.
            if (limit != 0)
                pct = state.bytesDone * 100 / limit;
            else
                pct = 0;
            if (pct > 100)
                pct = 100;
            sink.onEvent (record, pct, false);
        }
    }


    /**
     * readBlock reads the specified block in pieces of at most 252 bytes.
     * @param start is the byte offset of the block.
     * @param count is the number of bytes to read.
     * @param result receives the data read.
     * @param fast selects the read mode sent with the request.
     * @return ResultCode indicates the success of this hopeful maneuver.
     */
    ResultCode readBlock (int start, int count, byte[] result, boolean fast) {
        ResultCode code = ResultCode.NOERR;

        // A null result gives PARAM_ERR, and a count of zero or less returns NOERR without sending
        // a request.
        if (result == null)
            code = ResultCode.PARAM_ERR;
        else {

            BlockReadRequest breq;
            Record[] ary = new Record[1];

            breq = new BlockReadRequest();
            // fast sends mode 1; otherwise mode 2 is sent.
            breq.mode = fast ? (byte) 1 : (byte) 2;
            int ofs = 0;
            while (count > 0 && code == ResultCode.NOERR) {
                breq.offset = start;
                // Pieces are at most 252 bytes. 252 does not fit a signed byte and is stored as
                // -4, so the length is read back with & 0xff. A count of 600 reads 252, 252 and 96
                // bytes at start, start+252 and start+504.
                breq.length = (byte)(count > 252 ? 252 : count);
                code = execute (breq, ary);
                if (code == ResultCode.NOERR) {
                    byte[] b;

                    BlockReadRecord rec = (BlockReadRecord) ary[0];
                    int len = breq.length & 0xff;
                    b = rec.buffer;
                    // result must hold count bytes. The first failing piece stops the loop and its
                    // code is returned, with earlier pieces already copied.
                    System.arraycopy (b, 0, result, ofs, len);
                    count -= len;
                    start += len;
                    ofs += len;
                }
            }
        }

        return code;
    }


    /**
     * readRegister can be interesting in a pinch although the response is not documented.
     * @param register identifies what it is you wish to read.
     * @param result is a one deep integer array for the response.
     * @param time optional passes in a lower timeout for the read.
     * @return ResultCode indicates failure if not NOERR.
     */
    public ResultCode readRegister (byte register, int[] result, Timeout... time) {
        Record[] ary;
        ResultCode status;

        // result needs at least one element, and it is written only on NOERR.
        if (result == null)
            status = ResultCode.PARAM_ERR;
        else {
            ary = new Record[1];
            RegisterRequest rreq = new RegisterRequest();
            rreq.register = register;
            if (time.length == 0)
                status = execute (rreq, ary);
            else
                status = execute (rreq, ary, time[0]);
            if (status == ResultCode.NOERR)
                result[0] = ((IntRecord)ary[0]).value;
        }
        return status;
    }

    /**
     * sendCommand passes a user defined command.
     * @param command is the code id associated with the function.
     * @param data is the data to send.
     * @return ResultCode indicates success or failure.
     */
    public ResultCode sendCommand (int command, int data) {
        // No result is wanted, and the wait is one tick.
        return sendCommandWithResult (command, data, null, 1);
    }

    public ResultCode sendCommandWithResult (int command, int data, int[] result, Timeout... time) {
        // Only the first Timeout is used, through its toMillis value; without one, the wait is 1.
        return sendCommandWithResult (command, data, result, time.length > 0 ? time[0].toMillis() : 1);
    }

    ResultCode sendCommandWithResult (int command, int data, int[] result, int ticks) {
        ResultCode code; 
        Record[] ary;
        ValueRequest req;

        ary = new Record[1];
        req = new ValueRequest();
        req.command = command;
        req.data = data;

        code = execute (req, ary, ticks);
        // result is optional; on NOERR its first element receives the reply's value.
        if (code == ResultCode.NOERR && result != null && result.length != 0)
            result[0] = ((ValueRecord)ary[0]).value;

        return code;
    }

    public ResultCode sendRequest (PayloadWrapper wrapper, int... times) {

        // A bare int becomes a Timeout count; with none, the count is 1.
        return sendRequest (wrapper, new Timeout (times.length != 0 ? times[0] : 1));
    }

    public ResultCode sendRequest (int type, int set, int... times) {

        // Routes to sendValue, which wraps set as a tagged item under header type.
        return sendValue (type, set, new Timeout (times.length != 0 ? times[0] : 1));
    }


    /**
     * sendRequest sends a command wrapper down to the device. In most 
     * cases you'll want to use some helper function, sendString for instance.
     * @param wrapper is the specified content.
     * @param time is the timeout.
     * @return ResultCode is NOERR on success, or some other ResultCode value on
     * failure.
     */
    public ResultCode sendRequest (PayloadWrapper wrapper, Timeout time) {
        ResultCode code;
        Record[] ary = new Record[1];
        NestedRecord req = new NestedRecord (wrapper);

        // After the exchange succeeds, the reply's word value is itself converted to a ResultCode,
        // so a status set by the device becomes the result.
        code = execute (req, ary, time);
        if (code == ResultCode.NOERR)
            code = ResultCode.fromCode (((WordValueRecord)ary[0]).value);
        return code;
    }


    ResultCode sendValue (int header, int value, Timeout time) {
        PayloadWrapper wrapper;
        // The value travels as a TaggedValueRecord inside a wrapper whose header is the given key.
        TaggedValueRecord item = new TaggedValueRecord (value);
        wrapper = new PayloadWrapper();
        wrapper.header = header;
        wrapper.item = item;

        return sendRequest (wrapper, time);
    }

    /**
     * sendString encodes a string and sends it to the device.
     * @param key is the data type value for the string.
     * @param string is the string parameter, at most 15 characters.
     * @param time ticks is the time to wait for the operation to complete.  
     * @return ResultCode is NOERR on success
     */
    public ResultCode sendString (int key, String string, Timeout... time) {
        ResultCode code;
        PayloadWrapper wrapper;
        ChunkRecord str;
        // A null string counts as longer than 15, so it gets PARAM_ERR before getBytes is reached.
        int len = string != null ? string.length() : Integer.MAX_VALUE;

        if (len > 15) {
            code = ResultCode.PARAM_ERR;
        } else {
            // getBytes uses the platform default charset, so the 15 limit counts characters, not
            // encoded bytes.
            str = new ChunkRecord (string.getBytes());
            wrapper = new PayloadWrapper();
            wrapper.header = key;
            wrapper.item = str;

            code = sendRequest (wrapper, time[0]);
        }
        return code;
    }

    ResultCode sendHostNote (long epochSecs, Timeout... time) {
        ResultCode code;
        Record[] ary = new Record[1];
        InfoRequest req = new InfoRequest();

        InfoHostNote hostNote = new InfoHostNote();
        hostNote.type = 1;
        // epochSecs is cast to int, keeping only its low 32 bits, and is passed to setSlot with 0
        // in a type-1 note.
        hostNote.setSlot ((int) epochSecs, 0);
        req.payload = hostNote;

        if (time.length > 0)
            code = execute (req, ary, time[0]);
        else
            code = execute (req, ary);

        return code;
    }

    ResultCode sendPacketHeader (PacketHeader header, Timeout... time) {
        ResultCode code;
        PacketHeaderRequest req = new PacketHeaderRequest();
        Record[] ary = new Record[1];

        // The header object is placed in the request unchanged; beyond the type check in execute,
        // the reply is not examined.
        req.alert = header;
        if (time.length > 0)
            code = execute (req, ary, time[0]);
        else
            code = execute (req, ary);
        return code;
    }

    ResultCode sendRecordHeader (RecordHeader header, Timeout... time) {
        ResultCode code;
        RecordRequest req = new RecordRequest();
        Record[] ary = new Record[1];

        // As with sendPacketHeader, only the ResultCode of the exchange is returned.
        req.goal = header;
        if (time.length > 0)
            code = execute (req, ary, time[0]);
        else
            code = execute (req, ary);
        return code;
    }

    ResultCode sendStatus (int sequence, Timeout... time) {
        StatusRecord status = new StatusRecord();
        ResultCode code;
        Record[] ary = new Record[1];
        // sequence is cast to short, keeping its low 16 bits.
        status.sequence = (short)sequence;
        if (time.length > 0)
            code = execute (status, ary, time[0]);
        else
            code = execute (status, ary);
        return code;
    }

    ResultCode sendPackedPair (PackedPair pair, Timeout... time) {
        ThresholdRecord rec = new ThresholdRecord();
        ResultCode code;
        Record[] ary = new Record[1];
        // The three fields are copied into a fresh record, so the caller's pair is not kept.
        rec.limits.first = pair.first;
        rec.limits.second = pair.second;
        rec.limits.tag = pair.tag;
        if (time.length > 0)
            code = execute (rec, ary, time[0]);
        else
            code = execute (rec, ary);
        return code;
    }

    ResultCode sendAlarms (AlarmList list, Timeout... times) {
        ResultCode code;
        ThresholdTableRecord rec = new ThresholdTableRecord();
        Record[] ary = new Record[1];
        int max = 0;
        int len;

        // Walks the list until its end or the first null entry; only every-day schedules of type 1
        // produce a table entry.
        for (int ix = 0; ix < list.size(); ++ix) {
            Schedule sched = list.get(ix);

            if (sched == null)
                break;

            if (sched.everyDay && sched.getType() == 1) {
                // Length in minutes from start to stop, wrapping past midnight: a start of 1380
                // (23:00) and a stop of 60 give -1320, plus 1440, which is 120.
                len = sched.stopTimeMins - sched.dayRule.timeMins;
                if (len < 0)
                    len += 24 * 60;

                rec.entries[max] = new PackedPair();
                rec.entries[max].tag = (byte)sched.dayMask;
                rec.entries[max].first = len;
                rec.entries[max].second = sched.stopTimeMins;
                ++max;
            }
        }

        if (times.length > 0)
            code = execute (rec, ary, times[0]);
        else
            code = execute (rec, ary);

        // If the table request fails, a single pair is sent instead: the first entry, or an empty
        // pair when no schedule qualified. Its result replaces the first failure, and it uses the
        // default one-tick wait.
        if (code != ResultCode.NOERR) {
            if (rec.entries[0] != null)
                code = sendPackedPair (rec.entries[0]);
            else 
                code = sendPackedPair (new PackedPair());
        }
        return code;
    }

    ResultCode sendWindow (NapWindow win, Timeout... times) {
        ResultCode code;
        WindowRequest req = new WindowRequest();
        Record[] ary = new Record[1];

        // Only the window's start and end are copied into the request.
        req.window.start = win.start;
        req.window.end = win.end;
        if (times.length > 0)
            code = execute (req, ary, times[0]);
        else
            code = execute (req, ary);

        return code;
    }

    ResultCode sendBins (int channel, ActivityEngine binBag, Timeout... times) {
        ResultCode code;
        Record[] ary;
        BinRequest req;
        boolean full;
        // len bins are followed by one closing entry, so the loop runs until ix reaches len + 1.
        int len = binBag.getBinCount();
        int size = 0;
        int expect = 0;
        int ix = 0;
        CalibrationEntry bin;

        ary = new Record [1];
        req = new BinRequest();
        req.channel = channel;

        while (ix < len + 1) {
            if (ix < len) {
                bin = binBag.getRecord (ix);
                // A bin's size is the sum of its cadence, distance and calorie fields.
                size = bin.minCadence() + bin.distancePerStep() + bin.caloriesPerStep();
                expect += size;
            } else {
                // closing entry carries the total and the bin count
                bin = new CadenceRow ((byte)0xff, (short)expect, (byte)0, (byte)len);
            }
            // add returning false means the request is full and the entry was not taken.
            full = !req.add (bin);
            // an entry that did not fit is sent again in the next request
            if (full && ix < len)
                expect -= size; 

            // A bin that fit moves on to the next index. A full request, or the closing entry,
            // sends the current request; after a full send ix is not advanced, so the rejected bin
            // starts the new request. Three bins of sizes 4, 5 and 6 give a closing entry with
            // total 15 and count 3.
            if (!full && ix < len)
                ++ix;
            else {
                // Without a Timeout, each request waits one tick.
                if (times.length > 0)
                    code = execute (req, ary, times[0]);
                else
                    code = execute (req, ary, 1);
                // Returns the first failure, or the result of the request that carried the
                // closing entry.
                if (code != ResultCode.NOERR || (ix >= len && !full))
                    return code;
                req = new BinRequest();
            }
        }

        return ResultCode.NOERR;
    }

    ResultCode readSlots (BufferState state, Timeout... times) {
        SlotListRequest req;
        boolean loop = true;
        Record[] ary;
        EntryListRecord list;
        boolean odd;
        ResultCode code = ResultCode.NOERR;

        if (state == null)
            code = ResultCode.PARAM_ERR;
        else {
            req = new SlotListRequest();
            ary = new Record[1];

            // The same request object is sent on each pass. Its index advances once per stored
            // row, so each request carries the next slot index.
            while (loop) {
                if (times.length > 0)
                    code = execute (req, ary, times[0]);
                else
                    code = execute (req, ary);
                if (code == ResultCode.NOERR) {
                    list = (EntryListRecord) ary[0];
                    int ix = 0;
                    odd = true;
                    while (odd) {
                        // count is taken from each reply. Rows are read until getEntry returns
                        // null, and each is stored at state.slots[index] with received
                        // incremented, so slots must be large enough for every row.
                        state.count = list.count;
                        CadenceRow row = list.getEntry (ix++);
                        odd = row != null;
                        if (odd) {
                            state.slots[req.index++] = row;
                            state.received++;
                        }
                    }
                } else {
                    // a NAK with code 2 ends the list
                    if (code == ResultCode.NAK && ((NakRecord) ary[0]).code == (byte) 2)
                        code = ResultCode.NOERR;
                    // Any failure, including the accepted NAK, ends the loop; the list has no
                    // other end condition.
                    loop = false;
                }
            }
        }

        return code;
    }

    ResultCode sendLocation (double latitude, double longitude, double altitude, Timeout... times) {
        ResultCode code;
        Record[] ary = new Record[1];
        InfoRequest preq = new InfoRequest();
        InfoLocationFix record = new InfoLocationFix();
        preq.payload = record;
        int ilat, ilong, ialti;

        // Coordinates are sent in hundredths of a degree, rounded half away from zero and kept as
        // the low 16 bits: 12.345 gives 1235, and -12.345 gives -1235, stored as 64301.
        if (Math.abs(latitude) <= 90 && Math.abs(longitude) <= 360) {
            ilat = (int) (latitude * 100 + (latitude > 0 ? 0.5 : -0.5)) & 0xffff;
            ilong = (int) (longitude * 100 + (longitude > 0 ? 0.5 : -0.5)) & 0xffff;
            // Altitude is sent in tens of metres, clamped to 0 through 255: 1234.5 m gives 123,
            // and any negative altitude gives 0.
            ialti = (int) (Math.max (Math.min (altitude / 10.0, 255.0), 0.0)) & 0xFF;
        } else {
            // Out-of-range coordinates send the values 65535, 65535 and 255 instead of a fix.
            ilat = 65535;
            ilong = 65535;
            ialti = 255;
        }

        record.latitude = ilat;
        record.longitude = ilong;
        record.altitude = ialti;
        if (times.length == 0)
            code = execute (preq, ary);
        else
            code = execute (preq, ary, times[0]);

        return code;
    }

    ResultCode sendSummary (IntQuad agil, Timeout... times) {
        Record[] ary = new Record[1];
        ResultCode code;
        SummaryRequest req = new SummaryRequest();
        // The IntQuad is attached to the request unchanged.
        req.summary = agil;

        if (times.length == 0)
            code = execute (req, ary);
        else
            code = execute (req, ary, times[0]);

        if (code != ResultCode.NOERR) {
        }

        return code;
    }

    ResultCode sendSessionState (DstTransition state, Timeout... times) {
        ResultCode code;
        Record[] ary = new Record[1];
        RestrictionRequest req = new RestrictionRequest();
        // Copies status, progress and finished from the transition into the request.
        req.status = state.status;
        req.progress = state.progress;
        req.finished = state.finished;

        if (times.length == 0)
            code = execute (req, ary);
        else
            code = execute (req, ary, times[0]);

        if (code != ResultCode.NOERR) {
        }

        return code;
    }


    /**
     * sendRaw sends a raw message and throws if it fails.
     * @param code is the message type.
     * @param payload is the data to send.
     */
    void sendRaw (int code, byte[] payload) {
        Record[] ary = new Record[1];
        RawRequest req = new RawRequest (code, payload);

        // A default Timeout waits one tick, and a failure is thrown as SyncException rather than
        // returned.
        executeOrThrow (req, ary, new Timeout());
    }


    /**
     * exchangeRaw gives direct access to the underlying transport.
     * @param messageType is the message type.
     * @param payload is the data to send.
     * @param response is the space into which to write received data.
     * @param tinyLength is a returned placeholder for the amount of data actually sent back.
     * @return ResultCode is the resolution of the operation - NOERR and other friends.
     */
    public ResultCode exchangeRaw (int messageType, byte[] payload, byte[] response, byte[] tinyLength) {
        // Default wait of 120 ticks.
        return exchangeRaw (messageType, payload, response, tinyLength, 120);
    }

    ResultCode exchangeRaw (int messageType, byte[] payload, byte[] response, byte[] tinyLength, int pSize) {
        ResultCode code;
        ExchangeRequest req;
        TokenRecord trec;
        Record[] ary;

        // A null or empty response or length buffer gives PARAM_ERR before anything is sent.
        if (response == null)
            code = ResultCode.PARAM_ERR;
        else if (tinyLength == null)
            code = ResultCode.PARAM_ERR;
        else {
            req = new ExchangeRequest();
            ary = new Record[1];

            if (response == null || response.length == 0 || tinyLength == null || tinyLength.length == 0)
                code = ResultCode.PARAM_ERR;
            else {
                req.messageType = messageType;
                // A null payload is sent with length 0. Otherwise the payload is copied into the
                // request's own buffer, which must be at least as long.
                req.header.length = payload != null ? payload.length : 0;
                if (payload != null)
                    System.arraycopy (payload, 0, req.payload, 0, payload.length);

                code = execute (req, ary, pSize);
                if (code == ResultCode.NOERR) {
                    trec = (TokenRecord) ary[0];
                    // Copies the smallest of the reply's header length, its token array length and
                    // the response buffer length; a reply header of 12 into an 8-byte response
                    // copies 8. The count is stored in a byte, so a value above 127 reads back
                    // negative unless masked.
                    int received = Math.max (0, Math.min (trec.header.length, Math.min (trec.token.length, response.length)));
                    System.arraycopy (trec.token, 0, response, 0, received);
                    tinyLength[0] = (byte) received;
                } else
                    tinyLength[0] = 0;
            }
        }

        return code;
    }

    /**
     * Sends four zero bytes under message type code and reads up to eight bytes back. A zero first
     * byte gives UN_INIT_ERR. Otherwise, size 1 yields byte 1 as 0 to 255, and size 2 yields the
     * little-endian short at bytes 1 and 2; any other size returns NOERR without setting result.
     */
    private ResultCode readCounter (int code, int size, ValueHolder result) {
        ResultCode status;
        byte[] rbuf = new byte[8];
        byte[] dreck = new byte[] { 0x00, 0x00, 0x00, 0x00 };
        byte[] retSize = new byte[1];

        // The length buffer holds 8 on entry; exchangeRaw overwrites it with the count actually
        // copied.
        retSize[0] = (byte)rbuf.length;
        status = exchangeRaw (code, dreck, rbuf, retSize);
        if (status == ResultCode.NOERR) {
            if (rbuf[0] == 0)
                status = ResultCode.UN_INIT_ERR;
            else {
                if (size == 1)
                    result.setValue (Integer.valueOf (rbuf[1] & 0xff));
                else if (size == 2)
                    result.setValue (Integer.valueOf (ByteUtil.readShortLE(rbuf, 1)));
                status = ResultCode.NOERR;
            }
        }
        return status;
    }


    /**
     * Reads three little-endian shorts from bytes 1, 3 and 5 of a type-10 reply and stores them in
     * reverse order: versions[0] gets the one at byte 5 and versions[2] the one at byte 1.
     * versions needs three elements and is written only on success; a zero first byte gives
     * UN_INIT_ERR.
     */
    public ResultCode readVersions (int[] versions) {
        ResultCode status;
        byte[] rbuf = new byte[8];
        byte[] dreck = new byte[] { 0x00, 0x00, 0x00, 0x00 };
        byte[] retSize = new byte[1];

        retSize[0] = (byte)rbuf.length;
        status = exchangeRaw (10, dreck, rbuf, retSize);
        if (status == ResultCode.NOERR) {
            if (rbuf[0] == 0)
                status = ResultCode.UN_INIT_ERR;
            else {
                int shadow = ByteUtil.readShortLE(rbuf, 1);
                int flash = ByteUtil.readShortLE(rbuf, 3);
                int loader = ByteUtil.readShortLE(rbuf, 5);
                versions[0] = loader;
                versions[1] = flash;
                versions[2] = shadow;
                status = ResultCode.NOERR;
            }
        }
        return status;
    }


        
    /**
     * The four counter readers differ only in message type and width: types 9, 11 and 12 read two
     * bytes and type 8 reads one. loadDeviceInfo calls all four.
     */
    public ResultCode readCounterLow (ValueHolder result) {

        return readCounter (9, 2, result);
    }

    public ResultCode readCounterMid (ValueHolder result) {

        return readCounter (8, 1, result);
    }

    public ResultCode readCounterHigh (ValueHolder result) {

        return readCounter (11, 2, result);
    }

    public ResultCode readCounterTop (ValueHolder result) {

        return readCounter (12, 2, result);
    }

    /**
     * Loads device info, from the cache when it holds a complete read, and throws SyncException on
     * failure instead of returning a code.
     */
    @SneakyThrows
    public int getHardwareVersion () {
        ResultCode code;
        DeviceInfo info = new DeviceInfo();

        // new Timeout() means a count of 1.
        code = loadDeviceInfo (info, new Timeout());
        if (code != ResultCode.NOERR)
            throw new SyncException (code);

        return info.hardwareVersion;
    }


    /**
     * Builds a FeatureMask from the loaded protocol version and feature bytes, throwing
     * SyncException when the info cannot be loaded.
     */
    @SneakyThrows
    public FeatureMask getBandIdentity () {
        ResultCode code;
        FeatureMask result;
        DeviceInfo pkt = new DeviceInfo();

        code = loadDeviceInfo (pkt, new Timeout());
        if (code == ResultCode.NOERR)
            result = new FeatureMask (pkt.protocolVersion, pkt.pduBits);
        else
            throw new SyncException (code);

        return result;
    }



    /**
     * Tries loadDeviceInfo up to three times with the cache allowed. It returns a copy of the
     * first serial number read successfully, or an empty string if all three attempts fail.
     */
    public final String readSerialNumber (Timeout... times) {
        String result;
        DeviceInfo info = new DeviceInfo();

        if (loadDeviceInfo (info, times) == ResultCode.NOERR)
            result = new String (info.serialNumber);
        else if (loadDeviceInfo (info, times) == ResultCode.NOERR)
            result = new String (info.serialNumber);
        else if (loadDeviceInfo (info, times) == ResultCode.NOERR)
            result = new String (info.serialNumber);
        else
            result = new String();

        return result;
    }

    /**
     * Asks the transport for command 20. On NOERR the returned BandStats receives this object's
     * speed values; otherwise null is returned.
     */
    BandStats readBandStats () {
        BandStats result;
        Object[] values = new Object[1];
        ErrorCode code;

        code = transport.sendCommand (20, values);

        if (code == ErrorCode.NOERR)
            result = (BandStats) values[0];
        else
            result = null;

        if (result != null) {
            result.startingSpeed = startingSpeed;
            result.endingSpeed = endingSpeed;
        }

        return result;
    }

    void cancel () {
        // Only the first call sets the flag, and it releases the transport if a connection is
        // suspended. The next execute or getStatus acts on the flag.
        if (!cancelled) {
            cancelled = true;
            if (suspended)
                transport.release();
        }
    }

    private void resetCancel () {
        // nothing.
    }

    /**
     * Each store call sends a StoreRequest with its operation number and turns a non-zero kind in
     * the TimestampRecord reply into its own failure code: 1 set, 2 open, 3 reset, 4 tell, 5 seek,
     * 6 close, 7 activate.
     */
    public ResultCode setStore (int selection, Timeout time) {
        ResultCode code = ResultCode.NOERR;
        StoreRequest request = new StoreRequest();
        Record[] response = new Record[1];
        TimestampRecord ts;

        request.operation = 1; 
        // selection is cast to byte, keeping its low 8 bits.
        request.selection = (byte)selection;
        code = execute (request, response, time);
        if (code == ResultCode.NOERR) {
            ts = (TimestampRecord) response[0];
            if (ts.kind != 0)
                code = ResultCode.FPBOOT_STORE_SET_FAIL;
        }
        return code;
    }

    public ResultCode openStore (Timeout time) {
        ResultCode code = ResultCode.NOERR;
        StoreRequest request = new StoreRequest();
        Record[] response = new Record[1];
        TimestampRecord ts;

        request.operation = 2; 
        code = execute (request, response, time);
        if (code == ResultCode.NOERR) {
            ts = (TimestampRecord) response[0];
            if (ts.kind != 0)
                code = ResultCode.FPBOOT_STORE_OPEN_FAIL;
        }
        return code;
    }

    public ResultCode resetStore (Timeout time) {
        ResultCode code = ResultCode.NOERR;
        StoreRequest request = new StoreRequest();
        Record[] response = new Record[1];
        TimestampRecord ts;

        request.operation = 3; 
        code = execute (request, response, time);
        if (code == ResultCode.NOERR) {
            ts = (TimestampRecord) response[0];
            if (ts.kind != 0)
                code = ResultCode.FPBOOT_STORE_RESET_FAIL;
        }
        return code;
    }

    /**
     * Reports startTime, endTime and the low 16 bits of count from the reply through the three
     * holders. Any holder may be null and is then skipped, and none is written when the reply kind
     * is non-zero.
     */
    public ResultCode tellStore (ValueHolder current, ValueHolder limit, ValueHolder sectorSize, Timeout time) {
        ResultCode code = ResultCode.NOERR;
        StoreRequest request = new StoreRequest();
        Record[] response = new Record[1];
        TimestampRecord ts;

        request.operation = 4;
        code = execute (request, response, time);
        if (code == ResultCode.NOERR) {
            ts = (TimestampRecord) response[0];
            if (ts.kind != 0)
                code = ResultCode.FPBOOT_STORE_TELL_FAIL;
            else {
                if (current != null)
                    current.setValue (Integer.valueOf (ts.startTime));
                if (limit != null)
                    limit.setValue (Integer.valueOf (ts.endTime));
                if (sectorSize != null)
                    sectorSize.setValue (Integer.valueOf (ts.count & 0xffff));
            }
        }
        return code;
    }


    /**
     * Sends operation 5 with the selection code and location; writeImage calls it with code 0
     * before the first write.
     */
    public ResultCode seekStore (int code, int location, Timeout time) {
        ResultCode status;
        StoreRequest request = new StoreRequest();
        Record[] response = new Record[1];
        TimestampRecord ts;

        request.operation = 5; 
        request.selection = (byte)code;
        request.location = location;
        status = execute (request, response, time);
        if (status == ResultCode.NOERR) {
            ts = (TimestampRecord) response[0];
            if (ts.kind != 0)
                status = ResultCode.FPBOOT_STORE_SEEK_FAIL;
        }
        return status;
    }


    /**
     * Reads size bytes into payload from offset 0, in pieces of at most 251. A failed request or a
     * non-zero reply kind stops the loop, with earlier pieces already copied. A size of 0 or less
     * sends nothing and returns NOERR.
     */
    public ResultCode readStore(int size, byte[] payload, Timeout time) {
        ResultCode code = ResultCode.NOERR;
        StoreReadRequest request = new StoreReadRequest(); 
        Record[] response = new Record[1];
        LargeBufferRecord buffer;
        int ofs = 0;
        int avail;

        while (size > 0) {
            request.length = size > 251 ? (byte) 251 : (byte) size;
            code = execute (request, response, time);
            if (code != ResultCode.NOERR)
                break;
            buffer = (LargeBufferRecord) response[0];
            if (buffer.kind != 0x00) {
                code = ResultCode.FPBOOT_STORE_SEEK_FAIL;
                break;
            }
            avail = request.length & 0xff;
            System.arraycopy (buffer.data, 0, payload, ofs, avail);
            size -= avail;
            ofs += avail;
        }
        return code;
    }


    /**
     * Operation 6; a non-zero reply kind gives FPBOOT_STORE_CLOSE_FAIL.
     */
    public ResultCode closeStore(Timeout time) {
        ResultCode code = ResultCode.NOERR;
        StoreRequest request = new StoreRequest(); 
        Record[] response = new Record[1];
        TimestampRecord ts;

        request.operation = 6;
        code = execute (request, response, time);
        if (code == ResultCode.NOERR) {
            ts = (TimestampRecord) response[0];
            if (ts.kind != 0)
                code = ResultCode.FPBOOT_STORE_CLOSE_FAIL;
        }

        return code;
    }


    /**
     * Method to write an image section to the store, in pieces of at most 249 bytes.
     * @param image is a FirmwareImage object containing the new target image.
     * @param offset is the write start location from the beginning of the image.
     * @param size is the number of bytes to write starting at the start address.
     * @param progress is a progress tracking object.
     * @param deadline is maximum seconds this call will tolerate before giving up, 0 for none.
     * @param timedOut if this optional parameter is not null, the contained value is loaded
     * with true if all of the requested bytes were written.
     * @param time is the timeout for each request.
     * @return ResultCode indicating result - NOERR means no error occurred.
     */
    public ResultCode writeImage (FirmwareImage image, int offset, int size, 
                                  ProgressTracker.ProgressListener progress, int deadline, 
                                  ValueHolder timedOut, Timeout time) {
        ResultCode status = ResultCode.NOERR;

        try {
            long end;
            int trip;
            // timedOut starts false and becomes true only if every requested byte is written
            // before the deadline. It stays false if an exception ends the loop.
            if (timedOut != null)
                timedOut.setValue(Boolean.valueOf(false));

            // The deadline in seconds becomes a nanoTime limit, so 30 means 30,000,000,000 ns from
            // now; 0 means no limit.
            end = deadline != 0 ? System.nanoTime() + deadline * 1000000000L : Long.MAX_VALUE;

            byte[] payload = image.buildImage();
            long length = payload.length;

            if (length == 0)
                throw new SyncException (ResultCode.DFU_FP_PACKAGE_INCOMPLETE);

            // Offset and size are clamped to the image. For a 1000-byte image, offset 1200 becomes
            // 999 and a size of 10 then becomes 1; offset 990 with size 50 becomes size 10.
            if (offset >= length)
                offset = (int) (length - 1);
            if (offset + size > length)
                size = (int) (length - offset);

            // ptr keeps the starting offset while offset advances with each piece; the first-piece
            // retry below depends on ptr.
            long ptr = offset;
            int percentComplete = 0;

            if (progress != null) {
                percentComplete = (int) (100L * ptr / length);
                progress.onProgress(percentComplete);
            }

            // The store is positioned once, with selection 0, before the first piece is written.
            throwIfFailed (seekStore (0, offset, time));

            StoreWriteRequest request = new StoreWriteRequest();
            Record[] result = new Record[1];

            int needed = size;
            // The deadline is checked before each piece, so a piece already sent is finished.
            // Pieces are at most 249 bytes, and the rest of the 252-byte buffer is zeroed.
            while (needed != 0 && System.nanoTime() < end) {
                trip = Math.min (needed, 249);
                System.arraycopy (payload, offset, request.data, 0, trip);
                for (int ix = trip; ix < 252; ix++)
                    request.data[ix] = 0x00;
                request.header.length = trip;
                // offset advances before the send, so it already points past this piece when
                // progress is computed.
                offset += trip;

                executeOrThrow (request, result, time);

                FlagRecord rec = (FlagRecord) result[0];
                if (rec.flag != 0x00) {
                    // a failure on the very first piece is retried once after a store reset
                    if (ptr == 0 && needed == size) {
                        // After the reset, the same piece is resent without a new seek; a second
                        // non-zero flag fails the write.
                        throwIfFailed (resetStore (new Timeout()));

                        executeOrThrow (request, result, time);
                        rec = (FlagRecord) result[0];
                    }

                    if (rec.flag != 0x00)
                        throw new SyncException (ResultCode.FPBOOT_WRITE_DATA_FAIL);
                }

                needed -= trip;
                if (progress != null) {
                    // Progress is offset over the image length and is reported only when the whole
                    // percent changes; offset 500 of 1000 gives 50.
                    int percent = (int) (offset * 100 / length);
                    if (percent != percentComplete) {
                        percentComplete = percent;
                        progress.onProgress(percentComplete);
                    }
                }
            }

            if (timedOut != null)
                timedOut.setValue (Boolean.valueOf(needed == 0));
                
        } catch (SyncException thrown) {
            // A SyncException raised inside the try, whether from the seek, the reset, execute or
            // a bad flag, becomes the returned code.
            status = thrown.error;
        }

        return status;
    }


    /**
     * Method to activate the written image.
     * @return ResultCode specifying NOERR on okay, and other friends on the converse.
     */
    public ResultCode activateImage(Timeout time) {
        ResultCode code = ResultCode.NOERR;
        StoreRequest request = new StoreRequest();
        Record[] response = new Record[1];
        TimestampRecord ts;


        // Operation 7; a non-zero reply kind gives FPBOOT_ACTIVATE_FAIL.
        request.operation = 7;
        code = execute (request, response, time);

        if (code == ResultCode.NOERR) {
            ts = (TimestampRecord) response[0];
            if (ts.kind != 0)
                code = ResultCode.FPBOOT_ACTIVATE_FAIL;
        }

        return code;
    }
    

    /**
     * execute sends the request and checks the kind of the reply.
     * @param req is a request object.
     * @param ary is a place to put the reply Record object.
     * @return ResultCode is NOERR if all went well, or that part which did not.
     */
    private ResultCode execute (Record req, Record[] ary) {

        // Default wait of one tick.
        return execute (req, ary, 1);
    }

    private ResultCode execute (Record req, Record[] ary, Timeout time) {

        return execute (req, ary, time.toMillis());
    }

    /**
     * Central exchange. A pending cancel is consumed and returned as CANCEL without sending.
     * Otherwise openStream fills ary[0]: a reply of type -1 is a NAK whose code goes to
     * lastErrorCode, and a reply whose type with bit 0x80 cleared differs from the request's type
     * gives BAD_RSP. So a request of type 0x21 accepts a reply of 0x21 or 0xA1.
     */
    private ResultCode execute (Record req, Record[] ary, int time) {
        ResultCode code;

        lastErrorCode = 0;
        if (cancelled) {
            code = ResultCode.CANCEL;
            cancelled = false;
            resetCancel();
        } else {
            code = ResultCode.fromCode(transport.openStream (req, ary, time).getCode());
            if (code == ResultCode.NOERR) {
                if (!cancelled && code != ResultCode.CANCEL) {
                    // Type -1 is a NAK, and its code is kept in lastErrorCode.
                    if (ary[0].header.type == -1) {
                        code = ResultCode.NAK;
                        lastErrorCode = ((NakRecord) ary[0]).code & 0xff;
                    } else if (req.header.type != (ary[0].header.type & 0x7f)) {
                        code = ResultCode.BAD_RSP;
                    } else
                        code = ResultCode.NOERR;
                } else {
                    // A cancel during the exchange overrides a good reply, clears the flag and
                    // releases a suspended transport.
                    code = ResultCode.CANCEL;
                    cancelled = false;
                    if (suspended)
                        transport.release();
                }
            }
        }
        if (code != ResultCode.NOERR && code != ResultCode.NAK && code != ResultCode.BAD_RSP
                && code == ResultCode.CANCEL) {
        }

        return code;
    }

    private void executeOrThrow (Record request, Record[] response, Timeout timeout) {
        ResultCode code;

        // Same as execute with the Timeout's value, but any result other than NOERR, NAK included,
        // is thrown.
        code = execute (request, response, timeout.toMillis());
        throwIfFailed (code);
    }

    // clears the upper feature bits reported by hardware 14 with firmware 4.0 builds before 32
    private static void normalizeInfo (DeviceInfo info) {

        // pduBits must have at least five bytes here. Bit 7 of byte 4 is cleared and every later
        // byte is zeroed.
        if (info.hardwareVersion==14 && info.firmwareMajor==4 && info.firmwareMinor==0 && info.buildNumber < 32) {
            info.pduBits[4] &= 127;
            for (int kx = 5; kx < info.pduBits.length; ++kx)
                info.pduBits[kx] = (byte)0;
        }
    }

    /**
     * Mutable progress shared by syncHistory and processPage for one transfer. A fresh instance
     * per call means bytesDone counts from zero.
     */
    private static class TransferState {
        long totalBytes;
        /**
         * Records delivered so far, counted across all blocks of the transfer.
         */
        int bytesDone;
        int pageCount;
        int pageSize;
        int firstPage;
        long offset;
        String serialNumber; // local cache while receiving data
        StateEnums.ProtocolVersion state;

        TransferState () {
            state = StateEnums.ProtocolVersion.V1;
        }
    }


    /**
     * Fixed set of channel modes 0 to 6. The private constructor keeps the set closed, and
     * getByteCode gives the value sent in ChannelRequest.mode.
     */
    public static class Mode {
        private final int code;
        private Mode (int code) { this.code = code; }
        public byte getByteCode () { return (byte) code; } 

        public static final Mode NONE = new Mode (0);
        public static final Mode ONE = new Mode (1);
        public static final Mode TWO = new Mode (2);
        public static final Mode THREE = new Mode (3);
        public static final Mode FOUR = new Mode (4);
        public static final Mode FIVE = new Mode (5);
        public static final Mode SIX = new Mode (6);
    }


    /**
     * Values decoded from the identity record by loadDeviceInfo. A protocolVersion of 0 means not
     * loaded, which also keeps an object out of the cache path.
     */
    public static class DeviceInfo {
        public byte protocolVersion;
        public byte firmwareMajor;
        public byte firmwareMinor;
        public short buildNumber;
        public int epochSecs;
        public String serialNumber;
        public byte batteryPercent;
        public int flags;
        public int gmtOffsetSecs;
        public int recordFilter;
        public int calibrationTimestamp;
        public short loopbackRegister;
        public byte hardwareVersion;
        public boolean betaFirmware;
        public String hardwareSerial;
        public byte[] pduBits;
        public DeviceProfile prodInfo = new DeviceProfile();

        /**
         * Copies every field; pduBits is cloned, but prodInfo is shared with the source.
         */
        void copyFrom (DeviceInfo info) {
            protocolVersion = info.protocolVersion;
            firmwareMajor = info.firmwareMajor;
            buildNumber = info.buildNumber;
            epochSecs = info.epochSecs;
            serialNumber = info.serialNumber;
            firmwareMinor = info.firmwareMinor;
            batteryPercent = info.batteryPercent;
            flags = info.flags;
            gmtOffsetSecs = info.gmtOffsetSecs;
            recordFilter = info.recordFilter;
            calibrationTimestamp = info.calibrationTimestamp;
            loopbackRegister = info.loopbackRegister;
            hardwareVersion = info.hardwareVersion;
            betaFirmware = info.betaFirmware;
            pduBits = info.pduBits.clone(); 
            hardwareSerial = info.hardwareSerial;
            prodInfo = info.prodInfo;
        }

        public boolean hasProtocol () {
            return (protocolVersion != 0);
        }

        void clear () {
            // The chained assignments zero protocolVersion, firmwareMajor, buildNumber and
            // epochSecs together; strings become empty and pduBits becomes null.
            protocolVersion = firmwareMajor = (byte) (buildNumber = (short) (epochSecs = 0));
            serialNumber = ""; 
            firmwareMinor = batteryPercent = (byte) (flags = 0);
            gmtOffsetSecs = 0;
            recordFilter = 0;
            calibrationTimestamp = loopbackRegister = 0;
            hardwareVersion = 0;
            betaFirmware = false; 
            pduBits = null;
            hardwareSerial = "";
            prodInfo = new DeviceProfile();
        }

        /**
         * Joins major, minor and build with dots, so 4, 0 and 31 give 4.0.31. The fields are
         * signed, so a value above 127 prints as negative.
         */
        public String getVersionString () {
            StringBuilder sb = new StringBuilder ();
            sb.append ((int) firmwareMajor).append ('.').append ((int) firmwareMinor).append ('.');
            sb.append ((int) buildNumber);

            return sb.toString();
        }

        @Override
        public String toString () {
            StringBuilder sb = new StringBuilder();

            sb.append (super.toString()).append (" with:");
            sb.append ("\n\tdeviceProtocolVersion = ").append (protocolVersion);
            sb.append ("\n\tfirmwareVersionMajor = ").append (firmwareMajor);
            sb.append ("\n\tfirmwareBuildNumber = ").append (buildNumber);
            sb.append ("\n\tdeviceTimeEpochSecs = ").append (epochSecs);
            sb.append ("\n\tdeviceSerialNumber = ").append (serialNumber);
            sb.append ("\n\tfirmwareVersionMinor = ").append (firmwareMinor);
            sb.append ("\n\tbatteryChargePercent = ").append (batteryPercent);
            sb.append ("\n\tflags = 0x").append (Integer.toHexString(flags).toUpperCase());
            sb.append ("\n\toffsetFromGmtSecs = ").append (gmtOffsetSecs);
            sb.append ("\n\trecordFilter = ").append (recordFilter);
            sb.append ("\n\tcalibrationTimeStampUtc = ").append (calibrationTimestamp);
            sb.append ("\n\tpersistentLoopbackRegister = ").append (loopbackRegister);
            sb.append ("\n\tbandHardwareVersion = ").append (hardwareVersion);
            sb.append ("\n\tbetaFirmware = ").append (betaFirmware);
            sb.append ("\n\tpduBits = "); 
            // A null pduBits prints as the word null.
            if (pduBits != null)
                sb.append (ByteUtil.toHex (pduBits));
            else
                sb.append (pduBits);
            sb.append ("\n\thardwareSerialNumber = ").append (hardwareSerial);
            sb.append ("\n\tprodInfo = ").append (prodInfo);
            sb.append ("\n");

            return sb.toString();
        }
    }


    /**
     * Tick count plus a scale factor shared by all instances; toMillis returns count times scale.
     */
    public static class Timeout {
        private static double scale;
        private int count;

        /**
         * With no argument, the count is 1; only the first argument is used.
         */
        public Timeout (int... times) {
            if (times.length != 0)
                count = times[0];
            else
                count = 1;
            scale = 1.0D;
        }

        public int toMillis () { 
            // The product is truncated toward zero, so a count of 15 at scale 1.5 gives 22.
            return (int) (count * scale);
        }

        public static void setScale (double newScale) {
            scale = newScale;
        }
    }
}
