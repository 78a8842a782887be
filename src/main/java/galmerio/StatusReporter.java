/*
 * Counts detected events by interval into bins and one-minute slots. record picks the first bin
 * whose threshold times 1000 the interval reaches and forwards the bin's value and other to the
 * engine. While recording, it also adds them to running totals and to the current slot's count.
 * Slots form a ring of 20 one-minute periods. Once a minute has passed, rollSlotIfStale closes the
 * current slot, stores the change in the totals since the previous roll, and feeds the slot's
 * count into a run detector that tracks sustained activity. clearFlags resets groups of state
 * chosen by bit.
 */
package galmerio;

import com.telnonex.support.Logger;

public class StatusReporter {
    private static final Logger LOG;
    private final int[][] defaultLimits;
    private final int[] binHits;
    private final MotionEngine output;
    private final Slot[] slots;
    private int slotIndex;
    public int currentHits;
    private int elapsedPeriods;
    public int totalCount;
    public int lastTotal;
    public int totalOther;
    private int lastOther;
    private long lastTime;
    public long totalTime;
    private int sustainedCount;
    private int runSum;
    private int runState;
    private int runLength;
    private int quietCount;
    private boolean recording;
    private boolean tracking;
    final Bin[] bins;
    
    static {
        LOG = Logger.forClass(StatusReporter.class);
    }
    
    public StatusReporter(final MotionEngine output) {
        // Each row holds threshold, value and other for one of the first 8 bins, with thresholds
        // descending to 0 so that the last row catches every non-negative interval. The rows are
        // copied only in reset, so until then all 32 bins are zero.
        this.defaultLimits = new int[][] { { 667, 71, 41 }, { 594, 79, 42 }, { 550, 89, 45 }, { 492, 96, 58 }, { 451, 107, 81 }, { 429, 117, 90 }, { 411, 132, 103 }, { 0, 143, 113 } };
        this.binHits = new int[32];
        this.output = output;
        this.slots = new Slot[20];
        for (int i = 0; i < 20; ++i) {
            this.slots[i] = new Slot();
        }
        this.bins = new Bin[32];
        for (int j = 0; j < 32; ++j) {
            this.bins[j] = new Bin();
        }
    }
    
    public void clearBinHits() {
        for (int i = 0; i < 32; ++i) {
            this.binHits[i] = 0;
        }
    }
    
    public int[] getBinSummary(final int index) {
        return new int[] { this.bins[index].threshold, this.binHits[index] };
    }
    
    public void reset() {
        this.slotIndex = 0;
        this.currentHits = 0;
        this.elapsedPeriods = 0;
        this.totalCount = 0;
        this.lastTotal = 0;
        this.totalOther = 0;
        this.lastOther = 0;
        this.totalTime = 0L;
        this.lastTime = 0L;
        this.sustainedCount = 0;
        this.runSum = 0;
        this.runState = 0;
        this.runLength = 0;
        this.quietCount = 0;
        for (int i = 0; i < this.defaultLimits.length; ++i) {
            final int[] array = this.defaultLimits[i];
            this.bins[i].threshold = array[0];
            this.bins[i].value = array[1];
            this.bins[i].other = array[2];
        }
        this.clearBinHits();
    }
    
    void record(final int source, final int interval) {
        int binIndex = 0;
        this.rollSlotIfStale();
        Bin bin = this.bins[0];
        final int lastIndex = this.binHits.length - 1;
        int position = 0;
        // walk down the bins until the interval reaches the bin's threshold or the last bin is hit
        while (binIndex < this.binHits.length) {
            if (interval < bin.threshold * 1000 && binIndex != lastIndex) {
                ++position;
                if (position < this.bins.length) {
                    bin = this.bins[position];
                }
                ++binIndex;
                continue;
            }
            // The totals move only while recording, and the hit histogram only while tracking. The
            // engine event is sent in every case.
            if (this.recording) {
                this.totalCount += bin.value;
                this.totalOther += bin.other;
            }
            if (this.tracking) {
                ++this.binHits[binIndex];
            }
            break;
        }
        this.output.sendEvent(bin.value, bin.other, interval, source);
        if (this.recording) {
            ++this.slots[this.slotIndex].count;
            ++this.currentHits;
            // While in a sustained run, each event adds to sustainedCount one at a time. The first
            // ten minutes of the run were added as a lump when it began.
            if (this.runState == 2) {
                ++this.sustainedCount;
            }
            this.totalTime += (long) interval;
        }
    }
    
