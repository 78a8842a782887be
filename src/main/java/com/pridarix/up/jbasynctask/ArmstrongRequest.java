package com.pridarix.up.jbasynctask;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Meta;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.utils.Utils;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base for API requests. It builds an UpApiRequest carrying the request id and cache settings,
 * allows two responses to be parsed at a time, and retries up to three times.
 */
public abstract class ArmstrongRequest<R> extends ArmstrongTask<R>
{
    
    /**
     * Ids are the counter plus the class-load time. For example, a load time of 1000000 ms makes
     * the first id "1000001". Ids are unique within one process.
     */
    private static final long        startTimeMillis   = System.currentTimeMillis();
    
    /** Counter used to build request ids. */
    private static AtomicLong        idCounter         = new AtomicLong();
    
    /**
     * Retry policy
     * 
     * <p>
     * The array defines how many times the task should be retried and in which time span retries should happen
     * </p>.
     */
    private static final int[]       RETRY_DELAY_MINUTES = new int[] { 1, 3, 7 };
    
    protected final String           requestId;                                 // Unique id for the instance of a request.
    protected UpApiRequest           apiRequest;
    protected boolean                cacheEnabled      = false;
    protected String                 description;
    private int                      retryAttempts     = 0;
    protected Meta                   meta;
    private boolean                  registered        = false;
    private int                      cacheSeconds;
    /**
     * Static, so the limit of two concurrent parses is shared by every request.
     */
    private static volatile Semaphore requestSemaphore = new Semaphore(2);

    /**
     * Instantiates a new armstrong request.
     *
     * @param context the context
     * @param priority the priority
     * @param listener the listener
     */
    protected ArmstrongRequest(Context context, int priority, OnTaskResultListener<R> listener)
    {
        this(context, priority, listener, new ArmstrongThreadPool());
    }
    
    /**
     * Instantiates a new armstrong request.
     *
     * @param context the context
     * @param priority the priority
     * @param listener the listener
     * @param threadPool the thread pool
     */
    protected ArmstrongRequest(Context context, int priority, OnTaskResultListener<R> listener,
            IArmstrongThreading threadPool)
    {
        super(priority, listener, threadPool);
        requestId = Long.toString(idCounter.incrementAndGet() + startTimeMillis);
    }    
    
    /**
     * Instantiates a new armstrong request.
     *
     * @param context the context
     * @param requestId the request id
     * @param listener the listener
     */
    protected ArmstrongRequest(Context context, String requestId, OnTaskResultListener<R> listener)
    {
        super(0, listener, new ArmstrongThreadPool());
        // A null or empty id falls back to a generated one. These requests use priority 0 and a
        // new default pool.
        if ((requestId != null) && (requestId.length() > 0))
        {
            this.requestId = requestId;
        }
        else
        {
            this.requestId = Long.toString(idCounter.incrementAndGet() + startTimeMillis);
        }
    }

    /**
     * Registers the request so it is now considered by the RequestManager.
     */
    protected final void stopThreading()
    {
        // Only sets the flag; from then on, execution changes are reported to RequestManager.
        registered = true;
    }

    @Override
    protected void onExecutingChanged(boolean running)
    {
        // Unregistered requests are never tracked. Registered ones are added as pending when they
        // start and removed when they stop, keyed by requestId.
        if (registered)
        {
            if (running)
            {
                RequestManager.addPending(requestId);                
            }
            else
            {
                RequestManager.removePending(requestId);
            }
        }
    }
    
    @Override
    public String toString()
    {
        return "\t" + getClass().getName() + "\n\t" + description + "\n\t" + requestId;
    }

    @Override
    protected boolean isProviderAvailable()
    {
        // A new UpApiRequest is built on every call, so a retry starts from a fresh request.
        if ((requestId == null) || (requestId.length() == 0))
        {
            JBLog.error("ArmstrongTask", getClass().getSimpleName() + " setUp > request_id is empty");
            return false;
        }
        apiRequest = new UpApiRequest();
        apiRequest.withRequestId(requestId);
        if (cacheEnabled)
        {            
            // A positive cacheSeconds becomes max-stale; 0 or less falls back to withStaleAllowed.
            if (cacheSeconds > 0)
            {                
                apiRequest.withMaxStale(cacheSeconds);
            }
            else
            {
                apiRequest.withStaleAllowed();
            }
        }
        return super.isProviderAvailable();
    }
    
    @Override
    protected boolean execute()
    {
        try
        {
            // apiRequest comes from isProviderAvailable, which must have run first. A null stream
            // or a cancelled task returns false without parsing.
            InputStream stream = apiRequest.execute();
            if ((stream == null) || isCancelled())
            {
                return false;
            }
            boolean acquired = false;
            try
            {
                // Allow only 2 responses to be parsed at a time.
                requestSemaphore.acquire();
                acquired = true;
                return parseStream(stream);
            }
            catch(Exception e)
            {
                // A parsing exception is printed and the result is false.
                e.printStackTrace();
            }
            finally
            {
                if (acquired)
                {
                    requestSemaphore.release();
                }
            }
        }
        finally
        {
            // Release the connection
            apiRequest.disconnect();
        }
        return false;
    }

