/*
 * Builds and sends one HTTP request through HttpURLConnection and hands back the response body as
 * a stream, or null when the request fails. A caller configures the instance with the chained
 * setters, then calls execute(). execute() runs performRequest(), which uses configureConnection()
 * to set headers and caching and to write any POST/PUT body before it reads the status code.
 * Failures are caught in execute(), which records in retryable whether sending again could help,
 * and isRetryable() exposes that after the call. The last connection is kept in a field so that
 * disconnect() can close it.
 */
package com.pridarix.up.api;

import android.net.http.HttpResponseCache;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import junit.framework.Assert;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class UpApiRequest {

    private static final String TAG = "UpApiRequest";


    /**
     * The same value goes into the Content-Type header and into the MultipartEntity, so the server
     * can split the parts; changing it in one place without the other would break parsing.
     */
    private static final String BOUNDARY = "*****";
    /**
     * Read timeout is 20 000 ms and connect timeout is 60 000 ms; when either expires, execute()
     * marks the request retryable.
     */
    private static final int READ_TIMEOUT_MS = 20 * 1000;
    private static final int CONNECT_TIMEOUT_MS = 60 * 1000;


    private String url;
    private String httpMethod;
    private String fileParamName;
    private String fileContentType;
    private String requestId;
    private String filePath;
    private boolean gzipRequest;

    private List<NameValuePair> formParams;
    private Map<String, String> formFields;
    /**
     * Maps a local image path to a number that becomes the part name suffix in
     * addMultipartParts().
     */
    private HashMap<String, Integer> imagePaths;
    private String imageContentType;

    /**
     * Holds the connection of the latest performRequest() call; it is null until execute() has
     * opened one.
     */
    private HttpURLConnection connection;


    private int responseCode;
    private Map<String, List<String>> responseHeaders;

    // Should this request be retryable based on the result of the request
    private boolean retryable;
    // Should retry be disabled in any case
    private boolean retryDisabled;

    // Cache options
    private boolean noCacheRequested;
    private boolean maxStaleRequested;
    private int maxStaleSeconds;

    // Should Headers be sent with request
    private boolean sendDeviceHeaders;



    /**
     * Read once, when the object is constructed, so a later change of the current user does not
     * affect this request's token header.
     */
    private final String token =  User.getCurrent().token;
    private final String deviceId = Utils.getDeviceId();


    public UpApiRequest() {
        filePath = null;
        formFields = null;
        requestId = null;
        gzipRequest = false;

        formParams = null;
        httpMethod = "POST";

        url = null;
        fileParamName = null;
        fileContentType = null;

        responseHeaders = null;

        retryable = false;
        retryDisabled = false;

        noCacheRequested = false;
        maxStaleRequested = false;
        // 4 × 7 × 24 × 60 × 60 = 2 419 200 seconds; it is sent only for GET requests with
        // max-stale set and no-cache not set.
        maxStaleSeconds = (4*7*24*60*60); // Default to 4 weeks

        sendDeviceHeaders = true;
    }

    public UpApiRequest(String url) {
        this();
        this.url = url;
    }

    public UpApiRequest setFile(String filePath, String contentType) {
        this.filePath = filePath;
        fileContentType = contentType;
        return this;
    }

    public UpApiRequest setImagePaths(HashMap<String, Integer> imagePaths, String contentType) {
        this.imagePaths = imagePaths;
        imageContentType = contentType;
        return this;
    }

    public UpApiRequest setFormFields(Map<String, String> fields) {
        formFields = fields;
        return this;
    }

    public UpApiRequest enableGzip() {
        gzipRequest = true;
        return this;
    }

    public UpApiRequest setFormParams(List<NameValuePair> formParams) {
        this.formParams = formParams;
        return this;
    }

    public UpApiRequest setMethod(String method) {
        httpMethod = method;
        return this;
    }

    public UpApiRequest setFileParamName(String name) {
        fileParamName = name;
        return this;
    }

    public UpApiRequest setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public UpApiRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public UpApiRequest setNoCache() {
        noCacheRequested = true;
        return this;
    }

    /**
     * Keeps the current maxStaleSeconds, which is four weeks unless setMaxStaleSeconds() changed
     * it.
     */
    public UpApiRequest setMaxStale() {
        maxStaleRequested = true;
        return this;
    }

    public UpApiRequest setMaxStaleSeconds(int seconds) {
        maxStaleRequested = true;
        maxStaleSeconds = seconds;
        return this;
    }

    /**
     * Unlike most setters this returns void, so it cannot be chained; it defaults to true in the
     * constructor.
     */
    public void setDeviceHeaders(boolean value) {
        sendDeviceHeaders = value;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    public UpApiRequest disableRetry() {
        retryDisabled = true;
        return this;
    }

    /**
     * Reflects only the outcome of the latest execute(): a successful call leaves it false, and
     * disableRetry() overrides it.
     */
    public boolean isRetryable() {
        if (retryDisabled) {
            return false;
        }
        return retryable;
    }

    public static void noOp() {
    }



    /**
     * Safe to call before execute(), because it does nothing while no connection exists.
     */
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void onComplete() {
    }


    public InputStream execute() {

        // Reset first, so a retry flag left over from an earlier failed run cannot leak into this
        // run.
        retryable = false;

        // Catch order matters. SocketTimeoutException and ConnectTimeoutException are subclasses
        // of InterruptedIOException, and HttpHostConnectException is a subclass of
        // SocketException, so each must come before its parent. Otherwise the parent's handler
        // would catch it first.
        try {

            InputStream response;
            response = performRequest();
            return response;


        } catch (FileNotFoundException e) {
            JBLog.warn(TAG, "UpApiRequest >>> Not cached" + e.getMessage());
        } catch (SocketTimeoutException e) {
            JBLog.debug(TAG, "UpApiRequest >>> SocketTimeoutException: " + e.getMessage());
            retryable = true;
        } catch (ConnectTimeoutException e) {
            JBLog.debug(TAG, "UpApiRequest >>> ConnectTimeoutException: " + e.getMessage());
            retryable = true;
        } catch (InterruptedIOException e) {
            JBLog.debug(TAG, "UpApiRequest >>> InterruptedIOException: " + e.getMessage());
            retryable = true;
        } catch (HttpHostConnectException e) {
            JBLog.debug(TAG, "UpApiRequest >>> HttpHostConnectException: " + e.getMessage());
            retryable = true;
        } catch (SocketException e) {
            JBLog.debug(TAG, "UpApiRequest >>> SocketException: " + e.getMessage());
            // Only a refused connection (ConnectException) is retryable; other socket errors, such
            // as a reset, are not.
            retryable = e instanceof ConnectException;
        } catch (UnknownHostException e) {
            JBLog.debug(TAG, "UpApiRequest >>> UnknownHostException: " + e.getMessage());
            retryable = true;
        } catch (MalformedURLException e) {
            JBLog.debug(TAG, "UpApiRequest >>> MalformedURLException: " + e.getMessage());
            retryable = false;
        } catch ( IOException e ) {
            JBLog.debug(TAG, "UpApiRequest >>> IOException: " + e.getMessage());
            retryable = false;
        } catch (URISyntaxException e) {
            JBLog.debug(TAG, "UpApiRequest >>> URISyntaxException: " + e.getMessage());
            retryable = false;
        }
        catch (Throwable t) {
            // This also catches the AssertionFailedError from the request-id check in
            // configureConnection(), so a missing request id ends as a null, non-retryable result.
            t.printStackTrace();
            retryable = false;

        }

        JBLog.debug(TAG, "Request aborted: " + url);

        // Every failure path ends here: callers get null and must check isRetryable() to decide
        // whether to resend.
        return null;
    }




    private InputStream performRequest() throws IOException, URISyntaxException {

        InputStream responseStream;

        JBLog.verbose(TAG, "Requesting : " + url);

        // configureConnection() has already sent the body for POST/PUT, so the status read below
        // is the reply to that body.
        connection = configureConnection(new URL(url));



        // Instrumentation of httpresponsecache
        HttpResponseCache responseCache = HttpResponseCache.getInstalled();
        if (responseCache != null) {
            int hits = responseCache.getHitCount();
            int requests = responseCache.getRequestCount();
            // If no request has gone through the cache yet, hits and requests are both 0, the
            // division yields NaN, and the log shows "NaN%".
            float percentFromCache = (100f * ((float) hits / (float) requests));
            JBLog.verbose(TAG, "HttpResponseCache > " + hits + " / " + requests +" > " + String.format("%.02f%% requests from cache", percentFromCache));
        }

        // getResponseCode() completes the exchange if needed; it returns -1 when the reply is not
        // valid HTTP.
        responseCode = connection.getResponseCode();
        responseHeaders = connection.getHeaderFields();

        JBLog.verbose(TAG, httpMethod + " response > " + url + " is - " + responseCode);

        // 200 and 201 return the normal body. Any other code returns the error stream, which can
        // be null, so callers must check the code as well as the stream.
        switch (responseCode) {
            case -1:
                responseStream = null;
                break;
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
                responseStream = connection.getInputStream();
                break;
            default:
                responseStream = connection.getErrorStream();
                break;
        }

        return responseStream;
    }

    private HttpURLConnection configureConnection(URL url) throws IOException {

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // The method string is compared case-sensitively, so "get" would take the non-caching
        // branch.
        if (httpMethod.equals("GET")) {
            // Enable HTTP response caching by default - especially for get request
            connection.setUseCaches(true);
            // If requested, override cache behaviour
            if (noCacheRequested) {
                // no-cache takes priority over max-stale when both were requested.
                connection.addRequestProperty("Cache-Control", "no-cache");
            } else if (maxStaleRequested) {
                connection.addRequestProperty("Cache-Control", "max-stale=" + maxStaleSeconds);
            } else {
                // max-age=0 makes a cached GET response be revalidated with the server rather than
                // served as-is.
                connection.addRequestProperty("Cache-Control", "max-age=0");
            }

        } else {
            connection.setUseCaches(false);
        }

        String userAgent =   ArmstrongApplication.getInstance().getUserAgent();
        if (null != userAgent) {
            connection.addRequestProperty("User-Agent", userAgent);
        }

        connection.setDoInput(true);
        // This must come before writeBody() opens the output stream, because the method cannot be
        // changed after the request is sent.
        connection.setRequestMethod(httpMethod);

        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);

        if (sendDeviceHeaders) {
            connection.setRequestProperty("Client-Timezone", TimeZone.getDefault().getID());

            if (token != null) {
                connection.setRequestProperty("x-nudge-token", token);
            }

            connection.setRequestProperty("x-nudge-device-id", deviceId);
            connection.setRequestProperty("accept-language", Utils.getLanguage());

            // If requestId is null while device headers are on, this throws before the request is
            // sent.
            Assert.assertNotNull("Request Id can not be null : " + url, requestId);

            if (requestId != null) {
                connection.setRequestProperty("x-nudge-request-id", requestId);
            }
        }

        // Only POST and PUT get a body; for any other method the form fields, file and params are
        // ignored.
        if (httpMethod.equals("POST") || httpMethod.equals("PUT")) {
            try {
                writeBody(connection);
            } catch (IOException e) {
                // Closes the half-written connection before rethrowing, so the caller does not
                // keep an open socket.
                connection.disconnect();
                throw e;
            }
        }

        return connection;
    }


    // Write request body
    private void writeBody(URLConnection connection) throws IOException {

        OutputStream request;

        // Needed before getOutputStream(), which otherwise refuses to give a stream for writing.
        connection.setDoOutput(true);


        // Image paths alone do not select multipart, because this check does not look at
        // imagePaths. They are sent only when form fields or a file are also set.
        if (formFields != null || filePath != null) {

            JBLog.debug(TAG, "<< Dumping formdata >>");

            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            request = new DataOutputStream(connection.getOutputStream());
            try {
                MultipartEntity multiPart = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
                        BOUNDARY, Charset.forName("UTF-8"));


                addMultipartParts(multiPart);
                multiPart.writeTo(request);
                request.flush();
            } finally {
                // Closing in finally releases the stream even if writing a part throws, for
                // example when a file cannot be read.
                request.close();
            }

        } else if (formParams != null) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Gzip is applied only to url-encoded bodies; multipart bodies are always sent
            // uncompressed.
            if (gzipRequest) {
                connection.setRequestProperty("Content-Encoding", "gzip");
                request = new DataOutputStream(new GZIPOutputStream(connection.getOutputStream()));
            } else {
                request = new DataOutputStream(connection.getOutputStream());
            }

            UrlEncodedFormEntity data = new UrlEncodedFormEntity(formParams, "UTF-8");
            data.setContentType("application/x-www-form-urlencoded");

            data.writeTo(request);
            request.flush();
            // Closing the GZIPOutputStream wrapper writes the gzip trailer; without it the server
            // would get a truncated stream.
            request.close();

        }
    }


    // Add multipart parts
    private void addMultipartParts(MultipartEntity multiPart) throws IOException {


        if (filePath == null && formFields == null && imagePaths == null) {
            return;
        }

        StringBody stringBody;

        if (formFields != null) {
            for (Map.Entry<String,String> curFields : formFields.entrySet()) {
                String value = curFields.getValue();
                // Fields with null values are skipped rather than sent as empty parts.
                if (value != null) {
                    String param = curFields.getKey();

                    JBLog.verbose(TAG, " " + param + "  " + value);

                    stringBody = new StringBody(value,  "text/plain", Charset.forName("UTF-8"));
                    multiPart.addPart(param, stringBody);
                }
            }
        }

        if (filePath != null) {

            FileBody fileBody;

            // fileContentType must be non-null whenever a file path is set, or this comparison
            // throws.
            if (fileContentType.equals("application/vnd.google-earth.kmz")){
                // KMZ uploads are read from the given path
                fileBody = new FileBody(new File(filePath), fileContentType);
            } else {
                fileBody = new FileBody(new File(filePath), fileContentType);
            }

            // The part name comes from setFileParamName(); both branches above build the same
            // FileBody.
            multiPart.addPart(fileParamName, fileBody);
        }

        if (imagePaths != null && imagePaths.size() > 0) {

            for (String imagePath : imagePaths.keySet()) {
                JBLog.verbose(TAG, "MULTIPART local image path = " + imagePath);
                FileBody fileBodyImage = new FileBody(new File(imagePath), imageContentType);
                // For example, an entry "/sdcard/a.jpg" → 2 gives the part name "photo_2"; HashMap
                // order decides the order of the image parts.
                String paramName = "photo_"+String.valueOf(imagePaths.get(imagePath));
                JBLog.verbose(TAG, "paramName = " + paramName);
                multiPart.addPart(paramName, fileBodyImage);

            }
        }
    }
}
