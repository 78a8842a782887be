/*
 * Draws a resting heart rate trend as a ViewGroup. setData copies the readings, builds a
 * running-average copy and forces a relayout; layoutChildren then computes the min and max rates,
 * adds tick marks, computes two grid rows whose y positions anchor rateToX, and builds the
 * smoothed line path. dispatchDraw paints that path and one dot per positive reading, recording
 * each dot's x in pointXs. The enclosing ObservableHorizontalScrollView's listener stores its
 * offset in scrollX, and updateScrubber binary-searches pointXs for it, picks the nearer dot as
 * the snap target and reports a dot's date and rate to the OnGraphChangedListener. A touch release
 * snaps the scroll view to that target after a delay.
 */
package com.pridarix.up.ui.recordingviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.HeartRatesItem;
import com.pridarix.up.heartrates.GraphScrubberView;
import com.pridarix.up.heartrates.HeartHealthUtils;
import com.pridarix.up.heartrates.HeartRatesLatestLineView;
import com.pridarix.up.heartrates.HeartRatesRecordingScrubberView;
import com.pridarix.up.ui.HeartHealthTrendGraphContainer;
import com.pridarix.up.ui.ObservableHorizontalScrollView;
import com.pridarix.up.utils.WidgetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

/**
 * Renders the resting heart rate graph.
 */
public class RestingHeartRateRecordingView extends RhrAbstractRecordingView {

    int stepWidth;
    /**
     * Horizontal distance in pixels between consecutive line points: the content width divided by
     * the number of gaps, e.g. 960 px over 7 items gives 160.
     */
    int stepWidthPx;
    int rightEdge;
    int leftEdge;
    private List<HeartRatesItem> heartRates;
    private List<HeartRatesItem> smoothedItems;
    /**
     * One third of the laid-out height; interpolateX splits it into tenths for its per-step y
     * offset.
     */
    int sectionHeight;
    /**
     * Largest and smallest nonzero reading after computeMinMax, widened when there is a single
     * item; they label the two grid rows.
     */
    int maxRate;
    int minRate;
    int itemCount;
    /**
     * Last horizontal offset reported by the enclosing scroll view; updateScrubber compares it
     * with the dot x positions.
     */
    public int scrollX;
    private int selectedIndex;
    private TextView label;
    private int labelY;
    /**
     * Static, so each initPaints call on any instance overwrites the value for all instances.
     */
    public static int bottomInset;

    private Paint whitePaint;
    private Paint fillPaint;
    private Paint linePaint;

    private HeartRatesLatestLineView latestLine;
    private Path guidePath;
    private View topLine;
    private View baseLine;
    private int circleRadius;
    private ImageView icon;

    private View anchorView;
    private GraphScrubberView scrubber;

    /**
     * String tag for identifying logs from this class
     */
    private static final String TAG = RestingHeartRateRecordingView.class.getSimpleName();

    private static final int LABEL_OFFSET = 10;
    /**
     * Each positive reading is averaged half-and-half with the previous smoothed value.
     */
    private static final float SMOOTHING_WEIGHT = (float) 0.5;
    private static final int PADDING_UNIT = 6;

    private HeartRatesRecordingScrubberView recordingScrubber;

    /**
     * Rates of the two grid rows, index 0 the min and index 1 the max; rateToX matches values
     * against these.
     */
    private List<Integer> gridPositions;

    private Path gridPath;

    /**
     * Y of the graph floor; layoutChildren raises it after placing the tick marks, so ticks and
     * grid rows are measured from different floors.
     */
    private int graphBottom;

    /**
     * Number of columns the content width is split into for dot spacing; it must be nonzero before
     * the first draw, since computeColumnSpacing divides by it.
     */
    private int pointSpacing;

    /**
     * X of each drawn dot, one entry per positive reading in list order; updateScrubber
     * binary-searches it, which relies on the values increasing.
     */
    private ArrayList<Integer> pointXs;
    /**
     * Dot x chosen by updateScrubber; the scroll view smooth-scrolls there after a touch ends.
     */
    private int scrollTarget;
    private ObservableHorizontalScrollView scrollView;
    private OnGraphChangedListener graphChangedListener;
    /**
     * Y of each grid row, parallel to gridPositions; cleared and refilled on every layout that has
     * data.
     */
    private List<Integer> labelPositions = new ArrayList<>();

