/*
 * Draws a resting heart rate chart for one sleep session as a custom view. setData drops readings
 * with no rate, orders them oldest first, downsamples them to at most MAX_TICKS averaged points
 * and keeps an exponentially smoothed copy. layoutContent sizes the chart, derives three y-axis
 * grid values from the rate range, adds grid lines, rate labels and start, middle and end time
 * labels as child views, and builds the curve path from the smoothed copy. dispatchDraw paints the
 * background, a dot per unsmoothed reading and the curve, placing each through yForHr, which reads
 * the grid rows stored by layoutContent, so layout has to run before drawing.
 */
package com.pridarix.up.ui.recordingviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SleepSessionRHRRecordingView extends AbstractRecordingView {
    private static final String TAG = SleepSessionRHRRecordingView.class.getSimpleName();

    public static final int LABEL_COUNT = 3;
    public static final int GRID_LINE_COUNT = 3;
    public static final int DOT_SIZE = 10;

    public static final int MAX_TICKS = 30;
    public static final int SHORT_INTERVAL = 300;
    /**
     * Equals 300 * 30 = 9000 in the units of the tick times; sessions no longer than this are
     * bucketed every SHORT_INTERVAL, which gives at most MAX_TICKS buckets.
     */
    public static final int SHORT_SESSION_LENGTH = SHORT_INTERVAL * MAX_TICKS;

    /**
     * Weight of the new reading in smoothTicks; the previous smoothed value keeps the remaining
     * 0.8.
     */
    private static final float SMOOTHING_FACTOR = .2f;

    int left;
    int right;

    int tickCount;   // number of ticks in the graph
    int rowHeight; // a quarter of the chart height

    long sessionStart;
    long sessionEnd;
    String timeZone;

    private List<HrTick> ticks;

    /**
     * Copy of ticks after exponential smoothing; only the curve is built from it, while the dots
     * use the unsmoothed ticks.
     */
    private List<HrTick> smoothedTicks;

    /**
     * Highest and lowest non-zero rate in ticks, set by computeHrRange; they keep their old values
     * when every rate is zero.
     */
    int maxRhr;
    int minRhr;

    int startHr;

    private Paint dotPaint;
    private Paint linePaint;
    private Path curvePath;

    private Path guidePath;
    private int dotRadius;
    /**
     * Y position of each grid row, bottom row first, paired by index with gridValues; yForHr and
     * interpolateY read both lists together.
     */
    private List<Integer> gridYs = new ArrayList<Integer>();

    private List<Integer> gridValues;

    /**
     * Horizontal pixels between consecutive ticks, shared by the curve in buildCurve and the dots
     * in dispatchDraw so both line up.
     */
    int tickSpacing;
    /**
     * Space kept free left of the chart and below it for the time labels; setupDrawing sets it to
     * 25dp in pixels.
     */
    int padding = 0;

    public SleepSessionRHRRecordingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupDrawing();
    }

    public SleepSessionRHRRecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDrawing();
    }

    @Override
    protected void setupDrawing() {
        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(getResources().getColor(R.color.chart_foreground));

        // stroke width of the dots
        dotPaint.setStrokeWidth(DOT_SIZE);

        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#D81B60"));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(DOT_SIZE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        // Rounded joins and caps plus a corner effect of radius 30 make the straight segments from
        // buildCurve look like a curve.
        linePaint.setPathEffect(new CornerPathEffect(DOT_SIZE * 3));

        padding = (int) (25 * getDensity());
    }

    /**
     * Creates the child views in the recording view.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void layoutContent(int left, int top, int right, int bottom) {
        if (ticks == null || ticks.size() <= 0) {
            return;
        }

        int tickCount = ticks.size();
        removeAllViews();

        if (tickCount == 0) {
            // Don't create any child nodes on an empty layout
            return;
        }

        this.left = left;
        this.right = right;

        // Chart size without the padding
        int chartHeight = bottom - top - padding;
        int chartWidth = right - left - padding;

        // Calculate horizontal tick spacing
        // tickCount is number of dots, so number of gaps is one less
        if (tickCount > 1) {
            // Example: a chart width of 580 px and 30 ticks give 580 / 29 = 20 px between dots.
            tickSpacing = chartWidth / (tickCount - 1);
        } else {
            tickSpacing = chartWidth;
        }
        // A quarter of the chart height.
        rowHeight = chartHeight / (LABEL_COUNT + 1);

        this.tickCount = tickCount;

        int labelPad;

        // Look for highest and lowest in data set, for graduations on y-axis
        computeHrRange();
        int topValue = 0;
        if (hasMultipleTicks()) {
            // The top row sits about 7% above the highest rate; maxRhr * 7 / 100 is integer
            // division, so maxRhr 60 gives 60 + 4 = 64, and rates under 15 add nothing.
            topValue = Math.round(maxRhr * 7 / 100) + maxRhr;
        }

        int nextValue = minRhr;
        int valueSpace = 0;
        if (hasMultipleTicks()) {
            // The middle row is one third of the range above the bottom, not the midpoint: minRhr
            // 50 and top 64 give (64 - 50) / 3 = 4, so rows 50, 54 and 64.
            valueSpace = (topValue - minRhr) / GRID_LINE_COUNT;
            nextValue = minRhr + valueSpace;
        }
        labelPad = 0;

        // Vertical point where next y-axis line is drawn
        int ypos;
        int ySpace = chartHeight / LABEL_COUNT;
        ypos = ySpace;

        List<View> views = new ArrayList<>();
        gridValues = new ArrayList<>();
        gridYs.clear();

        // Create a line and associated number for each row
        for (int i = 0; i < LABEL_COUNT; i++, ypos += ySpace) {
            // Rows count up from one ySpace above the bottom: chartHeight 300 gives rows at y 200,
            // 100 and 0, so no row lands on chartHeight itself.
            int rowY = chartHeight - ypos;

            // Create the grid line (1px high x width of layout)
            View ruler = new View(getContext());
            ruler.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            ruler.setPadding(0, 0, 0, 0);
            ruler.setBackgroundColor(getResources().getColor(R.color.chart_foreground));
            ruler.setAlpha(76 / 255f);
            views.add(ruler);
            // The line is 2 px tall and spans the chart width, shifted by the left padding.
            ruler.layout(getPaddingLeft(), rowY, right - left + getPaddingLeft(), rowY + 2);

            // Create the text for the left column
            TextView label = new TextView(getContext());
            label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            label.setPadding(0, 0, 0, 0);
            label.setTextColor(getResources().getColor(R.color.chart_foreground));
            label.setAlpha(204 / 255f);

            if (hasMultipleTicks()) {
                switch (i) {
                    case 0: // absolute bottom
                        label.setText(String.valueOf(minRhr));
                        gridValues.add(minRhr);
                        break;
                    case 1: // middle row
                        label.setText(String.valueOf(nextValue));
                        gridValues.add(i, nextValue);
                        nextValue += valueSpace;
                        break;
                    case 2: // top row
                        label.setText(String.valueOf(topValue));
                        gridValues.add(topValue);
                        break;
                    default:
                        break;
                }
            } else {
                // With one tick there is no range, so the rows sit 20 and 10 below the rate and on
                // it; the single dot then lands on the top row.
                switch (i) {
                    case 0:
                        label.setText(String.valueOf(minRhr - 20));
                        gridValues.add(minRhr - 20);
                        break;
                    case 1:
                        label.setText(String.valueOf(minRhr - 10));
                        gridValues.add(minRhr - 10);
                        break;
                    case 2:
                        label.setText(String.valueOf(minRhr));
                        gridValues.add(minRhr);
                        break;
                    case 3:
                        label.setText(String.valueOf(minRhr + 20));
                        gridValues.add(minRhr + 20);
                        break;
                    default:
                        break;
                }
            }

            // Filled in the same order as gridValues, so index 0 is the bottom row in both lists.
            gridYs.add(rowY);

            // measure & layout the label
            label.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST),
                          MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            WidgetUtil.applyCustomFont(label);
            views.add(label);
            int x = getPaddingLeft() + labelPad;
            // Each label sits 3dp below its own grid line, at the left edge.
            label.layout(x, (int) (3 * getDensity()) + rowY, x + label.getMeasuredWidth(),
                         rowY + (int) (3 * getDensity()) + label.getMeasuredHeight());
        }

        dotRadius = (int) getResources().getDimension(R.dimen.chart_dot_radius);

        // add to layout: each guideline followed by its corresponding label text
        int lastGuideLineY = getMeasuredHeight();
        int row = 0;

        // views alternates grid line and label, so the loop steps two at a time and row equals i /
        // 2; a pair is added when guidePath is null or the field startHr lies outside the band
        // between this row and the previous one.
        for (int i = 0; i < views.size(); i++) {
            if (tickCount > 0) {
                if (i != 0 && i % 2 == 0) {
                    row++;
                }

                int rowY = gridYs.get(row);

                if (guidePath == null || startHr >= lastGuideLineY || startHr < rowY) {
                    addView(views.get(i)); // guideline
                    addView(views.get(i + 1)); // matching numerical label
                }

                lastGuideLineY = rowY;
            } else {
                addView(views.get(i)); // guideline
            }

            // Skip the label of the pair
            i++;
        }

        // Has to follow the grid loop, since yForHr reads gridValues and gridYs.
        buildCurve();

        DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(getContext());

        // First Timestamp
        TextView firstTimelabel = new TextView(getContext());
        firstTimelabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        firstTimelabel.setPadding(0, 0, 0, 0);
        firstTimelabel.setTextColor(getResources().getColor(R.color.chart_foreground));
        firstTimelabel.setAlpha(204 / 255f);
        firstTimelabel.setText(TimeZoneUtils.formatForTimezone(sessionStart, dateFormat, timeZone));
        firstTimelabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        firstTimelabel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                               MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        addView(firstTimelabel);
        // The first time sits under the chart's left edge, 3dp below the chart area.
        firstTimelabel.layout(getPaddingLeft() + padding, getHeight() - padding + (int) (3 * getDensity()),
                              getPaddingLeft() + firstTimelabel.getMeasuredWidth() + chartWidth,
                              getHeight() - padding +
                              (int) (3 * getDensity()) + firstTimelabel.getMeasuredHeight());

        // Middle Timestamp center on middle of view
        long midTime = sessionEnd - ((sessionEnd - sessionStart) / 2);
        // midTime is halfway between start and end; its label is centred on the view below.
        TextView combinedHigh = new TextView(getContext());
        combinedHigh.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        combinedHigh.setPadding(0, 0, 0, 0);
        combinedHigh.setTextColor(getResources().getColor(R.color.chart_foreground));
        combinedHigh.setAlpha(204 / 255f);
        combinedHigh.setText(TimeZoneUtils.formatForTimezone(midTime, dateFormat, timeZone));
        combinedHigh.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        combinedHigh.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                             MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        addView(combinedHigh);
        // labelPad is reused here as the left edge that centres the label on half the width plus
        // the left padding.
        labelPad = (getWidth() / 2 + getPaddingLeft()) - combinedHigh.getMeasuredWidth() / 2;
        combinedHigh.layout(labelPad, getHeight() - padding + (int) (3 * getDensity()),
                            labelPad + combinedHigh.getMeasuredWidth(),
                            getHeight() - padding + (int) (3 * getDensity()) + combinedHigh.getMeasuredHeight());

        // Last Timestamp right aligned at width
        TextView lastTimelabel = new TextView(getContext());
        lastTimelabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        lastTimelabel.setPadding(0, 0, 0, 0);
        lastTimelabel.setTextColor(getResources().getColor(R.color.chart_foreground));
        lastTimelabel.setAlpha(204 / 255f);
        lastTimelabel.setText(TimeZoneUtils.formatForTimezone(sessionEnd, dateFormat, timeZone));
        lastTimelabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        lastTimelabel.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                              MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        addView(lastTimelabel);
        // The end time is right-aligned against the right padding.
        lastTimelabel.layout(getWidth() - getPaddingRight() - lastTimelabel.getMeasuredWidth(),
                             getHeight() - padding + (int) (3 * getDensity()),
                             getWidth() - getPaddingRight(),
                             getHeight() - padding + (int) (3 * getDensity()) + lastTimelabel.getMeasuredHeight());
    }

    private boolean hasMultipleTicks() {
        return ticks.size() > 1;
    }

    // Build a big path in x-y coordinates, and smooth it with a path effect
    private void buildCurve() {
        // The first raw reading, used only when a smoothed tick has no positive rate.
        int startHr = getFirstHr();

        List<Point> pointList = new ArrayList<Point>();

        // Starting points
        int yRight = (int) (DOT_SIZE * 2.5f * getDensity());
        int xleft = yRight + getPaddingLeft();
        int delX = xleft;
        int delY = yRight;

        boolean isFirstPoint = true;
        for (HrTick tick : smoothedTicks) {
            Point p = new Point();
            // A point without a rate keeps the previous y, except the first such point, which is
            // placed at the first raw reading.
            if (tick.hr > 0) {
                delY = yForHr(tick.hr);
            } else if (isFirstPoint) {
                delY = yForHr(startHr);
                isFirstPoint = false;
            }

            p.y = delY;
            p.x = delX;

            pointList.add(p);

            delX += tickSpacing;
        }

        curvePath = new Path();

        // The first point starts the path and each later one adds a straight segment; linePaint
        // rounds the corners.
        for (int i = 0; i < pointList.size(); i++) {
            Point projectedPoint = pointList.get(i);

            if (i == 0) {
                curvePath.moveTo(projectedPoint.x, projectedPoint.y);
            } else {
                curvePath.lineTo(projectedPoint.x, projectedPoint.y);
            }
        }
    }

    /**
     * Exact grid values map to their rows, and rates below or between rows are interpolated from
     * the row above; a rate above the top value matches no branch and returns -1. Example: grid
     * 50/54/64 at y 200/100/0 and hr 60 go to interpolateY(60, 2): steps of 1.0 from 64 reach 60
     * in 4 steps, so y = 0 + 4 * 10 = 40.
     */
    private int yForHr(int hr) {
        int depictedY = -1;
        int depictedHr = hr;

        if ( depictedHr == gridValues.get(0)) {
            depictedY = gridYs.get(0);
        } else if ( depictedHr == gridValues.get(1)) {
            depictedY = gridYs.get(1);
        } else if ( depictedHr == gridValues.get(2)) {
            depictedY = gridYs.get(2);
        } else if (depictedHr < gridValues.get(0)) {
            depictedY = interpolateY(depictedHr, 0);
        } else if (depictedHr > gridValues.get(0) && depictedHr < gridValues.get(1)) {
            depictedY = interpolateY(depictedHr, 1);
        } else if (depictedHr > gridValues.get(1) && depictedHr < gridValues.get(2)) {
            depictedY = interpolateY(depictedHr, 2);
        }

        return depictedY;
    }

    /**
     * Walks down from gridValues[indexOfLess] in steps of a tenth of the gap to the row below (the
     * bottom gap for index 0), taking at most 10 steps. Each step moves the y down by a tenth of
     * the spacing between those rows.
     * Example: grid 50/54/64, rows at y 200/100/0: hr 52 with index 1 takes 5 steps
     * of 0.4, giving 100 + 5 * 10 = 150.
     */
    private int interpolateY(int depictedHr, int indexOfLess) {
        int count = 0;
        int lower = Math.max(indexOfLess - 1, 0);
        float stepPerPoint = (gridValues.get(lower + 1) - gridValues.get(lower)) / 10.0f;
        // Integer division: a 105 px gap steps by 10, so the tenth step stops 5 px short of the
        // row below.
        int pixelStep = (gridYs.get(lower) - gridYs.get(lower + 1)) / 10;
        float gridValue = gridValues.get(indexOfLess);

        // The loop runs 10 times but counts only while the walking value is still above
        // depictedHr, so count is the number of tenths between the rate and the upper row, capped
        // at 10.
        for (int i = 0; i < 10; i++) {
            if (depictedHr < gridValue) {
                gridValue -= stepPerPoint;
                count++;
            }
        }

        int val = gridYs.get(indexOfLess) + count * pixelStep;

        return val;
    }


    @Override
    protected void onTouchAt(float xScale, float yScale) {
    }

    /**
     * After setData the list is oldest first, so this is the earliest kept reading, or 0 when
     * there is none.
     */
    public int getFirstHr()  {
        int startHr = 0;
        if (ticks != null && ticks.size() > 0) {
            HrTick firstTick = ticks.get(0);
            startHr = firstTick.hr;
        }

        return startHr;
    }

    // Determine range of values on this graph for scaling of y-axis
    private void computeHrRange() {
        // Returning here leaves maxRhr and minRhr as they were.
        if (ticks == null) {
            return;
        }
        boolean first = true;
        for (HrTick tick : ticks) {
            int resting = tick.hr;
            // Zero rates are skipped so they cannot pull the minimum down.
            if (resting != 0) {
                if (first) {
                    first = false;
                    maxRhr = minRhr = resting;
                } else {
                    maxRhr = (resting > maxRhr) ? resting : maxRhr;
                    minRhr = (resting < minRhr) ? resting : minRhr;
                }
            }
        }

        JBLog.debug(TAG, "<Heart Rate> highest rhr:" + maxRhr + ", lowest rhr:" + minRhr);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int size = 0;

        if (ticks != null && ticks.size() > 1) {
            size = ticks.size();

            // Dots start 25dp in, matching the start of the curve in buildCurve.
            int xPos = getPaddingLeft() + padding;

            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.chart_background));
            paint.setStyle(Paint.Style.FILL);
            // The background covers the chart area right of the padding and above the time labels.
            Rect r = new Rect(xPos, 0, getWidth() - getPaddingRight(), getHeight() - padding);
            canvas.drawRect(r, paint);

            for (int i = 0; i < size; i++) {
                // Add the dots
                HrTick tick = ticks.get(i);
                // Dots use the unsmoothed ticks, so they can sit off the smoothed curve.
                if (tick.hr > 0) {
                    canvas.drawCircle(xPos, yForHr(tick.hr), dotRadius, dotPaint);
                }

                xPos += tickSpacing;
            }

            canvas.drawPath(curvePath, linePaint);

        } else if (ticks != null && ticks.size() == 1) {
            // A single tick has no curve or background; its dot is placed at the width minus the
            // left padding.
            int xPos = getWidth() - getPaddingLeft();
            for (HrTick tick : ticks) {
                canvas.drawCircle(xPos, yForHr(tick.hr), dotRadius, dotPaint);

                xPos += tickSpacing;
            }
        }

        // Called last so the child grid lines and labels paint over the background, dots and
        // curve.
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches pass through this view unhandled.
        return false;
    }

    @Override
    protected void onTouchReleased() {
    }

    public void setData(UpArrayList<HrTick> hrTicks, long detailStartTime, long detailEndTime, String timeZoneId) {
        sessionStart = detailStartTime;
        sessionEnd = detailEndTime;
        timeZone = timeZoneId;

        if (ticks != null) {
            ticks.clear();
            ticks = null;
        }

        ticks = new ArrayList<HrTick>();
        // Readings with no rate are dropped here, so later steps see only positive rates.
        for (HrTick tick : hrTicks.items) {
            if (tick.hr > 0) {
                ticks.add(tick);
            }
        }

        // Sorting newest first and then reversing leaves the list oldest first, which filterTicks
        // and the left-to-right drawing both rely on.
        Collections.sort(ticks, new HrTickTimeComp());
        Collections.reverse(ticks);

        filterTicks();

        smoothTicks();

        invalidateLayout();
    }

    private void filterTicks() {
        long sessionLength = sessionEnd - sessionStart;

        // Only lists longer than MAX_TICKS are reduced; the first and last ticks are kept
        // unchanged and at most intervals - 2 averaged ticks lie between them, so at most
        // intervals points in all.
        if (ticks != null && ticks.size() > MAX_TICKS) {
            // Downsample list size to some max
            List<HrTick> downSamples = new ArrayList<>();

            long nextBoundary;
            long intervals;

            // First tick is at start of list
            downSamples.add(ticks.get(0));

            // Example: a session 6000 long gives 20 buckets of 300, and one 36000 long gives 30
            // buckets of 1200.
            if (sessionLength <= SHORT_SESSION_LENGTH) {
                // short session
                intervals = sessionLength / SHORT_INTERVAL;
                nextBoundary = sessionStart + SHORT_INTERVAL;
            } else {
                // longer session
                intervals = MAX_TICKS;
                long interval = sessionLength / MAX_TICKS;
                nextBoundary = sessionStart + interval;
            }

            int fromIndex = 1;

            // Start at index 1 and continue until intervals - 1,
            // last tick is added at end of list
            for (int q = 0; q < intervals - 2; q++) {
                // A pass that finds no tick at or past nextBoundary adds nothing and leaves
                // fromIndex and nextBoundary unchanged, so the passes after it find the same.
                int beatsInInterval = 0;
                long beatTimesInInterval = 0;
                int tickCountInInterval = 0;

                // Averages rate and time of the ticks from fromIndex up to and including the first
                // one at or past the boundary; the last tick is left out because it is added on
                // its own.
                for (int i = fromIndex; i < ticks.size() - 1; i++) {
                    HrTick t = ticks.get(i);

                    beatsInInterval += t.hr;
                    beatTimesInInterval += t.time;
                    tickCountInInterval += 1;

                    if (t.time >= nextBoundary) {
                        HrTick avgTick = new HrTick();

                        // Integer division truncates both averages, so rates 60, 61 and 61 give
                        // 60.
                        avgTick.hr = beatsInInterval/tickCountInInterval;
                        avgTick.time = beatTimesInInterval/tickCountInInterval;

                        downSamples.add(avgTick);

                        fromIndex = i+1;

                        if (sessionLength <= SHORT_SESSION_LENGTH) {
                            nextBoundary += SHORT_INTERVAL;
                        } else {
                            nextBoundary += sessionLength / intervals;
                        }

                        break;
                    }
                }
            }

            // Add last point
            downSamples.add(ticks.get(ticks.size() - 1));

            ticks.clear();
            // The downsampled list replaces the old one, so later steps never see the unreduced
            // readings.
            ticks = downSamples;
        }
    }

    /**
     * Each positive rate becomes 0.2 of itself plus 0.8 of the previous smoothed rate, truncated
     * to int: previous 60 and reading 70 give 14 + 48 = 62. Zero rates are copied as 0 and leave
     * the running value alone.
     */
    public void smoothTicks() {
        List<HrTick> smoothTicks = new ArrayList<HrTick>();
        // Integer.MIN_VALUE marks that no rate has been seen yet, so the first rate passes through
        // unchanged.
        int lastValue = Integer.MIN_VALUE;
        for (HrTick tick : ticks) {
            // New HrTick objects are built so the readings in ticks, which the dots use, keep
            // their raw rates.
            HrTick t = new HrTick();
            t.time = tick.time;
            int currentHr = 0;
            if (tick.hr > 0) {
                currentHr = tick.hr;
                // Don't average first element
                if (lastValue != Integer.MIN_VALUE) {
                    // Exponential smoothing
                    currentHr = (int) ((SMOOTHING_FACTOR * currentHr) + ((1 - SMOOTHING_FACTOR) * lastValue));
                }
                lastValue = currentHr;
                t.hr = currentHr;
                smoothTicks.add(t);
            } else {
                t.hr = 0;
                smoothTicks.add(t);
            }
        }

        smoothedTicks = smoothTicks;
    }

    /**
     * Orders ticks newest first: it returns 1 when lhs is older, -1 when lhs is newer and 0 for
     * equal times. setData reverses the sorted list to get oldest first.
     */
    class HrTickTimeComp implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            // The raw Comparator casts each argument, so the sorted list must hold only HrTick
            // objects.
            return compareByTime((HrTick)lhs, (HrTick)rhs);
        }

        public int compareByTime(HrTick lhs, HrTick rhs) {
            // Fixed return values avoid narrowing a difference of two long times into an int.
            if (lhs.time < rhs.time) {
                return 1;
            } else if (lhs.time > rhs.time) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
