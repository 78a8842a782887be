package com.pridarix.up.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.widget.ImageView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.duel.RoundedBorderTransformation;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Provides a set of helper functions regarding images.
 */
@SuppressWarnings("PMD.AvoidPrintStackTrace")
public final class ImageUtils {

    /**
     * The file lives in the app's internal files directory. saveCapturedView overwrites it on
     * every save, and loadBlurredScreenshot reads it back.
     */
    public static final String SCREENSHOT_FILE_NAME = "blurred_screenshot.png";

    /**
     * Each side is halved, so the pixel count drops to a quarter before blurring. For example, a
     * 1080x1920 view becomes 540x960.
     */
    private static final float DOWNSCALE_FACTOR = 0.5f;
    /**
     * This radius is applied to the downscaled bitmap, not to the full-size capture.
     */
    private static final float BLUR_RADIUS = 12.5f;
    private static final String TAG = ImageUtils.class.getSimpleName();
    private static final RoundedBorderTransformation BORDER_TRANSFORMATION =
            new RoundedBorderTransformation();

    private ImageUtils() {
    }

    /**
     * Loads a player avatar into the view with the shared rounded border. A null or empty url
     * leaves the view as it is.
     */
    public static void loadImage(Context context, String url, ImageView imageView) {
        if (url != null && url.length() > 0) {
            Picasso.with(context).load(url).transform(BORDER_TRANSFORMATION).into(imageView);
        }
    }

