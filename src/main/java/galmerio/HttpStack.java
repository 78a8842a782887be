package galmerio;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * An HTTP stack abstraction.
 */
public interface HttpStack {
    /**
     * Performs an HTTP request with the given parameters.
     *
     * @param request             the request to perform
     * @param additionalHeaders   additional headers to be sent together with
     *                            {@link HttpRequest#getHeaders()}
     * @return the HTTP response
     */
    public HttpResponse performRequest(HttpRequest request, Map<String, String> additionalHeaders)
            throws IOException;
}
