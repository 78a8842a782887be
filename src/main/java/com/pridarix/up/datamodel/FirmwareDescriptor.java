/*
 * Holds one firmware image's metadata, filled from JSON keys that match the field names.
 */
package com.pridarix.up.datamodel;

import org.json.JSONObject;

public class FirmwareDescriptor {

    public String version;
    public String image_url;
    public long   image_size;
    public long   time_created;
    public String notes;
    public String notes_url;
    public String xid;
    public String type;
    public String md5;

    public FirmwareDescriptor() {
    }

    /**
     * json must be non-null, and fromJson checks this before calling. Missing keys become "" for
     * the string fields and 0 for image_size and time_created.
     */
    public FirmwareDescriptor(JSONObject json) {
        this.version = json.optString("version");
        this.image_url = json.optString("image_url");
        this.image_size = json.optLong("image_size");
        this.time_created = json.optLong("time_created");
        this.notes = json.optString("notes");
        this.notes_url = json.optString("notes_url");
        this.xid = json.optString("xid");
        this.type = json.optString("type");
        this.md5 = json.optString("md5");
    }

    public static FirmwareDescriptor fromJson(JSONObject json) {
        // Guards the constructor, which would fail on null.
        return json == null ? null : new FirmwareDescriptor(json);
    }
}
