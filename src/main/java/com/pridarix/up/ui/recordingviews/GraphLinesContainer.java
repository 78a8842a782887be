/*
 * Builds the horizontal grid of a heart-rate chart as child views and draws a marker for a
 * selected value on top of them. setData stores either a map of timestamped data points or a list
 * of day items (items win once a non-empty list is given), computes the value range and forces a
 * relayout. onLayout then calls layoutGraph, which discards all children and rebuilds a baseline,
 * two labelled lines and a third, lower label from minValue and maxValue. layoutGraph records the
 * two line values and their y positions in axisValues and axisPositions. In data-point mode,
 * dispatchDraw uses those lists through yForValue and interpolateY to place a dashed guide line
 * and a pointed tag for selectedValue, shown only when setTimestamps enabled it. Drawing the
 * marker therefore needs a layout pass with data to have run first.
 */
package com.pridarix.up.ui.recordingviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridarix.framework.utils.FontUtil;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.HeartRatesItem;
import com.pridarix.up.heartrates.HeartHealthDayFragment.HeartrateGraphDataPoint;
import com.pridarix.up.heartrates.HeartHealthUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container for Heart Rates chart.
 * Draws horizontal grid lines with value labels and a marker for the selected value.
 */
public class GraphLinesContainer extends ViewGroup {

    private static final String TAG = GraphLinesContainer.class.getSimpleName();
    /**
     * Static, and rewritten from resources by initPaints in every instance, so all instances share
     * the last value read; layoutGraph subtracts it from the height to get graphHeight.
     */
    public static int AXIS_LABEL_WIDTH;
    public static int DP_UNIT;
    public static final int GRID_LINE_COUNT = 12;
    public static final int MODE_NONE = 0;

    /**
     * The drawable height is split into thirds: lineStep and columnWidth are each height / 3.
     */
    private static final int DIVISIONS = 3;
    private static final int TICK_SPACING = 6;
    private static final int LINE_OFFSET = 35;
    /**
     * Step of 10 used both to widen the range in computeRange and to shift the labels up towards
     * selectedValue in layoutGraph.
     */
    private static final int AXIS_STEP = 10;
    public static final int MODE_SINGLE = 1;
    public static final int LINE_THICKNESS = 2;
    int stepSize;
    int columnWidth;
    int itemCount;
    private int graphHeight;
    private int labelX;
    /**
     * Set by requestRelayout so the next onLayout rebuilds the children even when the bounds did
     * not change.
     */
    private boolean layoutRequested;
    private ArrayList<Long> timestamps;
    private Paint highlightPaint;
    private Paint guidePaint;
    private Paint valuePaint;
    private Paint labelPaint;
    private TextView axisLabel;
    private TextView valueLabel;
    private HashMap<Long, HeartrateGraphDataPoint> dataPoints;
    private ArrayList<Long> sortedKeys;
    private List<HeartRatesItem> items;
    /**
     * Parallel to axisValues: index 0 is the lower labelled line and index 1 the upper one, both
     * filled by layoutGraph.
     */
    private List<Integer> axisValues;
    private List<Integer> axisPositions = new ArrayList<Integer>();
    private int selectedValue;
    /**
     * After computeRange in data-point mode, minValue holds the midpoint of the widened range, not
     * the lowest heart rate.
     */
    int maxValue;
    int minValue;
    private Path highlightPath;
    private Path guidePath;
    private float density;
    int graphBottom;
    int graphTop;
    private int textHeight;
    private boolean showSelection = false;
    /**
     * Chooses the data source for every method: false reads dataPoints, true reads items.
     */
    private boolean usesItems = false;

    public GraphLinesContainer(Context con) {
        super(con);
        initPaints();
    }

    public GraphLinesContainer(Context con, AttributeSet attrs) {
        super(con, attrs);
        initPaints();
    }

    public GraphLinesContainer(Context con, AttributeSet attrs, int defStyle) {
        super(con, attrs, defStyle);
        initPaints();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A layout pass with unchanged bounds does nothing unless requested, because layoutGraph
        // discards and recreates every child.
        if (changed || layoutRequested) {
            layoutRequested = false;

            // Left is inset by the left padding and right and bottom by their paddings, in this
            // view's coordinates; the top padding is not applied.
            layoutGraph(getPaddingLeft(), 0, r - l - getPaddingRight(), b - t - getPaddingBottom());

        }

    }

