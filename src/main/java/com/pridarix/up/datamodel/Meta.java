/*
 * Holds a user, message, error fields, code and time. fromJson fills it from an org.json object,
 * so a Meta can be built without the Jackson builder.
 */
package com.pridarix.up.datamodel;

import com.pridarix.framework.orm.Builder;

import org.json.JSONObject;

public class Meta
{

    public static final Builder<Meta> builder = new Builder<Meta>(Meta.class);

    public String user_xid;
    public String message;
    public String error_detail;
    public String error_type;
    public int code;
    public long time;

    public Meta()
    {

    }

    public static Meta fromJson(JSONObject json)
    {
        Meta meta = new Meta();
        // optString with a null default leaves absent keys as null, while optInt and optLong give
        // 0 for an absent code or time.
        meta.user_xid = json.optString("user_xid", null);
        meta.message = json.optString("message", null);
        meta.error_detail = json.optString("error_detail", null);
        meta.error_type = json.optString("error_type", null);
        meta.code = json.optInt("code");
        meta.time = json.optLong("time");

        return meta;

    }

    @Override
    public String toString()
    {
        return "Meta{" + "user_xid='" + user_xid + '\'' + ", message='" + message + '\'' + ", error_detail='"
                + error_detail + '\'' + ", error_type='" + error_type + '\'' + ", code=" + code + ", time=" + time + '}';
    }

}
