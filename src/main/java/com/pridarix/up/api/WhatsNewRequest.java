/*
 * Builds two HTTP calls on top of ArmstrongRequest, where isProviderAvailable sets the URL and
 * method and parseBody handles the body. The main request sends a GET to a configuration URL built
 * from a band's API type name, version and bid. It then parses the JSON into a WhatsNew, saves it
 * and sets two static analytics switches from its feature flags. The nested TosAcceptRequest posts
 * a token to a terms acceptance URL and, on a non-null body, clears the stored tos_xid preference.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.datamodel.AnalyticsEvent;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Meta;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.datamodel.UserPreference;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class WhatsNewRequest extends ArmstrongRequest<WhatsNew> {

    public static final String TAG = WhatsNewRequest.class.getSimpleName();

    private final String bandType;
    private final String bandSerial;
    private final String bandFirmware;

    /**
     * Uses the band that BandManager reports as current; when there is none, all three band fields
     * stay null and are passed to NudgeUrl as null.
     */
    public WhatsNewRequest(Context context, ArmstrongTask.OnTaskResultListener<WhatsNew> listener) {
        this(context, BandManager.getInstance().getCurrentBand(), listener);
    }

    public WhatsNewRequest(Context context, JBand jBand, ArmstrongTask.OnTaskResultListener<WhatsNew> listener) {
        super(context, 0, listener);

        // The band's version is stored as bandSerial and its bid as bandFirmware, so the URL
        // receives API name, version and bid in that order.
        if (jBand != null) {
            bandType = jBand.getBandType().getApiName();
            bandSerial = jBand.getVersion();
            bandFirmware = jBand.getBid();
        } else {
            bandType = null;
            bandSerial = null;
            bandFirmware = null;
        }
    }

    public WhatsNewRequest(Context context, BandManager.BandType bandType, String serial, String firmware,
                           ArmstrongTask.OnTaskResultListener<WhatsNew> listener) {
        super(context, 0, listener);

        // Only the band type needs a null guard, since getApiName is called on it; serial and
        // firmware end up stored as given, null included.
        if (bandType != null) {
            this.bandType = bandType.getApiName();
        } else {
            this.bandType = null;
        }

        if (serial != null) {
            this.bandSerial = serial;
        } else {
            this.bandSerial = null;
        }

        if (firmware != null) {
            this.bandFirmware = firmware;
        } else {
            this.bandFirmware = null;
        }
    }

    @Override
    protected boolean isProviderAvailable() {
        // When the base class refuses, this returns false before apiRequest is touched; otherwise
        // description serves both as the logged URI and as the request URL.
        if (!super.isProviderAvailable()) {
            return false;
        }

        description = NudgeUrl.getConfigurationUrl(bandType, bandSerial, bandFirmware);

        JBLog.debugToLogcat(TAG, "whatsnew uri " + description);

        apiRequest.setUrl(description);
        apiRequest.setMethod("GET");
        return true;
    }

    @Override
    protected boolean parseBody(String result) {
        // A null body fails, and so does a body without a data or meta object, because
        // getJSONObject throws JSONException for an absent key and the catch returns false.
        if (result == null) {
            return false;
        }
        Response<WhatsNew> response = new Response<>();
        try {
            JSONObject json = new JSONObject(result);
            WhatsNew whatsnew = new WhatsNew(json.getJSONObject("data"));
            Meta meta = Meta.fromJson(json.getJSONObject("meta"));
            response.data = whatsnew;
            response.meta = meta;
            // The result is published before the save; the AnalyticsEvent fields are static, so
            // each successful parse overwrites the app-wide switches with the up_enable_fabric and
            // up_client_eventing flags.
            setResult(response.data);
            response.data.save();

            AnalyticsEvent.logToFabricAnswers = whatsnew.getFeatures().isEnabled("up_enable_fabric");
            AnalyticsEvent.logToPridarixServer = whatsnew.getFeatures().isEnabled("up_client_eventing");

        } catch (JSONException e) {
            JBLog.error(TAG, "Error parsing whats new response", e);
            return false;
        }
        return true;
    }


    public static class TosAcceptRequest extends ArmstrongRequest<Boolean> {
        private String token;

        public TosAcceptRequest(Context context, String token, ArmstrongTask.OnTaskResultListener<Boolean> listener) {
            super(context, 0, listener);
            this.token = token;
        }

        @Override
        protected boolean isProviderAvailable() {
            if (!super.isProviderAvailable()) {
                return false;
            }

            description = NudgeUrl.getTosAcceptUrl(token);
            apiRequest.setMethod("POST").setUrl(description);
            return true;
        }

        @Override
        protected boolean parseBody(String result) {
            // Returns true even for a null body, but then no result is set; the preference is
            // written only when tos_xid was true.
            if (result != null) {
                UserPreference userPreference = UserPreference.fetchUserPreference();
                if (userPreference.tos_xid) {
                    userPreference.tos_xid = false;
                    userPreference.save();
                }
                setResult(true);
            }
            return true;
        }
    }
}
