/*
 * Draws a smart-alarm marker: a text label, an icon centred on markerX below it, and a dashed
 * vertical line from the icon's middle down to the bottom of the view. Nothing is drawn unless
 * visible is true, and measuring adds half of labelOffset to the width to leave room for the label
 * on the right.
 */
package com.pridarix.up.sleep;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pridarix.up.R;

public class SmartAlarmView extends View {
    private static final String LOG_TAG = "com.pridarix.up.SmartAlarmView";

    private static final int TEXT_SIZE = 18;

    private Paint dashPaint = new Paint();

    private Paint textPaint = new Paint();

    private int viewWidth;
    private int viewHeight;
    private long markerX;
    private String label;
    private float labelOffset;
    private Bitmap icon;

    private boolean visible = false;

    public SmartAlarmView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //this is used to draw the dashed marker line
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setColor(Color.WHITE);
        // Dashes are 4 px on and 2 px off, with the pattern starting 1 px in.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{4,2},1));
        dashPaint.setStrokeWidth(1);

        //used to draw text for the labels
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setAntiAlias(true);

        icon = BitmapFactory.decodeResource(getResources(), R.drawable.Bb);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		/*
         * We take the space on the right side of the graph to draw our alarm label(s)
		 */
        setMeasuredDimension((int) (viewWidth + (labelOffset / 2.0f)), viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (visible) {
            // The text baseline is at TEXT_SIZE, so the label fills the top 18 px, shifted left of
            // the marker by half of labelOffset.
            canvas.drawText(label, markerX - (labelOffset / 2.0f), TEXT_SIZE, textPaint);
            // The icon's top sits 6 px below the text baseline, and the icon is centred
            // horizontally on markerX.
            canvas.drawBitmap(icon, markerX - (icon.getWidth() / 2), TEXT_SIZE + 6, null);

            // Vertical middle of the icon, where the dashed line starts: a 20 px tall icon gives
            // 18 + 6 + 10 = 34.
            int iconHeight = TEXT_SIZE + 6 + (icon.getHeight() / 2);

            //draw the dashes down to the bottom of the view
            canvas.drawLine(markerX, iconHeight, markerX, getMeasuredHeight(), dashPaint);
        }
    }


}
