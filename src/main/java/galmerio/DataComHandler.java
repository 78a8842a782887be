/*
 * Answers request PDUs from a connected host by switching on the header type. Most types reply
 * with exactly one record, or with a NAK whose byte code gives the failure, through the caller's
 * ResponseSink. Handlers share the preference store and the singletons for record storage, motion,
 * alarms and registers. Settings such as goals, alerts, alarms and naps are kept as info records
 * only when the owning component accepts them. Record download is split across types 6, 7 and 11:
 * seek to a time, advance to an id, then page records out in packed blocks.
 */
package galmerio;

import com.telnonex.support.Logger;
import com.telnonex.support.PreferenceStore;

class DataComHandler {
    private static DataComHandler instance;
    private static final Logger log = Logger.forClass(DataComHandler.class);

    private DataComHandler() {}

    /**
     * Creates the instance at most once, so repeated init or getInstance calls reuse it.
     */
    private static synchronized DataComHandler createInstance() {
        if (instance == null) {
            instance = new DataComHandler();
        }
        return instance;
    }

    /**
     * Creates the singleton early, so a later getInstance finds it already set.
     */
    public static void init() {
        log.debug("OLAF DEBUG Datacom" + "::" + "init()");
        createInstance();
    }

    public static DataComHandler getInstance() {
        return instance == null ? createInstance() : instance;
    }

    /**
     * Hands each entry to MotionTask in index order, starting at 0, until getEntry returns null.
     * It stops at the first rejected entry, and entries before it have already been handed on. A
     * request with no entries gives true.
     */
    private boolean storeCalEntries(CalTableRequest request) {
        boolean ok = true;

        int i = 0;
        while (true) {
            PacketHeader2 header = request.getEntry(i);
            if (header == null) break;

            ok = MotionTask.getInstance().handleRequest(header.getFlags(), header.getLength(), header.getSequence(), header.getChecksum(), request.time);
            if (!ok) break;
            ++i;
        }
        return ok;
    }

    /**
     * Collects motion points from index upward until addEntry reports no more room or a later
     * getMotionPoint throws. If the first lookup or an addEntry throws, the result is null, and
     * the caller answers with NAK 2.
     */
    private Record readCalTable(int index) {
        EntryListRecord r = new EntryListRecord();
        try {
            PacketHeader2 ph;
            ph = MotionTask.getInstance().getMotionPoint(index);

            boolean complete = true;
            while (complete) {
                complete = r.addEntry(ph);
                if (complete) {
                    ++index;
                    try {
                        ph = MotionTask.getInstance().getMotionPoint(index);
                    } catch (Exception e) {
                        complete = false;
                    }
                }
            }
        } catch (Exception e) {
            r = null;
        }
        return r;
    }

    private void sendNak(ResponseSink sink, byte reason) {
        sink.send(new NakRecord(reason));
    }

