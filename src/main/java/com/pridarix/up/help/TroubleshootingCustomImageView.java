/*
 * Draws one of two bitmaps on top of the normal ImageView content, at a point scaled from a 636 by
 * 872 reference frame to the view's current size. Each draw picks the bitmap from the current
 * band's protocol version. The scaled point is kept so getPointX and getPointY can return it.
 */
package com.pridarix.up.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;

public class TroubleshootingCustomImageView extends AppCompatImageView {

    private static final String tag = "TroubleshootingCustomImageView";

    /**
     * Reference frame size against which refPointX and refPointY are given.
     */
    private static final int refWidth = 636;
    private static final int refHeight = 872;

    private static final int refPointX = 320;
    private static final int refPointY = 568;

    /**
     * Field initializers run after the superclass constructor, so getResources is available here.
     * Each instance decodes its own bitmaps.
     */
    private Bitmap currentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.uG);

    private Bitmap alternateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.uH);

    /**
     * Keeps the first bitmap so onDraw can restore it after the alternate was used.
     */
    private final Bitmap originalBitmap = currentBitmap;

    private float xval;
    private float yval;

    public TroubleshootingCustomImageView(Context context) {
        super(context);
        JBLog.debug(tag, "TroubleshootingCustomImageView()");
    }

    public TroubleshootingCustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TroubleshootingCustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        JBLog.debug(tag, "onAttachedToWindow");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        JBLog.debug(tag, "onDetachedFromWindow");

    }


    @Override
    protected void onDraw(final Canvas canvas) {
        JBLog.debug(tag, "onDraw()");
        super.onDraw(canvas);

        // Resetting on every draw means a band change back to another version shows the original
        // bitmap again.
        currentBitmap = originalBitmap;
        JBand currentBand = BandManager.getInstance().getCurrentBand();

        if (currentBand != null) {
            int protocolVersion = currentBand.getProtocolVersion();
            // The alternate bitmap is used only while the current band has one of these
            // versions; otherwise the original bitmap is drawn.
            if (protocolVersion == 22 || protocolVersion == 25 || protocolVersion == 23 || protocolVersion == 2){
                currentBitmap = alternateBitmap;
            }
        }


        int width = getWidth();
        int height = getHeight();

        JBLog.debug(tag, "VIEW  width:" + width + "  height = " + height);

        // scale the points for this size device.
        xval = (float) (refPointX * width) / refWidth;
        // For example, a 1272 by 436 view gives xval = 320 * 1272 / 636 = 640 and yval = 568 * 436
        // / 872 = 284.
        yval = (float) (refPointY * height) / refHeight;

        JBLog.debug(tag, "final xval:" + xval + "  final yval: = " + yval);

        // Drawn after super.onDraw, so it sits above the view's own image, with the bitmap's
        // top-left corner at the scaled point.
        canvas.drawBitmap(currentBitmap, xval, yval, null);

    }

    /**
     * Truncates the point from the last onDraw. It returns 0 before the first draw.
     */
    public int getPointX(){ return (int)xval;}

    public int getPointY(){ return (int)yval;}
}