    public void onRetry()
    {
    }
    
    /**
     * Parses incoming json stream expecting data as a single entry or as a list.
     * 
     * @param stream
     *            Http response body
     */
    protected boolean parseStream(InputStream stream)
    {       
        if (stream == null)
        {
            JBLog.error("ArmstrongTask", "null response from " + toString());
            return false;
        }
        else
        {
            String jsonString = Utils.readStream(stream);
            // Only a JSON object is accepted; an array or leading whitespace is rejected as
            // invalid.
            if ((jsonString == null) || !jsonString.startsWith("{"))
            {
                JBLog.error("ArmstrongTask", "Invalid json response:" + jsonString);                
                return false;
            }            
            // The body is parsed generically just to read meta; on success the raw string goes to
            // parseBody for the subclass to parse into its own type.
            Response<Object> resp = Response.getBuilder(Object.class).createFromJson(jsonString);
            if (resp != null)
            {
                // Kept even for failed responses, so getErrorType and isUnauthorized can inspect
                // the error.
                meta = resp.meta;
            }
            if ((resp != null) && (resp.meta != null) && UpApiRequest.isSuccess(resp.meta.code))
            {
                return parseBody(jsonString);
            }
            else
            {
                JBLog.error("ArmstrongTask", "Bad response from " + toString());
                if (resp == null)
                {
                    JBLog.error("ArmstrongTask", "Null response from http request");
                }
                else
                {
                    String meta = resp.meta == null ? "NULL" : resp.meta.toString();
                    JBLog.error("ArmstrongTask", "Error response from http request: \n\tResponse:" + getStatusCode() + "\n\tmeta: "
                            + meta);
                }
                return false;
            }            
        }
    }

    /**
     * Subclasses parse their results in this method.
     * The behavior depends on the request response
     *
     * @param body the body
     * @return true, if successful
     */
    protected boolean parseBody(String body)
    {
        // By default, any successful body counts as success.
        return true;
    }
    
    /**
     * In order to provide a correct retry behaviour.
     * 
     */
    @Override
    protected final boolean shouldRetry()
    {
        boolean retry = false;
        
        // Attempts 0, 1 and 2 wait 60, 180 and 420 seconds; after three, nothing is retried. The
        // counter advances only for retryable requests.
        if ((apiRequest != null) && apiRequest.isRetryable() && (retryAttempts < RETRY_DELAY_MINUTES.length))
        {
            int retryDelaySeconds = RETRY_DELAY_MINUTES[retryAttempts++] * 60;
           
            // Retry is reported only if the pool accepts the delayed task; the attempt is counted
            // either way.
            if (threading.postDelayed(this, retryDelaySeconds))
            {
                JBLog.info("ArmstrongTask", getClass().getSimpleName() + " will be retried in " + retryDelaySeconds + " seconds");
                retry = true;
            }
        }
        else
        {
            // Logs only when retries are exhausted; a non-retryable failure returns false
            // silently.
            if (retryAttempts >= RETRY_DELAY_MINUTES.length)
            {
                JBLog.warn("ArmstrongTask", getClass().getSimpleName() + " retries exhausted, aborting ...");
            }
        }
        return retry;
    }    
    
    /**
     * Enables cache.
     */
    public void enableCache()
    {
        cacheEnabled = true;
    }

    /**
     * Cache until the given seconds expire.
     *
     * @param seconds number of seconds to cache
     */
    public void enableCacheFor(int seconds)
    {
        cacheEnabled = true;
        // Seconds of 0 or less behave like enableCache.
        cacheSeconds = seconds;
    }

    /** 
     * Gets the status code.
     * 
     *
     * @return the status code
     */
    public int getStatusCode()
    {
        // Returns -1 until isProviderAvailable has built the request.
        return apiRequest != null ? apiRequest.getResponseCode() : -1;
    }
    
    /**
     * Gets the headers.
     *
     * @return the headers
     */
    public Map<String, List<String>> getHeaders()
    {
        return apiRequest != null ? apiRequest.getResponseHeaders() : null;
    }
    
    /**
     * Returns the error type.
     *
     * @return the error type
     */
    public String getErrorType()
    {
        return meta != null ? meta.error_type : null;
    }

    /**
     * Checks if is unauthorized.
     *
     * @return true, if is unauthorized
     */
    public boolean isUnauthorized()
    {
        // A 401 alone is not enough; meta must also report the error type "authentication_error".
        return getStatusCode() == 401 && (meta != null) && (meta.error_type != null)
                && meta.error_type.equals("authentication_error");
    }

    /**
     * Checks if is successful.
     * 
     * @return true, if is successful
     */
    public boolean isSuccessful()
    {
        // Returns false until the request has been built.
        return apiRequest == null ? false : UpApiRequest.isSuccess(apiRequest.getResponseCode());
    }
}