    /**
     * Blurs the input bitmap into a new bitmap and recycles the input.
     */
    @SuppressWarnings("unused")
    public static Bitmap blurBitmap(RenderScript rs, Bitmap inputBitmap) {
        // The output always has the input's size in ARGB_8888, whatever config the input had.
        Bitmap artbitmap = Bitmap.createBitmap(inputBitmap.getWidth(),
                inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        ScriptIntrinsicBlur blurScript =
                ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        Allocation artin = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation artout = Allocation.createFromBitmap(rs, artbitmap);

        blurScript.setRadius(25.f);
        blurScript.setInput(artin);
        blurScript.forEach(artout);
        artout.copyTo(artbitmap);
        // The input is unusable after this. Callers must keep only the returned bitmap.
        inputBitmap.recycle();

        return artbitmap;
    }

    /**
     * Applies the blur to the bitmap the given number of times.
     */
    @SuppressWarnings("unused")
    public static Bitmap blurBitmapTimes(RenderScript rs, Bitmap inputBitmap, int times) {

        ScriptIntrinsicBlur blurScript =
                ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // applyBlur returns the bitmap it was given, so every pass works on the caller's bitmap. A
        // times value of zero or less returns it untouched.
        Bitmap newBitmap = inputBitmap;
        for (int i = 0; i < times; i++) {
            newBitmap = applyBlur(rs, newBitmap, blurScript);
        }
        return newBitmap;
    }

    /**
     * Blurs the input bitmap in place and returns it.
     */
    @SuppressWarnings("unused")
    public static Bitmap applyBlur(RenderScript rs, Bitmap inputBitmap, ScriptIntrinsicBlur blurScript) {
        Bitmap artbitmap = Bitmap.createBitmap(inputBitmap.getWidth(),
                inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Allocation artin = Allocation.createFromBitmap(rs, inputBitmap);
        Allocation artout = Allocation.createTyped(rs, artin.getType());
        blurScript.setRadius(15.f);
        blurScript.setInput(artin);
        blurScript.forEach(artout);
        artout.copyTo(inputBitmap);
        return inputBitmap;
    }

    /**
     * Sets the matrix on the {@link ImageView} to scale the image so that its width matches the width of the view.
     * This may result in vertical cropping.
     */
    public static void fitImageToView(ImageView imageView) {
        // Only the width sets the scale, and it is applied to both axes to keep the aspect ratio.
        // For example, a 200px-wide drawable in a 600px-wide view scales by 3.0. This needs a
        // drawable and a laid-out view, because a view width of 0 gives a scale of 0.
        int intrinsicWidth = imageView.getDrawable().getIntrinsicWidth();
        float scaleFactor = (float) imageView.getWidth() / intrinsicWidth;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor);
        // ImageView only honours this matrix when its scale type is MATRIX.
        imageView.setImageMatrix(matrix);
    }

    /**
     * The capture is already downscaled and blurred. The result is false when the capture returns
     * null or the write fails.
     */
    public static boolean saveCapturedView(View v, boolean applyBackgroundTint, Context context) {
        boolean success = false;
        Bitmap capturedScreen = ImageUtils.captureView(v);
        if (capturedScreen != null) {
            if (applyBackgroundTint) {
                int tintColor = ContextCompat.getColor(context, R.color.fX);
                Paint paint = new Paint(tintColor);
                // SRC_ATOP keeps the screenshot's alpha, so the tint covers only pixels that are
                // not transparent.
                paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP));
                Canvas canvas = new Canvas(capturedScreen);
                canvas.drawBitmap(capturedScreen, 0, 0, paint);
            }
            success = saveBitmap(capturedScreen, ImageUtils.getBlurredScreenshotPath());
        }
        return success;
    }

    /**
     * Returns the path of the screenshot.
     */
    private static String getBlurredScreenshotPath() {
        // getFilesDir is app-private storage, so no storage permission is involved.
        return ArmstrongApplication.getInstance().getFilesDir() + File.separator + SCREENSHOT_FILE_NAME;
    }

    /**
     * Saves the bitmap at the given filePath
     * @param bitmap the bitmap to be saved
     * @param filePath Full path of the file to save (including the file name). If file exists, it will be overwritten.
     * @return true if the bitmap was saved successfully, false otherwise
     */
    private static boolean saveBitmap(Bitmap bitmap, String filePath) {
        FileOutputStream fos = null;
        try {
            File dst = new File(filePath);
            fos = new FileOutputStream(dst, false);
            // PNG is lossless, so the quality argument 1 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 1, fos);
            // The finally block still runs after this return, flushing and closing the stream
            // before the caller sees true. A failure while closing is only logged and does not
            // change the result.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * @param v the view we want to capture
     * @return A blurred snapshot of the view, or null if it can't be captured.
     */
    public static Bitmap captureView(View v) {
        // Any exception yields null. For example, a view that has not been laid out has zero size,
        // and createBitmap then throws.
        long startTime = System.currentTimeMillis();

        Bitmap bitmap = null;
        try {
            Bitmap croppedScreenshot = drawViewToBitmap(v);
            bitmap = scaleAndBlur(v.getContext(), croppedScreenshot);
            JBLog.debug(TAG, (System.currentTimeMillis() - startTime) + "ms");
        } catch (Exception e) {
            e.printStackTrace();
            JBLog.debug(TAG, (System.currentTimeMillis() - startTime) + "ms");
        }
        return bitmap;
    }

    /**
     * Downscale and blur the croppedScreenshot.
     * @return downscaled and blurred bitmap
     */
    private static Bitmap scaleAndBlur(Context context, Bitmap croppedScreenshot) {
        // The size is rounded, not truncated. For example, a width of 1081 gives 540.5 and becomes
        // 541, and a width of 1 stays 1.
        int scaledWidth = Math.round(croppedScreenshot.getWidth() * DOWNSCALE_FACTOR);
        int scaledHeight = Math.round(croppedScreenshot.getHeight() * DOWNSCALE_FACTOR);
        JBLog.debug(TAG, "View width " + scaledWidth + " height: " + scaledHeight);
        JBLog.debug(TAG, "System.getProperty(\"os.arch\") " + System.getProperty("os.arch"));
        // Filtering is off, so the downscale takes nearest pixels and the blur that follows works
        // on that result.
        croppedScreenshot = Bitmap.createScaledBitmap(croppedScreenshot, scaledWidth, scaledHeight, false);
        // This is the destination for the blur, with the same size as the downscaled input.
        Bitmap croppedBlurredScreenshot = Bitmap.createBitmap(croppedScreenshot);
        RenderScript mRS = RenderScript.create(context);
        try {
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(mRS, Element.U8_4(mRS));
            Allocation tmpIn = Allocation.createFromBitmap(mRS, croppedScreenshot);
            Allocation tmpOut = Allocation.createFromBitmap(mRS, croppedBlurredScreenshot);
            theIntrinsic.setRadius(BLUR_RADIUS);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(croppedBlurredScreenshot);
            tmpIn.destroy();
            tmpOut.destroy();
            theIntrinsic.destroy();
        } finally {
            mRS.destroy();
        }
        return croppedBlurredScreenshot;
    }

    /**
     * Draws the view to a full sized bitmap.
     */
    private static Bitmap drawViewToBitmap(View v) {
        // createBitmap throws for a zero width or height. captureView catches that and returns
        // null.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v
                .getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The result is null when nothing has been saved yet or the file cannot be decoded.
     */
    public static Bitmap loadBlurredScreenshot() {
        Bitmap blurredScreenshot = null;
        final String filePath = ImageUtils.getBlurredScreenshotPath();
        try {
            File imgFile = new File(filePath);
            blurredScreenshot = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return blurredScreenshot;
    }
}
