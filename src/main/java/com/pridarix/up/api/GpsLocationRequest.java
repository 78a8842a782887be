/*
 * Posts one GPS fix to the location endpoint as gzipped form fields and deletes its stored copy
 * once the server accepts it.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.up.datamodel.GpsLocation;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.utils.NudgeUrl;

import java.util.HashMap;
import java.util.Map;

public class GpsLocationRequest extends ArmstrongRequest<Boolean> {
    GpsLocation location;

    public GpsLocationRequest(Context context, GpsLocation location,
                              OnTaskResultListener<Boolean> resultListener) {
        super(context, 0, resultListener);
        this.location = location;
    }

    @Override
    protected boolean isProviderAvailable() {
        if (!super.isProviderAvailable()) {
            return false;
        }

        description = NudgeUrl.getLocationUrl();
        Map<String, String> params = new HashMap<String, String>();
        params.put("time", Long.toString(location.time));
        params.put("tz", location.tz);
        params.put("lat", Double.toString(location.lat));
        params.put("lon", Double.toString(location.lon));
        // Altitude and accuracy are optional and sent only when set; the single accuracy value is
        // sent as both accuracy_lon and accuracy_lat.
        if (location.alt != null) {
            params.put("altitude", location.alt.toString());
        }
        if (location.accuracy != null) {
            params.put("accuracy_lon", location.accuracy.toString());
            params.put("accuracy_lat", location.accuracy.toString());
        }
        // The location is tagged with this request's id if it has none, then saved before sending,
        // so it stays stored unless a valid response reaches parseBody.
        if (location.request_id == null) {
            location.request_id = this.requestId;
        }
        location.save();
        apiRequest.withFormFields(params);
        apiRequest.withUrl(description);
        apiRequest.withGzip();
        apiRequest.disableRetry();
        apiRequest.withMethod("POST");

        return true;
    }

    /**
     * Always returns true; whether the response is valid only decides whether the stored location
     * is deleted and whether the result is true or false.
     */
    @Override
    protected boolean parseBody(String response) {
        Response<Object> location = Response.getBuilder(Object.class).createFromJson(response);
        if (location.isValid()) {
            this.location.delete();
            setResult(true);
        } else {
            setResult(false);
        }
        return true;
    }

}
