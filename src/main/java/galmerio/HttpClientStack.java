/*
 * Turns an HttpRequest into an Apache HttpClient request and runs it on the shared client.
 * performRequest has createRequest pick the concrete request class from the integer method code,
 * copies headers onto it, lets a subclass adjust it through onPrepareRequest, sets both timeouts
 * and then executes it. Request bodies are wrapped as byte-array entities, through addEntity for
 * codes 1, 2 and 7 and inline for code -1.
 */
package galmerio;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * An HttpStack that performs request over a given HttpClient.
 */
public class HttpClientStack implements HttpStack {
    protected final HttpClient client;
    
    public HttpClientStack(HttpClient client) {
        this.client = client;
    }

    /**
     * Adds headers to a request. 
     *
     * @param request The request we are adding headers to.
     * @param headers A map of custom headers to add.
     */
    private static void addHeaders(HttpUriRequest request, Map<String, String> headers) {
        // setHeader replaces any earlier header with the same name, so when both maps share a key
        // the map applied last wins.
        for (String key : headers.keySet()) {
            request.setHeader(key, headers.get(key));
        }
    }

    @Override
    public HttpResponse performRequest(final HttpRequest request, Map<String, String> additionalHeaders)
            throws IOException {

        final HttpUriRequest httpUriRequest = createRequest(request, additionalHeaders);
        // Additional headers go on first and the request's own headers second, so the request's
        // values override on a shared key.
        addHeaders(httpUriRequest, additionalHeaders);
        addHeaders(httpUriRequest, request.getHeaders());

        // Customize the request
        onPrepareRequest(httpUriRequest);
        
        final HttpParams httpParams = httpUriRequest.getParams();
        final int timeoutMs = request.getTimeoutMs();

        // The connect timeout is fixed at 5000 ms, while the socket read timeout comes from the
        // request's getTimeoutMs.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);
        return client.execute(httpUriRequest);
    }

    /**
     * Codes -1 to 7 each map to one request class; any other code throws IllegalStateException.
     */
    static HttpUriRequest createRequest(HttpRequest request, Map<String, String> additionalHeaders) {

        switch (request.getMethod()) {

            // POST when there is a body, GET otherwise
            case -1: {

                final byte[] postBody = request.getBody();
                if (postBody != null) {

                    final HttpPost post = new HttpPost(request.getUrl());
                    // Unlike codes 1, 2 and 7, this path reads getBodyContentType and getBody
                    // rather than getContentType and getBodyBytes.
                    post.addHeader("Content-Type", request.getBodyContentType());
                    final HttpEntity entity = new ByteArrayEntity(postBody);
                    post.setEntity(entity);

                    return post;

                } else {

                    return new HttpGet(request.getUrl());
                }
            }

            case 0: {

                return new HttpGet(request.getUrl());
            }

            case 1: {

                final HttpPost post = new HttpPost(request.getUrl());
                // The Content-Type header is added even when addEntity finds no body and attaches
                // nothing.
                post.addHeader("Content-Type", request.getContentType());

                addEntity(post, request);

                return post;
            }

            case 2: {

                final HttpPut put = new HttpPut(request.getUrl());
                put.addHeader("Content-Type", request.getContentType());

                addEntity(put, request);

                return put;
            }

            case 3: {

                // DELETE is built without a body, even if the request has one.
                final HttpDelete delete = new HttpDelete(request.getUrl());

                return delete;
            }

            case 4: {

                return new HttpHead(request.getUrl());
            }

            case 5: {

                return new HttpOptions(request.getUrl());
            }

            case 6: {

                return new HttpTrace(request.getUrl());
            }

            case 7: {

                // Uses the nested PatchRequest because it can carry an entity and reports PATCH as
                // its method.
                final HttpEntityEnclosingRequestBase patch = new PatchRequest(request.getUrl());
                patch.addHeader("Content-Type", request.getContentType());

                addEntity(patch, request);

                return patch;
            }

            default: {

                throw new IllegalStateException("Unknown request method.");
            }
        }
    }

    private static void addEntity(HttpEntityEnclosingRequestBase httpRequest, HttpRequest request) {

        // A null body leaves the request with no entity, so it is sent without content.
        final byte[] body = request.getBodyBytes();
        if (body != null) {

            final HttpEntity entity = new ByteArrayEntity(body);
            httpRequest.setEntity(entity);
        }
    }

    /**
     * Entity-carrying request whose method name is always PATCH.
     */
    public static final class PatchRequest extends HttpEntityEnclosingRequestBase {

        /**
         * Leaves the URI unset, so callers set one with setURI before the request is executed.
         */
        public PatchRequest() {
            super();
        }

        public PatchRequest(final String uri) {
            super();
            // URI.create throws IllegalArgumentException when the string is not a valid URI.
            setURI(URI.create(uri));
        }

        @Override
        public String getMethod() {
            return "PATCH";
        }
    }

    /**
     * A client-listener that allows to customize a request before it is being sent off.
     *
     * @param request The request being prepared.
     */
    protected void onPrepareRequest(final HttpUriRequest request) {
        // default to no-op
    }
}
