/*
 * Runs a looper thread that turns camera preview frames into barcode results. The constructor
 * gathers the ZXing decode hints. run() builds a MultiFormatReader with those hints, creates the
 * handler on this thread's looper, and only then releases the latch, so getHandler() blocks its
 * callers until that handler exists. Frame messages are decoded one at a time on this thread. Each
 * outcome is posted to the fragment's capture handler, with a thumbnail bitmap when a barcode was
 * found.
 */
package com.pridarix.up.eat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Thread that decodes the camera preview frames for CaptureScanFragment. CaptureScanActivityHandler
 * asks the camera to send frames to getHandler() as R.id.he (arg1 = width, arg2 = height,
 * obj = data); each is decoded with ZXing and the outcome goes back to the fragment's handler as
 * R.id.hg (obj = Result) or R.id.hf. R.id.GQ ends the thread.
 */
final class DecodeThread extends Thread {

    private static final String TAG = DecodeThread.class.getSimpleName();

    private final CaptureScanFragment fragment;
    /**
     * Filled only in the constructor and handed to the reader once, at the start of run().
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    /**
     * Counted down in run() right after the handler is assigned, which is what getHandler() waits
     * for.
     */
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    DecodeThread(CaptureScanFragment fragment, Vector<BarcodeFormat> decodeFormats, String characterSet,
                 ResultPointCallback resultPointCallback) {
        this.fragment = fragment;
        // A null or empty format list leaves POSSIBLE_FORMATS unset, so the reader falls back to
        // its default set of formats.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
    }

    /** The decode handler, once the thread's looper runs. */
    Handler getHandler() {
        try {
            // If the wait is interrupted, the method returns whatever handler holds at that
            // moment, which can still be null.
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        // Looper.prepare must run before new Handler() so the handler binds to this thread's
        // looper; the reader is created here, so it is only ever used on this thread.
        Looper.prepare();
        final MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == R.id.he) {
                    decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == R.id.GQ) {
                    // Quitting the looper makes Looper.loop() return, which ends run() and with it
                    // the thread.
                    Looper.myLooper().quit();
                }
            }
        };
        // Released before Looper.loop(), because loop() does not return until quit.
        handlerInitLatch.countDown();
        Looper.loop();
    }

    /** Decodes one frame and reports the result to the fragment's handler. */
    private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
        long start = System.currentTimeMillis();
        Result rawResult = null;
        // When this returns null, no decode is tried and the frame is reported with the not-found
        // message.
        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
        if (source != null) {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                rawResult = reader.decodeWithState(bitmap);
            } catch (ReaderException re) {
                // no barcode in this frame
            } finally {
                // Runs after every attempt, found or not, so no reader state from one frame
                // carries into the next.
                reader.reset();
            }
        }

        Handler resultHandler = fragment.getCaptureHandler();
        // When the fragment has no capture handler, the outcome of this frame is dropped without a
        // message.
        if (resultHandler == null) {
            return;
        }
        if (rawResult != null) {
            JBLog.debug(TAG, "Found barcode in " + (System.currentTimeMillis() - start) + " ms");
            Message message = Message.obtain(resultHandler, R.id.hg, rawResult);
            Bundle bundle = new Bundle();
            // source is non-null here, because rawResult is only ever set inside the source check
            // above.
            int[] pixels = source.renderThumbnail();
            bundle.putParcelable("barcode_bitmap", Bitmap.createBitmap(pixels, source.getThumbnailWidth(),
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888));
            message.setData(bundle);
            message.sendToTarget();
        } else {
            Message.obtain(resultHandler, R.id.hf).sendToTarget();
        }
    }
}
