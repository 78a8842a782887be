/*
 * Models one step sample, with a timestamp, a step count, a distance and a sequence field, ordered
 * by timestamp. The nested StepData turns a list of samples into two parallel DataMap arrays on
 * the path "/STEPS" and rebuilds the list from them.
 */
package com.pridarix.up.model;

import com.google.android.gms.wearable.DataMap;
import com.pridarix.framework.wearlink.DataMappable;

import java.util.ArrayList;
import java.util.List;

/**
 * Raw Comparable: compareTo casts its argument to Step, so comparing against any other type throws
 * ClassCastException.
 */
public class Step implements Comparable {
    public int sequence;
    public long timestamp;
    public int distance;
    public int steps;

    public static final String TYPE_NAME = "Step";
    public static final int DEFAULT_TYPE = 0;

    /**
     * sequence holds the type given to the constructor, DEFAULT_TYPE (0) when none is given.
     */
    public Step() {
        sequence = DEFAULT_TYPE;
    }

    public Step(int type) {
        this.sequence = type;
    }

    public int compareTimestamps(Step another) {
        int diff;
        // Explicit comparisons instead of subtraction, because a long difference cast to int can
        // overflow or flip sign. For example, timestamps 5 and 9 give -1.
        diff = this.timestamp < another.timestamp ? -1 : (this.timestamp == another.timestamp ? 0 : 1);
        return diff;
    }

    @Override
    public int compareTo(Object o) {
        int result = 0;

        result = compareTimestamps((Step)o);
        return result;
    }

    /**
     * Only timestamp and steps cross the DataMap; distance is dropped, and sequence comes back as
     * DEFAULT_TYPE.
     */
    public static class StepData implements DataMappable {

        private static final String VALUE_KEY = "value";
        private static final String TIMESTAMPS_KEY = "timestamps";

        public static final int MAX_ENTRIES = 1024;
        private List<Step> steps = new ArrayList<Step>();

        public StepData() {
        }

        @Override
        public String getPath() {
            return StepData.PATH;
        }

        @Override
        public void toDataMap(DataMap data) {
            // An empty list writes no keys at all, so the reading side gets nulls and returns
            // null.
            if (steps == null || steps.size() == 0) {
                return;
            }

            // Both arrays are filled in the same loop, so index i in each refers to the same
            // sample.
            long[] timestamps = new long[steps.size()];
            ArrayList<Integer> values = new ArrayList<Integer>();
            for (int i = 0; i < steps.size(); i++) {
                Step step = steps.get(i);
                timestamps[i] = step.timestamp;
                values.add(step.steps);
            }

            data.putLongArray(TIMESTAMPS_KEY, timestamps);
            data.putIntegerArrayList(VALUE_KEY, values);
        }

        @Override
        public DataMappable fromDataMap(DataMap data) {
            // Stays null unless both keys are present. In that case the current steps list is left
            // untouched and null is returned.
            StepData step = null;
            long[] timestamps = data.getLongArray(TIMESTAMPS_KEY);
            ArrayList<Integer> values = data.getIntegerArrayList(VALUE_KEY);
            if (timestamps != null && values != null) {
                step = this;
                // The list is replaced, not appended to, so each read holds only the incoming
                // samples.
                steps = new ArrayList<Step>();
                for (int i = 0; i < timestamps.length; i++) {
                    Step snow = new Step();
                    snow.timestamp = timestamps[i];
                    // Indexes values by the timestamp count, so a values list shorter than the
                    // timestamps array throws IndexOutOfBoundsException.
                    snow.steps = values.get(i);
                    steps.add(snow);
                }
            }

            return step;
        }

        public List<Step> getSteps() {
            return steps;
        }
        public static final String PATH = "/STEPS";

    }

}
