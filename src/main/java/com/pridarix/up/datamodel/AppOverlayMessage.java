/*
 * Parses an overlay message from a JSONObject into public string fields and picks the image URL
 * that fits the device's screen density. The constructor fills the fields, and the nested
 * RemoteImage holds one URL per density. getImage reads the string resource density_bucket and
 * returns the RemoteImage field whose name matches it.
 */
package com.pridarix.up.datamodel;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;

import org.json.JSONObject;

public class AppOverlayMessage {

    public String xid;
    public String title;
    public String message;
    public String cta_text;
    public String cta_link;
    public RemoteImage image_url;

    private static final String TAG = "AppOverlayMessage";

    private static final String DENSITY_HDPI = "hdpi";
    private static final String DENSITY_XHDPI = "xhdpi";
    private static final String DENSITY_XXHDPI = "xxhdpi";
    private static final String DENSITY_XXXHDPI = "xxxhdpi";

    /**
     * Returns null when image_url is null or the density bucket matches none of the four names.
     * The match ignores case, so a bucket of "XXHDPI" returns image_url.xxhdpi.
     */
    public String getImage(Context context)
    {
        String image = null;
        if(image_url != null) {
            String densityBucket = context.getString(R.string.density_bucket);
            if(densityBucket.equalsIgnoreCase(DENSITY_XXXHDPI))
            {
                image = image_url.xxxhdpi;
            }
            else if(densityBucket.equalsIgnoreCase(DENSITY_XXHDPI))
            {
                image = image_url.xxhdpi;
            }
            else if(densityBucket.equalsIgnoreCase(DENSITY_XHDPI))
            {
                image = image_url.xhdpi;
            }
            else if(densityBucket.equalsIgnoreCase(DENSITY_HDPI))
            {
                image = image_url.hdpi;
            }
        }
        return image;
    }

    /**
     * A null jsonObject leaves every field null, including image_url.
     */
    public AppOverlayMessage(JSONObject jsonObject) {

        if(jsonObject != null)
        {
            // Fill in the details if available
            JBLog.debug(TAG,jsonObject.toString());
            // optString yields an empty string, not null, for a missing key, so these fields are
            // non-null once a JSON object is given.
            xid = jsonObject.optString("xid");
            title = jsonObject.optString("title");
            message = jsonObject.optString("message");
            cta_text = jsonObject.optString("cta_text");
            cta_link = jsonObject.optString("cta_link");
            // optJSONObject gives null when the key is absent; RemoteImage then keeps null URLs,
            // so image_url is set but getImage still returns null.
            image_url = new RemoteImage(jsonObject.optJSONObject("image_url"));
        }
    }

    /**
     * One image URL per density, read from JSON keys equal to the DENSITY_* names.
     */
    public static class RemoteImage {
        private String hdpi;
        private String xhdpi;
        private String xxhdpi;
        private String xxxhdpi;

        public RemoteImage(JSONObject jsonObject)
        {
            if(jsonObject != null) {
                this.hdpi = jsonObject.optString(DENSITY_HDPI);
                this.xhdpi = jsonObject.optString(DENSITY_XHDPI);
                this.xxhdpi = jsonObject.optString(DENSITY_XXHDPI);
                this.xxxhdpi = jsonObject.optString(DENSITY_XXXHDPI);
            }
        }

    }
}
