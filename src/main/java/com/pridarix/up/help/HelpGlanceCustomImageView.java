/*
 * Draws four text labels over an image so that they stay on fixed points of the picture however
 * the view is sized. init sets up a bold paint and the dip scale once. onDraw works out how the
 * drawable is scaled and centred to fit the view, then maps each label point into view pixels. The
 * image must be a BitmapDrawable, since onDraw casts it without a check.
 */
package com.pridarix.up.help;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.pridarix.framework.utils.FontUtil;
import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;

public class HelpGlanceCustomImageView extends AppCompatImageView {
    private static final String TAG = "HelpGlanceCustomImageView";
    private Paint textPaint = new Paint();
    private float density;

    public HelpGlanceCustomImageView(Context context) {
        super(context);
        init();
    }

    public HelpGlanceCustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HelpGlanceCustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // caches the number of pixels per dip
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        textPaint.setTypeface(FontUtil.boldTypeface);
        int textSize = (int) getResources().getDimension(R.dimen.cH);
        textPaint.setTextSize(textSize);
    }

    /**
     * Label anchor points in dips of the unscaled image; onDraw multiplies them by density and
     * then by the fit scale.
     */
    private static final float LABEL1_X = 147.0f;
    private static final float LABEL1_Y = 229.0f;
    private static final float LABEL2_X = 163.0f;
    private static final float LABEL2_Y = 253.0f;
    private static final float LABEL3_X = 88.0f;
    private static final float LABEL3_Y = 320.0f;
    private static final float LABEL4_X = 163.0f;
    private static final float LABEL4_Y = 362.0f;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        JBLog.debug(TAG, "onDraw()");

        BitmapDrawable drawable = (BitmapDrawable) this.getDrawable();
        float viewWidth = getWidth();
        float viewHeight = getHeight();

        float drawableWidth = drawable.getIntrinsicWidth();
        float drawableHeight = drawable.getIntrinsicHeight();

        float scaleX, scaleY;
        float offsetX, offsetY;

        // scale the image to fit the view
        if ((int) (viewHeight * (drawableWidth / drawableHeight)) < viewWidth) {
            scaleY = viewHeight / drawableHeight;
            float newWidth = drawableWidth * viewHeight / drawableHeight;
            scaleX = newWidth / drawableWidth;

            // center the image horizontally
            offsetX = (viewWidth - newWidth) / 2;
            offsetY = 0.0f;
        } else {
            // Here the image is fitted to the width, and both scales equal viewWidth over
            // drawableWidth.
            scaleX = viewWidth / drawableWidth;
            float newHeight = drawableHeight * viewWidth / drawableWidth;
            scaleY = newHeight / drawableHeight;

            // center the image vertically
            offsetX = 0.0f;
            offsetY = (viewHeight - newHeight) / 2;
        }

        // draw the labels at fixed points of the scaled image

        Rect textBound = new Rect();
        int textHeight;
        float textMargin = 3f;
        textMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textMargin, getResources().getDisplayMetrics());

        String text;
        text = getResources().getString(R.string.hx);
        textPaint.getTextBounds(text, 0, text.length(), textBound);
        // top is negative above the baseline and bottom is positive below it, so the sum is
        // usually negative, and subtracting it moves the baseline down. For example, top -30 and
        // bottom 8 give -22, which drops the text 22 pixels below the anchor.
        textHeight = textBound.top + textBound.bottom;

        // Labels 1 and 2 start textMargin to the right of their anchor. With density 1, scale 2
        // and offset 60, label 1 starts at x = 60 + 294 + 3 = 357.
        canvas.drawText(text, offsetX + scaleX * LABEL1_X * density + textMargin, offsetY + scaleY * LABEL1_Y * density - textHeight, textPaint);
        text = getResources().getString(R.string.hv);
        textPaint.getTextBounds(text, 0, text.length(), textBound);
        textHeight = textBound.top + textBound.bottom;

        canvas.drawText(text, offsetX + scaleX * LABEL2_X * density + textMargin, offsetY + scaleY * LABEL2_Y * density - textHeight, textPaint);
        text = getResources().getString(R.string.eX);
        textPaint.getTextBounds(text, 0, text.length(), textBound);

        // Labels 3 and 4 are right-aligned: subtracting the text's right bound and the margin
        // makes the text end textMargin left of the anchor, with the baseline on the anchor's y.
        canvas.drawText(text, offsetX + scaleX * LABEL3_X * density - textBound.right - textMargin, offsetY + scaleY * LABEL3_Y * density, textPaint);
        text = getResources().getString(R.string.eW);
        textPaint.getTextBounds(text, 0, text.length(), textBound);

        canvas.drawText(text, offsetX + scaleX * LABEL4_X * density - textBound.right - textMargin, offsetY + scaleY * LABEL4_Y * density, textPaint);
    }

}
