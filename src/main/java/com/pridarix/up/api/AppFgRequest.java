/*
 * Tells the server the app has come to the foreground and gets back a SleepProcessingState. It
 * sends the current band's type, recording mode, id and firmware version plus the device time
 * zone. These values are captured once in the constructor, so they reflect the band at
 * construction time, not at send time. fetch is a shortcut that builds the request with the
 * application instance as context and enqueues it.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.SleepProcessingState;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AppFgRequest extends ArmstrongRequest<SleepProcessingState> {

    /**
     * These fields stay at their defaults (0 or null) when no band is current, and are then sent
     * as "0" or null form values.
     */
    private int bandType;
    private String bandId;
    private int bandMode;
    private String timeZone;
    private String firmwareVersion;

    public AppFgRequest(Context context, ArmstrongTask.OnTaskResultListener<SleepProcessingState> onTaskResultListener) {
        super(context, 0, onTaskResultListener);
        // Band details are read only when BandManager reports a current band.
        JBand band = BandManager.getInstance().getCurrentBand();
        if (band != null) {
            bandType = band.getBandType().getCode();
            bandMode = BandManager.getInstance().getRecordingStateCode();
            bandId = band.getBid();
            firmwareVersion = BandManager.getInstance().getCurrentBand().getVersion();
            // The zone is the Olson-style id of the default calendar, such as "Europe/London", not
            // a numeric offset.
            timeZone = Calendar.getInstance().getTimeZone().getID();

            JBLog.debugToLogcat("ArmstrongTask", "AUTO-SLEEP: band_type =" + bandType);
            JBLog.debugToLogcat("ArmstrongTask", "AUTO-SLEEP: band_mode =" + bandMode);
            JBLog.debugToLogcat("ArmstrongTask", "AUTO-SLEEP: bid =" + bandId);
            JBLog.debugToLogcat("ArmstrongTask", "AUTO-SLEEP: fw =" + firmwareVersion);
            JBLog.debugToLogcat("ArmstrongTask", "AUTO-SLEEP: olson tz =" + timeZone);
        }
    }

    @Override
    protected boolean isProviderAvailable() {
        if (super.isProviderAvailable()) {
            JBLog.debug("ArmstrongTask", "AppFgRequest > ");
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();

            // The integer fields are sent as decimal strings; for example, a bandMode of 2 becomes
            // "2".
            parameters.add(new BasicNameValuePair("type", Integer.toString(bandType)));
            parameters.add(new BasicNameValuePair("band_mode", Integer.toString(bandMode)));
            parameters.add(new BasicNameValuePair("tz", timeZone));
            parameters.add(new BasicNameValuePair("bid", bandId));
            parameters.add(new BasicNameValuePair("fw_version", firmwareVersion));

            description = NudgeUrl.getAppForegroundUrl();
            apiRequest.withPostParams(parameters);
            apiRequest.setUrl(description);
            apiRequest.setMethod("POST");
            apiRequest.setNoCache();

            return true;
        }
        return false;
    }

    @Override
    protected boolean parseBody(String result) {
        // A missing envelope or missing data yields false, and no result is set.
        Response<SleepProcessingState> jsonResponse = Response.getBuilder(SleepProcessingState.class).createFromJson(result);
        if (jsonResponse != null && jsonResponse.data != null) {
            setResult(jsonResponse.data);
            return true;
        }
        return false;
    }

    /**
     * Uses the application instance as the context, so callers need no Activity; the listener
     * receives the parsed state.
     */
    public static void fetch(ArmstrongTask.OnTaskResultListener<SleepProcessingState> resultListener) {
        new AppFgRequest(ArmstrongApplication.getInstance(), resultListener).enqueue();
    }
}
