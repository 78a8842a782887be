/*
 * Message of type 2 holding either up to ten copied sample values or, when there are no samples, a
 * single status code. The sample constructor sets status to Integer.MIN_VALUE, which separates it
 * from the status-only form, whose count is 0 and whose array is empty. The two static helpers map
 * slot and channel numbers outside their accepted sets to 0.
 */
package galmerio;

/**
 * Message carrying up to ten sample values, or a status when there are none.
 */
public class SampleMessage extends Message implements HasStatus {

    private final int[] samples;
    private final int count;
    private final int status;

    /**
     * Normal status.
     * @param count count of samples
     * @param samples sample values
     */
    public SampleMessage(final int count, final int[] samples) {
        this.count = count;
        // There are always ten slots whatever count is, so indexes from count up to 9 read as 0.
        // The caller's array is copied, so later changes to it do not reach the message.
        this.samples = new int[10];
        // Throws IndexOutOfBoundsException if count is negative, above 10 or above samples.length;
        // for example, a count of 11 fails.
        System.arraycopy(samples, 0, this.samples, 0, count);
        // Integer.MIN_VALUE marks a message built from samples rather than from a status.
        status = Integer.MIN_VALUE;
    }

    /**
     * No data status.
     * @param status status when there are no samples
     */
    public SampleMessage(final int status) {
        // The array is empty, so any getSample call on this form throws.
        this.samples = new int[0];
        count = 0;
        this.status = status;
    }

    @Override
    public int getType() {
        return 2;
    }

    public int getCount() {
        return count;
    }

    /**
     * There is no check against count: indexes 0 to 9 are readable on the sample form, and
     * anything else throws.
     */
    public int getSample(int index) {
        return samples[index];
    }

    @Override
    public int getStatus() {
        return status;
    }

    /**
     * Values 1 to 24 come back unchanged, and everything else, such as 0, 25 or -1, becomes 0.
     */
    public static int clampSlot(final int slot) {
        switch (slot) {
            case 1: return 1;
            case 2: return 2;
            case 3: return 3;
            case 4: return 4;
            case 5: return 5;
            case 6: return 6;
            case 7: return 7;
            case 8: return 8;
            case 9: return 9;
            case 10: return 10;
            case 11: return 11;
            case 12: return 12;
            case 13: return 13;
            case 14: return 14;
            case 15: return 15;
            case 16: return 16;
            case 17: return 17;
            case 18: return 18;
            case 19: return 19;
            case 20: return 20;
            case 21: return 21;
            case 22: return 22;
            case 23: return 23;
            case 24: return 24;
            default: return 0;
        }
    }

    /**
     * Works like clampSlot except that -1 is also kept, so -1 stays -1 while -2 or 25 become 0.
     */
    public static int clampChannel(final int channel) {
        switch (channel) {
            case -1: return -1;
            case 1: return 1;
            case 2: return 2;
            case 3: return 3;
            case 4: return 4;
            case 5: return 5;
            case 6: return 6;
            case 7: return 7;
            case 8: return 8;
            case 9: return 9;
            case 10: return 10;
            case 11: return 11;
            case 12: return 12;
            case 13: return 13;
            case 14: return 14;
            case 15: return 15;
            case 16: return 16;
            case 17: return 17;
            case 18: return 18;
            case 19: return 19;
            case 20: return 20;
            case 21: return 21;
            case 22: return 22;
            case 23: return 23;
            case 24: return 24;
            default: return 0;
        }
    }
}
