package galmerio;

import org.json.JSONException;
import org.json.JSONObject;

final class UploadResponseHandler implements Result.Callback
{

    @Override
    public void onValue(Object val) {
        handleResponse((JSONObject) val);
    }

    public void handleResponse(JSONObject json) {
        try {
            // Matches "ok" anywhere in the indented text, keys included. Any other reply keeps the
            // saved package.
            if (json.toString(4).contains("ok")) {
                CalibrationUploader.deleteSavedFile();
            }
        } catch (JSONException e) {
            // ignored, the saved package is kept
        }

    }

}
