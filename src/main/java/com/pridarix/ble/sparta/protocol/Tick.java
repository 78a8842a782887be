/*
 * Builds the BLE request objects that control and fetch activity tick data, and decodes the
 * responses into records and 64-bit tick payloads. Each request passes its opcode byte to the
 * BtleLink.Request constructor and sets a fixed payload length; its fields are placed by BitField
 * byte offsets starting at 4. ReplayResponse collects payload chunks through appendPayload,
 * possibly from another thread, and drainRecords later cuts them into TickRecord slices.
 * EpochResponse splits its rawData into back-to-back EpochEntry items right after decoding. A
 * TickRecord payload carries a type in bits 2–6, which createTickData uses to choose ActivityData,
 * UserEvent or GsrTempSignals to extract the remaining bit ranges.
 */
package com.pridarix.ble.sparta.protocol;

import com.crashlytics.android.Crashlytics;
import com.pridarix.ble.common.protocol.BitField;
import com.pridarix.ble.common.protocol.ProtocolMeta;
import com.pridarix.ble.common.utils.HexBin;
import com.pridarix.framework.utils.JBLog;

import java.util.ArrayList;
import java.util.List;

import static com.pridarix.ble.common.utils.BitsHelper.getByteFromLong;
import static com.pridarix.ble.common.utils.BitsHelper.getShortFromLong;

/**
 * All things necessary for reading tick records from the device
 */
public class Tick {

    // -- Tick Request Objects -- //

    /**
     * Enable or disable real-time activity data sent from device
     */
    public static class RealTimeSummaryStateRequest extends BtleLink.Request {
        @BitField (offset = 4) public byte enabled;

        @BitField (offset = 5, swap = true) public int value;

        public RealTimeSummaryStateRequest(boolean enabled, int value) {
            super(RealTimeSummaryStateRequest.class, (byte) 55);
            this.enabled = (byte)(enabled == true ? 1 : 0);
            // The payload length of 5 set below is the 1-byte enabled flag at offset 4 plus the
            // 4-byte value at offsets 5–8.
            this.value = value;

            // Each request type sets its own fixed payload length.
            this.length = 5;
        }
    }

    /**
     * Set the record rate for saving activity records
     */
    public static class RecordRateRequest extends BtleLink.Request {
        @BitField (offset = 4) public byte rate;

        /**
         * The length is 1 because the only payload is the rate byte at offset 4.
         */
        public RecordRateRequest(int rateIndex) {
            super(RecordRateRequest.class, (byte) 56);
            this.length = 1;

            // Only the low 8 bits of rateIndex are kept, so 300 is sent as 44.
            this.rate = (byte)(rateIndex & 0xFF);
        }
    }


    /**
     * Read historical records between two timestamps.
     */
    public static class ReplayRequest extends BtleLink.Request {
        /**
         * The begin date/time to begin looking for historical tick records
         */
        @BitField (offset = 4, swap = true) public int startTime;

        /**
         * The end date/time to look for historical tick records
         */
        @BitField (offset = 8, swap = true) public int endTime;

        /**
         * Flags for the replay command
         */
        @BitField (offset = 12) public byte flags;

        public ReplayRequest(long startTime, long endTime, byte flags) {
            super(ReplayRequest.class, (byte) 52);
            // The length of 9 covers the two 4-byte times at offsets 4 and 8 plus the flags byte
            // at offset 12.
            this.length = 9;

            // Casting to int keeps only the low 32 bits of each long time.
            this.startTime = (int)startTime;
            this.endTime = (int)endTime;
            this.flags = flags;
        }
    }

    /**
     * Request historical epochs from an attached device
     */
    public static class EpochRequest extends BtleLink.Request {
        /**
         * Index of the requested epochs
         */
        @BitField (offset = 4, swap = true) public short index;

        public EpochRequest(int index) {
            super(EpochRequest.class, (byte) 53);
            // The length of 2 is the single short index at offset 4.
            this.length = 2;

            // The cast keeps the low 16 bits, so an index of 40000 is stored as -25536.
            this.index = (short)index;
        }
    }


    // -- Tick Response Objects -- //

    public static class ActivitySummary extends BtleLink.Response {
        @BitField (offset = 4) public byte flags;
        @BitField (offset = 5, swap = true) public int steps;
        @BitField (offset = 9, swap = true) public int distance;

        // follows distance at offset 13
        @BitField (offset = 13, swap = true) public int calories;

        /**
         * Protected, so instances are created only by code in this package or by a subclass.
         */
        protected ActivitySummary() {
            super(ActivitySummary.class);
        }

    }



    /**
     * The header gives the replay window; the records themselves arrive afterwards as payload
     * chunks through appendPayload and are read out with drainRecords.
     */
    public static class ReplayResponse extends BtleLink.Response {
        @BitField(offset = 4, swap = true)
        public int startTime;

