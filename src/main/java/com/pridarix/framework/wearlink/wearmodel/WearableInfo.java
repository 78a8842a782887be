/*
 * Holds a display name, an address and an imei for a wearable, and travels under
 * WEARABLE_INFO_PATH. Only the imei goes into the data map, so displayName and address exist only
 * on the side that set them. DataLinkManager.getWearableInfo builds one from the first connected
 * node, passing the node's display name, a null address and the node id as the imei argument.
 */
package com.pridarix.framework.wearlink.wearmodel;

import com.google.android.gms.wearable.DataMap;
import com.pridarix.framework.wearlink.DataMappable;
import com.pridarix.framework.wearlink.DataPath;

/**
 * Stores information about the physical wearable device.
 *
 */
public class WearableInfo implements DataMappable {

    // *****************************************************************************************************************
    // Constants
    // *****************************************************************************************************************
    public static final String IMEI_KEY = "IMEI";

    // *****************************************************************************************************************
    // Data members
    // *****************************************************************************************************************
    private String imei;
    private String displayName;
    private String address;

    // *****************************************************************************************************************
    // Public Methods
    // *****************************************************************************************************************
    public WearableInfo() {

    }

    /**
     * Convenience constructor for all properties
     *
     * @param displayName The displayName
     * @param address The address
     * @param imei The imei
     */
    public WearableInfo(String displayName, String address, String imei) {
        this.displayName = displayName;
        this.address = address;
        this.imei = imei;
    }

    // *****************************************************************************************************************
    // Interface Implementations
    // *****************************************************************************************************************
    @Override
    public String getPath() {
        return DataPath.WEARABLE_INFO_PATH;
    }

    @Override
    public void toDataMap(DataMap dataMap) {
        // Adds the send time under a literal "timestamp" key next to the imei, so two sends of the
        // same imei still carry different map contents; displayName and address are not written.
        dataMap.putLong("timestamp", System.currentTimeMillis());
        dataMap.putString(IMEI_KEY, imei);
    }

    @Override
    public DataMappable fromDataMap(DataMap dataMap) {
        // Reads back only the imei; the timestamp is ignored, and displayName and address keep
        // their current values, which stay null on an instance made with the no-argument
        // constructor.
        this.imei = dataMap.getString(IMEI_KEY);
        return this;
    }

    // *****************************************************************************************************************
    // Getters and Setters
    // *****************************************************************************************************************
    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
