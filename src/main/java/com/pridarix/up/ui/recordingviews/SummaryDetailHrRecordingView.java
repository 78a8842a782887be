/*
 * Plots heart rate samples over a time window as dots and a smoothed line, with three horizontal
 * value rules and start, middle and end time labels. setData keeps only ticks with a rate, orders
 * them by time, samples them through HeartHealthUtils, builds a smoothed copy and then invalidates
 * the layout. layoutContent rebuilds every child label, fills labelValues and labelYs, and calls
 * buildPath. hrToY and interpolateY map a rate to a y through those two lists, so they only work
 * after layoutContent has run. dispatchDraw paints the background, the children, dots for the raw
 * ticks and the smoothed path, placing each one along x with timeToX.
 */
package com.pridarix.up.ui.recordingviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.HrTick;
import com.pridarix.up.datamodel.UpArrayList;
import com.pridarix.up.heartrates.HeartHealthUtils;
import com.pridarix.up.move.MoveReviewActivity;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SummaryDetailHrRecordingView extends AbstractRecordingView {

    private static final String LOG_TAG = SummaryDetailHrRecordingView.class.getSimpleName();

    public static final int    LOW_HR_THRESHOLD = 50;

    public static final int    UPPER_LIMIT = 9000;
    public static final int    LOWER_LIMIT = 300;

    private static final float SMOOTHING_FACTOR = 0.25f;    // current is 25%, previous is 75%

    /**
     * Holds the same times as ticks but with smoothed rates; in move review it is the ticks list
     * itself, not a copy.
     */
    private List<HrTick> smoothedTicks;
    public static final int TICK_MARGIN = 10;

    public static final int    LABEL_COUNT = 3;
    public static final int    MARKER_COUNT = 3;
    
    /**
     * Holds the values of the three rules, lowest first; index i matches labelYs index i, whose y
     * gets smaller as the value rises.
     */
    private List<Integer > labelValues;
    private List<Integer> labelYs = new ArrayList<Integer>();
    /**
     * 25 dp in pixels, set in setupDrawing; it is reserved at the left for value labels and at the
     * bottom for time labels.
     */
    int labelPadding = 0;

    int plotLeft;
    int plotRight;
    private int dotRadius;
    private Paint dotPaint;
    private Path scratchPath;
    private Path linePath;
    private Paint linePaint;
    private List<HrTick > ticks;
    int xStep;
    int yScale;
    int tickCount;
    
    int minHr;
    int maxHr;
    int yLimit;
    String timeZoneId;
    /**
     * True when the hosting Context is MoveReviewActivity; it switches both paint colors and turns
     * smoothing off.
     */
    private boolean inMoveReview;



    public SummaryDetailHrRecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDrawing();
    }

    public SummaryDetailHrRecordingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupDrawing();
    }

    @Override
    protected void setupDrawing()
    {
        inMoveReview = false;
        // The check looks at the view's own Context, so a view inflated with a wrapped Context is
        // not treated as being in move review.
        if(getContext() instanceof MoveReviewActivity) {
            inMoveReview = true;
        }
        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
        if(inMoveReview){
        dotPaint.setColor(getResources().getColor(R.color.eM));
        }else{
            dotPaint.setColor(getResources().getColor(R.color.aY));
        }
        dotPaint.setStrokeWidth(10);
        linePaint = new Paint();
        if(inMoveReview){
            linePaint.setColor(getResources().getColor(R.color.eL));
        }else{
            linePaint.setColor(getResources().getColor(R.color.gx));
        }
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(9);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        // CornerPathEffect rounds the joints of the polyline with a 30 px radius, which softens
        // the bends between samples.
        linePaint.setPathEffect(new CornerPathEffect(30));
        // Scales with density, for example 50 px at density 2.
        labelPadding = (int) (25 * getDensity());
    }

    @Override
    protected void layoutContent(int l, int t, int r, int b) {
        // With no ticks, the existing children stay in place and nothing is rebuilt.
        if(ticks == null || ticks.size() <= 0)
            return;

        final int tickCount = ticks.size();

        // Every rule and label is recreated on each layout pass, so the old children are dropped
        // first.
        removeAllViews();

        if (0 == tickCount)
        {
            return;
        }

        // Collect the plot bounds.
        plotLeft = l;
        plotRight = r;

        // Both dimensions give up labelPadding; for example, a 1000 x 400 area at density 2 leaves
        // a 950 x 350 plot.
        int plotWidth = (r - l) - labelPadding;
        int plotHeight = (b - t) - labelPadding;

        // Compute an evenly spaced set of plot points
        if (tickCount>1)
        {
            xStep = plotWidth / (tickCount - 1);
        }
        else
        {
            xStep = plotWidth;
        }

        // yScale is a quarter of the plot height.
        yScale = plotHeight / 4;

        this.tickCount = tickCount;
        // computeHrRange must run before the label values are derived, because they depend on
        // minHr and maxHr.
        computeHrRange();
        int hrMargin = 0;
        int highNum = 0;
        if(hasMultipleTicks()) {
            // Example with minHr 60 and maxHr 100: 100*7/100 is integer division giving 7, so
            // highNum is 107 and lowNum starts at 67.
            hrMargin = Math.round(maxHr*7/100);
            highNum = maxHr + hrMargin;
        }

        int lowNum = minHr + hrMargin;
        int centerNum;

        if(hasMultipleTicks()) {
            // Continuing the example: lowNum becomes 107 - 7 - (40/3)*2 = 74 and centerNum becomes
            // 107 - 33/2 = 91, so the rules read 74, 91 and 107. The bottom rule sits above minHr,
            // and lower rates are placed under it by interpolateY.
            lowNum = highNum - hrMargin - ((highNum - lowNum)/3)*2;
            centerNum = highNum-((highNum-lowNum)/2);
        } else {
            // With one tick the margin stays 0, and the labels below become minHr - 20, minHr - 10
            // and minHr, for example 50, 60 and 70 for a rate of 70.
            centerNum = 0;
        }

        int yIncrement = plotHeight/LABEL_COUNT;
        //draw number label texts

        List<View > displayedLabels = new ArrayList<View>();
        labelValues = new ArrayList<Integer>();
        labelYs.clear();

        int yCord = yIncrement;
        for(int i=0; i < LABEL_COUNT; i++) {
            // Rules go from the bottom up. With a plot height of 300 the increment is 100, and at
            // density 2 the 10 dp margin adds 20, giving y values of 220, 120 and 20 for labels 0,
            // 1 and 2.
            int y = plotHeight - yCord + (int) (TICK_MARGIN * getDensity());
            View markerView = new View(getContext());
            markerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            markerView.setPadding(0,0,0,0);
            markerView.setBackgroundColor(getResources().getColor(R.color.aY));
            markerView.setAlpha(0.3f);
            // displayedLabels holds pairs, the rule and then its value text, for each label index.
            displayedLabels.add(markerView);
            markerView.layout(getPaddingLeft(),
                    y, r - l + getPaddingLeft(), y + 2);
            TextView textView = new TextView(getContext());
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            textView.setPadding(0,0,0,0);
            textView.setTextColor(getResources().getColor(R.color.aY));
            textView.setAlpha(0.8f);

            if(hasMultipleTicks()) {
                switch (i) {
                    case 0:
                        textView.setText(String.valueOf(lowNum));
                        labelValues.add(lowNum);
                        break;
                    case 1:
                        textView.setText(String.valueOf(centerNum));
                        labelValues.add(i, centerNum);
                        break;
                    case 2:
                        textView.setText(String.valueOf(highNum));
                        labelValues.add(highNum);
                        break;
                }
            } else {
                switch (i) {
                    case 0:
                        textView.setText(String.valueOf(lowNum - 20));
                        labelValues.add(lowNum - 20);
                        break;
                    case 1:
                        textView.setText(String.valueOf(lowNum - 10));
                        labelValues.add(lowNum - 10);
                        break;
                    case 2:
                        textView.setText(String.valueOf(lowNum));
                        labelValues.add(lowNum);
                        break;
                    case 3:
                        textView.setText(String.valueOf(lowNum + 20));
                        labelValues.add(lowNum + 20);
                        break;
                }
            }
            labelYs.add(y);

            textView.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));

            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            WidgetUtil.applyDefaultTypeface(getContext(), textView);
            displayedLabels.add(textView);
            // Each value text sits 3 dp below its rule at the left padding.
            textView.layout(getPaddingLeft(), y + (int) (3 * getDensity()),
                    textView.getMeasuredWidth() + getPaddingLeft(),
                    y + (int) (3 * getDensity()) + textView.getMeasuredHeight());
            yCord = yCord + yIncrement;
        }

       // dot radius
        dotRadius = (int) getResources().getDimension(R.dimen.eZ);
        int height = getMeasuredHeight();
        int k=0;
        // The loop walks the pairs two at a time; k works out to i / 2, the label index used to
        // read that pair's y.
        for(int i=0; i < displayedLabels.size(); i=i+2) {
            if(tickCount <= 0){
                addView(displayedLabels.get(i));
                continue;
            }

            if(i!=0 && i%2 == 0) {
             k++;
            }
            int _y = labelYs.get(k);
            if(scratchPath == null || yLimit >=height || yLimit < _y) {
                addView(displayedLabels.get(i));
                addView(displayedLabels.get(i + 1));
            }

            height = _y;
        }

        // buildPath needs labelValues and labelYs, which are filled above.
        buildPath();

        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setPadding(0,0,0,0);
        textView.setTextColor(getResources().getColor(R.color.aY));
        textView.setAlpha(0.8f);
        // The time labels use the device's 12 or 24 hour preference and the data's time zone.
        textView.setText(TimeZoneUtils.formatForTimezone(startTime, timeFormat, timeZoneId));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        addView(textView);
        textView.layout(getPaddingLeft() + labelPadding,
                getHeight() -labelPadding + (int) (3 * getDensity()),
                textView.getMeasuredWidth() + getPaddingLeft() +plotWidth,
                getHeight() -labelPadding + (int) (3 * getDensity()) + textView.getMeasuredHeight());

        TextView midTextView = new TextView(getContext());
        midTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        midTextView.setPadding(0,0,0,0);
        midTextView.setTextColor(getResources().getColor(R.color.aY));
        midTextView.setAlpha(0.8f);
        // The middle label shows the time of the tick at index size/2, centred on the view's
        // midpoint rather than at that tick's x.
        midTextView.setText(TimeZoneUtils.formatForTimezone(ticks.get((ticks.size()/2)).time, timeFormat, timeZoneId));
        midTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        midTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        addView(midTextView);
        int x = ((getWidth()/2) + getPaddingLeft()) - (midTextView.getMeasuredWidth()/2);
        midTextView.layout(x,
                getHeight() -labelPadding + (int) (3 * getDensity()),
                midTextView.getMeasuredWidth() + x,
                getHeight() -labelPadding + (int) (3 * getDensity()) + midTextView.getMeasuredHeight());


        TextView rightTextView = new TextView(getContext());
        rightTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rightTextView.setPadding(0,0,0,0);
        rightTextView.setTextColor(getResources().getColor(R.color.aY));
        rightTextView.setAlpha(0.8f);
        rightTextView.setText(TimeZoneUtils.formatForTimezone(endTime, timeFormat, timeZoneId));
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        rightTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        addView(rightTextView);
        // The end time label is right-aligned against the right padding.
        rightTextView.layout(getWidth()-getPaddingRight() - rightTextView.getMeasuredWidth(),
                getHeight() -labelPadding + (int) (3 * getDensity()),
                getWidth()-getPaddingRight(),
                getHeight() -labelPadding + (int) (3 * getDensity()) + rightTextView.getMeasuredHeight());
    }

    private boolean hasMultipleTicks() {
        return ticks.size() > 1;
    }


    /**
     * Each smoothed tick becomes a point, with x taken from its time and y from hrToY. The first
     * tick without a rate takes the y of the first raw tick's rate; later ticks without a rate
     * repeat the previous y, so gaps draw flat. The points are then joined in list order into a
     * fresh linePath.
     */
    private void buildPath() {
        List<Point> points = new ArrayList<Point>();

        int initHr = init();
        int ticky = (int) (25 * getDensity()) + 0;
        int tickx = (int) (25 * getDensity()) + getPaddingLeft();

        boolean firstHr = true;
        for (HrTick tick : smoothedTicks)
        {
            Point p = new Point();

            if(tick.hr > 0) {
                ticky = hrToY(tick.hr);
            } else {
                if(firstHr) {
                    ticky = hrToY(initHr);
                    firstHr = false;
                }
            }

            p.y = ticky;
            p.x = timeToX(tick.time);

            points.add(p);

            tickx += xStep;
        }

        linePath = new Path();
        for(int i=0; i < points.size(); i++) {
            Point p = points.get(i);
            if(i == 0) {
                linePath.moveTo(p.x, p.y);
            } else {
                linePath.lineTo(p.x, p.y);
            }
        }
    }

    /**
     * An exact match returns that rule's y. A rate below rule 0 is extended down from rule 0. A
     * rate between two rules is stepped down from the upper rule of the pair. A rate above rule 2
     * matches no branch and leaves y at -1.
     */
    private int hrToY(int hr) {
        int y = -1;

        if(hr == labelValues.get(0))
            return labelYs.get(0);
        if(hr == labelValues.get(1))
            return labelYs.get(1);
        if(hr == labelValues.get(2))
            return labelYs.get(2);

        if(hr < labelValues.get(0)) {
            //interpolate the value between
            y = interpolateY(hr, 0);

        } else  if(hr > labelValues.get(0) && hr < labelValues.get(1)) {
            //interpolate the value between
            y = interpolateY(hr, 1);
        } else if(hr > labelValues.get(1) && hr < labelValues.get(2)) {
            //interpolate the value between
            y = interpolateY(hr, 2);
        }

        return y;
    }

    /**
     * Each step is a tenth of the gap to the label below (labels 0 and 1 for marker 0) and moves a
     * tenth of the spacing between those labels down, for at most 10 steps. Example with labels 74
     * and 91 at y 200 and 100, hr 85 and marker 1: the step is 1.7, the value falls 91, 89.3, 87.6,
     * 85.9, 84.2, which is 4 steps, giving labelY + 40.
     */
    private int interpolateY(int hr, int marker) {
        int stepsY=0;
        // Marker 0 borrows the spacing of labels 0 and 1, so a rate under the bottom rule lands at
        // most one label spacing below it.
        int lower = Math.max(marker - 1, 0);
        float step = (labelValues.get(lower + 1) - labelValues.get(lower))/10f;
        // This is integer division, so rules 100 px apart give 10 px per step, while 95 px apart
        // gives 9.
        int increment = (labelYs.get(lower) - labelYs.get(lower + 1))/10;
        float value = labelValues.get(marker);

        for(int i=0; i < 10; i++) {
            if(hr < value) {
                value = value-step;
                stepsY++;
            }
        }


        return (labelYs.get(marker) + (stepsY*increment));
    }

    /**
     * Returns the first tick's rate, or 0 with no ticks; buildPath uses it for the first gap.
     */
    public int init() {
        if (ticks == null || ticks.size() <= 0)
            return 0;

        return ticks.get(0).hr;
    }

    /**
     * Ticks with a rate of 0 are skipped; if every tick is 0, or ticks is null, minHr and maxHr
     * keep their values from the previous call.
     */
    private void computeHrRange() {
        if(ticks == null)
            return;

        boolean first = true;

        for (HrTick tick : ticks)
        {
            if(tick.hr == 0) {
                continue;
            }

            if(first) {
                first = false;
                maxHr = tick.hr;
                minHr = tick.hr;
            } else {
                maxHr = tick.hr > maxHr ? tick.hr : maxHr;
                minHr = tick.hr < minHr ? tick.hr : minHr;
            }

        }

        JBLog.debug(LOG_TAG, "<Heart Rate> highest rhr:" + maxHr + ", lowest rhr:" + minHr);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        //background
        Paint  bgPaint = new Paint();
        bgPaint.setColor(getResources().getColor(R.color.bm));
        bgPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new Rect(0, 0, getRight(), getHeight()), bgPaint);

        super.dispatchDraw(canvas);

        // Dots use the raw ticks and the line uses the smoothed ones, so a dot can sit off the
        // line.
        if(ticks != null && ticks.size() > 1) {
            final int tickCount = ticks.size();

            int tickx = getPaddingLeft() + labelPadding;

            for (int i = 0; i < tickCount; i++)
            {
                int hr = ticks.get(i).hr;

                if(hr > 0) {
                    int ticky = hrToY(hr);
                    canvas.drawCircle(timeToX(ticks.get(i).time), ticky, dotRadius, dotPaint);
                }
                tickx += xStep;
            }

            // linePath comes from the most recent layoutContent call.
            canvas.drawPath(linePath, linePaint);

        } else if(ticks != null && ticks.size() == 1){
            // A single tick is drawn as one dot at the width minus the left padding, with no line.
            int tickx = getWidth() - getPaddingLeft();

            for (HrTick tick : ticks)
            {
                int ticky = hrToY(tick.hr);
                canvas.drawCircle(tickx, ticky, dotRadius, dotPaint);
                tickx += xStep;
            }
        }
    }

    /**
     * Example: a width of 1000 with no padding and a labelPadding of 50 gives xSize 950, and a
     * time halfway between startTime and endTime maps to 475 + 50 = 525. The product is computed
     * as a long because time is a long. When endTime is not after startTime, every tick lands at
     * the plot's left edge.
     */
    private int timeToX(long time) {
        long range = endTime - startTime;
        int xSize = (getWidth() - getPaddingLeft()) - labelPadding;

        int x = range > 0 ? (int) (xSize * (time - startTime) / range) : 0;
        return x + getPaddingLeft() + labelPadding;
    }

    long startTime;
    long endTime;

    @Override
    protected void onTouchAt(float x, float y) {
    }

    @Override
    protected void onTouchReleased() {
    }
    
    /**
     * Only ticks with a positive rate are copied from ticks.items into a new list, so sorting
     * below leaves the caller's list in its order.
     */
    public void setData(UpArrayList<HrTick> ticks, long startTime, long endTime, String timeZoneId) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeZoneId = timeZoneId;

        if(this.ticks != null) {
            this.ticks.clear();
            this.ticks = null;
        }
        this.ticks = new ArrayList<HrTick>();
        for(HrTick tick: ticks.items){
            if(tick.hr>0)
                this.ticks.add(tick);
        }
        // HrTickTimeComp puts the latest times first, and the reverse makes the list oldest first,
        // which the path order and the middle time label rely on.
        Collections.sort(this.ticks, new HrTickTimeComp());
        Collections.reverse(this.ticks);

        this.ticks = HeartHealthUtils.sampleTicksEvery10Min(this.ticks, startTime, endTime);

        // Smoothing follows sampling so the smoothed list matches the sampled ticks, and
        // invalidateLayout comes last, once both lists are ready.
        smoothTicks();

        invalidateLayout();

    }

    /**
     * Applies exponential smoothing in tick order: each rate after the first is 25% its own value
     * and 75% the previous smoothed rate, truncated to int. For example, 80 then 100 gives 80 and
     * (int)(25 + 60) = 85. Ticks without a rate stay 0 and do not reset the running value.
     */
    public void smoothTicks(){
        if(inMoveReview){
            smoothedTicks = ticks;
        }else{
            smoothedTicks = new ArrayList<HrTick>();
            int prevHr = Integer.MIN_VALUE;
            int newHr;
            for(HrTick tick: ticks){
                HrTick newTick = new HrTick();
                newTick.time = tick.time;
                if(tick.hr > 0) {
                    newHr = tick.hr;
                    if(prevHr!=Integer.MIN_VALUE){
                        newHr = (int) ((newHr * SMOOTHING_FACTOR) + (prevHr * (1.0F-SMOOTHING_FACTOR)));
                    }

                    prevHr = newHr;
                }else{
                    newHr = 0;
                }
                newTick.hr = newHr;
                smoothedTicks.add(newTick);
            }
        }
    }

    /**
     * Orders later times first; a null sorts after any tick, and two nulls compare equal.
     */
    class HrTickTimeComp implements Comparator{

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareTicks((HrTick) lhs , (HrTick) rhs);
        }

        public int compareTicks(HrTick lhs, HrTick rhs) {
            int result = 1;

            if (lhs == null && rhs == null)
            {
                result = 0;
            }
            else if (lhs != null && rhs == null)
            {
                result = -1;
            }
            else if (lhs != null && rhs != null)
            {
                if (lhs.time > rhs.time)
                {
                    result = -1;
                }
                else if (lhs.time == rhs.time)
                {
                    result = 0;
                }
            }

            return result;
        }
    }

    /**
     * Returning false leaves touches unhandled, so they pass to the parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
