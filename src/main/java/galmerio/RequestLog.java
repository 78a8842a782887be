package galmerio;

import com.telnonex.support.Logger2;

/**
 * Log of the HTTP layer.
 */
final class RequestLog {

    private static final Logger2 LOG = Logger2.forClass(RequestLog.class);

    private RequestLog() {
    }

    static void error(String format, Object... args) {
        LOG.error(format, args);
    }
}
