/*
 * Runs one band synchronization as a fixed series of steps, each offered to a caller-supplied
 * StepGate that may stop the run. sendFrame queries the band or checks a supplied Generator, saves
 * it, and pushes requests and settings through the PairedDeviceSession. It then calls
 * startSyncDefault with itself as listener, and onRecord and onComplete carry on the same
 * StepContext. A veto or failed check throws SyncException, which sendFrame turns into its
 * returned code after resuming the BandCommander.
 */
package com.telnonex.synchromesh;

import com.telnonex.activeband.BandStats;
import com.telnonex.bandito.ActiveBandDatabaseImpl;
import com.telnonex.support.Logger;

import galmerio.ConnectionType;
import galmerio.DataRecord;
import galmerio.GeoPoint;
import galmerio.Generator;
import galmerio.SleepDatabase;
import galmerio.TimeSpan;
import galmerio.TrackedValueHolder;

import lombok.SneakyThrows;

/**
 * A synchronization session.
 */
public class SyncSession implements StartSyncListener {
    private final static Logger LOG = Logger.forClass(SyncSession.class);

    private final SleepDatabase transport;
    private final BandCommander pipeline;
    private final TransferController sender;
    private final PairedDeviceSession receiver;

    private volatile boolean closed;

    /**
     * The constructor replaces this default with its argument before building sender and receiver,
     * so both share the caller's GeoPoint.
     */
    private GeoPoint timer = new GeoPoint();

    public SyncSession(final DeviceLink link, final String fullpowerId, final BandCommander.Mode mode, final GeoPoint timer) {
        this.timer = timer;
        transport = ActiveBandDatabaseImpl.getInstance().getDatabase();
        pipeline = new BandCommander(link, mode);
        sender = new TransferController(transport, pipeline, this.timer);
        receiver = new PairedDeviceSession(transport, pipeline, this.timer);
    }

    // Thrown undeclared, so it can also leave the listener callbacks.
    @SneakyThrows
    private static void failIf(final boolean b, final ResultCode resultCode) {
        // A true condition raises SyncException with the given code; in sendFrame the catch turns
        // it into the return value.
        if (b) {
            throw new SyncException(resultCode);
        }
    }

    @SneakyThrows
    private static void requireOk(final ResultCode resultCode) {
        // Only the NOERR instance passes; positive codes fail too.
        if (resultCode != ResultCode.NOERR) {
            throw new SyncException(resultCode);
        }
    }

    /**
     * Values follow the order in which steps are reached: 1 to 7 in sendFrame, 8 for each record
     * in onRecord, and 9 and 10 in onComplete.
     */
    public static class Phase {
        public static final Phase SEND_START = new Phase(1);
        public static final Phase PRE_WRITE = new Phase(2);
        public static final Phase WRITE_HEADER = new Phase(3);
        public static final Phase WRITE_PAYLOAD = new Phase(4);
        public static final Phase WRITE_TRAILER = new Phase(5);
        public static final Phase POST_WRITE = new Phase(6);
        public static final Phase READ_RESPONSE = new Phase(7);
        public static final Phase RECEIVED = new Phase(8);
        public static final Phase RECEIVE_START = new Phase(9);
        public static final Phase FINISHED = new Phase(10);
        /**
         * Same object as FINISHED, so either name matches the final phase by reference and by
         * getValue, which is 10.
         */
        public static final Phase FINISHED_ALIAS = FINISHED;

        public int getValue() {
            return value;
        }

        private final int value;

        private Phase(final int value) {
            this.value = value;
        }
    }

    /**
     * One StepContext is created per sendFrame call and reaches every gate call, and through the
     * callerContext array the callbacks too. Gates may write its public fields, and sendFrame
     * reads back result, pairs, buffer and index.
     */
    public class StepContext {
        public SyncSession session;
        public Phase phase; // current phase

        public ResultCode result;
        public int progress; // 0..100

        public int index;
        public boolean hasIndex;
        public int retries;

        public byte[] payload;
        public int[] pairs; // offset & length pairs

