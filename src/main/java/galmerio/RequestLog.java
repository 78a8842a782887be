/*
 * Forwards HTTP-layer error messages to a single shared logger; the class cannot be instantiated.
 */
package galmerio;

import com.telnonex.support.Logger;

/**
 * Log of the HTTP layer.
 */
final class RequestLog {

    private static final Logger LOG = Logger.forClass(RequestLog.class);

    private RequestLog() {
    }

    static void error(String format, Object... args) {
        LOG.error(format, args);
    }
}
