/*
 * Fetches a user's group move summary and adjusts it before handing it to the listener.
 * isProviderAvailable sets up a single GET with no retry. parseBody checks the response, shifts
 * the best day by the device's time zone offset and copies the per-day step averages into the
 * result's arrays in ascending day order.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.WellnessGroupMove;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WellnessGroupMoveRequest extends ArmstrongRequest<WellnessGroupMove> {
    private final String userXid;
    public WellnessGroupMoveRequest(Context context, String userXid,
            ArmstrongTask.OnTaskResultListener<WellnessGroupMove> taskListener) {
        super(context, 0, taskListener);
        this.userXid = userXid;
    }

    @Override
    protected boolean isProviderAvailable() {
        if (!super.isProviderAvailable())
            return false;

        final String url = NudgeUrl.getGroupMoveUrl(userXid);

        // don't re-try this request if it fails
        apiRequest.disableRetry();
        apiRequest.withMethod("GET");
        apiRequest.withUrl(url);

        return true;
    }

    @Override
    protected boolean parseBody(String responseBody) {
        boolean result = true;
        Response<WellnessGroupMove> response = Response.getBuilder(WellnessGroupMove.class)
                .createFromJson(responseBody);

        // An invalid or null response sets no result and returns false.
        if (response==null || !response.isValid() || response.isNull()) {
            result = false;
            JBLog.debug("ArmstrongTask", "WellnessGroupMove request received invalid response");
        } else {
            // Raw offsets ignore daylight saving. For example, on a device at UTC+1 the raw offset
            // is 3600000, which differs from Los Angeles at -28800000, so 3600000 ms are added to
            // best_day. On a device using the Los Angeles zone nothing is added.
            int currentTimeZoneOffset = Calendar.getInstance().getTimeZone().getRawOffset();
            TimeZone lTimeZone = TimeZone.getTimeZone("America/Los_Angeles");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(lTimeZone);
            calendar.setTimeInMillis(response.data.best_day);
            int bestDayTimeZoneOffset = lTimeZone.getRawOffset();
            if (currentTimeZoneOffset != bestDayTimeZoneOffset) {
                response.data.best_day += currentTimeZoneOffset;
            }

            int i = 0;
            // Jackson reads the average_steps_by_day object as a map from day key to step count;
            // any parse failure is logged and leaves the map empty.
            ObjectMapper mapper = new ObjectMapper();
            Map<Long, Integer> json_map = new HashMap<Long, Integer>();
            try {
                JSONObject main_object = new JSONObject(responseBody);
                JSONObject data_object = main_object.getJSONObject("data");
                Map<Long, Integer> json_unsorted_map =
                                mapper.readValue(data_object.getJSONObject("average_steps_by_day").toString(),
                                new TypeReference<HashMap<Long, Integer>>(){});
                for (Map.Entry<Long, Integer> entry : json_unsorted_map.entrySet()) {
                    json_map.put(entry.getKey(), entry.getValue());
                }

            } catch (JSONException e) {
                JBLog.error("ArmstrongTask", Log.getStackTraceString(e));
            } catch (Exception e) {
                JBLog.error("ArmstrongTask", Log.getStackTraceString(e));
            }
            // copy the averages into the result, sorted by day
            for (Map.Entry<Long, Integer> entry : new TreeMap<Long, Integer>(json_map).entrySet()) {
                response.data.week_days[i] = entry.getKey();
                response.data.number_of_steps_for_week_days[i] = entry.getValue();
                i++;
            }
            setResult(response.data);
        }
        return result;
    }
}