        public BandCommander.DeviceInfo frame = new BandCommander.DeviceInfo();
        public ReadOptions buffer = new ReadOptions();

        public boolean retry;
        public DataRecord request;

        public TimeSpan response;
    }

    /**
     * Returning false stops the run, and the session reports context.result, which the gate may
     * set first to choose the code.
     */
    public interface StepGate {
        boolean proceed(StepContext context);
    }

    public ResultCode send(final long timestamp, final int fromRecordId, final StepGate stepGate, final byte[] payload) {
        return sendFrame(timestamp, fromRecordId, stepGate, payload, null);
    }

    ResultCode sendFrame(final long timestamp, final int fromRecordId, final StepGate stepGate, final byte[] payload, final Generator suppliedGenerator) {
        final StepContext context = new StepContext();
        context.session = this;
        context.payload = payload;
        // CANCEL stays the veto result for every later phase unless a gate changes it.
        context.result = ResultCode.CANCEL;

        {
            // A pipeline status other than NOERR is returned directly, before any gate call and
            // without the resume done by finish.
            final ResultCode status = pipeline.getStatus();
            final boolean needsFlush = status == ResultCode.NOERR;
            if (!needsFlush) {
                return status;
            }
        }

        context.phase = Phase.SEND_START;
        // A veto here also returns without finish, unlike vetoes in later phases.
        if (!stepGate.proceed(context)) {
            return context.result;
        }

        try {
            final Generator activeGenerator;

            // An undefined supplied generator is treated like null: the band is queried and the
            // generator fetched by hardware version.
            if (suppliedGenerator == null || !suppliedGenerator.isDefined()) {
                sender.runCommand(context.frame, new BandCommander.Timeout[0]);

                {
                    // A one-element array serves as an out parameter; when needsUpdate returns
                    // true, its value goes into retries and hasIndex is set.
                    final int[] recordsRefSeq = new int[1];
                    if (sender.needsUpdate(new int[][]{recordsRefSeq})) {
                        context.hasIndex = true;
                        context.retries = recordsRefSeq[0];
                    }
                }

                context.phase = Phase.PRE_WRITE;
                failIf(!stepGate.proceed(context), context.result);
                activeGenerator = sender.fetchRecord(context.frame.hardwareVersion);
            } else {
                // A supplied generator must use a BLE connection; otherwise the run ends with
                // PARAM_ERR.
                failIf(suppliedGenerator.getChannelType() != ConnectionType.BLE, ResultCode.PARAM_ERR);
                activeGenerator = suppliedGenerator;
            }

            // In the supplied-generator path runCommand is skipped, so these arguments come from a
            // freshly constructed DeviceInfo.
            activeGenerator.updateFirmware(context.frame.getVersionString(), context.frame.batteryPercent, context.frame.epochSecs, context.frame.protocolVersion, context.frame.pduBits, context.frame.prodInfo);
            // A save result of zero or less ends the run with DB_ERROR.
            failIf(transport.getGeneratorRepository().save(activeGenerator) <= 0, ResultCode.DB_ERROR);

            receiver.sendRequest(new BandCommander.Timeout[0]);
            context.phase = Phase.WRITE_HEADER;
            failIf(!stepGate.proceed(context), context.result);

            receiver.sendPendingRequest(new BandCommander.Timeout[0]);
            // sendFrame never sets pairs, so this batch runs only if a gate filled it earlier. The
            // count is length / 2: {0, 16, 32, 8} sends two pairs, and a five-element array also
            // counts as two.
            if (context.pairs != null && context.pairs.length != 0) {
                receiver.sendCommandBatch(context.pairs.length / 2, context.pairs, new BandCommander.Timeout[0]);
                context.phase = Phase.WRITE_PAYLOAD;
                failIf(!stepGate.proceed(context), context.result);
            }

            receiver.sendSettings(context.buffer, new BandCommander.Timeout[0]);
            context.phase = Phase.WRITE_TRAILER;
            failIf(!stepGate.proceed(context), context.result);

            receiver.sendDataRecord(activeGenerator, new BandCommander.Timeout[0]);
            receiver.sendUserProfile();
            receiver.sendDeviceInfo();
            receiver.sendAlarmSettings();
            receiver.syncRecords(activeGenerator);
            context.phase = Phase.POST_WRITE;
            failIf(!stepGate.proceed(context), context.result);

            final BandSync bandSync = receiver.openTransfer(activeGenerator);
            context.phase = Phase.READ_RESPONSE;
            failIf(!stepGate.proceed(context), context.result);

            long timestampResult;
            // -1 resumes after the last unique record id (41 gives 42), 0 passes 0, and any other
            // value is used as given.
            if (fromRecordId == -1) {
                // From the record after the last one processed
                timestampResult = activeGenerator.getLastUniqueRecordId() + 1;
            } else if (fromRecordId == 0) {
                timestampResult = 0;
            } else {
                timestampResult = fromRecordId;
            }

            // updateMaxTimestamp may change the holder's value, which is read back as a Long;
            // context.index is 0 unless a gate set it.
            final TrackedValueHolder downloadHolder = new TrackedValueHolder(timestampResult);
            receiver.updateMaxTimestamp(context.index, downloadHolder);
            timestampResult = (Long) downloadHolder.getValue();

            // The callbacks unpack this array by position, context first and gate second.
            final Object callerContext = new Object[]{context, stepGate};
            receiver.startSyncDefault(this, callerContext, activeGenerator, bandSync, timestampResult);
            receiver.sendSleepData(activeGenerator);
        } catch (SyncException p) {
            return finish(p.error);
        }
        return finish(ResultCode.NOERR);
    }

