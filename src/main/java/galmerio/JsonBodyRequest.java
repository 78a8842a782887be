/*
 * Base for requests that send a JSON string: it stores the body text and the success callback,
 * reports a fixed UTF-8 JSON content type and encodes the body as UTF-8 bytes. getBody and
 * getBodyContentType delegate to getBodyBytes and getContentType, so both body paths in
 * HttpClientStack.createRequest send the same bytes and header.
 */
package galmerio;

import java.io.UnsupportedEncodingException;

/**
 * A request whose body is a JSON string.
 */
public abstract class JsonBodyRequest extends HttpRequest {

    /** Content type for request. */
    private static final String CONTENT_TYPE = String.format(
            "application/json; charset=%s", "utf-8");
    private final Result.Callback listener;
    private final String requestBody;

    public JsonBodyRequest(int method, String url, String requestBody,
                           Result.Callback listener, Result.Listener errorListener) {

        super(method, url, errorListener);

        this.listener = listener;
        this.requestBody = requestBody;
    }

    @Override
    protected void deliverResponse(Object response) {
        // Parsed responses go to the success callback; failures are handled by the superclass
        // through the error listener passed to its constructor.
        listener.onValue(response);
    }

    @Override
    public String getBodyContentType() {
        return getContentType();
    }

    @Override
    public byte[] getBody() {
        return getBodyBytes();
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public byte[] getBodyBytes() {
        byte[] body = null;
        try {
            // A null body yields null, so no entity is attached; if encoding fails, the failure is
            // logged and null is also returned.
            body = (null == requestBody) ? null : requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException unee) {

            RequestLog.error("Unsupported Encoding while trying to get the bytes of %s using %s",
                    requestBody, "utf-8");
        }
        return body;
    }
}
