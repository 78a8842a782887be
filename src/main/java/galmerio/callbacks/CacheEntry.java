package galmerio.callbacks;

import java.util.Map;

/**
 * Cache data of a response: the body and the validators from its headers.
 */
public class CacheEntry {

    public byte[] data;
    public String etag;
    public long serverDate;
    public Map<String, String> responseHeaders;
}
