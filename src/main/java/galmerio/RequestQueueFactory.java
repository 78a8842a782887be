package galmerio;

import android.content.Context;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Builds the RequestQueue of the HTTP layer over an HttpClientStack.
 */
public final class RequestQueueFactory {

    private RequestQueueFactory() {
    }

    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue(new HttpClientStack(new DefaultHttpClient()));
    }
}
