/*
 * Carries a length, a timestamp, a command code, a step count and a last tick minute between phone
 * and wearable as one data item under META_DATA_PATH. DataLinkManager.sendData takes the path from
 * getPath and has toDataMap fill the outgoing map. On the receiving side, a receiver registered
 * for that path supplies an instance, fromDataMap fills it from the arrived map, and the receiver
 * gets it together with the sender's host. The five key constants are what both ends must agree
 * on.
 */
package com.pridarix.framework.wearlink.wearmodel;

import com.google.android.gms.wearable.DataMap;
import com.pridarix.framework.wearlink.DataMappable;
import com.pridarix.framework.wearlink.DataPath;

/**
 * Wearable and phone information passing
 *
 */
public class MetaData implements DataMappable {

    // *****************************************************************************************************************
    // Constants
    // *****************************************************************************************************************
    public static final String LENGTH_KEY = "LENGTH";
    public static final String TIMESTAMP_KEY = "TIMESTAMP";
    public static final String COMMAND_KEY = "COMMAND";
    public static final String STEPS_KEY = "STEPS";
    public static final String LAST_TICK_MIN_KEY = "LAST_TICK_MIN";

    // Codes for meta data specific commands
    public static final int COMMAND_CODE_100 = 100;
    public static final int COMMAND_CODE_101 = 101;
    public static final int COMMAND_CODE_102 = 102;
    public static final int COMMAND_CODE_103 = 103;
    public static final int COMMAND_CODE_200 = 200;

    // *****************************************************************************************************************
    // Data Members
    // *****************************************************************************************************************
    private int length;
    private long timestamp;
    private int command;
    /**
     * steps and lastTickMinute are public, so callers may set them directly; steps also has a
     * setter but no getter, and lastTickMinute has no accessor at all.
     */
    public int steps;
    public long lastTickMinute;

    // *****************************************************************************************************************
    // Public Methods
    // *****************************************************************************************************************
    public MetaData() {
    }

    // *****************************************************************************************************************
    // Interface Implementations
    // *****************************************************************************************************************
    @Override
    public String getPath() {
        return DataPath.META_DATA_PATH;
    }

    @Override
    public void toDataMap(DataMap dataMap) {
        // Writes every field with the same key constants that fromDataMap reads, and with the same
        // int or long type per key, so a round trip through a DataMap restores all five fields.
        dataMap.putInt(LENGTH_KEY, length);
        dataMap.putLong(TIMESTAMP_KEY, timestamp);
        dataMap.putInt(COMMAND_KEY, command);
        dataMap.putInt(STEPS_KEY, steps);
        dataMap.putLong(LAST_TICK_MIN_KEY, lastTickMinute);
    }

    @Override
    public DataMappable fromDataMap(DataMap dataMap) {
        // Overwrites this instance in place and returns it, so the object handed out by a
        // receiver's createDataMappable is the one that gets filled; a key absent from the map
        // leaves its field at the DataMap getter's default for a missing key.
        this.length = dataMap.getInt(LENGTH_KEY);
        this.timestamp = dataMap.getLong(TIMESTAMP_KEY);
        this.command = dataMap.getInt(COMMAND_KEY);
        this.steps = dataMap.getInt(STEPS_KEY);
        this.lastTickMinute = dataMap.getLong(LAST_TICK_MIN_KEY);
        return this;
    }

    // *****************************************************************************************************************
    // Setters & Getters
    // *****************************************************************************************************************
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
