/*
 * Two requests against the band info endpoint. GetBandInfo fetches the user's bands with their
 * encryption keys and upserts each into the local Band table inside one transaction, matched by
 * band id and current user xid, and stores the key as a hex string. SetBandInfo sends one band's
 * id and key back, converting the stored hex key to Base64 for the POST.
 */
package com.pridarix.up.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.pridarix.ble.common.utils.HexBin;
import com.pridarix.framework.datamodel.BandInfo;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.datamodel.Band;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;
import com.pridarix.up.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BandInfoRequest {

    public static class GetBandInfo extends ArmstrongRequest<BandInfo[]> {

        public GetBandInfo(Context context, ArmstrongTask.OnTaskResultListener<BandInfo[]> onResultListener) {
            super(context, 0, onResultListener);
        }

        @Override
        protected boolean isProviderAvailable() {
            super.isProviderAvailable();

            description = NudgeUrl.getBandInfoUrl();

            JBLog.debug("ArmstrongTask", "uri = " + description.toString());

            apiRequest.withUrl(description);
            apiRequest.withMethod("GET");

            apiRequest.disableRetry();
            return true;
        }

        @Override
        protected boolean parseBody(String jsonString) {
            if (jsonString == null || jsonString.length() == 0) {
                return false;
            }

            // A null response or missing data returns false with no database writes.
            Response<BandInfo.BandInfoArray> response = Response
                    .getBuilder(BandInfo.BandInfoArray.class).createFromJson(jsonString);

            if (response != null && response.data != null) {
                SQLiteDatabase db = ArmstrongProvider.getDatabase();

                // save the bands in a single db transaction
                db.beginTransaction();
                // If an exception escapes the loop, setTransactionSuccessful is skipped, and
                // endTransaction in finally rolls the transaction back.
                try {
                    // enumerate through the list of bands
                    for (BandInfo info : response.data.items) {
                        // An existing row for this band and user is updated in place; a new Band
                        // is created only when none exists, so repeated fetches do not duplicate
                        // bands.
                        Band band = Band.getBand(info.bid, Utils.getUserXid());
                        if (null == band) {
                            band = new Band();
                            band.user_xid = Utils.getUserXid();
                            band.bid = info.bid;

                        }
                        // The key is stored as a hex string; SetBandInfo reverses this with
                        // fromHexString.
                        band.key = HexBin.toHexString(info.encryption_key);
                        band.save();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // The result is the raw BandInfo array from the response, not the saved Band rows.
                setResult(response.data.items);
                return true;
            } else {
                return false;
            }
        }
    }

    public static class SetBandInfo extends ArmstrongRequest<Boolean> {
        private final String bandId;
        private final String encodedKey;

        public SetBandInfo(Context context, Band band, ArmstrongTask.OnTaskResultListener<Boolean> onResultListener) {
            super(context, 0, onResultListener);
            this.bandId = band.bid;
            // Converted once at construction, so band.key must be valid hex here, and later edits
            // to the Band do not change what is sent.
            this.encodedKey = Base64.encodeToString(HexBin.fromHexString(band.key), Base64.DEFAULT);
        }

        @Override
        protected boolean isProviderAvailable() {
            super.isProviderAvailable();

            description = NudgeUrl.getBandInfoUrl();

            JBLog.debug("ArmstrongTask", "uri = " + description.toString());

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("bid", bandId));
            params.add(new BasicNameValuePair("encryption_key", encodedKey));

            apiRequest.withUrl(description);
            apiRequest.withPostParams(params);
            apiRequest.withMethod("POST");

            apiRequest.disableRetry();
            return true;
        }

        @Override
        protected boolean parseBody(String jsonString) {
            // An empty body counts as failure; any other content is taken as success without being
            // read.
            if (jsonString == null || jsonString.length() == 0) {
                return false;
            }
            setResult(true);
            return true;
        }
    }

}