    /**
     * Runs once per rolled slot, and only while recording. Ten consecutive minutes with more than
     * 60 events add their sum to sustainedCount and start a run. A quieter minute before that
     * discards the partial run.
     */
    private void updateRunState() {
        switch (this.runState) {
            case 0: {
                if (this.slots[this.slotIndex].count > 60) {
                    this.runSum = this.slots[this.slotIndex].count;
                    this.runLength = 1;
                    this.runState = 1;
                    break;
                }
                break;
            }
            case 1: {
                if (this.slots[this.slotIndex].count > 60) {
                    this.runSum += this.slots[this.slotIndex].count;
                    ++this.runLength;
                    if (this.runLength == 10) {
                        this.sustainedCount += this.runSum;
                        this.runSum = 0;
                        this.runLength = 0;
                        this.runState = 2;
                        break;
                    }
                    break;
                }
                this.runSum = 0;
                this.runLength = 0;
                this.runState = 0;
                break;
            }
            case 2: {
                // During a run each rolled slot is marked closed. An empty minute ends the run at
                // once. Three consecutive minutes of 60 events or fewer end it, and a busy minute
                // in between clears that streak.
                this.slots[this.slotIndex].closed = true;
                if (this.slots[this.slotIndex].count == 0) {
                    this.quietCount = 0;
                    this.runState = 0;
                    this.runSum = 0;
                    break;
                }
                if (this.slots[this.slotIndex].count <= 60) {
                    ++this.quietCount;
                    if (this.quietCount > 2) {
                        this.quietCount = 0;
                        this.runState = 0;
                        break;
                    }
                    break;
                }
                this.quietCount = 0;
                break;
            }
        }
    }
    
    void onHook(final int value) {
    }
    
    private long currentMinuteMillis() {
        final long currentTimeMillis = System.currentTimeMillis();
        // Rounds down to the start of the current minute, e.g. 125500 becomes 120000.
        return currentTimeMillis - currentTimeMillis % 60000L;
    }
    
    public int getCurrentHits() {
        return this.currentHits;
    }
    
    public int getTotalCount() {
        return this.totalCount;
    }
    
    public int getTotalOther() {
        return this.totalOther;
    }
    
    public void clearFlags(final int flags) {
        // Bit 0x1 clears the current minute and the run detector, 0x2 totalCount and 0x4
        // totalOther. Bit 0x8 restarts the ring at slot 0, aligned to this minute, and 0x10 clears
        // the time totals. Bits may be combined.
        if ((flags & 0x1) != 0x0) {
            this.currentHits = 0;
            this.slots[this.slotIndex].count = 0;
            this.slots[this.slotIndex].closed = false;
            this.sustainedCount = 0;
            this.runSum = 0;
            this.runLength = 0;
            this.runState = 0;
            this.quietCount = 0;
        }
        if ((flags & 0x2) != 0x0) {
            this.lastTotal = 0;
            this.totalCount = 0;
        }
        if ((flags & 0x4) != 0x0) {
            this.lastOther = 0;
            this.totalOther = 0;
        }
        if ((flags & 0x8) != 0x0) {
            this.slotIndex = 0;
            this.elapsedPeriods = 0;
            this.slots[0].count = 0;
            this.slots[0].totalDelta = 0;
            this.slots[0].seconds = 0;
            this.slots[0].otherDelta = 0;
            this.slots[0].closed = false;
            this.slots[0].startMillis = this.currentMinuteMillis();
        }
        if ((flags & 0x10) != 0x0) {
            this.lastTime = 0L;
            this.totalTime = 0L;
        }
    }
    
    void setRecording(final boolean recording) {
        this.recording = recording;
    }
    
    void setTracking(final boolean tracking) {
        this.tracking = tracking;
    }
    
    private void rollSlotIfStale() {
        // A slot is rolled only after 60000 ms and only if it counted something. An empty slot is
        // just re-aligned to the current minute, so quiet periods do not use up ring entries.
        if (System.currentTimeMillis() - this.slots[this.slotIndex].startMillis > 60000L) {
            if (this.slots[this.slotIndex].count > 0) {
                this.rollSlot();
            }
            else {
                this.slots[this.slotIndex].startMillis = this.currentMinuteMillis();
            }
        }
    }
    
    private void rollSlot() {
        if (this.recording) {
            this.updateRunState();
            // The count change is stored in tenths, rounded: a change of 47 gives (47+5)/10 = 5.
            // The time change is divided by 1000 with rounding, so 2600 gives 3.
            this.slots[this.slotIndex].totalDelta = (this.totalCount - this.lastTotal + 5) / 10;
            this.slots[this.slotIndex].seconds = (int)((this.totalTime - this.lastTime + 500L) / 1000L);
            this.slots[this.slotIndex].otherDelta = this.totalOther - this.lastOther;
            this.lastTotal = this.totalCount;
            this.lastTime = this.totalTime;
            this.lastOther = this.totalOther;
        }
        // After 20 slots the ring wraps to 0, and elapsedPeriods grows by 20 to count the slots
        // passed.
        if (++this.slotIndex >= 20) {
            this.slotIndex = 0;
            this.elapsedPeriods += 20;
        }
        // The new current slot is cleared and given the current minute as its start.
        this.slots[this.slotIndex].count = 0;
        this.slots[this.slotIndex].totalDelta = 0;
        this.slots[this.slotIndex].seconds = 0;
        this.slots[this.slotIndex].otherDelta = 0;
        this.slots[this.slotIndex].closed = false;
        this.slots[this.slotIndex].startMillis = this.currentMinuteMillis();
    }
    
    class Slot
    {
        int count;
        int totalDelta;
        boolean closed;
        int seconds;
        int otherDelta;
        long startMillis;
    }
    
    class Bin
    {
        int threshold;
        int value;
        int other;
    }
}
