package com.pridarix.framework.wearlink;

import com.google.android.gms.wearable.DataMap;

/**
 * Defines an object can easily be converted to and from a DataMap.
 *
 */
public interface DataMappable {

    /**
     * Gets the path associated with the DataMappable as a String. It is
     * this path that the DataLinkManager uses to direct the data.
     *
     * @return The path
     */
    String getPath();

    /**
     * Writes an object's properties to a DataMap.
     * @param dataMap DataMap onto which to write the object properties
     */
    void toDataMap(DataMap dataMap);

    /**
     * Loads an object's properties from a DataMap.
     * @param dataMap DataMap containing the object properties
     * @return An instance of this DataMappable
     */
    DataMappable fromDataMap(DataMap dataMap);
}