    public static final int MODE_SINGLE = 1;
    public static final int MODE_NONE = 0;
    public static final int SPAN_CONSTANT = 2;
    public static final int EDGE_MARGIN = 10;
    public static final int THIRDS_DIVISOR = 3;
    public static final int TICK_COUNT = 29;
    /**
     * Static like bottomInset, shared by every instance.
     */
    private static int tickWidth;

    /**
     * initPaints runs twice per construction: once from the base class init() and once here, and
     * the second call replaces the paints.
     */
    public RestingHeartRateRecordingView(Context context) {
        super(context);
        initPaints();
    }

    public RestingHeartRateRecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public RestingHeartRateRecordingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public void setOnGraphChangedListener(OnGraphChangedListener listener) {
        graphChangedListener = listener;
    }

    protected void dispatchGraphChanged(String dateText, int restingHr) {
        if (graphChangedListener != null) {
            graphChangedListener.onGraphChanged(this, dateText, restingHr);
        }
    }

    @Override
    protected void initPaints() {

        bottomInset = (int)getResources().getDimension(R.dimen.dM);
        tickWidth = (int)getResources().getDimension(R.dimen.dp);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#ffD81B60"));
        fillPaint.setStrokeWidth(5);

        whitePaint = new Paint();
        whitePaint.setStyle(Paint.Style.STROKE);
        // One dp in pixels, using the density the base class caches before it first calls
        // initPaints.
        whitePaint.setStrokeWidth(1 * getDensityPx());
        whitePaint.setColor(Color.WHITE);

        linePaint = new Paint();
        linePaint.setColor(getResources().getColor(R.color.hN));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(13f);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        // Rounds each joint of linePath with a 30 px radius, so the line between readings looks
        // curved.
        linePaint.setPathEffect(new CornerPathEffect(30));
    }

    /**
     * Rounds to the nearest multiple, halves going up for non-negative input: 63 becomes 68, then
     * 6 by integer division, giving 60, while 65 gives 70. A multiple of 0 throws
     * ArithmeticException.
     */
    public int roundToMultiple(int numToRound, int multiple) {
        int half = multiple / 2;
        numToRound += half;
        return (int) Math.floor(numToRound / multiple) * multiple;
    }

    /**
     * Called by the base onLayout with padding-adjusted bounds; with data it rebuilds the child
     * views, the grid geometry and the line path, otherwise resetState clears them.
     */
    @Override
    protected void layoutChildren(int left, int top, int right, int bottom) {

        if (heartRates != null && heartRates.size() > 0) {
            int items = heartRates.size();

            // Child views are recreated on every pass, so the tick marks from the previous layout
            // are dropped first.
            removeAllViews();

            if (items == 0) {
                return;
            } else {
                leftEdge = left;
                rightEdge = right;
                int h = bottom - top;
                int w = right - left;
                // One item spans the whole width; otherwise w is split into items - 1 gaps so the
                // last point falls at or just short of the right edge.
                stepWidthPx = items > 1 ? ((w / (items - 1))) : w;
                sectionHeight = h / THIRDS_DIVISOR;
                itemCount = items;
                graphBottom = h - bottomInset;
                // Must run before the row loop, which writes minRate and maxRate into the row
                // labels and gridPositions.
                computeMinMax();
                int margin = hasMultipleValues() ? Math.round((maxRate * 7) / 100) : Math.round(minRate);

                // Example: height 600 and bottomInset 60 give graphBottom 540, upperSectionY 180
                // and lowerSectionY 90.
                int upperSectionY = graphBottom / 3;
                int lowerSectionY = graphBottom / 6;
                List<View> children = new ArrayList<View>();
                gridPositions = new ArrayList<Integer>();
                labelPositions.clear();

                View lowLine = new View(getContext());
                lowLine.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 2));
                lowLine.setPadding(0, 0, 0, 0);
                lowLine.setBackgroundColor(getResources().getColor(R.color.cM));
                lowLine.layout(getPaddingLeft(), graphBottom - lowerSectionY, getPaddingLeft() + w, graphBottom - (lowerSectionY - 2));

                // Spacing of the 29 regular tick marks, at least the left padding: padding 20 and
                // width 960 give 980 / 29 = 33, while padding 40 and width 580 give 21, raised to
                // 40.
                int tickStart = (getPaddingLeft() + w) / TICK_COUNT;

                if (getPaddingLeft() > tickStart) {
                    tickStart += getPaddingLeft() - tickStart;
                }

                // Runs before graphBottom is raised below, so the ticks sit relative to the
                // unraised floor.
                addGridLines(tickStart);
                int labelIndex = 0;
                // Continuing the example, graphBottom becomes 540 - 88 = 452.
                graphBottom -= (lowerSectionY - 2);
                int rowOffset = upperSectionY;
                // Row 0 sits one upperSectionY above graphBottom and row 1 two, so in the example
                // rowTop is 272 for the min row and 92 for the max row; a larger rate therefore
                // maps to a smaller y.
                for (int row = 0; row < 2; row++) {
                    int rowTop = graphBottom - rowOffset;
                    View rowTopLine = new View(getContext());
                    if(row == 1){
                        labelY = (rowTop - LABEL_OFFSET);
                    }
                    rowTopLine.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 2));
                    rowTopLine.setPadding(0, 0, 0, 0);
                    rowTopLine.setBackgroundColor(getResources().getColor(R.color.cM));
                    children.add(rowTopLine);