    public void processPdu(Record reqPdu, ResponseSink sink) {
        boolean ok = true;
        Record recordResponse;
        byte reqType = reqPdu.header.type;
        log.info("processPdu: switch " + reqType + ", request: " + reqPdu);

        PreferenceStore store = PStore.getStore();
        RecordStorage storage = RecordStorage.getInstance();

        switch (reqType) {
            case 1:
                IdentityRecord hello = new IdentityRecord();
                log.info("dc:hello!");
                hello.formatVersion = 13;
                hello.flags = 2;
                hello.reserved = 0;
                hello.lengthCode = 8;
                hello.serial = MinuteClock.getSeconds();
                FixedDeviceInfo.fillInfo(FixedDeviceInfo.InfoField.SN, hello.uuidBytes, 8);
                hello.mode = 90;
                hello.gmtOffsetSecs = MinuteClock.getLastSample();
                hello.recordFilter = storage.getFilter().start;
                hello.calibrationTimestamp = MotionTask.getInstance().readStatus();
                hello.status = 7;
                hello.typeWord = 0;
                // A stored flags value replaces the default 0, and bit value 2 is then always set.
                // A stored 5, for example, is sent as 7.
                if (store.hasKey("FP_PSID_HELLO_PDU_INFO_FLAGS"))
                    hello.typeWord = store.getInt("FP_PSID_HELLO_PDU_INFO_FLAGS", 0);
                hello.typeWord |= 2;
                sink.send(hello);
                break;

            case 2:
                // The reply is an empty record built for the request's own type, and it acts as
                // the acknowledgement.
                recordResponse = Record.createForType(reqType);

                sink.send(recordResponse);
                break;

            case 3:
                sendNak(sink, (byte) 10);

                break;

            case 4:
                WriteRecordRequest appReq = (WriteRecordRequest) reqPdu;
                DataRecord r = appReq.record;

                int recType = r.getRecordType();
                log.info("dc:append rec (type:" + recType + ") " + r);

                if (r instanceof InfoLocationFix)  // bring in location if necessary
                {
                    InfoLocationFix lr = (InfoLocationFix) r;
                    boolean newLoc = true;
                    // 65535 in latitude or longitude marks a fix as invalid. Altitude is compared
                    // only against the stored value.
                    if ((lr.latitude == 65535) || (lr.longitude == 65535)) {
                        //Invalid loc
                        newLoc = false;
                    } else {
                        if (store.hasKey("FP_PSID_CURRENT_LOCATION_LAT")) {
                            // check if new location is different
                            int oldLat = store.getInt("FP_PSID_CURRENT_LOCATION_LAT", 65535);
                            int oldLon = store.getInt("FP_PSID_CURRENT_LOCATION_LON", 65535);
                            int oldAlt = store.getInt("FP_PSID_CURRENT_LOCATION_ALT", 65535);
                            if ((lr.latitude == oldLat) && (lr.longitude == oldLon)
                                    && (lr.altitude == oldAlt)) {
                                newLoc = false;
                            }
                        }
                    }

                    // An invalid or unchanged fix leaves ok true, so the host still gets an
                    // acknowledgement even though nothing is saved.
                    if (newLoc) {
                        InfoLocation info = new InfoLocation();
                        info.location = lr;
                        info.seconds = MinuteClock.getSeconds();
                        info.lastSample = MinuteClock.getLastSample();

                        // The current-location keys change only after the info record is saved. A
                        // failed save keeps the old location and leads to NAK 10.
                        if (storage.save(info)) {
                            store.putInt("FP_PSID_CURRENT_LOCATION_LAT", lr.latitude);
                            store.putInt("FP_PSID_CURRENT_LOCATION_LON", lr.longitude);
                            store.putInt("FP_PSID_CURRENT_LOCATION_ALT", lr.altitude);
                        } else {
                            ok = false;
                        }
                    }
                    // a location fix is kept as an InfoLocation entry, not stored as a record itself
                } else {
                    ok = storage.save(r);
                }

                if (ok) {
                    Record rec = Record.createForType(reqType);
                    sink.send(rec);
                } else
                    sendNak(sink, (byte) 10);
                break;

            case 5:
                log.info("dc:set filter");
                DeviceInfoRecord rr = (DeviceInfoRecord) reqPdu;
                // A nonzero mode only reads the current filter. Mode 0 installs the requested
                // calibration, and the reply carries whatever setFilter returns.
                Bucket cal = rr.mode != 0 ? storage.getFilter() : storage.setFilter(rr.calibration);
                CalibrationRecord response = new CalibrationRecord();
                response.calibration = cal;
                sink.send(response);
                break;

            case 6:
                log.info("dc:get time recs");
                TimeRecordsRequest req = (TimeRecordsRequest) reqPdu;
                ValueHolder tHolder = new ValueHolder();
                ValueHolder recHolder = new ValueHolder();
                int afterTime = req.time;

                log.info("dc: get avail recs after time " + afterTime);
                // seekTo fills both holders, giving a total and a record count for records after
                // the requested time.
                storage.seekTo(afterTime, tHolder, recHolder);
                LongRecord availableCount = new LongRecord();
                availableCount.total = ((Integer) tHolder.getValue()).intValue();
                availableCount.count = (Integer) recHolder.getValue();
                sink.send(availableCount);
                break;

            case 7:
                CounterRecord record = (CounterRecord) reqPdu;
                log.info("dc:start get recs @" + record.value);
                int rid = (int) record.value;
                ValueHolder rh = new ValueHolder();
                // A failed advance leads to NAK 2. On success, the reply reports the available
                // count and the first id and timestamp from the storage state.
                if (storage.advance(rid, rh)) {
                    int recs = (Integer) rh.getValue();
                    int[] stats = storage.getState();
                    log.info("DC: start get recs avail: " + recs + " 1stId: " + stats[0] + " 1stTs: " + stats[1] + " gmtOfs: " + stats[2]);
                    PageInfoRecord pageInfo = new PageInfoRecord();
                    pageInfo.counter = recs;
                    pageInfo.timestamp = stats[0];
                    pageInfo.low = stats[1];
                    // A stored -1 means no offset was recorded, so the clock's last sample is sent
                    // instead.
                    if (stats[2] == -1)
                        stats[2] = MinuteClock.getLastSample();
                    pageInfo.high = stats[2];
                    sink.send(pageInfo);
                } else ok = false;

                if (!ok) sendNak(sink, (byte) 2);

                break;

            case 8:
                CalTableRequest calRequest = (CalTableRequest) reqPdu;
                log.info("dc:set cal table, time=%d", calRequest.time);
                ok = storeCalEntries(calRequest);
                if (ok) {
                    Record rec = Record.createForType(reqType);
                    sink.send(rec);
                } else
                    sendNak(sink, (byte) 2);

                break;

            case 10:
                InfoGoal info;
                log.info("dc:set goal");
                SetGoalRequest goalRequest = (SetGoalRequest) reqPdu;
                // The info record is saved only when MotionTask accepts the thresholds, but the
                // acknowledgement is sent either way. Types 12 and 26 follow the same pattern.
                if (MotionTask.getInstance().setThresholds(goalRequest.goal)) {
                    info = new InfoGoal();
                    info.seconds = (int) (System.currentTimeMillis() / 1000);
                    info.type = goalRequest.goal.type;
                    info.start = goalRequest.goal.start;
                    info.stop = goalRequest.goal.stop;
                    info.yellowFlashThreshold = goalRequest.goal.yellowFlashThreshold;
                    info.greenFlashThreshold = goalRequest.goal.greenFlashThreshold;
                    info.greenSolidThreshold = goalRequest.goal.greenSolidThreshold;
                    storage.save(info);
                }
                sink.send(Record.createForType(reqType));
                break;
            case 11: {
                NextRecordsRequest rreq = (NextRecordsRequest) reqPdu;
                DataBlockRecord recz = new DataBlockRecord();

                int reqBufId = (int) rreq.startId;
                int[] stats = storage.getState();
                log.info("dc next record list : @ " + reqBufId);

                // assume that anything is OK starting at zero or at the buffer id
                if (reqBufId != 0) {
                    if (reqBufId != stats[0]) {
                        log.info("dc: host wants rec id " + reqBufId + " we have " + stats[0] + " - reset");
                        if (!storage.advance(reqBufId, null)) {
                            sendNak(sink, (byte) 2);
                            break;
                        }
                    }
                }
                boolean full = false;
                int offset = 0;
                // Records are packed back to back into one data block. The block ends with -1 when
                // storage has no more records, and storage is then flushed. It ends with -2 when
                // the next record would pass the length minus 4 bytes and one delimiter byte. With
                // 100 bytes the limit is 95, so offset 90 plus a 6-byte record, giving 96, closes
                // the block with -2.
                while (!full) {
                    int nextSize = storage.nextRecordSize();
                    if (nextSize == -1) {
                        // done - mark end
                        log.info("dc iteration complete at id %d, lastRecordId : %d", storage.getBufferId(), storage.getLastRecordId());
                        recz.data[offset++] = -1;
                        storage.flush();
                        full = true;
                    } else if (offset + nextSize > recz.data.length - 4 - 1)   /* -1 to keep space for delimiter */ {
                        // mark BOAT Record
                        log.info("dc boat complete at size %d, nextsize %d  : ", offset, nextSize);
                        recz.data[offset++] = -2;
                        full = true;
                    } else {
                        DataRecord nextRec = storage.readNext();
                        log.info("dc got next rec : " + nextRec);
                        nextRec.writeTo(recz.data, offset);
                        offset += nextRec.getPayloadSize();
                    }

                    if (full) {
                        int[] nextState = storage.getState();
                        // The storage state after reading gives the id the host should ask for
                        // next. The header length counts the 4 extra bytes plus the data,
                        // delimiter included.
                        recz.value = nextState[0]; // next record id
                        recz.header.length = offset + 4;
                        log.info("dc: done, next id:  " + recz.value + ", header len = " + recz.header.length);
                        sink.send(recz);
                    }
                }
            }
            break;
            case 12:
                InfoAlertRecord aInfo;
                log.info("dc:set alert");
                SetAlertRequest alertRequest = (SetAlertRequest) reqPdu;
                if (MotionTask.getInstance().setAlertConfig(alertRequest.alert)) {
                    aInfo = new InfoAlertRecord();
                    aInfo.seconds = (int) (System.currentTimeMillis() / 1000);
                    aInfo.type = alertRequest.alert.type;
                    aInfo.alertDayMask = alertRequest.alert.alertDayMask;
                    aInfo.alertStart = alertRequest.alert.alertStart;
                    aInfo.alertStop = alertRequest.alert.alertStop;
                    aInfo.duration = alertRequest.alert.duration;
                    aInfo.threshold = alertRequest.alert.threshold;
                    storage.save(aInfo);
                }
                sink.send(Record.createForType(reqType));
                break;

            case 13:
                log.info("dc:get alert");
                RangeRecord resp = new RangeRecord();
                resp.range = MotionTask.getInstance().getAlertConfig();

                sink.send(resp);
                break;

            case 14: {
                ThresholdRecord tRecord = (ThresholdRecord) reqPdu;
                log.info("dc:set smart alarm, data = " + tRecord);
                if (AlarmManager.getInstance().setAlarm(tRecord.limits)) {
                    InfoAlarmRecord alarm = new InfoAlarmRecord();
                    alarm.seconds = (int) (System.currentTimeMillis() / 1000);
                    alarm.startTime = tRecord.limits.toData();
                    alarm.stopTime = tRecord.limits.getSnoozeDurationMins();
                    alarm.dayMask = tRecord.limits.dayMask;
                    storage.save(alarm);
                }
                sink.send(Record.createForType(reqType));
                break;
            }
            case 15:
                log.info("dc:goodbye!");
                sink.send(Record.createForType(reqType));
                Notifications.dispatch(64, 1);
                break;

            case 17: {
                WriteRegisterRequest wrr = (WriteRegisterRequest) reqPdu;
                log.info("dc:set ctrl reg: %d -> %d(0x%x)", wrr.register, wrr.value, wrr.value);
                ValueRecord prev = new ValueRecord();
                try {
                    prev.value = Registers.read(wrr.register);
                } catch (CodedException e) {
                    // the previous value keeps its default
                }

                try {
                    Registers.write(wrr.register, wrr.value);

                    // A write to register 6 gets no reply when it succeeds. Every other successful
                    // write returns the register's previous value.
                    if (wrr.register != 6)
                        sink.send(prev);

                    switch (wrr.register) {
                        case 5:
                            Notifications.dispatch(8, 6);
                            // Register 5 sends its notification before resetDevice runs.
                            Registers.resetDevice();
                            ClockUtil.placeholder();
                            break;
                        case 15:
                            ClockUtil.noop();
                            break;
                        case 27:
                            // Register 27 notifies only when it changes between zero and nonzero.
                            // A change from 3 to 5, for example, sends nothing.
                            if (prev.value == 0 && wrr.value > 0) {
                                Notifications.dispatch(8, 3);
                            } else if (prev.value > 0 && wrr.value == 0) {
                                Notifications.dispatch(8, 2);
                            }
                            break;
                    }
                } catch (CodedException e) {
                    // Known register error codes map to specific NAK codes, and any other nonzero
                    // code becomes 10.
                    int code = 10;
                    switch (e.error.getCode()) {
                        case -1004:
                            code = 19;
                            break;
                        case -1003:
                            code = 13;
                            break;
                        case -1002:
                            code = 11;
                            break;
                        case -1001:
                            code = 12;
                            break;
                        case -1000:
                            code = 14;
                            break;
                        case 0:
                            throw new AssertionError();
                        default:
                            break;
                    }
                    sendNak(sink, (byte) code);
                }
                break;
            }

            case 18: {
                ReadRegisterRequest rreq = (ReadRegisterRequest) reqPdu;
                log.info("dc:get ctrl reg:" + rreq.register);
                try {
                    IntRecord response0 = new IntRecord();
                    response0.value = Registers.read(rreq.register);
                    sink.send(response0);
                } catch (CodedException e) {
                    int code = 10;
                    // Only REGISTER_WRITE_ONLY gets its own NAK code of 12; every other read error
                    // is sent as 10.
                    if (e.error == ErrorCode.REGISTER_WRITE_ONLY)
                        code = 12;
                    sendNak(sink, (byte) code);
                }

                break;
            }

            case 21: {
                int index = ((GetCalTableRequest) reqPdu).bank;
                log.info("dc: get cal table [%d]", index);
                recordResponse = readCalTable(index);
                if (recordResponse != null)
                    sink.send(recordResponse);
                else
                    sendNak(sink, (byte) 2);
                break;
            }

            case 22:
            case 25:
                throw new AssertionError("SHOULD NEVER BE USED");

            case 26:
                InfoNap nInfo;
                log.info("dc:set fp-nap");
                NapRequest napRequest = (NapRequest) reqPdu;
                if (MotionTask.getInstance().setNapConfig(napRequest.nap)) {
                    nInfo = new InfoNap();
                    nInfo.seconds = (int) (System.currentTimeMillis() / 1000);
                    nInfo.defaultDuration = napRequest.nap.defaultDuration;
                    nInfo.maxDuration = napRequest.nap.maxDuration;
                    storage.save(nInfo);
                }
                sink.send(Record.createForType(reqType));
                break;

            case 28: {
                log.info("dc:set smart alarm list");
                ThresholdTableRecord tRecord = (ThresholdTableRecord) reqPdu;
                int appended_mask = AlarmManager.getInstance().setAlarms(tRecord.entries);
                // Bit i of the returned mask marks entry i as appended. Only those entries are
                // logged as info records, scanning at most 8 entries and stopping at the first
                // null. A mask of 0b101, for example, saves entries 0 and 2.
                if (appended_mask != 0) {
                    for (int i = 0; i < 8; i++) {
                        // break if no more valid entries
                        if (tRecord.entries[i] == null)
                            break;

                        if ((appended_mask & (1 << i)) != 0) {
                            InfoAlarmRecord alarm = new InfoAlarmRecord();
                            alarm.seconds = MinuteClock.getSeconds();
                            alarm.startTime = tRecord.entries[i].toData();
                            alarm.stopTime = tRecord.entries[i].getSnoozeDurationMins();
                            alarm.dayMask = tRecord.entries[i].dayMask;
                            storage.save(alarm);
                        }
                    }
                }
                sink.send(Record.createForType(reqType));
                break;
            }
            case 29: {
                log.info("dc:echo");
                EchoRequest echoRequest = (EchoRequest) reqPdu;
                ByteArrayRecord response0;
                response0 = new ByteArrayRecord();

                log.debug("TMW DEBUG response.header.len == reqPdu.header.len ? " + ((response0.header.length != reqPdu.header.length) ? false : true));

                int echoLength = reqPdu.header.length;
                // The echo length must fit both the request data and the response buffer, and a
                // negative or larger length gets NAK 10.
                if (echoLength < 0 || echoLength > echoRequest.data.length || echoLength > response0.data.length) {
                    sendNak(sink, (byte) 10);
                    break;
                }
                response0.header.length = echoLength;
                System.arraycopy(echoRequest.data, 0, response0.data, 0, response0.header.length);
                sink.send(response0);
            }
            break;

            case 30:
                throw new AssertionError("SHOULD NEVER BE USED");

            case 32: {
                WriteCommandRecord rcRecReq = (WriteCommandRecord) reqPdu;
                log.info("dc:write_cmd reg:0x%x", rcRecReq.command.id);
                TaggedItem payload = rcRecReq.command.payload;
                ErrorCode retCode = ErrorCode.NOERR;

                log.info("CMD_H: Set id: 0x" + Integer.toHexString(rcRecReq.command.id));
                // Only ids 4099, which sets the device name, and 4100, which passes a shake to
                // ModeController, act on the payload. Every id, known or not, gets the same
                // WordValueRecord reply.
                switch (rcRecReq.command.id) {
                    case 4099:

                        StringRecord deviceName = (StringRecord) payload;
                        String s = deviceName.getText();
                        Device.setDeviceName(s);
                        break;

                    case 4100:
                        ShakeRecord shakeRecord = (ShakeRecord) payload;
                        ModeController.getInstance().handleShake(shakeRecord);
                        break;

                    default:
                        break;
                }
                sink.send(new WordValueRecord());
                break;
            }

            case 33:
                throw new AssertionError("SHOULD NEVER BE USED");

            case 34: {
                GetAlarmRequest alarmRequest = (GetAlarmRequest) reqPdu;
                log.info("dc:get_alarm @ idx:" + alarmRequest.index);
                PackedPair pair = AlarmManager.getInstance().getAlarm(alarmRequest.index);
                // An index with no alarm gets NAK 15.
                if (pair != null) {
                    RangeThresholdRecord response0 = new RangeThresholdRecord();
                    response0.range = pair;
                    sink.send(response0);
                } else
                    sendNak(sink, (byte) 15);
                break;
            }

            default:
                log.info("unknown PDU msg id:" + reqType + " - NAKing");
                // The NAK goes out before the AssertionError, so the host is answered even though
                // the caller then sees the error.
                sendNak(sink, (byte) 14);
                throw new AssertionError("TMW DEBUG -- NAKing a PDU");
        }
    }

    /**
     * processPdu ignores the boolean returned by send.
     */
    public interface ResponseSink {
        boolean send(Record record);
    }
}
