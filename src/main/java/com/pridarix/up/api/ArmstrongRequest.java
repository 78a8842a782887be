/*
 * Base for tasks that run one UpApiRequest and handle its reply inside a database transaction.
 * setUp builds the request with an ID and optional cache settings, and executeRequest runs it and
 * wraps processStream in the transaction. processStream checks the JSON meta code before passing
 * the body to processBody. Failures the request marks retryable are rescheduled on the task's
 * backend after 1, 3 and 7 minutes, and tracked requests enter and leave RequestManager's active
 * set around execution.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.datamodel.Meta;
import com.pridarix.up.datamodel.Response;
import com.pridarix.up.utils.Utils;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ArmstrongRequest<R> extends ArmstrongTask<R> {

  private static final long startTime = System.currentTimeMillis();
  private static AtomicLong requestCounter = new AtomicLong();
  /**
   * One entry is used up per failure in shouldRetry, so three entries allow at most three retries.
   */
  private static final int[] retryDelaysMinutes = { 1, 3, 7 };

  protected String url;
  protected UpApiRequest request;
  protected Meta meta;
  private int timeout;
  /**
   * Only ever grows, so the retry limit holds per task instance.
   */
  private int retryIndex = 0;
  private boolean tracked = false;
  protected boolean refresh = false;

  protected final String requestId;

  protected ArmstrongRequest(final Context context, final int delaySeconds,
      final ArmstrongTask.OnTaskResultListener<R> listener, final IArmstrongThreading threading) {
    super(delaySeconds, listener, threading);
    // IDs are the counter plus the class-load time as a decimal string: with startTime 1,000,000
    // the third request gets "1000003". The counter only rises, so IDs within one process are
    // distinct.
    requestId = Long.toString(requestCounter.incrementAndGet() + startTime);
  }

  protected ArmstrongRequest(final Context context, final String requestId,
      final ArmstrongTask.OnTaskResultListener<R> listener) {
    super(0, listener, new ArmstrongThreadPool());
    // A null or empty requestId falls back to a generated one, so this constructor never leaves
    // the ID empty.
    if ((requestId == null) || (requestId.length() <= 0)) {
      this.requestId = Long.toString(requestCounter.incrementAndGet() + startTime);
    } else {
      this.requestId = requestId;
    }
  }

  /*
   * The request ID is based on a counter and the time started
   */
  protected ArmstrongRequest(final Context context, final int delaySeconds,
      final ArmstrongTask.OnTaskResultListener<R> listener) {
    this(context, delaySeconds, listener, new ArmstrongThreadPool());
  }

  protected final void trackRequest() {
    tracked = true;
  }

  @Override
  protected void onFinished(final boolean success) {
    if (tracked) {
      if (success) {
        RequestManager.addRequest(requestId);
      } else {
        RequestManager.removeRequest(requestId);
      }
    }
  }

  @Override
  public String toString() {
    return "\t" + getClass().getName() + "\n\t" + url + "\n\t" + requestId;
  }

  @Override
  protected boolean setUp() {
    if ((requestId == null) || (requestId.length() == 0)) {
      JBLog.error(logTag, getClass().getSimpleName() + " setUp > request_id is empty");
      return false;
    }
    request = new UpApiRequest();
    request.setRequestId(requestId);
    // setTimeout(30) leads to setMaxStaleSeconds(30), setRefresh alone leads to setMaxStale(), and
    // with neither call nothing is set.
    if (refresh) {
      if (timeout > 0) {
        request.setMaxStaleSeconds(timeout);
      } else {
        request.setMaxStale();
      }
    }
    // The database is opened only after the request object exists, so getStatusCode and getHeaders
    // can read it even when setUp fails on the database.
    return super.setUp();
  }

  @Override
  protected boolean executeRequest() {
    try {
      // Exceptions from execute propagate to run, which logs them, while the finally still
      // disconnects.
      final InputStream response = request.execute();
      if ((response != null) && !isCancelled()) {
        database.beginTransaction();
        try {
          final boolean success = processStream(response);
          // Only a successful processStream commits, and otherwise endTransaction rolls back its
          // writes. The method still returns true after any completed processing, so run considers
          // a retry only when no stream came back or processing threw.
          if (success) {
            database.setTransactionSuccessful();
          }
          return true;
        } catch (final Exception e) {
          e.printStackTrace();
        } finally {
          database.endTransaction();
        }
      }
      return false;
    } finally {
      request.disconnect();
    }
  }

  protected boolean processStream(final InputStream in) {
    if (in == null) {
      JBLog.error(logTag, "null response from " + toString());
      return false;
    }
    final String body = Utils.readStream(in);
    // Only bodies whose first character is "{" are parsed, so an empty body or a JSON array fails
    // here.
    if ((body == null) || !body.startsWith("{")) {
      JBLog.error(logTag, "Invalid json response:" + body);
      return false;
    }
    boolean success;
    final Response<Object> response = Response.getBuilder(Object.class).fromJson(body);
    if (response != null) {
      // meta is kept even for error replies so that getErrorType and isAuthError can inspect it
      // afterwards.
      meta = response.meta;
    }
    // Both 200 and 201 count as success in the meta code; the logged getStatusCode is the HTTP
    // code, which can differ.
    if ((response == null) || (response.meta == null) ||
        ((response.meta.code != 200) && (response.meta.code != 201))) {
      JBLog.error(logTag, "Bad response from " + toString());
      if (response == null) {
        JBLog.error(logTag, "Null response from http request");
      } else {
        final String metaInfo = response.meta != null ? response.meta.toString() : "NULL";
        JBLog.error(logTag, "Error response from http request: \n\tResponse:" + getStatusCode() +
            "\n\tmeta: " + metaInfo);
      }
      success = false;
    } else {
      success = processBody(body);
    }
    return success;
  }

  /**
   * Subclass hook that sees the body only after the meta check passed; its result decides whether
   * the transaction commits.
   */
  protected boolean processBody(final String body) {
    return true;
  }

  @Override
  protected final boolean shouldRetry() {
    boolean isRetrying = false;
    // Example: the first failure schedules a rerun in 60 s, the second in 180 s and the third in
    // 420 s, while a fourth only logs the warning. A schedule that returns false still uses up its
    // delay.
    if ((request != null) && request.isRetryable() && (retryIndex < retryDelaysMinutes.length)) {
      final int retryDelay = retryDelaysMinutes[retryIndex++] * 60;
      if (threading.schedule(this, retryDelay)) {
        JBLog.info(logTag, getClass().getSimpleName() + " will be retried in " + retryDelay +
            " seconds");
        isRetrying = true;
      }
    } else if (retryIndex >= retryDelaysMinutes.length) {
      JBLog.warn(logTag, getClass().getSimpleName() + " retries exhausted, aborting ...");
    }
    return isRetrying;
  }

  public void setRefresh() {
    refresh = true;
  }

  public void setTimeout(final int timeout) {
    refresh = true;
    this.timeout = timeout;
  }

  public int getStatusCode() {
    // -1 means setUp has not yet built the request.
    return request != null ? request.getResponseCode() : -1;
  }

  public Map<String, List<String>> getHeaders() {
    return request != null ? request.getResponseHeaders() : null;
  }

  public String getErrorType() {
    return meta != null ? meta.error_type : null;
  }

  public void release() {
  }

  public boolean isAuthError() {
    // Needs both HTTP 401 and a meta error_type of "authentication_error", with meta taken from
    // processStream.
    return (getStatusCode() == 401) && (meta != null) && (meta.error_type != null) &&
        meta.error_type.equals("authentication_error");
  }

  public boolean isSuccess() {
    // Checks the HTTP response code, unlike processStream, which checks the JSON meta code.
    if (request != null) {
      final int code = request.getResponseCode();
      return (code == 200) || (code == 201);
    }
    return false;
  }
}
