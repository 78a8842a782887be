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
            // Matches "ok" as a whole JSON string, key or value, in the indented text. Any other
            // reply keeps the saved package.
            if (json.toString(4).contains("\"ok\"")) {
                CalibrationUploader.deleteSavedFile();
            }
        } catch (JSONException e) {
            // ignored, the saved package is kept
        }

    }

}
