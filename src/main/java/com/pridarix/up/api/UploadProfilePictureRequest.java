/*
 * Uploads a profile photo. Once the provider check passes, isProviderAvailable sets up a PUT to
 * the user photo URL carrying the file at photoPath as a JPEG under the form field "photo".
 * parseBody then takes the reply's "data" string as the result.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.utils.NudgeUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadProfilePictureRequest extends ArmstrongRequest<String> {

    /**
     * Read only when isProviderAvailable builds the upload.
     */
    String photoPath;
    
    public UploadProfilePictureRequest(Context context, String photoPath,
                                       ArmstrongTask.OnTaskResultListener<String> listener) {
        super(context, 0, listener);
        
        this.photoPath = photoPath;
    }

    @Override
    protected boolean isProviderAvailable() {
        if (super.isProviderAvailable()){
            description = NudgeUrl.getUserPhotoUrl();
            JBLog.debug("PHOTOPATH:",description.toString());
            apiRequest.setMethod("PUT")
                      .setUrl(description)
                      .withFileParamName("photo")
                      .withFile(photoPath, "image/jpeg");
            return true;
        }else{
            return false;
        }
    }

    @Override
    protected boolean parseBody(String body) {
        if (body != null){
            JSONObject json;
            try {
                json = new JSONObject(body);
                // The result is the "data" string; if the body is not JSON or lacks it, no result
                // is set and false is returned.
                setResult( json.getString("data") );
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            
        }        
        // A null body returns false with no result set; a JSON body holding a data string returns
        // true.
        return body != null;
    }

}
