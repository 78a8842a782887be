/*
 * Extracts the charset for decoding a response and builds a CacheEntry from its body and headers.
 * Both methods are static and keep no state, and the private constructor prevents instances.
 */
package galmerio;

import galmerio.callbacks.CacheEntry;
import java.util.Date;
import java.util.Map;

/**
 * Reads what the HTTP layer needs from response headers.
 */
final class HttpHeaderParser {

    private HttpHeaderParser() {
    }

    /**
     * The charset parameter of Content-Type, or ISO-8859-1 (the HTTP default) when there is none.
     */
    static String parseCharset(Map<String, String> headers) {
        // The key must be exactly "Content-Type". For example, "text/html; charset=UTF-8" splits
        // into " charset=UTF-8", which trims and splits to charset and UTF-8 and so returns
        // "UTF-8".
        String contentType = headers.get("Content-Type");
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=");
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1];
                }
            }
        }
        return "ISO-8859-1";
    }

    static CacheEntry parseCacheHeaders(NetworkResponse response) {
        CacheEntry entry = new CacheEntry();
        entry.data = response.data;
        entry.etag = response.headers.get("ETag");
        String date = response.headers.get("Date");
        if (date != null) {
            try {
                // Date.parse gives milliseconds since the epoch, and a value it cannot parse
                // throws, which sets serverDate to 0.
                entry.serverDate = Date.parse(date);
            } catch (IllegalArgumentException e) {
                entry.serverDate = 0;
            }
        }
        entry.responseHeaders = response.headers;
        return entry;
    }
}
