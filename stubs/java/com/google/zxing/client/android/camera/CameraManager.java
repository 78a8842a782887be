/*
 * Stand-in for the ZXing Barcode Scanner client code (com.google.zxing.client.android): not the library; no registry serves it.
 * The camera is a device and is not rebuilt: this manager opens android.hardware.Camera, shows its preview
 * on the given surface, hands one preview frame at a time to a Handler message (what, width, height, data)
 * and runs auto-focus cycles, as the scanner's CameraManager does. buildLuminanceSource cuts the framing
 * rectangle out of a frame for the ZXing core decoder.
 */
package com.google.zxing.client.android.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

@SuppressWarnings("deprecation")
public final class CameraManager {

    private static final int MIN_FRAME_WIDTH = 240;
    private static final int MIN_FRAME_HEIGHT = 240;
    private static final int MAX_FRAME_WIDTH = 480;
    private static final int MAX_FRAME_HEIGHT = 360;
    private static final long AUTOFOCUS_INTERVAL_MS = 1500L;

    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private Rect framingRect;
    private Rect framingRectInPreview;
    private boolean previewing;

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /** Opens the camera and shows its preview on the given surface. */
    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera to open");
            }
            camera.setPreviewDisplay(holder);
        }
    }

    public void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            framingRect = null;
            framingRectInPreview = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Sends the next preview frame to handler as message what (arg1 = width, arg2 = height, obj = data).
     * The activity is the scanning screen; frames are passed as the camera gives them.
     */
    public void requestPreviewFrame(final Handler handler, final int what, Activity activity) {
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback((data, cam) -> {
                final Camera.Size size = cam.getParameters().getPreviewSize();
                handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
            });
        }
    }

    /** Focuses once and sends message what (obj = success) to handler after the focus interval. */
    public void requestAutoFocus(final Handler handler, final int what) {
        if (camera != null && previewing) {
            camera.autoFocus((success, cam) -> handler.sendMessageDelayed(handler.obtainMessage(what, success), AUTOFOCUS_INTERVAL_MS));
        }
    }

    /** The centred rectangle of the screen where the barcode should be placed. */
    public Rect getFramingRect() {
        if (framingRect == null) {
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            final int width = clamp(metrics.widthPixels * 3 / 4, MIN_FRAME_WIDTH, MAX_FRAME_WIDTH);
            final int height = clamp(metrics.heightPixels * 3 / 4, MIN_FRAME_HEIGHT, MAX_FRAME_HEIGHT);
            final int left = (metrics.widthPixels - width) / 2;
            final int top = (metrics.heightPixels - height) / 2;
            framingRect = new Rect(left, top, left + width, top + height);
        }
        return framingRect;
    }

    /** The framing rectangle in preview-frame coordinates. */
    public Rect getFramingRectInPreview() {
        if (framingRectInPreview == null && camera != null) {
            final Rect rect = new Rect(getFramingRect());
            final Camera.Size preview = camera.getParameters().getPreviewSize();
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            final Point screen = new Point(metrics.widthPixels, metrics.heightPixels);
            rect.left = rect.left * preview.width / screen.x;
            rect.right = rect.right * preview.width / screen.x;
            rect.top = rect.top * preview.height / screen.y;
            rect.bottom = rect.bottom * preview.height / screen.y;
            framingRectInPreview = rect;
        }
        return framingRectInPreview;
    }

    /** The framing rectangle of a YUV preview frame, for the ZXing decoder. */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        final Rect rect = getFramingRectInPreview();
        if (rect == null) {
            return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        }
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
