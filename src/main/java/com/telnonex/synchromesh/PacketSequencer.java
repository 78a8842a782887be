package com.telnonex.synchromesh;

import com.telnonex.support.Logger;

import galmerio.DataRecord;
import galmerio.EpochRecord;
import galmerio.GmtOffsetRecord;

/**
 * Manages the sequencing of band packets.
 */
class PacketSequencer {
    /**
     * The epoch record is stamped with its own timestamp, and later records count up from it.
     * Example: timestamp 50, epochSeconds 1000 and sizeCode 3 give counter 1003, and the next
     * record gets timestamp 51.
     */
    private final static Logger LOG = Logger.forClass(PacketSequencer.class);

    private int channel;
    private int baseSeq;
    private long nextSeq = 1; // 1 is the first timestamp

    private boolean seqStarted;

    private final int[] counters = new int[11];

    public PacketSequencer() {
    }

    /**
     * Stamps a record with the current timestamp, counter and sequence.
     *
     * @param dr The data record to stamp.
     */
    public void stamp(final DataRecord dr) {
        final int type = dr.getRecordType();
        final int index = dr.sizeCode;

        if (type == 2) {
            // Initialization of counters
            final EpochRecord er = (EpochRecord) dr;
            baseSeq = er.epochSeconds;
            nextSeq = er.timestamp;
            seqStarted = true;
        } else if (type == 8) {
            // The channel persists for all following records until the next type-8 record.
            channel = ((GmtOffsetRecord) dr).offset;
        }

        dr.timestamp = nextSeq;
        dr.counter = baseSeq + index;
        dr.sequence = channel;

        // A zero counter is not expected
        assert (dr.counter != 0);

        // Each outgoing record gets its own timestamp.
        ++nextSeq;
    }

    public long nextSequence() {
        return nextSeq;
    }
}