    /**
     * Called for each record with the array built in sendFrame. result is reset to CANCEL each
     * time, so a veto reports CANCEL unless the gate sets another code.
     */
    @Override
    public void onRecord(final DataRecord request, final int progress, final boolean retry, Object o) {
        final Object[] args = (Object[]) o;
        final StepContext context = (StepContext) args[0];
        final StepGate stepGate = (StepGate) args[1];

        context.phase = Phase.RECEIVED;
        context.result = ResultCode.CANCEL;
        context.request = request;
        context.progress = progress;
        context.retry = retry;

        failIf(!stepGate.proceed(context), context.result);
    }

    /**
     * Runs after the last record. Here result is not reset, so a veto reports whatever the
     * previous step left in it.
     */
    @Override
    public void onComplete(final TimeSpan response, final Object o) {
        final Object[] args = (Object[]) o;
        final StepContext context = (StepContext) args[0];
        final StepGate stepGate = (StepGate) args[1];

        context.response = response;
        context.progress = 100;
        context.phase = Phase.RECEIVE_START;

        failIf(!stepGate.proceed(context), context.result);
        // A resume result other than NOERR throws out of this callback before the FINISHED gate
        // runs.
        requireOk(pipeline.resume());

        context.phase = Phase.FINISHED;
        failIf(!stepGate.proceed(context), context.result);
    }

    /**
     * Turns a SyncException from reconnectLastDevice into its code; other exceptions propagate.
     */
    public ResultCode flush() {
        try {
            receiver.reconnectLastDevice();
            return ResultCode.NOERR;
        } catch (SyncException e) {
            return e.error;
        }
    }

    public ResultCode flushTo(final Generator generator) {
        try {
            receiver.resetDevice(generator);
            return ResultCode.NOERR;
        } catch (SyncException e) {
            return e.error;
        }
    }

    /**
     * The volatile flag makes repeat calls skip pipeline.cancel.
     */
    public void close() {
        if (!closed) {
            closed = true;
            pipeline.cancel();
        }
    }

    public BandStats getStats() {
        return pipeline.readBandStats();
    }

    /**
     * The result of pipeline.resume is ignored; only the given code is returned.
     */
    private ResultCode finish(final ResultCode resultCode) {
        pipeline.resume();
        return resultCode;
    }
}
