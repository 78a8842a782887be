/*
 * Downloads an image into a uniquely named file under the app's cache directory and returns the
 * file path as the string result. execute() runs startThreading() on the calling thread. That
 * method makes one uncached GET with no retry, streams the body to disk in chunks while polling
 * isCancelled(), and yields the path or null. closeQuietly() does the cleanup after read or write
 * errors.
 */
package com.pridarix.up.api;

import android.content.Context;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.jbasynctask.ArmstrongRequest;
import com.pridarix.up.jbasynctask.ArmstrongTask;
import com.pridarix.up.jbasynctask.ArmstrongThreadPool;
import com.pridarix.up.jbasynctask.UpApiRequest;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class GalleryImageRequest extends ArmstrongRequest<String> {
    private static final String TAG = "GalleryImageRequest";
    private String url;

    public GalleryImageRequest(Context context, String url,
                               ArmstrongTask.OnTaskResultListener<String> resultListener) {
        super(context, 0, resultListener, new ArmstrongThreadPool());
        this.url = url;
    }

    @Override
    public boolean execute() {
        String path = startThreading();
        // The result is set even when it is null, so a failed download reaches listeners as a null
        // path and execute() returns false.
        setResult(path);
        return (path != null);
    }

    private String startThreading() {
        String resultPath = null;
        if (url != null) {
            JBLog.debug(TAG, "Requesting image at %s", url);
            UpApiRequest apiRequest = new UpApiRequest(url);
            apiRequest.withUrl(url).withRequestId(requestId).withNoCache().withMethod("GET").disableRetry();
            InputStream inputStream = apiRequest.execute();
            // A file is written only when a stream came back and the response code counts as
            // success; otherwise the method falls through and returns null.
            if (inputStream != null && UpApiRequest.isSuccess(apiRequest.getResponseCode())) {
                String gallaryCachePath = context.getCacheDir() + File.separator + "gallary_cache";
                File file = new File(gallaryCachePath);
                if (!file.isDirectory())
                    file.mkdirs();
                // A random UUID per download keeps repeated downloads of the same URL from writing
                // into the same file.
                UUID uuid = UUID.randomUUID();
                gallaryCachePath += File.separator + String.format("Cache_%s", uuid);
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(new File(gallaryCachePath));
                    // Copies 3072 bytes at a time; a 10,000-byte image takes four reads (3 × 3072
                    // = 9216, then 784) before read() returns -1.
                    byte[] transfer = new byte[3072];
                    int bytes;
                    while ((bytes = inputStream.read(transfer)) != -1) {
                        // Cancellation is checked once per chunk, so it takes effect before the
                        // next write; the partial file is deleted so no truncated image is left in
                        // the cache.
                        if (this.isCancelled()) {
                            JBLog.debug(TAG, "Request cancelled for %s", url);
                            resultPath = null;
                            inputStream.close();
                            fileOutputStream.close();
                            new File(gallaryCachePath).delete();
                            return resultPath;
                        } else {
                            fileOutputStream.write(transfer, 0, bytes);
                        }
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    inputStream.close();
                    resultPath = gallaryCachePath;
                    JBLog.debug(TAG, "Finished downloading %s", url);
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                    closeQuietly(fileOutputStream);
                    closeQuietly(inputStream);
                    resultPath = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    closeQuietly(fileOutputStream);
                    closeQuietly(inputStream);
                    resultPath = null;
                }
            }
        }
        return resultPath;
    }

    /**
     * Closes without throwing, so cleanup inside the catch blocks cannot replace the original
     * failure; null is accepted because the output stream may not have been opened.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

}