        @BitField(offset = 8, swap = true)
        public int endTime;

        /**
         * This list is replaced rather than cleared when drained, and every access to it is
         * guarded by chunkLock.
         */
        private List<byte[]> pendingChunks = new ArrayList<>();
        private final Object chunkLock = new Object();

        /**
         * totalRecords accumulates whole-record counts across every appended chunk and is never
         * reset here; lastChunkRecords holds the count for the most recent non-empty chunk.
         */
        public int totalRecords = 0;
        public int lastChunkRecords = 0;

        public ReplayResponse() {
            super(ReplayResponse.class);
        }

        /**
         * Takes the chunks received so far and parses them into tick records.
         * The chunk list is swapped under a lock since chunks are added from other threads.
         */
        public TickRecord[] drainRecords() {
            List<byte[]> records = null;
            // Swapping in a new list lets appendPayload keep adding while the detached list is
            // parsed outside the lock.
            synchronized( chunkLock ) {
                records = pendingChunks;
                pendingChunks = new ArrayList<>();
            }

            List<TickRecord> list = new ArrayList<>();
            int count;
            for (int i = 0; i < records.size(); i++) {
                byte[] bytes = records.get(i);
                // Null chunks and chunks shorter than one record are skipped, and trailing bytes
                // past count * SIZE are ignored, so a chunk two and a half records long yields two
                // records.
                if(bytes != null && (count = bytes.length / TickRecord.SIZE) > 0 ) {
                    TickRecord tickRecord;
                    for( int index = 0; index < count; index++ ){
                        tickRecord = TickRecord.parse(bytes, index);
                        list.add(tickRecord);
                        JBLog.debug(TAG, tickRecord.toString());
                    }
                }

            }

            // This clears only the detached list; chunks added since the swap remain pending.
            records.clear();

            // When nothing is pending, this returns an empty array rather than null.
            return list.toArray(new TickRecord[list.size()]);
        }

        @Override
        public void decode(byte[] bytes) {
            super.decode(bytes);
            JBLog.debug(TAG, "Replay response size = " + getLength());
            JBLog.debug(TAG, "Replay data start pac = " + HexBin.toHexString(bytes));
        }

        @Override
        public void appendPayload( byte[] payload) {

            // Null or empty payloads are dropped entirely, and neither counter changes.
            if( payload != null && payload.length > 0 ){
                synchronized ( chunkLock ){
                    pendingChunks.add( payload );
                }
                // Integer division makes this zero or positive, so the check below only skips
                // chunks holding less than one record.
                lastChunkRecords = payload.length / TickRecord.SIZE;
                JBLog.debug(TAG, "No of added records > " + lastChunkRecords);
                if( lastChunkRecords > 0) {
                    totalRecords += lastChunkRecords;
                }
            }
        }
    }



    /**
     * Progressive downloading of historical records
     */
    public static class EpochResponse extends BtleLink.Response {
        /**
         * Number of epochs available to receive
         */
        @BitField (offset = 4, swap = true) public short count;

        /**
         * Raw byte data that backs the epochs from the record request
         */
        @BitField (offset = 6) public byte[] rawData;

        /**
         * Left null until decode has run.
         */
        public EpochEntry[] epochs;

        public EpochResponse() {
            super(EpochResponse.class);
        }

        @Override
        public void decode(byte[] bytes) {
            super.decode(bytes);

            // Parsing must follow super.decode, because it reads count and rawData, which that
            // call fills in.
            epochs = parseEpochs();
        }

        @Override
        public String toString() {
            super.toString();

            StringBuilder sb = new StringBuilder();
            sb.append(super.toString());
            // Each epoch is appended on its own carriage-return-separated line after the header
            // text.
            for(EpochEntry epoch : epochs){
                sb.append("\r");
                sb.append(epoch.toString());
            }

            return sb.toString();
        }

        public EpochEntry[] parseEpochs() {

            List<EpochEntry> list = new ArrayList<>();

            // Because count is a short, a negative value means no iterations.
            for (int i = 0; i < count; i++) {
                try {
                EpochEntry entry = new EpochEntry();
                // Entries are packed back to back, so entry i starts at i * length in rawData.
                int length = entry.getLength();

                byte[] dataForEpoch = new byte[length];
                System.arraycopy(rawData, i * length, dataForEpoch, 0, length);

                entry.decode(dataForEpoch);

                    list.add(entry);
                } catch (ArrayIndexOutOfBoundsException x){
                    Crashlytics.logException(x);
                    x.printStackTrace();
                    break;
                }
            }

            return list.toArray(new EpochEntry[list.size()]);
        }
    }

    public static class EpochEntry extends ProtocolMeta {
        public static final int SIZE_VALUE = 5;

        public static final int FLAG_VALUE = 1;