    /**
     * Initialize paints.
     */
    protected void initPaints() {
        // Pixels per dp, for example 2.0 on a 320 dpi screen; used to scale the label offsets.
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        // Turning off clipping keeps the labels with negative padding and the marker visible where
        // they reach into the padding.
        setClipToPadding(false);
        setClipChildren(false);

        AXIS_LABEL_WIDTH = (int) getResources().getDimension(R.dimen.dM);
        DP_UNIT = (int) getResources().getDimension(R.dimen.dp);

        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setStyle(Style.FILL);
        highlightPaint.setColor(getResources().getColor(R.color.fK));
        highlightPaint.setStrokeWidth(32);

        valuePaint = new Paint();

        valuePaint.setStyle(Style.FILL);
        valuePaint.setStrokeWidth(2);
        valuePaint.setColor(Color.WHITE);
        valuePaint.setTextSize(getResources().getDimension(R.dimen.cH));
        valuePaint.setTypeface(FontUtil.getTypeface(FontUtil.TypefaceType.GothamMedium));
        Rect r = new Rect();
        String test = "47";
        valuePaint.getTextBounds(test, 0, test.length(), r);

        labelPaint = new Paint();
        labelPaint.setStyle(Style.FILL);
        labelPaint.setStrokeWidth(2);
        labelPaint.setColor(getResources().getColor(R.color.cO));
        labelPaint.setTextSize(getResources().getDimension(R.dimen.cH));
        labelPaint.setTypeface(FontUtil.getTypeface(FontUtil.TypefaceType.GothamMedium));
        Rect labelBounds = new Rect();
        String labelSample = "47";
        labelPaint.getTextBounds(labelSample, 0, test.length(), labelBounds);

        // Height of the digits "47" in valuePaint; dispatchDraw uses it to centre the value on the
        // guide line and to drop the caption below it.
        textHeight = r.height();
        guidePaint = new Paint();
        guidePaint.setStyle(Style.STROKE);
        guidePaint.setStrokeWidth(3);
        // Dashes of 15 px drawn, 15 px skipped, starting at phase 0.
        guidePaint.setPathEffect(new DashPathEffect(new float[] { 15f, 15f }, 0));
        guidePaint.setColor(getResources().getColor(R.color.fK));
        guidePaint.setAlpha(0xFF);
    }

    protected void requestRelayout() {
        // The flag is needed because requestLayout alone may reach onLayout with changed false,
        // which would skip the rebuild.
        layoutRequested = true;
        requestLayout();
    }

    /**
     * Rounds to the nearest multiple, halves upward: n 47, step 10 gives (5 + 47) / 10 = 5, so 50;
     * n 44 gives 49 / 10 = 4, so 40. The division is already integer, so floor changes nothing.
     */
    public int roundToStep(int n, int step) {
        return (int) Math.floor(((step / 2) + n) / step) * step;
    }

