/*
 * Carries identifiers for a connected wearable through a DataMap at the path /WEARABLE_INFO. Only
 * the IMEI crosses the map: writeToDataMap puts it under IMEI_KEY, and readFromDataMap overwrites
 * it in place and returns this object. The secondary and tertiary IDs live only in the Java
 * object, through their getters and setters.
 */
package com.pridarix.up.model;

import com.google.android.gms.wearable.DataMap;

/**
 * Holds the ID info for a wearable that is connected to the device
 */
public class WearableInfo implements DataMappable {

    public static final String IMEI_KEY = "IMEI";

    private String imei;
    private String secondaryId;
    private String tertiaryId;

    @Override
    public String getPath() {
        return "/WEARABLE_INFO";
    }

    @Override
    public void writeToDataMap(DataMap dataMap) {
        dataMap.putString(IMEI_KEY, imei);
    }

    @Override
    public DataMappable readFromDataMap(DataMap dataMap) {
        imei = dataMap.getString(IMEI_KEY);
        return this;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getSecondaryId() {
        return secondaryId;
    }

    public void setSecondaryId(String secondaryId) {
        this.secondaryId = secondaryId;
    }

    public String getTertiaryId() {
        return tertiaryId;
    }

    public void setTertiaryId(String tertiaryId) {
        this.tertiaryId = tertiaryId;
    }
}
