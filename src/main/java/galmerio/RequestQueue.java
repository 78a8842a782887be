/*
 * Sends HTTP requests through an HttpStack one at a time on a single worker thread, so add returns
 * at once and requests run in the order they were added. Each attempt turns the stack's reply into
 * a NetworkResponse. A non-2xx status or a failed parse goes to deliverError, and a parsed value
 * goes to deliverResponse. Only an IOException leads to another attempt, and only while the
 * request's RetryPolicy allows it.
 */
package galmerio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Runs requests one after another on a worker thread through an HttpStack. A failed attempt is
 * sent again while its RetryPolicy allows; the answer or the failure goes to the request.
 */
public class RequestQueue {

    private final HttpStack stack;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public RequestQueue(HttpStack stack) {
        this.stack = stack;
    }

    public HttpRequest add(final HttpRequest request) {
        worker.submit(new Runnable() {
            @Override
            public void run() {
                perform(request);
            }
        });
        return request;
    }

    void perform(HttpRequest request) {
        while (true) {
            try {
                NetworkResponse response = execute(request);
                // Statuses outside 200..299, such as 404 or 304, fail at once without consulting
                // the retry policy.
                if (response.statusCode < 200 || response.statusCode > 299) {
                    request.deliverError(new Failure(response));
                    return;
                }
                Result result = request.parseNetworkResponse(response);
                if (result.isSuccess()) {
                    request.deliverResponse(result.value);
                } else {
                    request.deliverError(result.failure);
                }
                return;
            } catch (IOException e) {
                try {
                    // retry throws the Failure when no attempt is left; otherwise the loop sends
                    // the request again.
                    request.getRetryPolicy().retry(new Failure(e));
                } catch (Failure failure) {
                    request.deliverError(failure);
                    return;
                }
            }
        }
    }

    private NetworkResponse execute(HttpRequest request) throws IOException {
        // Header names map to one value, so a repeated header keeps its last value.
        HttpResponse response = stack.performRequest(request, new HashMap<String, String>());
        Map<String, String> headers = new HashMap<String, String>();
        for (Header header : response.getAllHeaders()) {
            headers.put(header.getName(), header.getValue());
        }
        // A response without an entity yields an empty body, not null.
        byte[] data = new byte[0];
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            InputStream in = entity.getContent();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            try {
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closed in finally so that a read error still releases the stream; the
                // IOException then reaches perform as a failed attempt.
                in.close();
            }
            data = out.toByteArray();
        }
        return new NetworkResponse(response.getStatusLine().getStatusCode(), data, headers);
    }
}
