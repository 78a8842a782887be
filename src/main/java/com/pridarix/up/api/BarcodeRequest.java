/*
 * Looks up food items for a scanned barcode with a GET to a URL built from that barcode. The
 * parsed BarcodeFoodItems is returned with the barcode attached. An empty body, or a response
 * missing data or servings, makes parseBody return false and sets no result.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.BarcodeFoodItems;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

public class BarcodeRequest extends ArmstrongRequest<BarcodeFoodItems> {

    private static final String LOG_TAG = "armstrong.eat.BarcodeRequest";

    private String barcode;

    public BarcodeRequest(Context context, String barcode,
            ArmstrongTask.OnTaskResultListener<BarcodeFoodItems> onResultListener) {
        super(context, 0, onResultListener);
        this.barcode = barcode;
    }

    @Override
    protected boolean isProviderAvailable() {
        if (!super.isProviderAvailable()) {
            return false;
        }

        // The barcode is placed into the request URL by NudgeUrl.
        description = NudgeUrl.getBarcodeUrl(barcode);

        JBLog.debug(LOG_TAG, "uri = " + description.toString());

        apiRequest.withUrl(description);
        apiRequest.withMethod("GET");
        apiRequest.disableRetry();
        return true;
    }

    @Override
    protected boolean parseBody(String jsonString) {

        JBLog.debug(LOG_TAG, "commit");

        if (jsonString == null || jsonString.length() == 0) {
            return false;
        }

        final Response<BarcodeFoodItems> response =
                Response.getBuilder(BarcodeFoodItems.class).createFromJson(
                        jsonString);

        // Each level is checked before the log lines below read servings.
        if (response == null || response.data == null || response.data.servings == null) {
            return false;
        }

        final BarcodeFoodItems data = response.data;
        // The barcode does not come from the JSON, so it is copied onto the result before it goes
        // to the listener.
        data.barcodeString = this.barcode;

        JBLog.debug(LOG_TAG, "fooditem legth = " + data.servings.items.length);
        JBLog.debug(LOG_TAG, "fooditem size = " + data.servings.size);

        setResult(response.data);
        return true;
    }
}
