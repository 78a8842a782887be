/*
 * Draws an out-of-box setup illustration: one of two bitmaps placed at a point scaled from fixed
 * reference layouts, with a vertical line and centred captions stacked above it. The caller picks
 * awake or sleep with setMode and may swap the bitmaps with setBandColor, and onDraw then
 * recomputes the position on every pass. The frame depends on the current band: a wearable band
 * uses the band reference, and no band or any other band uses the awake reference. getImageX and
 * getImageY expose the position from the most recent draw, so they read zero until the first
 * onDraw.
 */
package com.pridarix.up.oobe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.pridarix.framework.utils.FontUtil;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;

public class OOBECustomImageView extends AppCompatImageView {
    private static final String LOG_TAG = "armstrong.oobe.OOBECustomImageView";

    /**
     * Reference frame for non-wearable layouts. The X_NUMERATOR and Y_NUMERATOR constants below
     * are bitmap positions within a frame of this size.
     */
    private static final int REF_WIDTH_AWAKE = 720;
    private static final int REF_HEIGHT_AWAKE = 1103;

    /**
     * Reference frame for wearable-band layouts, paired with the BAND_ numerators.
     */
    private static final int REF_WIDTH_BAND = 636;
    private static final int REF_HEIGHT_BAND = 872;

    private static final int AWAKE_X_NUMERATOR = 380;
    private static final int AWAKE_Y_NUMERATOR = 728;

    private static final int SLEEP_X_NUMERATOR = 358;
    private static final int SLEEP_Y_NUMERATOR = 714;

    private static final int BAND_AWAKE_X_NUMERATOR = 320;
    private static final int BAND_AWAKE_Y_NUMERATOR = 568;

    private static final int BAND_SLEEP_X_NUMERATOR = 291;
    private static final int BAND_SLEEP_Y_NUMERATOR = 555;

    /**
     * Both bitmaps are decoded while the view is being constructed, using the view's resources, so
     * they exist before any setter runs.
     */
    private Bitmap awakeBitmap = BitmapFactory.decodeResource(getResources(),
            R.drawable.uG);

    private Bitmap sleepBitmap = BitmapFactory.decodeResource(getResources(),
            R.drawable.wj);

    private float imageX;
    private float imageY;

    /**
     * Kept only for the colour test in setBandColor; onDraw never reads it.
     */
    private int bandColor;
    Paint textPaint;
    Paint linePaint;
    Paint bitmapPaint;

    /**
     * Defaults to 0, which is MODE_AWAKE. Values other than the two constants fall through to the
     * plain awake drawing in onDraw.
     */
    private int mode;

    public static final int MODE_AWAKE = 0;
    public static final int MODE_SLEEP = 1;

    public OOBECustomImageView(Context context) {
        super(context);
        JBLog.debug(LOG_TAG, "OOBECustomImageView()");
    }

    public OOBECustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public OOBECustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMode(int mode) {
        JBLog.debug(LOG_TAG, "setMode()");
        this.mode = mode;

    }

    public void setBandColor(int bandColor) {
        JBLog.debug(LOG_TAG, "setBandColor()");
        // Only the four listed colour values replace both bitmaps. Any other value leaves
        // whichever bitmaps are currently held, including alternates loaded by an earlier call.
        this.bandColor = bandColor;
        // these band colours use the alternate bitmaps
        if (this.bandColor == 22 || this.bandColor == 25
                || this.bandColor == 23 || this.bandColor == 2) {
            awakeBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.uH);
            sleepBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.wk);
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        JBLog.debug(LOG_TAG, "onAttachedToWindow");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        JBLog.debug(LOG_TAG, "onDetachedFromWindow");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        JBLog.debug(LOG_TAG, "onDraw()");
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        JBLog.debug(LOG_TAG, "VIEW " + " width:" + width + "  height = " + height);
        JBand currentBand = BandManager.getInstance().getCurrentBand();
        // A null current band counts as not wearable, so the non-wearable awake frame applies.
        if (currentBand != null ? currentBand.isWearableType() : false) {
            if (mode == MODE_AWAKE) {
                // The int product is divided by a float, so the fraction survives. At width 318
                // and height 436 this gives imageX 318*320/636 = 160 and imageY 436*568/872 = 284.
                imageX = ((width * BAND_AWAKE_X_NUMERATOR) / (float)REF_WIDTH_BAND);
                imageY = ((height * BAND_AWAKE_Y_NUMERATOR) / (float)REF_HEIGHT_BAND);
            } else if (mode == MODE_SLEEP) {
                imageX = ((width * BAND_SLEEP_X_NUMERATOR) / (float)REF_WIDTH_BAND);
                imageY = ((height * BAND_SLEEP_Y_NUMERATOR) / (float)REF_HEIGHT_BAND);
            } else {
                imageX = ((width * BAND_AWAKE_X_NUMERATOR) / (float)REF_WIDTH_BAND);
                imageY = ((height * BAND_AWAKE_Y_NUMERATOR) / (float)REF_HEIGHT_BAND);
            }
        } else {
            if (mode == MODE_AWAKE) {
                // At the reference size 720x1103 this gives exactly (380, 728). At 1440x2206 it
                // gives (760, 1456).
                imageX = ((width * AWAKE_X_NUMERATOR) / (float)REF_WIDTH_AWAKE);
                imageY = ((height * AWAKE_Y_NUMERATOR) / (float)REF_HEIGHT_AWAKE);
            } else if (mode == MODE_SLEEP) {
                imageX = ((width * SLEEP_X_NUMERATOR) / (float)REF_WIDTH_AWAKE);
                imageY = ((height * SLEEP_Y_NUMERATOR) / (float)REF_HEIGHT_AWAKE);
            } else {
                imageX = ((width * AWAKE_X_NUMERATOR) / (float)REF_WIDTH_AWAKE);
                imageY = ((height * AWAKE_Y_NUMERATOR) / (float)REF_HEIGHT_AWAKE);
            }
        }

