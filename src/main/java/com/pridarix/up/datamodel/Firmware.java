/*
 * Pairs the minimum and latest firmware descriptors read from one JSON object.
 */
package com.pridarix.up.datamodel;

import org.json.JSONObject;

public class Firmware {

    public final FirmwareDescriptor minimum_firmware;
    public final FirmwareDescriptor latest_firmware;

    public Firmware(FirmwareDescriptor minimum_firmware, FirmwareDescriptor latest_firmware) {
        this.minimum_firmware = minimum_firmware;
        this.latest_firmware = latest_firmware;
    }

    /**
     * A null json gives null. A missing or non-object minimum_firmware or latest_firmware entry
     * gives a Firmware whose matching field is null, because FirmwareDescriptor.fromJson maps null
     * to null.
     */
    public static Firmware fromJson(JSONObject json) {
        JSONObject minimum_firmware = null;
        JSONObject latest_firmware = null;
        if (json != null) {
            minimum_firmware = json.optJSONObject("minimum_firmware");
            latest_firmware = json.optJSONObject("latest_firmware");
        } else {
            return null;
        }
        return new Firmware(FirmwareDescriptor.fromJson(minimum_firmware),
                            FirmwareDescriptor.fromJson(latest_firmware));
    }
}
