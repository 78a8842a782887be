package galmerio;

import java.util.Collections;
import java.util.Map;

/**
 * A request of the HTTP layer: method (-1 GET or POST by body, 0 GET, 1 POST, 2 PUT, 3 DELETE,
 * 4 HEAD, 5 OPTIONS, 6 TRACE, 7 PATCH), URL, body, the parse of the answer and its delivery.
 * galmerio.Request is the HareBand parcel, so this base has its own name.
 */
public abstract class HttpRequest {

    private final int method;
    private final String url;
    private final Result.Listener errorListener;
    private RetryPolicy retryPolicy = new BackoffPolicy();

    protected HttpRequest(int method, String url, Result.Listener errorListener) {
        this.method = method;
        this.url = url;
        this.errorListener = errorListener;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    public String getContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public String getBodyContentType() {
        return getContentType();
    }

    public byte[] getBodyBytes() {
        return null;
    }

    public byte[] getBody() {
        return getBodyBytes();
    }

    public void setBackoffPolicy(RetryPolicy policy) {
        this.retryPolicy = policy;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public int getTimeoutMs() {
        return retryPolicy.getCurrentTimeoutMs();
    }

    protected abstract Result parseNetworkResponse(NetworkResponse response);

    protected abstract void deliverResponse(Object response);

    public void deliverError(Failure failure) {
        if (errorListener != null) {
            errorListener.onFailure(failure);
        }
    }
}
