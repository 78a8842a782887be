package com.pridarix.up.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;

/**
 * Ring of equal segments drawn clockwise from the top. The first filledCount segments get a color
 * from segmentColors, and the rest stay in the background color.
 */
public class JBDonutChartView extends View {

    private static final String TAG                     = JBDonutChartView.class.getSimpleName();

    private static final int DEFAULT_STROKE_WIDTH       = 2;

    private int segmentCount                    = 8;       // number of segments, aka base count
    private int filledCount                     = 0;        // number of segments filled

    private float radius;

    Paint paint;
    private int[] segmentColors;

    private Path path;
    private RectF outerRect;
    private RectF innerRect;

    /**
     * A single Paint is shared by every segment. Only its shader changes between draws, through
     * applyGradient.
     */
    public JBDonutChartView(Context c, AttributeSet attrs){
        super(c, attrs);
        paint = new Paint();
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);

        path = new Path();

        outerRect = new RectF();
        innerRect = new RectF();

        segmentColors = getResources().getIntArray(R.array.j);
    }


    /**
     * Read only in onDraw, so a new value shows up on the next draw.
     */
    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }


    public void setFilledCount(int filledCount) {
        this.filledCount = filledCount;
    }




    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int cw = canvas.getWidth();
        int ch = canvas.getHeight();

        JBLog.debug(TAG, "onDraw cw " + cw + " ch " + ch);

        // The radius comes from the canvas height only, and the ring is centred horizontally.
        // Integer division drops half a pixel on odd heights: ch 101 gives 50.
        radius = ch/2;

        float baseStrokeWidth = radius * 0.038f;    // inset of the outer edge of the ring

        float outerRingWidth = radius * 0.276f;     // inset of the inner edge of the ring

        // Example: cw 300 and ch 200 give radius 100, an outer inset of 3.8 and an inner inset of
        // 27.6. outerRect then spans x 53.8..246.2, innerRect spans x 77.6..222.4, and the band is
        // 23.8 px thick.
        outerRect.set(cw/2 - radius + baseStrokeWidth, baseStrokeWidth, cw/2  + radius - baseStrokeWidth, radius*2 - baseStrokeWidth);
        innerRect.set(cw/2 - radius + outerRingWidth, outerRingWidth, cw/2  + radius - outerRingWidth, radius*2 - outerRingWidth);

        // Guards the division by segmentCount below.
        if (segmentCount == 0) {
            return;
        }

        // In Canvas angles 0 is at three o'clock and angles grow clockwise, so 270 is the top of
        // the circle.
        int startAngle = 270;
        // Each segment takes segmentAngle-2 degrees of color plus a 2 degree gap. Integer division
        // means 7 segments get 51 degrees each, leaving 3 degrees unpainted before the start.
        int segmentAngle = 360/segmentCount;
        int bgColor  = ContextCompat.getColor(getContext(), R.color.hH);
        int gapColor  = ContextCompat.getColor(getContext(), R.color.hN);

        for (int i=0; i<segmentCount; i++) {
            startAngle %= 360;

            // The background goes down first so that a filled color paints over it.
            applyGradient(bgColor, bgColor);
            drawSegment(canvas, paint, startAngle, segmentAngle-2);

            if (i < filledCount) {
                // If the array is too short, the shader is still the background one set just
                // above, so the segment is redrawn in the background color.
                if (segmentColors != null && segmentColors.length > i) {
                    int color;


                    if (segmentCount == filledCount) {
                        // all segments are filled, just use the last color
                        color = segmentColors[Math.min(segmentCount, segmentColors.length)-1];
                    } else {
                        color = segmentColors[i];
                    }

                    applyGradient(color, color);
                }

                drawSegment(canvas, paint, startAngle, segmentAngle-2);
            }

            // gap between segments
            startAngle += segmentAngle-2;

            applyGradient(gapColor, gapColor);
            drawSegment(canvas, paint, startAngle, 2);

            startAngle += 2;
        }

    }


    /**
     * Outer arc forward, then inner arc backward, so the closed path outlines one band of the
     * ring. With forceMoveTo false the two arcs are joined by straight lines.
     */
    public void drawSegment(Canvas canvas, Paint paint, float startAngle, float sweepAngle) {

        path.reset();
        path.arcTo(outerRect, startAngle, sweepAngle, false);
        path.arcTo(innerRect, startAngle + sweepAngle, -sweepAngle, false);
        path.close();
        canvas.drawPath(path, paint);

    }


    /**
     * Every caller passes the same color twice, so the shader paints one solid color and its
     * centre and stops have no visible effect.
     */
    public void applyGradient(int from, int to) {
        SweepGradient sg = new SweepGradient(radius, radius, // x and y of center
                new int[] { from, to },
                new float[] { 0.6f, 0.95f } );  // at what point the gradient starts and ends (0 is 0%, 1 is 100%)
        paint.setShader(sg);
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // radius is only set in onDraw, so until the first draw the desired size is the size offered.
        int desiredWidth = radius > 0 ? (int)radius * 2 : MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = radius > 0 ? (int)radius * 2 : MeasureSpec.getSize(heightMeasureSpec);

        // measure width
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                // We were told how big to be
                desiredWidth = widthSize;
                break;
            case MeasureSpec.AT_MOST:
                // At most the specified size. Get the smaller one.
                desiredWidth = Math.min(desiredWidth, widthSize);
                break;
        case MeasureSpec.UNSPECIFIED:
            // we can be whatever we want
            break;
        }

        // measure height
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize =  MeasureSpec.getSize(heightMeasureSpec);

        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                // We were told how big to be
                desiredHeight = heightSize;
                break;
            case MeasureSpec.AT_MOST:
                // At most the specified size. Get the smaller one.
                desiredHeight = Math.min(desiredHeight, heightSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                // we can be whatever we want
                break;
        }

        // final measurements
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

}
