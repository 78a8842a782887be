package com.telnonex.support;

/**
 * A fixed-size circular buffer of doubles, with max, min and range over the newest samples.
 */
public class SampleWindow {

/*******************************************************************************
*
*               Instance data
*
*******************************************************************************/

    private int writeIndex;
    private boolean filled;
    private int count;
    /** if false, functions access the whole window regardless of when it was filled.
     * if true, functions access the latest added elements.
     * No effect when window is not filled with data.
     */
    private boolean useCount;
    /** Approximate number of times that "add" has been called.
     * Can be at most Integer.MAX_VALUE. */
    private int totalCount;
    private double[] samples;

/*******************************************************************************
*
*               Construction
*
*******************************************************************************/

    public SampleWindow(int size) {
        // All other fields start at zero, the same as after reset().
        samples = new double[size];
    }

/*******************************************************************************
*
*               Implementation
*
*******************************************************************************/

    public void reset() {
        writeIndex = 0;
        for (int i = 0; i < samples.length; i++) samples[i] = 0.0;
        filled = false;
        count = 0;
        totalCount = 0;
    }

    /**
     * 0 is the current value
     * -1 is the previous value
     * etc
     */
    public double sampleAt(int idx) {
        // Wraps once in each direction and then clamps, so offsets beyond one window length land
        // on an end instead of wrapping again. Example: with length 4 and writeIndex 1,
        // sampleAt(0) reads slot 0 and sampleAt(-1) reads slot 3.
        int len = samples.length;
        int ix = writeIndex - 1 + idx;
        if (ix >= len) ix -= len;
        if (ix < 0) ix += len;
        if (ix < 0) ix = 0;
        if (ix >= len) ix = len - 1;
        return samples[ix];
    }

    /**
     * The first value added fills the whole window.
     */
    public void add(double value) {
        int len = samples.length;
        // Pre-filling with the first value keeps max and min from seeing the zeros of an empty
        // window. count still becomes 1.
        if (!filled) {
            for (int i = 0; i < len; i++) samples[i] = value;
            filled = true;
        }
        samples[writeIndex++] = value;
        if (writeIndex >= len) writeIndex -= len;
        count++;
        if (count > len) count = len;
        totalCount++;
        if (totalCount > Integer.MAX_VALUE) totalCount = Integer.MAX_VALUE;
    }

    public void fill(double value) {
        int len = samples.length;
        for (int i = 0; i < len; i++) {
            samples[i] = value;
        }
        // writeIndex and totalCount are left unchanged.
        filled = true;
        count = len;
    }

    /**
     * Limits maxCount to the usable window length; negative means the whole window.
     */
    int clampCount(int maxCount) {
        // Example: with length 10 and count 3, clampCount(5) returns 3 with useCount and 5 without
        // it.
        int maxRange;
        if (maxCount < 0) {
            maxRange = useCount ? count : samples.length;
        } else if (useCount) {
            maxRange = count > maxCount ? maxCount : count;
        } else {
            maxRange = samples.length > maxCount ? maxCount : samples.length;
        }
        return maxRange;
    }

    public int size() {
        return count;
    }

    /**
     * @param idx if negative will give results for whole array
     */
    public double max(int idx) {
        int range = clampCount(idx);
        // Starting from the newest sample means a range of 0 returns that sample alone.
        double max = this.sampleAt(0);
        for (int i = 0; i < range; i++) {
            double sa = this.sampleAt(-i);
            if (sa > max) max = sa;
        }
        return max;
    }

    /**
     * @param idx if negative will give results for whole array
     */
    public double min(int idx) {
        int range = clampCount(idx);
        double min = this.sampleAt(0);
        for (int i = 0; i < range; i++) {
            double sa = this.sampleAt(-i);
            if (sa < min) min = sa;
        }
        return min;
    }

    public double range() {
        return range(-1);
    }

    public double range(int idx) {
        return max(idx) - min(idx);
    }

}
