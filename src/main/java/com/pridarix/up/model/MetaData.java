/*
 * Value object that copies five numbers into and out of a wearable DataMap under fixed string
 * keys, stored at the path /META_DATA. Writing puts each field under its own key. Reading
 * overwrites every field from the same keys and returns this same object, not a new one, so one
 * instance can be reused for successive maps. The command field is a plain int, and nothing here
 * checks that it matches one of the COMMAND_CODE constants.
 */
package com.pridarix.up.model;

import com.google.android.gms.wearable.DataMap;

/**
 * The MetaData object
 */
public class MetaData implements DataMappable {

    public static final String LENGTH_KEY = "LENGTH";
    public static final String TIMESTAMP_KEY = "TIMESTAMP";
    public static final String COMMAND_KEY = "COMMAND";
    public static final String STEPS_KEY = "STEPS";
    public static final String LAST_TICK_MIN_KEY = "LAST_TICK_MIN";
    public static final int COMMAND_CODE_100 = 100;
    public static final int COMMAND_CODE_101 = 101;
    public static final int COMMAND_CODE_102 = 102;
    public static final int COMMAND_CODE_103 = 103;
    public static final int COMMAND_CODE_200 = 200;

    private int length;
    private long timestamp;
    private int command;
    private int steps;
    public long lastTickMin;

    @Override
    public String getPath() {
        return "/META_DATA";
    }

    @Override
    public void writeToDataMap(DataMap dataMap) {
        dataMap.putInt(LENGTH_KEY, length);
        dataMap.putLong(TIMESTAMP_KEY, timestamp);
        dataMap.putInt(COMMAND_KEY, command);
        dataMap.putInt(STEPS_KEY, steps);
        dataMap.putLong(LAST_TICK_MIN_KEY, lastTickMin);
    }

    @Override
    public DataMappable readFromDataMap(DataMap dataMap) {
        // Each field is overwritten from the map, so no value from an earlier read or set
        // survives; a key absent from the map reads as the DataMap default.
        length = dataMap.getInt(LENGTH_KEY);
        timestamp = dataMap.getLong(TIMESTAMP_KEY);
        command = dataMap.getInt(COMMAND_KEY);
        steps = dataMap.getInt(STEPS_KEY);
        lastTickMin = dataMap.getLong(LAST_TICK_MIN_KEY);
        return this;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }
}
