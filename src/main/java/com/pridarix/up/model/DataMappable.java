package com.pridarix.up.model;

import com.google.android.gms.wearable.DataMap;

/**
 * Constract for classes that can interact with the GoogleWearableDataMap
 */
public interface DataMappable {

    /**
     * Gets the location for this object in the wearable data map
     *
     * @return the location for this object in the wearable data map
     */
    String getPath();

    /**
     * Write this object into a dataMap
     *
     * @param dataMap the dataMap to write
     */
    void writeToDataMap(DataMap dataMap);

    /**
     * Read the data for this object from the data map
     *
     * @param dataMap the dataMap containing data for this object
     * @return the DataMappable holding the read data
     */
    DataMappable readFromDataMap(DataMap dataMap);
}