                    rowTopLine.layout(getPaddingLeft(), rowTop, getPaddingLeft() + w, rowTop + 2);

                    final TextView rowLabel = new TextView(getContext());
                    rowLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    rowLabel.setPadding(0, 0, 0, 0);
                    rowLabel.setTextColor(getResources().getColor(R.color.cO));
                    rowLabel.setTypeface(null, Typeface.BOLD);
                    rowLabel.setAlpha(255 * 0.8f);

                    switch (row) {
                        case 0:
                            rowLabel.setText(String.valueOf(minRate));
                            gridPositions.add(minRate);
                            break;
                        case 1:
                            rowLabel.setText(String.valueOf(maxRate));
                            // Index 1 is valid here because row 0 has already added the min rate
                            // at index 0.
                            gridPositions.add(row, maxRate);
                            break;
                    }

                    // Recorded in the same order as gridPositions, which rateToX and interpolateX
                    // rely on.
                    labelPositions.add(rowTop);
                    rowLabel.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
                    rowLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
                    WidgetUtil.applyDefaultTypeface(getContext(), rowLabel);
                    children.add(rowLabel);
                    // The label sits 3 dp below its row line, sized to its measured width and
                    // height.
                    rowLabel.layout(getPaddingLeft(), (int) (3 * getDensityPx()) + rowTop, getPaddingLeft() + rowLabel.getMeasuredWidth(), rowTop + (int) (3 * getDensityPx()) + rowLabel.getMeasuredHeight());
                    rowOffset += upperSectionY;
                }
                baseLine = new View(getContext());
                baseLine.setBackgroundColor(getResources().getColor(R.color.cG));

                circleRadius = (int) getResources().getDimension(R.dimen.eU);
                int position;
                int measuredHeight = getMeasuredHeight();
                labelIndex = 0;
                for (int x = 0;x < children.size();) {

                    if (items > 0) {
                        if (x != 0 && x % 2 == 0) {
                            labelIndex++;
                        }
                        position = labelPositions.get(labelIndex);
                        if (guidePath != null && stepWidth < measuredHeight && stepWidth < position) {
                        }
                    } else {
                        position = measuredHeight;
                    }

                    measuredHeight = position;

                   x++;
                   x++;
                }
            // buildPath reads the smoothedItems from setData and, through rateToX, the grid rows
            // filled above.
            buildPath();
            }
        } else {
            resetState(left, top, right, bottom);
        }
    }

    /**
     * Layout without data: no children, zero items and no grid rates; labelPositions keeps its old
     * contents, and dispatchDraw draws nothing while heartRates is empty.
     */
    private void resetState(int left, int top, int right, int bottom) {
        removeAllViews();
        leftEdge = left;
        rightEdge = right;
        int w = right - left;
        int h = bottom - top;
        stepWidthPx = w;
        sectionHeight = h / THIRDS_DIVISOR;
        itemCount = 0;
        computeMinMax();
        gridPositions = new ArrayList<Integer>();
    }

    /**
     * Adds 29 tick marks at multiples of tickSpacing starting at x = 0, each tickWidth wide and
     * spanning 105 to 115 px above graphBottom, then one more ending at the view width minus the
     * left padding.
     */
    private void addGridLines(int tickSpacing) {

        for(int x = 0; x < TICK_COUNT; x++) {
            int left = x * tickSpacing;
            int right = left + RestingHeartRateRecordingView.tickWidth;
            View tickMark = new View(getContext());
            tickMark.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 2));
            tickMark.setPadding(0, 0, 0, 0);
            tickMark.setBackgroundColor(getResources().getColor(R.color.cM));
            tickMark.layout(left, graphBottom - 115, right, graphBottom - 105);
            addView(tickMark);
        }

        int lastLeft = getWidth() - getPaddingLeft() - RestingHeartRateRecordingView.tickWidth;
        int lastRight = getWidth() - getPaddingLeft();
        View tickMark = new View(getContext());
        tickMark.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 2));
        tickMark.setPadding(0, 0, 0, 0);
        tickMark.setBackgroundColor(getResources().getColor(R.color.cM));
        tickMark.layout(lastLeft, graphBottom - 115, lastRight, graphBottom - 105);
        addView(tickMark);
    }

    /**
     * True when at least two readings are positive.
     */
    private boolean hasMultipleValues() {
        return countValidItems() > 1;
    }

    /**
     * Integer.MIN_VALUE marks these as not yet computed; computeColumnSpacing fills each once and
     * later draws reuse them, even if the width changes.
     */
    private int columnWidth = Integer.MIN_VALUE;
    private int firstPointOffset = Integer.MIN_VALUE;

    /**
     * Copies, then smooths the readings before requesting a relayout, so layoutChildren sees both
     * lists. The view must already be attached with an ObservableHorizontalScrollView as its
     * grandparent, since getParent().getParent() is cast to that type.
     */
    public void setData(List<HeartRatesItem> items, int selectedIndex, View anchor) {
        this.selectedIndex = selectedIndex;
        this.anchorView = anchor;
        copyItems(items, selectedIndex);
        buildSmoothedItems();
        requestRelayout();
        scrollView = (ObservableHorizontalScrollView) getParent().getParent();
        attachScrollListener();
    }

    /**
     * The listener only records the offset; the scrubber itself is updated from touch events.
     */
    private void attachScrollListener() {
        if (scrollView != null) {
            scrollView.setOnScrollChangedListener(new ObservableHorizontalScrollView.OnScrollChangedListener() {
                @Override
                public void onHorizontalScroll(ObservableHorizontalScrollView scrollView, int x, int y) {
                    scrollX = x;
                }
            });
        }
    }

    /**
     * Copies the references into a new list, so later changes to the caller's list don't alter the
     * graph; the items themselves are shared.
     */
    private void copyItems(List<HeartRatesItem> items, int selectedIndex) {
        List<HeartRatesItem> list = new ArrayList<>();

        for (int x = 0; x < items.size(); x++) {
            list.add(x, items.get(x));
        }
        heartRates = list;
    }

    /**
     * Builds a parallel list of new items where each positive reading is the integer average of
     * itself and the previous smoothed value; readings of 0 or below stay 0 and leave the running
     * value untouched, so 60, 0, 64, 70 becomes 60, 0, 62, 66. Each new item gets the device's
     * default time zone string rather than the source's.
     */
    public void buildSmoothedItems() {

        List<HeartRatesItem> list = new ArrayList<>();
        HeartRatesItem newItem;
        int previous = Integer.MIN_VALUE;

        for (HeartRatesItem current : heartRates) {
            newItem = new HeartRatesItem();
            newItem.date = current.date;
            newItem.details.tz = TimeZone.getDefault().toString();
            if (current.resting_heartrate > 0) {
                int smoothed = current.resting_heartrate;
                if (previous != Integer.MIN_VALUE) {
                    // The cast truncates: 61 after 60 gives 60.5, stored as 60.
                    smoothed = (int) ((smoothed * SMOOTHING_WEIGHT) + (previous * SMOOTHING_WEIGHT));
                }
                newItem.resting_heartrate = smoothed;
                list.add(newItem);
                previous = smoothed;
            } else {
                newItem.resting_heartrate = 0;
                list.add(newItem);
            }
        }

        smoothedItems = list;
    }

    /**
     * Returns the first positive reading scanning from the start of the list, or 0 when there is
     * none or no data; buildPath uses it for the first gap.
     */
    public int getFirstRestingRate() {
        if (heartRates != null) {
            ListIterator<HeartRatesItem> reverse = heartRates.listIterator();

            while (reverse.hasNext()) {
                HeartRatesItem current = reverse.next();
                if (current.resting_heartrate > 0) {
                    return current.resting_heartrate;
                }
            }
        }
        return 0;
    }

    /**
     * Counts positive readings; order doesn't matter, so scanning from the end gives the same
     * count.
     */
    public int countValidItems() {
        int count = 0;

        if (heartRates != null) {
            ListIterator<HeartRatesItem> reverse = heartRates.listIterator(heartRates.size());

            while (reverse.hasPrevious()) {
                HeartRatesItem current = reverse.previous();
                if (current.resting_heartrate > 0) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Scans the nonzero readings for min and max; if none is nonzero, both fields keep their
     * earlier values.
     */
    private void computeMinMax() {
        boolean isFirst = true;

        if (heartRates != null) {
            for (HeartRatesItem item : heartRates) {
                if (item.resting_heartrate != 0) {
                    if (isFirst) {
                        minRate = maxRate = item.resting_heartrate;
                        isFirst = false;
                    } else {
                        maxRate = (item.resting_heartrate > (maxRate)) ? (item.resting_heartrate) : (maxRate);
                        minRate = (item.resting_heartrate < (minRate)) ? (item.resting_heartrate) : (minRate);
                    }
                }
            }

            // A single item widens the range to the surrounding tens and then lifts the min to the
            // midpoint: 63 gives 50 and 70, then min 60, so interpolateX gets a nonzero step.
            if (heartRates.size() == 1) {
                minRate = roundToMultiple(minRate, 10) - 10;
                maxRate = roundToMultiple(maxRate, 10) + 10;
                minRate = minRate + ((maxRate - minRate) / 2);
            }
        }
    }

    /**
     * Maps a rate to a y coordinate: exact grid rates return their row's y, rates below the min
     * and rates strictly between min and max are interpolated, and any rate above the max returns
     * -1.
     */
    private int rateToX(int value) {
        if (value == gridPositions.get(0)) {
            return labelPositions.get(0);
        }
        if (value == gridPositions.get(1)) {
            return labelPositions.get(1);
        }
        if (value < gridPositions.get(0)) {
            return interpolateX(value, 0);
        }
        if (value > gridPositions.get(0) && value < gridPositions.get(1)) {
            return interpolateX(value, 1);
        }
        return -1;
    }

    /**
     * Starting from the grid rate at index, steps down by a tenth of the min-to-max span while the
     * rate is still below it, at most 10 times, moving y down a tenth of sectionHeight per step.
     * With min 60, max 70, rows at 272 and 92 and sectionHeight 200, rate 65 at index 1 takes 5
     * steps, giving 92 + 5 * 20 = 192; rate 55 at index 0 gives 272 + 100 = 372.
     */
    private int interpolateX(int restingRate, int index) {
        int steps = 10;
        int pos = 0;
        float diff = (gridPositions.get(1) - gridPositions.get(0)) / 10f;
        int inc = sectionHeight / 10;
        float start = gridPositions.get(index);
        for (int x = 0; x < steps; x++) {
            if (restingRate < start) {
                start = start - diff;
                pos = pos + 1;
            }
        }
        return labelPositions.get(index) + (inc * pos);
    }

    /**
     * Draws the children first, then the smoothed line, then a dot per positive raw reading on
     * top; dot x positions come from columnWidth rather than from stepWidthPx.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (heartRates != null && heartRates.size() > 0) {
            computeColumnSpacing();
            int len = heartRates.size();
            // Rebuilt on every draw, so updateScrubber sees the positions from the latest frame.
            pointXs = new ArrayList<Integer>(len);
            int position = 0;

            canvas.drawPath(linePath, linePaint);
            for (int x = 0; x < len; x++) {
                HeartRatesItem item = heartRates.get(x);
                int restingRate = item.resting_heartrate;
                if (restingRate > 0) {
                    // Uses the raw reading while the line uses smoothed ones, so a dot can sit off
                    // the line.
                    int y = rateToX(restingRate);
                    // The last item is pinned 10 px inside the right edge and the first 10 px
                    // inside the left, whatever their column position.
                    if(x == heartRates.size()-1){
                        canvas.drawCircle(getWidth() - EDGE_MARGIN, y, circleRadius, fillPaint);
                        pointXs.add(getWidth() - EDGE_MARGIN);
                    } else if(x ==0) {
                        canvas.drawCircle(position + EDGE_MARGIN, y, circleRadius, fillPaint);
                        pointXs.add(position + EDGE_MARGIN);
                    } else {
                        canvas.drawCircle(position, y, circleRadius, fillPaint);
                        pointXs.add(position);
                    }
                }

                // Only the first step adds the leftover width, so every later column is shifted
                // right by it: width 1000, padding 20 and 20 and pointSpacing 7 give columnWidth
                // 137 and firstPointOffset 41, so item 1 sits at 178 and item 2 at 315.
                if (x == 0 && firstPointOffset > 0) {
                    position = position + firstPointOffset;
                }

                // Advances for every item, including those without a reading, so gaps keep their
                // column.
                position = position + columnWidth;
            }
        }
    }

    /**
     * columnWidth is the content width split into pointSpacing columns; firstPointOffset is
     * whatever the padding and truncation leave over.
     */
    private void computeColumnSpacing() {
        if (columnWidth == Integer.MIN_VALUE) {
            columnWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / pointSpacing;
        }

        if (firstPointOffset == Integer.MIN_VALUE) {
            firstPointOffset = getWidth() - (columnWidth * pointSpacing);
        }
    }

    private Path linePath;

    /**
     * Builds one point per smoothed item at x = left padding + index * stepWidthPx. A missing
     * reading reuses the previous y, except the first missing one met, which takes the y of the
     * first positive raw reading: smoothed 0, 60, 0 give firstHR's y, then 60's y, then 60's y
     * again.
     */
    private void buildPath() {

        int firstHR = getFirstRestingRate();
        List<Point> points = new ArrayList<Point>();
        int x = getPaddingLeft();
        int y = 0;

        boolean isFirst = true;
        Point point;
        for (HeartRatesItem current : smoothedItems) {
            point = new Point();
            if (current.resting_heartrate > 0) {
                y = rateToX(current.resting_heartrate);
            } else {
                // isFirst changes only in this branch, so it marks the first zero item anywhere in
                // the list, not only a leading one.
                if (isFirst) {
                    y = rateToX(firstHR);
                    isFirst = false;
                }
            }
            point.y = y;
            point.x = x;
            points.add(point);
            x += stepWidthPx;
        }

        // A fresh path per layout; the first point starts it and each later point adds a straight
        // segment.
        linePath = new Path();
        int index = 0;
        for (Point p : points) {
            int pointX = p.x;
            int pointY = p.y;
            if (index == 0) {
                linePath.moveTo(pointX, pointY);
            } else {
                linePath.lineTo(pointX, pointY);
            }
            ++index;
        }
    }

    /**
     * Maps scrollX to a dot by binary search on pointXs, reports that dot's item, and sets
     * scrollTarget to whichever neighbouring dot is nearer, ties going to the right-hand one. Does
     * nothing until a draw has filled pointXs.
     */
    @Override
    protected void updateScrubber() {
        if (heartRates != null && heartRates.size() > 0 && pointXs != null && pointXs.size() > 0) {
            String dateString;
            int restingRate;
            // A non-negative result is an exact hit; a negative one encodes the insertion point as
            // -(point) - 1.
            int insertionIndex = Collections.binarySearch(pointXs, scrollX);
            if (insertionIndex >= 0) {
                        dateString = HeartHealthUtils.formatWeekdayDate(itemForPoint(insertionIndex).date, itemForPoint(insertionIndex).details.tz);
                        restingRate = itemForPoint(insertionIndex).resting_heartrate;
                        // An exact hit on the first dot is still compared with the second; its
                        // distance to itself is 0, so the first dot stays the target unless the
                        // second sits at the same x.
                        if (insertionIndex == 0) {
                            int point1;
                            int point2;
                            point1 = pointXs.get(0);
                            if (pointXs.size() > 1) {
                                point2 = pointXs.get(1);
                            } else {
                                point2 = pointXs.get(0);
                            }
                            int diff1 = scrollX - point1;
                            int diff2 = point2 - scrollX;
                            if (diff1 > diff2) {
                                scrollTarget = point2;
                            } else if (diff1 < diff2) {
                                scrollTarget = point1;
                            } else {
                                scrollTarget = point2;
                            }
                        } else {
                            scrollTarget = pointXs.get(insertionIndex);
                        }
                    } else {
                // Example: pointXs 10, 150, 290 and scrollX 200 give -3, so insertion point 2; the
                // label comes from dot 2, while 150 is 50 away and 290 is 90 away, so scrollTarget
                // becomes 150.
                insertionIndex = ((-insertionIndex) - 1);
                // Past the last dot, both the label and the target use the last dot.
                if (insertionIndex >= pointXs.size()) {
                    int lastIndex = pointXs.size() -1;
                    dateString = HeartHealthUtils.formatWeekdayDate(itemForPoint(lastIndex).date, itemForPoint(lastIndex).details.tz);
                    restingRate = itemForPoint(lastIndex).resting_heartrate;
                    scrollTarget = pointXs.get(lastIndex);
                } else {
                    dateString = HeartHealthUtils.formatWeekdayDate(itemForPoint(insertionIndex).date, itemForPoint(insertionIndex).details.tz);
                    restingRate = itemForPoint(insertionIndex).resting_heartrate;
                    int point1, point2;
                    // For insertion points 0 and 1 the first two dots are compared; with a single
                    // dot both sides are that dot.
                    if (insertionIndex > 1) {
                        point1 = pointXs.get(insertionIndex - 1);
                        point2 = pointXs.get(insertionIndex);
                    } else {
                        if (pointXs.size() > 1) {
                            point1 = pointXs.get(0);
                            point2 = pointXs.get(1);
                        } else {
                            point1 = pointXs.get(0);
                            point2 = pointXs.get(0);
                        }
                    }
                    int diff1 = scrollX - point1;
                    int diff2 = point2 - scrollX;
                    if (diff1 > diff2) {
                        scrollTarget = point2;
                    } else if (diff1 < diff2) {
                        scrollTarget = point1;
                    } else {
                        scrollTarget = point2;
                    }
                }
            }
            dispatchGraphChanged(dateString.toUpperCase(), restingRate);
        }
    }

    /**
     * Returns the item drawn as the dot at pointIndex, counting only positive readings.
     */
    private HeartRatesItem itemForPoint(int pointIndex) {
        for (HeartRatesItem item : heartRates) {
            // pointIndex is decremented only for positive readings, because && skips the right
            // side otherwise, so zero items don't use up an index; an index beyond every positive
            // reading falls back to the last item whatever its reading.
            if (item.resting_heartrate > 0 && pointIndex-- == 0) {
                return item;
            }
        }
        return heartRates.get(heartRates.size() - 1);
    }

    /**
     * Formats the last item's date in its stored time zone, or returns null with no data.
     */
    public String getLatestDateLabel() {
        if (heartRates != null && heartRates.size() > 0) {
            int lastIndex = heartRates.size() - 1;
            return HeartHealthUtils.formatWeekdayDate(heartRates.get(lastIndex).date, heartRates.get(lastIndex).details.tz);
        }
        return null;
    }

    /**
     * On release or cancel, schedules a snap 700 ms later: the runnable re-attaches the scroll
     * listener, recomputes scrollTarget from the scrollX stored by then and smooth-scrolls there.
     * The scroll view's parent is cast to HeartHealthTrendGraphContainer to show the scrubber, and
     * the base class then handles the event, calling updateScrubber at once as well.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index, so multi-touch actions match their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP: // fall
            case MotionEvent.ACTION_CANCEL:
                if (scrollView != null) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            attachScrollListener();
                            updateScrubber();
                            scrollView.smoothScrollTo(scrollTarget, scrollView.getScrollY());
                        }
                    }, 700);
                }
                if (scrollView != null) {
                    ((HeartHealthTrendGraphContainer) scrollView.getParent()).setScrubberVisible(true);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Receives the upper-cased date and the resting rate of the dot chosen from the scroll
     * position.
     */
    public interface OnGraphChangedListener {
        public void onGraphChanged(RestingHeartRateRecordingView v, String dateLabel, int restingRate);
    }

    /**
     * Sets the column count used for dot spacing; it only takes effect before the first draw,
     * since computeColumnSpacing caches its results.
     */
    public void setPointSpacing(int density) {
        pointSpacing = density;
    }
}