        JBLog.debug(LOG_TAG, "final xval:" + imageX + "  final yval: = " + imageY);

        if (mode == MODE_AWAKE && awakeBitmap != null) {
            JBLog.debug(LOG_TAG, "AWAKE_MODE");
            // A null Paint draws the bitmap with default settings, and its top-left corner sits at
            // (imageX, imageY).
            canvas.drawBitmap(awakeBitmap, imageX, imageY, null);

            linePaint = new Paint();
            linePaint.setStrokeWidth(2.0f);

            float lineHeight = getResources().getDimension(R.dimen.en);
            // The vertical line runs through the bitmap's horizontal centre, from 10 px above its
            // top edge up to lineHeight above it.
            canvas.drawLine(imageX + awakeBitmap.getWidth()/2, imageY - 10, imageX + awakeBitmap.getWidth()/2, imageY - lineHeight, linePaint);

            // Title
            textPaint = new Paint();
            textPaint.setTypeface(FontUtil.boldTypeface);

            int oneline = (int) getResources().getDimension(R.dimen.cI);

            textPaint.setTextSize(oneline);
            // CENTER alignment makes the x argument the midpoint of each caption, which centres
            // every caption over the bitmap. Each y is imageY minus a dimension resource, so the
            // captions stack upward from the bitmap's top edge.
            textPaint.setTextAlign(Paint.Align.CENTER);
            String firstTextAwake = getResources().getString(R.string.hv);
            float firstYAwake = getResources().getDimension(R.dimen.ei);
            JBLog.debug(LOG_TAG, "firstTextAwake = " + firstYAwake);
            canvas.drawText(firstTextAwake, imageX + awakeBitmap.getWidth()/2, imageY - firstYAwake,
                    textPaint);

            // Details
            textPaint.setTypeface(FontUtil.bookTypeface);
            String secondTextAwake = getResources().getString(R.string.hP);

            float secondAwakeY = getResources().getDimension(R.dimen.et);
            canvas.drawText(secondTextAwake, imageX + awakeBitmap.getWidth()/2, imageY - secondAwakeY,
                    textPaint);

            String thirdTextAwake = getResources().getString(R.string.hM);

            int thirdAwakeY = (int) getResources().getDimension(R.dimen.ev);
            canvas.drawText(thirdTextAwake, imageX + awakeBitmap.getWidth()/2, imageY - thirdAwakeY,
                    textPaint);

        }
        else if (mode == MODE_SLEEP && sleepBitmap != null) {
            JBLog.debug(LOG_TAG, "SLEEP_MODE");
            canvas.drawBitmap(sleepBitmap, imageX, imageY, null);

            linePaint = new Paint();
            linePaint.setStrokeWidth(2.0f);

            float lineHeight = getResources().getDimension(R.dimen.en);
            canvas.drawLine(imageX + sleepBitmap.getWidth()/2, imageY - 10, imageX + sleepBitmap.getWidth()/2, imageY - lineHeight, linePaint);

            textPaint = new Paint();
            // Uses the same size, alignment and offsets as the awake branch, plus a fourth caption
            // at another offset.
            textPaint.setTextSize((int) getResources().getDimension(R.dimen.cI));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(FontUtil.boldTypeface);
            String firstTextSleep = getResources().getString(R.string.hx);

            float firstSleepY = getResources().getDimension(R.dimen.ei);
            canvas.drawText(firstTextSleep, imageX + sleepBitmap.getWidth()/2, imageY - firstSleepY,
                    textPaint);

            // Details
            textPaint.setTypeface(FontUtil.bookTypeface);
            String secondTextSleep = getResources().getString(R.string.hN);

            float secondSleepY = getResources().getDimension(R.dimen.et);
            canvas.drawText(secondTextSleep, imageX + sleepBitmap.getWidth()/2, imageY - secondSleepY,
                    textPaint);

            String thirdTextSleep = getResources().getString(R.string.hO);
            int thirdSleepY = (int) getResources().getDimension(R.dimen.ev);
            canvas.drawText(thirdTextSleep, imageX + sleepBitmap.getWidth()/2, imageY - thirdSleepY,
                    textPaint);

            String fourthTextSleep = getResources().getString(R.string.hL);

            int fourthSleepY = (int) getResources().getDimension(R.dimen.ej);
            canvas.drawText(fourthTextSleep, imageX + sleepBitmap.getWidth()/2, imageY - fourthSleepY,
                    textPaint);
        } else {
            // Reached for an unknown mode, or when the selected mode's bitmap is null. This branch
            // draws only the awake bitmap, with no line or text.
            JBLog.debug(LOG_TAG, "AWAKE_MODE");
            canvas.drawBitmap(awakeBitmap, imageX, imageY, null);
        }
    }

    public int getImageX() {
        // Cast to int truncates toward zero, so 759.9 becomes 759.
        return (int) imageX;
    }

    public int getImageY() {
        return (int) imageY;
    }
}