    /**
     * Layout the graph.
     * Draw horizontal lines, axis label and axis values.
     */
    protected void layoutGraph(int l, int t, int r, int b) {
        boolean hasData = false;
        int size = 0;

        if (!usesItems) {
            hasData = collectSortedKeys();
            if (hasData) {
                size = dataPoints.size();
            }
        } else {
            if (items != null && items.size() > 0) {
                hasData = true;
                size = items.size();
            }
        }


        // With no data, the previous chart is cleared and this returns.
        // In data-point mode, data means at least one positive heart rate, but size counts every
        // entry.
        removeAllViews();

        if (!hasData) {
            return;
        }

        if (size == 0) {
            return;
        }

        graphTop = l;
        graphBottom = r;
        int width = r - l;
        int height = b - t;

        if (size > 0) {
            // Splits the width into 48 slots, for example 960 px gives 20 px each.
            stepSize = width / 48;
        } else {
            stepSize = width;
        }

        columnWidth = height / DIVISIONS;
        itemCount = size;

        graphHeight = height - AXIS_LABEL_WIDTH;
        // 59 px left of the right edge, which is 15 px inside the 74 px tag region that
        // dispatchDraw draws.
        labelX = getWidth() - 74 + 15;
        // Recomputed here so the range matches the current data even when this layout was not
        // started by setData.
        computeRange();

        // Set max to 7% higher than highest value
        int max = 0;
        if (hasMultipleValues()) {
            max = Math.round((maxValue * 7) / 100) + maxValue;
        }

        int min = minValue;
        int median;
        int stepValue;

        if (hasMultipleValues()) {
            median = ((max - min) / DIVISIONS) + min;
            stepValue = (max - min) / DIVISIONS;
        }

        int lineStep = graphHeight / DIVISIONS;

        List<View> gridLabels = new ArrayList<View>();
        axisValues = new ArrayList<Integer>();
        axisPositions = new ArrayList<Integer>();

        //        Draw horizontal baseline above x-axis
        View base = new View(getContext());
        base.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LINE_THICKNESS));
        base.setPadding(0, 0, 0, 0);
        base.setBackgroundColor(getResources().getColor(R.color.cM));
        // The baseline sits at five sixths of graphHeight, for example 500 to 502 for 600, and
        // spans the full width including both paddings.
        base.layout(0, graphHeight - (graphHeight / 6), getPaddingLeft() + width + getPaddingRight(),
                graphHeight - (graphHeight / 6 - LINE_THICKNESS));
        addView(base);

        int gridSpacing = (getPaddingLeft() + width) / GRID_LINE_COUNT;

        if (getPaddingLeft() > gridSpacing) {
            gridSpacing += getPaddingLeft() - gridSpacing;
        }

        // graphHeight now ends at the baseline's bottom edge, 600 - (100 - 2) = 502 in that
        // example; both grid lines are measured up from it.
        graphHeight -= (graphHeight / 6 - LINE_THICKNESS);

        int mintest = minValue;
        int maxtest = maxValue;
        // One label gap below minValue: with minValue 75 and maxValue 100 this is 50.
        int tempmin = minValue - (maxValue - minValue);
        // Shifts all three labels up in steps of 10 until selectedValue is no higher than the top
        // label, e.g. selectedValue 118 with maxtest 100 takes two steps, giving 95, 120 and
        // tempmin 70.
        if (selectedValue > maxtest) {
            while (selectedValue > maxtest) {
                mintest += AXIS_STEP;
                maxtest += AXIS_STEP;
                tempmin += AXIS_STEP;
            }
        }

        int offset = lineStep;
        // Two iterations: i 0 puts the lower line at graphHeight - lineStep labelled mintest, i 1
        // the upper line at graphHeight - 2 * lineStep labelled maxtest; with 502 and 200 that is
        // 302 and 102.
        for (int i = 0; i < 2; i++) {
            int top = graphHeight - offset;

            //          Create a horizontal grid line for each label
            View border = new View(getContext());
            border.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                    LINE_THICKNESS));
            border.setPadding(0, 0, 0, 0);
            border.setBackgroundColor(getResources().getColor(R.color.cM));
            // gridLabels holds each line followed by its label, an ordering the adding loop below
            // depends on.
            gridLabels.add(border);
            border.layout(0, top, getPaddingLeft() + width + getPaddingRight(), top + LINE_THICKNESS);

            //            Create the value label for the grid line
            removeView(axisLabel);
            axisLabel = new TextView(getContext());
            axisLabel.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            axisLabel.setPadding(-getPaddingLeft(), 0, 0, 0);
            axisLabel.setTextColor(getResources().getColor(R.color.cO));
            axisLabel.setTypeface(null, Typeface.BOLD);
            switch (i) {
                case 0:
                    axisLabel.setText(String.valueOf(mintest));
                    axisValues.add(mintest);
                    break;
                case 1:
                    axisLabel.setText(String.valueOf(maxtest));
                    // Index 1 is the end of the list here, so this appends after mintest.
                    axisValues.add(i, maxtest);
                    break;
                default:
                    break;
            }

            axisPositions.add(top);
            axisLabel.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
            axisLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            WidgetUtil.applyDefaultTypeface(getContext(), axisLabel);

            gridLabels.add(axisLabel);
            // The label sits at labelX, 3 dp below the top of its line.
            axisLabel.layout(labelX, top + (int) (3 * density), getWidth() + getPaddingRight() / 4,
                    top + (int) (3 * density) + axisLabel.getMeasuredHeight());

            offset += lineStep;
        }

        height = getMeasuredHeight();

        int k = 0;

        //        Add grid lines and their labels
        for (int i = 0; i < gridLabels.size(); i = i + 1 + 1) {
            if (size > 0) {
                if ((i != 0) && (i % 2 == 0)) {
                    k++;
                }
                int boxy = (int) axisPositions.get(k);
                addView(gridLabels.get(i));
                addView(gridLabels.get(i + 1));
            } else {
                addView(gridLabels.get(i));
            }
        }

        // Third label showing tempmin, placed below the lower grid line with no line of its own.
        removeView(valueLabel);
        valueLabel = new TextView(getContext());
        valueLabel.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        valueLabel.setPadding(-getPaddingLeft(), 0, 0, 0);
        valueLabel.setTextColor(getResources().getColor(R.color.cO));
        valueLabel.setTypeface(null, Typeface.BOLD);
        valueLabel.setText(String.valueOf(tempmin));
        valueLabel.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
        valueLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        WidgetUtil.applyDefaultTypeface(getContext(), valueLabel);

        int yDist = graphHeight / 4;
        // graphHeight - graphHeight / 8, for example 502 - 62 = 440, and the label top is then 26
        // dp lower.
        int boxy = graphHeight - yDist / 2;
        valueLabel.layout(labelX, boxy + (int) (26 * density), getWidth() + getPaddingRight() / 4,
                boxy + (int) (26 * density) + valueLabel.getMeasuredHeight());

        addView(valueLabel);

    }

    /**
     * Adds grid lines (currently unused).
     * @param min spacing between the lines
     */
    private void addGridLines(int min) {
        for (int i = 0; i < GRID_LINE_COUNT; i++) {
            int left = (i * min) + min;
            int right = DP_UNIT + left;
            View line = new View(getContext());
            line.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LINE_THICKNESS));
            line.setPadding(0, 0, 0, 0);
            line.setBackgroundColor(getResources().getColor(R.color.cM));

            line.layout(left, graphHeight - LINE_OFFSET, right, graphHeight - 25);
            addView(line);

        }
    }

    /**
     * Determine whether there is more than one value to show.
     */
    private boolean hasMultipleValues() {
        // Counts raw entries, including ones with a zero heart rate, so two entries where one is
        // zero still count as multiple.
        int count = 0;
        if (!usesItems) {
            if (dataPoints != null && dataPoints.size() > 0) {
                count = dataPoints.size();
            }

        } else {
            if (items != null && items.size() > 0) {
                count = items.size();
            }
        }
        return (count > 1);
    }


    /**
     * Sets data to show.
     */
    public void setData(HashMap<Long, HeartrateGraphDataPoint> values, List<HeartRatesItem> dayItems) {
        dataPoints = values;
        items = dayItems;
        // usesItems is only ever set to true here and never cleared, so item mode stays on for
        // later calls.
        if (items != null && items.size() > 0) {
            usesItems = true;
        }
        // Called again by layoutGraph, which recomputes from the same data before drawing.
        computeRange();
        requestRelayout();
    }


    /**
     * Computes the minimum and maximum values of the axis.
     */
    public void computeRange() {
        if (!usesItems) {
            if (dataPoints != null && dataPoints.size() > 0) {
                boolean first = true;
                for (Map.Entry<Long, HeartrateGraphDataPoint> entry : dataPoints.entrySet()) {
                    HeartrateGraphDataPoint item = entry.getValue();

                    // Zero rates are skipped; if every rate is zero, the previous minValue and
                    // maxValue are kept and widened again.
                    if (item.heartRate != 0) {
                        if (first) {
                            maxValue = item.heartRate;
                            minValue = maxValue;
                            first = false;
                        } else {
                            maxValue = (item.heartRate > maxValue) ? item.heartRate : maxValue;
                            minValue = (item.heartRate < minValue) ? item.heartRate : minValue;
                        }
                    }
                }

                // The rounded minimum less 10 and the rounded maximum plus 10; minValue then
                // becomes their midpoint, so widened bounds of 50 and 100 give 75 and 100.
                int widenedMin = HeartHealthUtils.roundToMultiple(minValue, AXIS_STEP) - AXIS_STEP;
                int widenedMax = HeartHealthUtils.roundToMultiple(maxValue, AXIS_STEP) + AXIS_STEP;

                minValue = widenedMin + (widenedMax - widenedMin) / 2;
                maxValue = widenedMax;
            }
        } else {
            if (items != null && items.size() > 0) {
                boolean first = true;
                for (HeartRatesItem item : items) {
                    if (item.resting_heartrate != 0) {
                        if (first) {
                            maxValue = item.resting_heartrate;
                            minValue = maxValue;
                            first = false;
                        } else {
                            maxValue = (item.resting_heartrate > maxValue) ? item.resting_heartrate
                                    : maxValue;
                            minValue = (item.resting_heartrate < minValue) ? item.resting_heartrate
                                    : minValue;
                        }
                    }
                }
                // In item mode the range is widened only for exactly one item; otherwise it is the
                // raw minimum and maximum of the non-zero resting rates.
                if (items.size() == 1) {
                    int widenedMin = HeartHealthUtils.roundToMultiple(minValue, AXIS_STEP) - AXIS_STEP;
                    int widenedMax = HeartHealthUtils.roundToMultiple(maxValue, AXIS_STEP) + AXIS_STEP;
                    minValue = widenedMin + (widenedMax - widenedMin) / 2;
                    maxValue = widenedMax;
                }
            }
        }
    }


    /**
     * Gets Y axis coordinate for specific value.
     */
    private int yForValue(int value) {

        int yValue = 0;
        // Needs axisValues and axisPositions from a layoutGraph run with data. A value above the
        // upper label falls to the last branch and returns -1, so the marker is drawn at the very
        // top.
        if (value == axisValues.get(0)) {
            yValue = axisPositions.get(0);
        } else if (value == axisValues.get(1)) {
            yValue = axisPositions.get(1);
        } else if (value < axisValues.get(0)) {
            yValue = interpolateY(value, 0);
        } else if (value > axisValues.get(0) && value < axisValues.get(1)) {
            yValue = interpolateY(value, 1);
        } else {
            yValue = -1;
        }
        return yValue;
    }

    /**
     * Interpolates the Y axis coordinate of a value relative to an axis line.
     */
    private int interpolateY(int value, int anchor) {
        // Moves down from the anchor value in tenths of the gap between the two labels, one tenth
        // of columnWidth per step. For labels 70 and 90, a scale of 2, and value 85 from anchor
        // 90: the test passes at 90, 88 and 86, so j is 3.
        int yValue = 0;
        float scaleSquare = ((axisValues.get(1) - axisValues.get(0)) / 10f);
        // Integer tenth of columnWidth, for example 200 gives 20 px per step.
        int itemHeight = columnWidth / 10;
        float currentV = axisValues.get(anchor);
        int j = 0;
        // All ten iterations always run, and j stops at 10, so values further below the anchor are
        // placed ten steps, about one columnWidth, under it.
        for (int i = 0; i < 10; i++) {
            if (value < currentV) {
                currentV -= scaleSquare;
                j = i + 1;
            }
        }
        yValue = axisPositions.get(anchor) + (j * itemHeight);
        return yValue;
    }


    /**
     * Draws child views and the marker for the selected value.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the marker lies on top of the grid lines and labels.
        super.dispatchDraw(canvas);

        if (usesItems) {
            return;
        }
        // The marker is drawn only when enabled by setTimestamps, with data present and a positive
        // selected value.
        if (showSelection && dataPoints != null && dataPoints.size() > 0 && selectedValue > 0) {
            int y = yForValue(selectedValue);

            // Left edge of the 74 px tag region at the right of the view.
            int right = getWidth() - 74;

            guidePath = new Path();
            guidePath.moveTo(0, y);
            guidePath.lineTo(getWidth(), y);

            canvas.drawPath(guidePath, guidePaint);
            highlightPath = new Path();

            // Pointed tag: a box from right to the view's right edge, 78 px tall and centred on y,
            // with its point 45 px further left on the line; for a width of 1080 that spans 1006
            // to 1080 with the point at 961.
            highlightPath.moveTo(getWidth(), y - 39);
            highlightPath.lineTo(right, y - 39);
            highlightPath.lineTo(right - 45, y);
            highlightPath.lineTo(right, y + 39);
            highlightPath.lineTo(getWidth(), y + 39);
            highlightPath.close();
            canvas.drawPath(highlightPath, highlightPaint);
            // Baseline at y + textHeight / 2 centres the digits vertically on the line; labelX is
            // 15 px right of the tag's box edge.
            canvas.drawText(String.valueOf(selectedValue), labelX, y + textHeight / 2, valuePaint);
            String label = getResources().getString(R.string.SO);
            // x works out to right - 119, i.e. getWidth() - 193, with the baseline two text
            // heights below the line.
            canvas.drawText(label, right - (getWidth() - (right - 45)), y + textHeight * 2, labelPaint);
        }
    }


    /**
     * Sets data value to be displayed.
     */
    public void setSelectedValue(int value) {
        // Triggers no redraw or relayout; the next draw moves the marker and the next layoutGraph
        // shifts the labels to fit it.
        selectedValue = value;
    }

    public void setTimestamps(ArrayList<Long> values, boolean showScrubber) {
        // Only the flag is used by this class; it gates the marker in dispatchDraw.
        showSelection = showScrubber;
        timestamps = values;

    }

    /**
     * Sort keys for data points.
     * @return whether any data point has a heart rate
     */
    private boolean collectSortedKeys() {
        // Rebuilt on each call with only the keys whose heart rate is positive, sorted ascending.
        sortedKeys = new ArrayList<Long>();
        boolean hasData = false;
        if (dataPoints != null && dataPoints.size() > 0) {
            for (Map.Entry<Long, HeartrateGraphDataPoint> entry : dataPoints.entrySet()) {
                HeartrateGraphDataPoint dataItem = entry.getValue();
                if (dataItem.heartRate > 0) {
                    sortedKeys.add(entry.getKey());
                    hasData = true;
                }
            }
        }
        Collections.sort(sortedKeys);
        return hasData;
    }

}