        /**
         * The entry layout is startTime at bytes 0–3, duration at 4–7 and value at 8–11.
         */
        @BitField (offset = 0, swap = true) public int startTime;
        @BitField (offset = 4, swap = true) public int duration;

        @BitField (offset = 8, swap = true) public int value;


        public EpochEntry() {
            super(EpochEntry.class);
        }
    }

    public static class TickRecord extends ProtocolMeta {

        /**
         * The size is computed once at class initialization from a throwaway instance and sizes
         * every slice in parse and drainRecords.
         */
        public static final int SIZE = new TickRecord().getLength();

        @BitField(offset = 0, swap = true) public short field0;

        @BitField(offset = 2, swap = true) public short field1;
        @BitField(offset = 4) public byte field2;

        @BitField(offset = 5, swap = true) public long payload;

        public TickRecord() {
            super(TickRecord.class);
        }

        /**
         * The record at the given index is copied from offset SIZE * index into its own SIZE-byte
         * buffer before decoding; drainRecords only passes indexes whose whole record fits in the
         * array.
         */
        public static TickRecord parse(byte[] bytes, int index) {

            byte[] buffer = new byte[TickRecord.SIZE];
            System.arraycopy(bytes, TickRecord.SIZE * index, buffer, 0, Math.min(TickRecord.SIZE, bytes.length));
            JBLog.debug(TAG, "TickRecord > " + HexBin.toHexString(buffer));

            TickRecord tickRecord = new TickRecord();
            tickRecord.decode(buffer);
            return tickRecord;
        }

        /**
         * A zero payload is treated as a record with no tick data.
         */
        public boolean hasPayload() {
            return payload != 0;
        }

        public int getType() {
            return getTickType(payload);
        }

        /**
         * Returns null for any type value other than the three handled, and never produces
         * SleepData.
         */
        public static TickData createTickData(long payload) {
            TickData tickData = null;

            switch (getTickType(payload)) {
                case DataType.ACTIVITY:
                    tickData = new ActivityData(payload);
                    break;

                case DataType.USER_EVENT:
                    tickData = new UserEvent(payload);
                    break;

                case DataType.GSR_TEMP:
                    tickData = new GsrTempSignals(payload);
                    break;
            }

            return tickData;
        }

    }

    /**
     * The fields shared by every tick type are bit 0, bit 1 and the type in bits 2–6 of the
     * payload.
     */
    public static class TickData {
        @BitField(lsb = 0, msb = 0, offset = 0) public byte flagBit0;
        @BitField(lsb = 1, msb = 1, offset = 0) public byte flagBit1;
        @BitField(lsb = 2, msb = 6, offset = 0) public byte typeBits;

        public TickData(long rawData) {

            flagBit0 = getByteFromLong(rawData, 0, 0);
            flagBit1 = getByteFromLong(rawData, 1, 1);
            // The helper is given the highest bit first and the lowest bit second, matching each
            // annotation's msb and lsb.
            typeBits = getByteFromLong(rawData, 6, 2);


        }
    }

    /**
     * The activity fields occupy bits 7–55 of the payload, directly above the shared type bits.
     */
    public static class ActivityData extends TickData {
        @BitField(lsb = 7, msb = 15, offset = 0) public short steps;
        @BitField(lsb = 16, msb = 25, offset = 0) public short distance;
        @BitField(lsb = 26, msb = 31, offset = 0) public byte intensity;
        @BitField(lsb = 32, msb = 36, offset = 0) public byte intensityA;
        @BitField(lsb = 37, msb = 41, offset = 0) public byte intensityB;
        @BitField(lsb = 42, msb = 44, offset = 0) public byte stateA;
        @BitField(lsb = 45, msb = 47, offset = 0) public byte stateB;
        @BitField(lsb = 48, msb = 55, offset = 0) public byte heartRate;

        public ActivityData(long rawData) {
            super(rawData);

            steps = getShortFromLong(rawData, 15, 7);
            distance = getShortFromLong(rawData, 25, 16);
            intensity = getByteFromLong(rawData, 31, 26);
            intensityA = getByteFromLong(rawData, 36, 32);
            intensityB = getByteFromLong(rawData, 41, 37);
            stateA = getByteFromLong(rawData, 44, 42);
            stateB = getByteFromLong(rawData, 47, 45);
            heartRate = getByteFromLong(rawData, 55, 48);
        }

        public double getMeanIntensity() {
            // Dividing by a float keeps half values, so intensities of 3 and 4 give 3.5.
            return (intensityA + intensityB) / 2f;
        }
    }

    public static class UserEvent extends TickData {

        /**
         * Bit 7 is not read; the event type is the 3-bit value in bits 8–10, so it ranges over
         * 0–7.
         */
        @BitField(lsb = 8, msb = 10, offset = 0) public byte eventType;

