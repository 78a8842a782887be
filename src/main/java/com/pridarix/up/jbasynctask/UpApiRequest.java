/*
 * Builds and sends one HTTP request over HttpURLConnection, set up through chained with and set
 * calls before execute. execute opens the connection, which sets cache, timeout and custom headers
 * and, for POST and PUT, writes a multipart or url-encoded body. It then reads the status code and
 * headers and returns the body stream for 2xx codes, or the error stream for other codes. Any
 * failure returns null, and retryable records whether that kind of failure may succeed on a second
 * attempt. Helpers classify status ranges and build log-file paths.
 */
package com.pridarix.up.jbasynctask;

import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Environment;

import com.crashlytics.android.Crashlytics;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.Utils;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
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
     * Must be the same in the Content-Type header and in the MultipartEntity, since the server
     * splits the parts on it.
     */
    private static final String BOUNDARY = "*****";
    /**
     * Timeouts in milliseconds: 60 s to connect, 60 s to read for non-GET methods, 30 s to read
     * for GET.
     */
    private final int connectTimeout = 60 * 1000;
    private final int postReadTimeout = 60 * 1000;
    private final int getReadTimeout = 30 * 1000;
    private final String deviceId;
    private final String token;
    private String filePath = null;
    private String imageMimeType;
    private Map<String, String> formFields = null;
    private boolean gzipBody = false;
    private List<NameValuePair> postParams = null;
    private String method = "POST";
    private String url = null;
    private String fileParamName = null;
    private String fileMimeType = null;

	private String requestId = null;

    /**
     * Kept so that disconnect can reach it; each execute replaces it.
     */
    private HttpURLConnection connection;

    private int responseCode;
    private Map<String, List<String>> responseHeaders;
    /**
     * Each execute sets this from the kind of failure; disableRetry overrides it in isRetryable.
     */
    private boolean retryable = false;
    private boolean retryDisabled = false;
    private boolean noCache = false;
    private boolean staleAllowed = false;
    /**
     * 60 * 60 * 24 * 28 = 2,419,200 seconds, sent only when stale responses are allowed.
     */
    private int maxStaleSeconds = 60 * 60 * 24 * 28; // 28 days
    private boolean sendNudgeHeaders = true;
    /**
     * Maps each local photo path to an index that names its part, so index 2 becomes photo_2.
     */
    private HashMap<String, Integer> photoPaths;

    public UpApiRequest(String url) {
        // Chains to the no-argument constructor first, so the token and device id are captured.
        this();
        this.url = url;
    }

    /**
     * Token and device id are captured once, here. With nobody signed in there is no token.
     */
    public UpApiRequest() {
        User current = User.getCurrent();
        this.token = current != null ? current.token : null;
        this.deviceId = Utils.getDeviceId();
    }

    public UpApiRequest withFile(String path, String mimeType) {
        this.filePath = path;
        this.fileMimeType = mimeType;
        return this;
    }

    public UpApiRequest withPhotos(HashMap<String, Integer> paths, String mimeType) {

        photoPaths = paths;
        imageMimeType = mimeType;
        return this;
    }

    public UpApiRequest withFormFields(Map<String, String> formFields) {
        this.formFields = formFields;
        return this;
    }

    public UpApiRequest withGzip() {
        this.gzipBody = true;
        return this;
    }

    public UpApiRequest withPostParams(List<NameValuePair> postParams) {
        this.postParams = postParams;
        return this;
    }

    public UpApiRequest withMethod(String method) {
        this.method = method;
        return this;
    }

    public UpApiRequest withFileParamName(String fileParamName) {
        this.fileParamName = fileParamName;
        return this;
    }

	public UpApiRequest withRequestId(String requestId) {
		this.requestId = requestId;
		return this;
	}

    public UpApiRequest withUrl(String url) {
        this.url = url;
        return this;
    }

    public UpApiRequest setUrl(String url) { return withUrl(url); }

    public UpApiRequest setMethod(String method) { return withMethod(method); }

    public UpApiRequest setParams(List<NameValuePair> postParams) { return withPostParams(postParams); }

    public UpApiRequest setParams(Map<String, String> formFields) { return withFormFields(formFields); }

    public UpApiRequest setNoCache() { return withNoCache(); }

    public UpApiRequest withNoCache() {
        noCache = true;
        return this;
    }

    public UpApiRequest withStaleAllowed() {
        staleAllowed = true;
        return this;
    }

    /**
     * Also turns on stale responses, so withMaxStale(3600) alone sends max-stale=3600 on GET.
     */
    public UpApiRequest withMaxStale(int seconds) {
        staleAllowed = true;
        maxStaleSeconds = seconds;
        return this;
    }

    /**
     * Turning this off drops the timezone, token, device id, language and request id headers
     * together.
     */
    public void setSendNudgeHeaders(boolean send) {
        sendNudgeHeaders = send;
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
     * True only after an execute that ended in a retryable failure, and never once disableRetry
     * has been called.
     */
    public boolean isRetryable() {
        return !retryDisabled && retryable;
    }

    public static void reset() {
		// Do nothing
    }

    /**
     * Does nothing before execute, when no connection exists yet.
     */
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public void finish() {
	    // Do nothing
    }

    public InputStream execute() {
        // Cleared first, so a success or a non-retryable failure never reports the previous
        // attempt's state.
        retryable = false;

        try {
            // Catch order matters: FileNotFoundException, SocketTimeoutException,
            // ConnectTimeoutException and HttpHostConnectException are subtypes of types listed
            // later, so they must come before IOException, InterruptedIOException and
            // SocketException to get their own handling.
            return fetchResponse();

        } catch (FileNotFoundException e) {
            // thrown when cached copy is desired, but none could be found.
            JBLog.warn(TAG, "UpApiRequest >>> Not cached" + e.getMessage());
            Crashlytics.logException(e);
        } catch (SocketTimeoutException e) {
            // Read timeout
            JBLog.error(TAG, "UpApiRequest >>> SocketTimeoutException: " + e.getMessage());
            retryable = true;
            Crashlytics.logException(e);
        } catch (ConnectTimeoutException e) {
            JBLog.error(TAG, "UpApiRequest >>> ConnectTimeoutException: " + e.getMessage());
            retryable = true;
            Crashlytics.logException(e);
        } catch (InterruptedIOException e) {
            JBLog.error(TAG, "UpApiRequest >>> InterruptedIOException: " + e.getMessage());
            retryable = true;
            Crashlytics.logException(e);
        } catch (HttpHostConnectException e) {
            JBLog.error(TAG, "UpApiRequest >>> HttpHostConnectException: " + e.getMessage());
            retryable = true;
            Crashlytics.logException(e);
        } catch (java.net.SocketException e) {
            JBLog.error(TAG, "UpApiRequest >>> SocketException: " + e.getMessage());
            // Among socket errors only a refused connection is retryable;
            // HttpHostConnectException, which is also a ConnectException, has already been caught
            // above.
            retryable = e instanceof java.net.ConnectException;
            Crashlytics.logException(e);
        } catch (java.net.UnknownHostException e) {
            JBLog.error(TAG, "UpApiRequest >>> UnknownHostException: " + e.getMessage());
            retryable = true;
            Crashlytics.logException(e);
        } catch (java.net.MalformedURLException e) {
            JBLog.error(TAG, "UpApiRequest >>> MalformedURLException: " + e.getMessage());
            retryable = false;
            Crashlytics.logException(e);
        } catch (java.io.IOException e) {
            JBLog.error(TAG, "UpApiRequest >>> IOException: " + e.getMessage());
            retryable = false;
            Crashlytics.logException(e);
        } catch (java.net.URISyntaxException e) {
            JBLog.error(TAG, "UpApiRequest >>> URISyntaxException: " + e.getMessage());
            retryable = false;
            Crashlytics.logException(e);
        } catch (Throwable e) {
            // Also reached when nudge headers are on and requestId is null, because the junit
            // assertion in openConnection throws an Error; such requests are never retried.
            e.printStackTrace();
            retryable = false;
            Crashlytics.logException(e);
        }

        // Every failure path falls through to here and returns null; responseCode is not reset, so
        // it may still hold an earlier value.
        JBLog.debug(TAG, "Request aborted: " + url);
        return null;
    }

    private InputStream fetchResponse() throws IOException, URISyntaxException {
        JBLog.debug(TAG, "Requesting : " + url);
        // new URL throws MalformedURLException for a bad string, and openConnection also writes
        // the body before any response is read.
        URL urlObj = new URL(url);
        connection = openConnection(urlObj);

        HttpResponseCache cache = HttpResponseCache.getInstalled();

        if (cache != null) {
            // For example, 30 hits out of 120 requests logs 25.00% requests from cache.
            float hitPercent = 100 * ((float) cache.getHitCount() / (float) cache.getRequestCount());
            JBLog.verbose(TAG, "HttpResponseCache > " +
                    cache.getHitCount() + " / " +
                    cache.getRequestCount() + " > " +
                    String.format("%.02f%% requests from cache", hitPercent));
        }

        // Reading the code is what sends the request and waits for the reply, so read timeouts
        // surface here.
        responseCode = connection.getResponseCode();
        responseHeaders = connection.getHeaderFields();

        JBLog.debug(TAG, method + " response > " + url + " is - " + responseCode);

        // -1 means the reply was not valid HTTP; a 2xx code returns the body stream, and any other
        // code returns the error stream, which can be null when the server sent no body.
        if (responseCode == -1) {
            return null;
        } else {
            return isSuccess(responseCode) ? connection.getInputStream() : connection.getErrorStream();
        }
    }

    private void writeRequestLog() {
        // Writes one new timestamped file per call, holding the method, url and response code,
        // then each post parameter as name : value.
        if (postParams != null) {
            File requestDumpFile = getLogFile("requests");
            try {
                if (!requestDumpFile.exists()) {
                    requestDumpFile.createNewFile();
                }

                BufferedWriter writer = new BufferedWriter(new FileWriter(requestDumpFile, false));
                StringBuilder sb = new StringBuilder();
                sb.append(method).append(" ").append(url).append(" ").append(getResponseCode()).append("\n");

                sb.append("Post Data : [").append("\n");
                for (NameValuePair nvPair : postParams) {
                    sb.append(nvPair.getName()).append(" : ").append(nvPair.getValue()).append("\n");
                }
                sb.append("]\n");
                writer.write(sb.toString());
                writer.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private HttpURLConnection openConnection(URL urlObj) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
        // Only GET may use the response cache. Cache-Control takes one of three values: no-cache
        // wins over max-stale, and without either, max-age=0 makes the cache revalidate with the
        // server.
        if (method.equals("GET")) {
            conn.setUseCaches(true);
            if (noCache) {
                conn.addRequestProperty("Cache-Control", "no-cache");
            } else if (staleAllowed) {
                conn.addRequestProperty("Cache-Control", "max-stale=" + maxStaleSeconds);
            } else {
                conn.addRequestProperty("Cache-Control", "max-age=0");
            }
        } else {
            conn.setUseCaches(false);
        }

        String ua = ArmstrongApplication.getInstance().getUserAgent();
        if (ua != null) {
            conn.addRequestProperty("User-Agent", ua);
        }

        conn.setDoInput(true);
        conn.setRequestMethod(method);
        conn.setConnectTimeout(connectTimeout);
        // The string comparison is case-sensitive, so only the exact "GET" gets the shorter read
        // timeout and caching.
        if (method.equals("GET")) {
            conn.setReadTimeout(getReadTimeout);
        } else {
            conn.setReadTimeout(postReadTimeout);
        }
        if (sendNudgeHeaders) {
            conn.setRequestProperty("Client-Timezone", TimeZone.getDefault().getID());
            if (token != null) {
                conn.setRequestProperty("x-nudge-token", token);
            }

            conn.setRequestProperty("x-nudge-device-id", deviceId);
            conn.setRequestProperty("accept-language", Utils.getLanguageCode());
            // With nudge headers on, a null requestId fails this assertion and the request goes no
            // further.
            Assert.assertNotNull("Request Id can not be null : " + url, requestId);
            if (requestId != null) {
                conn.setRequestProperty("x-nudge-request-id", requestId);
            }
        }

        // The body is written here, before the response code is read; if writing fails, the
        // connection is closed and the error goes on to execute.
        if (method.equals("POST") || method.equals("PUT")) {
            try {
                writeBody(conn);
            } catch (IOException e) {
                conn.disconnect();
                throw e;
            }
        }

        return conn;
    }

    private void writeBody(URLConnection conn) throws IOException {
        conn.setDoOutput(true);
        // A file or form fields select multipart; otherwise post parameters are url-encoded and
        // may be gzipped; with none of these, no body is written. Photos on their own do not
        // select multipart.
        if (formFields != null || filePath != null) {
            JBLog.error(TAG, "<< Dumping formdata >>");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, BOUNDARY, Charset.forName("UTF-8"));

            addParts(entity);
            entity.writeTo(os);
            os.flush();
            os.close();
        } else if (postParams != null) {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            DataOutputStream os;
            // Gzip applies only to the url-encoded branch; closing the stream below writes the
            // gzip trailer, so the close is required.
            if (gzipBody) {
                conn.setRequestProperty("Content-Encoding", "gzip");
                os = new DataOutputStream(new GZIPOutputStream(conn.getOutputStream()));
            } else {
                os = new DataOutputStream(conn.getOutputStream());
            }

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postParams, "UTF-8");
            entity.setContentType("application/x-www-form-urlencoded");
            entity.writeTo(os);
            os.flush();
            os.close();
        }
    }

    private void addParts(MultipartEntity entity) throws IOException {

        if ((filePath != null || formFields != null || photoPaths != null)) {
            if (formFields != null) {
                for (Map.Entry<String, String> entry : formFields.entrySet()) {
                    String key, value;
                    value = entry.getValue();
                    // Null form values are skipped instead of being sent as empty parts.
                    if (value != null) {
                        key = entry.getKey();
                        JBLog.debug(TAG, " " + key + "  " + value);
                        entity.addPart(key, new StringBody(value, "text/plain", Charset.forName("UTF-8")));
                    }
                }
            }

            if (filePath != null) {

                FileBody fileBody;
                // fileMimeType must be set along with the path, as withFile does, because it is
                // dereferenced here; fileParamName names the part.
                if (fileMimeType.equals("application/vnd.google-earth.kmz")) {
                    File file = new File(filePath);
                    fileBody = new FileBody(file, fileMimeType);
                } else {
                    fileBody = new FileBody(new File(filePath), fileMimeType);
                }
                entity.addPart(fileParamName, fileBody);
            }

            if (photoPaths != null && photoPaths.size() > 0) {

                String image_key;
                Integer index;

                // Parts follow HashMap iteration order, which is unspecified; the part names come
                // from the indexes, not from that order.
                for (String key : photoPaths.keySet()) {
                    JBLog.debug(TAG, "MULTIPART local image path = " + key);
                    FileBody fileBody = new FileBody(new File(key), imageMimeType);
                    index = photoPaths.get(key);
                    image_key = "photo_" + String.valueOf(index);
                    JBLog.debug(TAG, "paramName = " + image_key);
                    entity.addPart(image_key, fileBody);
                }

            }


        }
    }

    /**
     * Half-open ranges: 200 to 299 is success, 300 to 399 redirect, 400 to 499 client error and
     * 500 to 599 server error, so 304 is a redirect, not a success.
     */
    public static boolean isSuccess(int code) {
        return code >= 200 && code < 300;
    }

    public static boolean isRedirect(int code) {
        return code >= 300 && code < 400;
    }

    public static boolean isClientError(int code) {
        return code >= 400 && code < 500;
    }

    public static boolean isServerError(int code) {
        return code >= 500 && code < 600;
    }

    /**
     * Builds UPLogs/<mode>/<last url segment>-<yyyyMMdd-HHmmss-SSS>.txt under external storage and
     * creates the folders if needed; the file itself is not created here.
     */
    public File getLogFile(String mode) {
        Uri uri = Uri.parse(url);
        String lastSegment = uri.getLastPathSegment();

        File logFolder = Environment.getExternalStorageDirectory();
        String logPath = new File(logFolder.getAbsolutePath() + "/" + "UPLogs").toString();
        logPath += File.separator + mode;

        File folder = new File(logPath);
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(Calendar.getInstance().getTime());
        return new File(folder, lastSegment + "-" + timeStamp + ".txt");
    }

}
