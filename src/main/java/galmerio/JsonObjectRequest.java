package galmerio;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends JsonBodyRequest {

    /**
     * Creates a new request with the given method.
     *
     * @param method        the request method
     * @param url           the URL to fetch the JSON at
     * @param jsonRequest   the body of the JSON request. If {@code null}, no request
     *                      body is sent
     * @param listener      the listener to deliver the response to
     * @param errorListener the error listener
     */
    public JsonObjectRequest(int method, String url, JSONObject jsonRequest,
                             Result.Callback listener, Result.Listener errorListener) {

        // A null object becomes a null body string, so no entity is attached when the request is
        // built.
        super(method,
                url,
                null == jsonRequest ? null : jsonRequest.toString(),
                listener,
                errorListener);
    }

    /**
     * Constructor which defaults to method <code>0</code> if <code>jsonRequest</code> is
     * <code>null</code>, method <code>1</code> otherwise.
     *
     * @see #JsonObjectRequest(int, String, JSONObject, Result.Callback, Result.Listener)
     */
    public JsonObjectRequest(String url, JSONObject jsonRequest,
                             Result.Callback listener, Result.Listener errorListener) {

        // In HttpClientStack, 0 maps to GET and 1 to POST, so a request with a body is posted and
        // one without is fetched.
        this(jsonRequest == null ? 0 : 1,
                url,
                jsonRequest,
                listener,
                errorListener);
    }

    @Override
    protected Result parseNetworkResponse(NetworkResponse response) {

        Result result;

        try {
            // The charset comes from the response headers; an unknown charset name ends as a
            // failed result, not a thrown exception.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            // Text that is not a JSON object, a JSON array included, raises JSONException and also
            // becomes a failure.
            result = Result.ofValue(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {

            result = Result.ofFailure(new DeviceException(e));
        } catch (JSONException je) {

            result = Result.ofFailure(new DeviceException(je));
        }

        return result;
    }
}