        public UserEvent(long rawData) {
            super(rawData);
            eventType = getByteFromLong(rawData, 10, 8);
        }
    }

    public static class GsrTempSignals extends TickData {

        /**
         * signalA spans 13 bits (7–19), which is why it is stored in a short rather than a byte.
         */
        @BitField(lsb = 7, msb = 19, offset = 0) public short signalA;
        @BitField(lsb = 20, msb = 27, offset = 0) public byte signalB;
        @BitField(lsb = 28, msb = 35, offset = 0) public byte signalC;
        @BitField(lsb = 36, msb = 43, offset = 0) public byte signalD;
        @BitField(lsb = 44, msb = 51, offset = 0) public byte signalE;
        @BitField(lsb = 52, msb = 55, offset = 0) public byte signalF;
        @BitField(lsb = 56, msb = 59, offset = 0) public byte signalG;


        public GsrTempSignals(long rawData) {
            super(rawData);

            signalA = getShortFromLong(rawData, 19, 7);
            signalB = getByteFromLong(rawData, 27, 20);
            signalC = getByteFromLong(rawData, 35, 28);
            signalD = getByteFromLong(rawData, 43, 36);
            signalE = getByteFromLong(rawData, 51, 44);
            signalF = getByteFromLong(rawData, 55, 52);
            signalG = getByteFromLong(rawData, 59, 56);
        }
    }

    /**
     * stage and depth are read from bits 42–47, the same positions ActivityData uses for stateA
     * and stateB.
     */
    public static class SleepData extends TickData {

        @BitField(lsb = 42, msb = 44, offset = 0) public byte stage;
        @BitField(lsb = 45, msb = 47, offset = 0) public byte depth;

        public SleepData(long rawData) {
            super(rawData);

            stage = getByteFromLong(rawData, 44, 42);
            depth = getByteFromLong(rawData, 47, 45);
        }
    }

    /**
     * These are the values of the 5-bit type field that createTickData switches on.
     */
    public static class DataType {
        public static final byte ACTIVITY = 0x00;
        public static final byte USER_EVENT = 0x01;
        public static final byte GSR_TEMP = 0x02;
    }

    public static class UserEventType {
        public static final byte TYPE_A = 0x00;
        public static final byte TYPE_B = 0x01;
        public static final byte TYPE_C = 0x02;
        public static final byte TYPE_D = 0x03;
        public static final byte TYPE_E = 0x04;
        public static final byte TYPE_F = 0x05;
        public static final byte TYPE_G = 0x06;
    }

    /**
     * Reads the same bits 2–6 as TickData.typeBits, so it can be checked before any TickData
     * object is built.
     */
    public static int getTickType(long payload) {
        return getByteFromLong(payload, 6, 2);
    }

    /**
     * Returns the 3-bit event value (0–7) only for user-event payloads and -1 for every other
     * type, so -1 never collides with a real value.
     */
    public static int getUserEventValue(long payload) {
        int type = getTickType(payload);

        if (type == DataType.USER_EVENT) {
            return (int) getByteFromLong(payload, 10, 8);
        }

        return -1;
    }

    private static final String TAG = Tick.class.getSimpleName();

    // bit lengths and lowest bit positions of the tick data fields
    public static final int FLAG_BIT0_LENGTH = 1;
    /**
     * Each offset equals the lsb and each length equals msb - lsb + 1 of the matching ActivityData
     * field; steps spans bits 7–15, for example, giving offset 7 and length 9.
     */
    public static final int FLAG_BIT0_OFFSET = 0;
    public static final int FLAG_BIT1_LENGTH = 1;
    public static final int FLAG_BIT1_OFFSET = 1;
    public static final int TYPE_LENGTH = 5;
    public static final int TYPE_OFFSET = 2;
    public static final int STEPS_LENGTH = 9;
    public static final int STEPS_OFFSET = 7;
    public static final int DISTANCE_LENGTH = 10;
    public static final int DISTANCE_OFFSET = 16;
    public static final int INTENSITY_LENGTH = 6;
    public static final int INTENSITY_OFFSET = 26;
    public static final int INTENSITY_A_LENGTH = 5;
    public static final int INTENSITY_A_OFFSET = 32;
    public static final int INTENSITY_B_LENGTH = 5;
    public static final int INTENSITY_B_OFFSET = 37;
    public static final int STATE_A_LENGTH = 3;
    public static final int STATE_A_OFFSET = 42;
    public static final int STATE_B_LENGTH = 3;
    public static final int STATE_B_OFFSET = 45;
    public static final int HEART_RATE_LENGTH = 8;
    public static final int HEART_RATE_OFFSET = 48;

    public static final int FIFTEEN_VALUE = 15;
    public static final int ONE_VALUE = 1;
    public static final int NINETY_VALUE = 90;
    public static final int SIXTY_VALUE = 60;

}
