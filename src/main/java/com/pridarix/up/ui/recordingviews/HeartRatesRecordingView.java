/*
 * Draws daily resting heart rates as a chart: a dot for each day, a smoothed line through all
 * days, four horizontal grid lines with value labels, and a readout that follows the user's
 * finger. setItems fills the list with one entry per day, builds a smoothed copy of it and asks
 * for a new layout. layoutContent then works out the spacing, the rate range and the four label
 * values and their y positions. rateToY uses these values to turn rates into pixels, both for the
 * dots drawn in dispatchDraw and for the line built by buildRatePath. Touch callbacks place the
 * scrubber, thumb, baseline and overlay at the touched day and hide them on release. The label
 * lists must be filled by layoutContent before anything calls rateToY.
 */
package com.pridarix.up.ui.recordingviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.framework.utils.TimeUtils;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.HeartRatesItem;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.heartrates.HeartRatesRecordingScrubberView;
import com.pridarix.up.heartrates.HeartRatesUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

public class HeartRatesRecordingView extends AbstractRecordingView
{
    private static final String TAG = HeartRatesRecordingView.class.getSimpleName();

    /**
     * rateToY and interpolateY read labelValues indexes 0 to 3 directly, so changing this count
     * alone would not change how rates map to pixels.
     */
    public static final int LABEL_COUNT = 4;
    /**
     * interpolateY splits the gap between the first two label values into this many steps, and
     * each step moves rowHeight / 10 pixels.
     */
    public static final int INTERPOLATION_STEPS = 10;
    /**
     * Labels sit this many density-scaled pixels below their grid line.
     */
    public static final int TEXT_OFFSET_FACTOR = 3;
    /**
     * Weight of the current day's rate when smoothing; the previous smoothed rate gets the
     * remaining 0.25. For example, current 60 and previous 68 gives 45 + 17 = 62.
     */
    private static final float SMOOTHING_WEIGHT = .75f;

    private Paint pointPaint;
    private Paint cursorPaint;
    private Paint glowPaint;
    private Path linePath;
    private Path ratePath;
    /**
     * The padded per-day list, oldest first; it drives the dots, labels, cursor and scrubber text.
     */
    private List<HeartRatesItem> items;
    /**
     * Runs parallel to items, one entry per day, and is used only to build the line path.
     */
    private List<HeartRatesItem> smoothedItems;
    /**
     * Left and right touch bounds, the pixel gap between days, one fifth of the drawing height,
     * and the day count, all set in layoutContent.
     */
    int chartLeft;
    int chartRight;
    int itemSpacing;
    int rowHeight;
    int itemCount;
    /**
     * Lowest and highest non-zero resting rates found by computeRange; they keep earlier values
     * when no entry has a non-zero rate.
     */
    int minRestingRate;
    int maxRestingRate;
    private HeartRatesRecordingScrubberView scrubber;
    /**
     * labelValues[i] is the rate printed on row i and labelPositions[i] is that row's y; row 0
     * holds the lowest value and is the bottom-most line.
     */
    private List<Integer> labelValues;
    private List<Integer> labelPositions = new ArrayList<>();
    private int dotRadius;
    private LinearLayout overlay;
    private View cursorView;
    private View baseline;
    private Path cursorPath;
    /**
     * Read by the grid loop in layoutContent; buildRatePath declares a local variable with the
     * same name that hides this field.
     */
    int lastY;
    private ImageView thumb;

    public HeartRatesRecordingView(final Context context)
    {
        super(context);
        setupDrawing();
    }

    public HeartRatesRecordingView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        setupDrawing();
    }

    public HeartRatesRecordingView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        setupDrawing();
    }

    /**
     * Builds three paints: solid dots, a thin cursor stroke scaled by density, and a wide
     * translucent stroke with round joins whose corner effect rounds the rate line. Every
     * constructor calls this.
     */
    @Override
    protected void setupDrawing()
    {
        pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(Color.parseColor("#D81B60"));
        pointPaint.setStrokeWidth(5f);

        cursorPaint = new Paint();
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(1f * getDensity());
        cursorPaint.setColor(Color.parseColor("#D81B60"));

        glowPaint = new Paint();
        glowPaint.setColor(Color.parseColor("#1A61A3"));
        // 46 out of 255 makes the line about 18% opaque.
        glowPaint.setAlpha(46);
        glowPaint.setAntiAlias(true);
        glowPaint.setStrokeWidth(25f);
        glowPaint.setStyle(Paint.Style.STROKE);
        glowPaint.setStrokeJoin(Paint.Join.ROUND);
        glowPaint.setStrokeCap(Paint.Cap.ROUND);
        glowPaint.setPathEffect(new CornerPathEffect(30f));
    }

    /**
     * Rebuilds all child views from items. The four parameters are used as left, top, right and
     * bottom bounds: chartLeft is width, chartRight is changedWidth, and the drawing height is
     * changedHeight - height. For example, bounds 0, 0, 1000, 500 with 31 days give itemSpacing
     * 1000 / 30 = 33 and rowHeight 100.
     */
    @Override
    protected void layoutContent(final int width, final int height, final int changedWidth, final int changedHeight)
    {
        // Let's not create a chart if there are no items.
        if(items == null || items.size() <= 0)
        {
            return;
        }
        // This local count hides the field of the same name for the rest of the method.
        final int items = this.items.size();

        // Clears the previous grid, overlay and scrubber views so that repeated layouts do not
        // stack copies.
        removeAllViews();

        if(items == 0)
        {
            return;
        }
        chartLeft = width;
        chartRight = changedWidth;

        int measuredHeight = changedHeight - height;
        int measuredWidth = changedWidth - width;

        // n days have n - 1 gaps, so the newest day lands on the right edge; a single day uses the
        // full width.
        if(items > 1)
        {
            // Space the items
            itemSpacing = measuredWidth / (items - 1);
        }
        else
        {
            itemSpacing = measuredWidth;
        }
        // The height is split into five bands, and the four grid lines sit one to four bands above
        // the bottom.
        rowHeight = measuredHeight / 5;
        itemCount = items;

        // computeRange must run first, because the labels below come from minRestingRate and
        // maxRestingRate.
        computeRange();
        countRestingRates();

        int top = 0;
        // Example: max 75 gives 7 * 75 / 100 = 5 by integer division, so top is 80; the 7% is
        // truncated before Math.round sees it.
        if(hasMultipleItems())
        {
            // Use percentage based figures to give a buffer on the top
            // of the graph.
            int maxSafety = Math.round((maxRestingRate * 7) / 100);
            top = maxRestingRate + maxSafety;
        }
        // Continuing the example with min 50 and top 80: spread is 30 / 3 = 10 and value starts at
        // 60, so the labels read 50, 60, 70 and 80.
        int lowest = minRestingRate;
        int value = 0;
        int spread = 0;
        if(hasMultipleItems())
        {
            // Middle labels split the range between the lowest rate and the top into thirds.
            value = lowest + (top - lowest) / 3;
            spread = (top - lowest) / 3;
        }

        // One band; each loop pass moves the row up by this much.
        final int PEAK = (measuredHeight / 5);
        int rowTop;
        int textTop;
        ArrayList<View> lines = new ArrayList<>();

        // Add horizontal condition lines and labels
        labelValues = new ArrayList<>();
        labelPositions.clear();
        // Row r lands at measuredHeight - (r + 1) * PEAK; for a height of 500 that is 400, 300,
        // 200 and 100, bottom to top.
        int offset = PEAK;
        for(int row = 0; row < LABEL_COUNT; row++)
        {
            rowTop = measuredHeight - offset;
            View line = new View(getContext());
            line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
            line.setPadding(0, 0, 0, 0);
            line.setBackgroundColor(getResources().getColor(R.color.chart_grid));
            line.setAlpha(76f / 255f);
            lines.add(line);
            // Laid out directly at a fixed 2-pixel height across the chart width, without a
            // measure pass.
            line.layout(getPaddingLeft(), rowTop, getPaddingLeft() + measuredWidth, rowTop + 2);

            TextView label = new TextView(getContext());
            label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            label.setPadding(0, 0, 0, 0);
            label.setTextColor(getResources().getColor(R.color.chart_grid));
            label.setAlpha(204f / 255f);
            // With at least two days that have a rate, the labels run evenly from the lowest rate
            // up to top.
            if(hasMultipleItems())
            {
                switch(row)
                {
                    // Min value
                    case 0:
                        label.setText(String.valueOf(lowest));
                        labelValues.add(lowest);
                        break;
                    // Middle values
                    case 1:
                        label.setText(String.valueOf(value));
                        // Inserting at index row is the same as appending, because the list
                        // already holds exactly row entries here.
                        labelValues.add(row, value);
                        value += spread;
                        break;
                    case 2:
                        label.setText(String.valueOf(value));
                        labelValues.add(row, value);
                        value += spread;
                        break;
                    // Max value
                    case 3:
                        label.setText(String.valueOf(top));
                        labelValues.add(top);
                        break;
                }
            }
            else
            {
                // With fewer than two days that have a rate, the labels are fixed offsets from the
                // lowest rate; for lowest 60 they read 40, 50, 60 and 80.
                switch(row)
                {
                    // Min value
                    case 0:
                        label.setText(String.valueOf(lowest - 20));
                        labelValues.add(lowest - 20);
                        break;
                    // Middle values
                    case 1:
                        label.setText(String.valueOf(lowest - 10));
                        labelValues.add(lowest - 10);
                        break;
                    case 2:
                        label.setText(String.valueOf(lowest));
                        labelValues.add(lowest);
                        break;
                    // Max value
                    case 3:
                        label.setText(String.valueOf(lowest + 20));
                        labelValues.add(lowest + 20);
                        break;
                }
            }

            // Store label positions
            labelPositions.add(rowTop);

            // Layout labels
            label.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            WidgetUtil.applyDefaultTypeface(getContext(), label);
            lines.add(label);
            // Puts the label top three density-scaled pixels below its line; the right and bottom
            // edges come from the label's measured size.
            textTop = rowTop + ((int) (TEXT_OFFSET_FACTOR * getDensity()));
            label.layout(getPaddingLeft(), textTop, getPaddingLeft() + label.getMeasuredWidth(), rowTop + ((int) (TEXT_OFFSET_FACTOR * getDensity())) + label.getMeasuredHeight());
            // Moves the next row up one band.
            offset += PEAK;
        }

        // Add the vertical cursor line
        baseline = new View(getContext());
        baseline.setBackgroundColor(getResources().getColor(R.color.chart_grid));
        addView(baseline);

        // Setup overlay(s)
        overlay = new LinearLayout(getContext());
        overlay.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setBackgroundResource(R.drawable.chart_overlay);
        // Measured to at most the chart size; it stays transparent until a touch shows it.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.AT_MOST));

        // Dot radius in pixels, taken from a dimension resource.
        dotRadius = (int) getResources().getDimension(R.dimen.heart_rate_dot_radius);

        // Add grid lines and labels
        int y = getMeasuredHeight();
        // lines holds line and label pairs, so the loop steps by two; lineIndex rises on every
        // pass after the first and so equals i / 2.
        int lineIndex = 0;
        for(int i = 0; i < lines.size(); i = i + 1 + 1)
        {
            if(items > 0)
            {
                if(i != 0 && i % 2 == 0)
                {
                    lineIndex++;
                }

                int labelPosition = labelPositions.get(lineIndex);
                // A pair is added when linePath is null, when lastY is at or below the previous
                // row's y, or when lastY is above this row's y.
                if(linePath == null || (lastY >= y || lastY < labelPosition))
                {
                    addView(lines.get(i));
                    addView(lines.get(i + 1));
                }
                // Saves this row's y for the comparison on the next pass; the first comparison
                // uses the view's measured height.
                y = labelPosition;
            }
            else
            {
                addView(lines.get(i));
            }
        }

        // Must follow the label setup, because buildRatePath calls rateToY. The overlay is added
        // after the grid so it draws on top of it, and initScrubber then adds its views above the
        // overlay.
        buildRatePath();
        addView(overlay);

        // Hide views that are shown on user panning
        overlay.setAlpha(0f);

        initScrubber();
    }

    /**
     * Counts days with a positive rate, not list entries, so padded placeholders with rate 0 do
     * not count; each call scans the whole list.
     */
    private boolean hasMultipleItems()
    {
        return countRestingRates() > 1;
    }

    /**
     * The order matters: padItems replaces items and takes entries out of the caller's list,
     * smoothing reads the new items, and only then is a new layout requested.
     */
    public void setItems(final List<HeartRatesItem> heartRatesItems, int daysAgo)
    {
        padItems(heartRatesItems, daysAgo);
        smoothRestingRates();
        invalidateLayout();
    }

    /**
     * Smooths with an exponential average: each positive rate is blended with the previous
     * smoothed rate. Days without a rate get 0 and carry the previous smoothed rate forward.
     * Example with rates 60, 0, 68: the output is 60, then 0, then (int) (51 + 15) = 66. Requires
     * items to be set.
     */
    public void smoothRestingRates() {
        List<HeartRatesItem> smoothedRates = new ArrayList<>();
        // MIN_VALUE marks that no rate has been seen yet, so the first positive rate passes
        // through unchanged.
        int prevRate = Integer.MIN_VALUE;

        for (HeartRatesItem item : items) {
            HeartRatesItem smoothedItem = new HeartRatesItem();
            smoothedItem.date = item.date;
            smoothedItem.details.tz = TimeZone.getDefault().toString();

            int curRate;

            if (item.resting_heartrate > 0) {
                curRate = item.resting_heartrate;

                if(prevRate != Integer.MIN_VALUE) {
                    // The cast truncates, so 65.9 becomes 65.
                    curRate = (int) ((curRate * SMOOTHING_WEIGHT) + (prevRate * (1 - SMOOTHING_WEIGHT)));
                }

                smoothedItem.resting_heartrate = curRate;
                smoothedRates.add(smoothedItem);
            } else {
                curRate = prevRate;

                smoothedItem.resting_heartrate = 0;
                smoothedRates.add(smoothedItem);
            }

            prevRate = curRate;
        }

        smoothedItems = smoothedRates;
    }

    /**
     * Builds one entry per day, walking back from today's key. It expects the caller's list
     * ordered oldest to newest, because it only matches the last remaining element against the
     * current day. Days without a sample get an empty placeholder. The walk stops after daysAgo +
     * 30 days or when the input runs out. The list is then reversed so it runs oldest first.
     * Example: daysAgo 7 walks up to 37 days and then drops the 7 newest entries, leaving up to 30
     * that end 7 days ago.
     */
    private void padItems(final List<HeartRatesItem> heartRatesItems, int daysAgo)
    {
        String currDate = HeartRatesUtils.getTodayKey();
        List<HeartRatesItem> rates = new ArrayList<>();

        // A single sample is used as is, with no date matching or padding.
        if (heartRatesItems.size() == 1) {
            // If there is just one sample to display, add it the sample array
            rates.add(heartRatesItems.get(heartRatesItems.size() - 1));
            heartRatesItems.remove(heartRatesItems.size() - 1);
        } else {
            // Otherwise, walk back day by day from today, taking the matching sample or an empty placeholder
            int i = 0;
            while(i < daysAgo + 30 && heartRatesItems.size() > 0)
            {
                // Checks the newest remaining sample against the current day; on a match the
                // sample is moved out of the caller's list.
                if(currDate.equals(heartRatesItems.get(heartRatesItems.size() - 1).date))
                {
                    rates.add(heartRatesItems.remove(heartRatesItems.size() - 1));
                }
                else
                {
                    HeartRatesItem item = new HeartRatesItem();
                    item.date = currDate;

                    Date date = null;

                    try {
                        // Day keys use the yyyyMMdd pattern; if parsing fails, date stays null and
                        // is passed on as null.
                        date = new SimpleDateFormat("yyyyMMdd").parse(currDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    item.time_created = TimeUtils.dateToLong(date);
                    item.details.tz = TimeZone.getDefault().toString();
                    rates.add(item);
                }
                // i counts the days walked, so the next key is i + 1 days back from today.
                currDate = UserEventsSync.getDatefordaysback(i + 1);
                i = i + 1;
            }
        }
        // Puts the oldest day first so that days run left to right.
        Collections.reverse(rates);

        int ratesSize = rates.size();

        // Trims only when there are more than two entries. Removing index ratesSize - i on each
        // pass always removes the current last element, and the i < ratesSize check keeps at least
        // one entry.
        if (ratesSize > 2) {
            // Trim the most recent daysAgo entries
            for (int i = 1; i <= daysAgo && i < ratesSize; i++) {
                rates.remove(ratesSize - i);
            }
        }

        items = rates;
    }

    public String getFirstDate()
    {
        // Oldest padded day; this throws if setItems has not filled items.
        return items.get(0).date;
    }

    public String getLastDate()
    {
        // Newest padded day after trimming.
        return items.get(items.size() - 1).date;
    }

    /**
     * Scans from newest to oldest for the first positive raw rate, not the smoothed one; it
     * returns 0 when there is none or items is unset.
     */
    public int getLastRestingRate()
    {
        if(items != null)
        {
            final ListIterator<HeartRatesItem> listIt = items.listIterator(items.size());
            while(listIt.hasPrevious())
            {
                HeartRatesItem item = listIt.previous();
                if(item.resting_heartrate > 0)
                {
                    return item.resting_heartrate;
                }
            }
        }
        return 0;
    }

    /**
     * Scans from oldest to newest for the first positive raw rate; buildRatePath uses this result
     * to fill the first empty day.
     */
    public int getFirstRestingRate()
    {
        if(items != null)
        {
            final ListIterator<HeartRatesItem> listIt = items.listIterator();
            while(listIt.hasNext())
            {
                HeartRatesItem item = listIt.next();
                if(item.resting_heartrate > 0)
                {
                    return item.resting_heartrate;
                }
            }
        }
        return 0;
    }

    /**
     * This count decides between the two label schemes in layoutContent.
     */
    public int countRestingRates()
    {
        int count = 0;

        if(items != null)
        {
            final ListIterator<HeartRatesItem> listIt = items.listIterator(items.size());
            while(listIt.hasPrevious())
            {
                HeartRatesItem item = listIt.previous();
                if(item.resting_heartrate > 0)
                {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Counts the newest days that have no rate and stops at the first positive rate; for rates 60,
     * 0, 62, 0, 0 it returns 2.
     */
    private int countTrailingEmpty()
    {
        int count = 0;

        if(items != null)
        {
            final ListIterator<HeartRatesItem> listIt = items.listIterator(items.size());
            while(listIt.hasPrevious())
            {
                HeartRatesItem item = listIt.previous();
                if(item.resting_heartrate <= 0)
                {
                    count++;
                }
                else
                {
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Skips only zero rates, so a negative rate would still count toward the minimum.
     */
    private void computeRange()
    {
        if(items != null)
        {
            boolean first = true;
            for(HeartRatesItem item : items)
            {
                if(item.resting_heartrate != 0)
                {
                    if(first)
                    {
                        minRestingRate = maxRestingRate = item.resting_heartrate;
                        first = false;
                    }
                    else
                    {
                        maxRestingRate = item.resting_heartrate > maxRestingRate ? item.resting_heartrate : maxRestingRate;
                        minRestingRate = item.resting_heartrate < minRestingRate ? item.resting_heartrate : minRestingRate;
                    }
                }
            }
            JBLog.debug(TAG, "<Heart Rate> highest rhr:" + maxRestingRate + ", lowest rhr:" + minRestingRate);
        }
    }

    /**
     * A rate that equals a label returns that row's y. A rate below the lowest label, or between
     * two labels, is interpolated downward from the row just above it. A rate above the top label
     * maps to -1, which is above the top edge. With labels 50, 60, 70, 80 at y 400, 300, 200, 100,
     * rate 65 goes to interpolateY(65, 2).
     */
    private int rateToY(final int rate)
    {
        return rate == labelValues.get(0) ? labelPositions.get(0) :
                rate == labelValues.get(1) ? labelPositions.get(1) :
                        rate == labelValues.get(2) ? labelPositions.get(2) :
                                rate == labelValues.get(3) ? labelPositions.get(3) :
                                        rate < labelValues.get(0) ? interpolateY(rate, 0) :
                                                rate > labelValues.get(0) && rate < labelValues.get(1) ? interpolateY(rate, 1) :
                                                        rate > labelValues.get(1) && rate < labelValues.get(2) ? interpolateY(rate, 2) :
                                                                rate > labelValues.get(2) && rate < labelValues.get(3) ? interpolateY(rate, 3) :
                                                                        -1;
    }

    /**
     * Starts at row i's value and y. For each of the 10 steps, while the rate is still below the
     * running value, it lowers the value by one step and counts the step. Each counted step then
     * adds rowHeight / 10 pixels downward. The step size always comes from the gap between the
     * first two labels. Example: rate 65 from row 2 (value 70, y 200) counts 5 steps, so y = 200 +
     * 5 * 10 = 250. A rate can reach at most one row below row i.
     */
    private int interpolateY(int rate, int i)
    {
        int result = 0;

        float step = ((float) (labelValues.get(1) - labelValues.get(0))) / INTERPOLATION_STEPS;
        int incStep = rowHeight / INTERPOLATION_STEPS;

        float tmpValue = labelValues.get(i);
        for(int j = 0; j < INTERPOLATION_STEPS; j++)
        {
            if(rate < tmpValue)
            {
                tmpValue -= step;
                result++;
            }
        }
        return labelPositions.get(i) + (result * incStep);
    }

    @Override
    protected void dispatchDraw(final Canvas canvas)
    {
        // Children draw first, so the dots, cursor and line appear over the grid, overlay and
        // scrubber.
        super.dispatchDraw(canvas);

        // Standard path drawing for collections of items > 1.
        if(items != null && items.size() > 1)
        {
            int count = items.size();

            int x = getPaddingLeft();
            int y;

            // Where last resting rate is located.
            int firstTailingIndexPlusOne = count - (countTrailingEmpty()  +  1);
            int i = 0;
            for(HeartRatesItem item : items)
            {
                int restingRate = item.resting_heartrate;
                y = restingRate;
                // Days without a rate get no dot, but the line still passes through them.
                if(y > 0)
                {
                    y = rateToY(restingRate);
                    canvas.drawCircle(x, y, dotRadius, pointPaint);
                }
                x += itemSpacing;
                if(i == firstTailingIndexPlusOne)
                {
                    cursorPath = new Path();
                    y = rateToY(items.get(firstTailingIndexPlusOne).resting_heartrate);
                    // The cursor x comes from the index rather than the running x, which has
                    // already moved one spacing ahead.
                    int cursorX = getPaddingLeft() + (itemSpacing * firstTailingIndexPlusOne);
                    // Starts just below the dot and runs to the bottom of the view.
                    cursorPath.moveTo(cursorX, y + dotRadius);
                    cursorPath.lineTo(cursorX, getHeight());
                    canvas.drawPath(cursorPath, cursorPaint);
                }
                i++;
            }

            // The line path was built during layout and is drawn once, after all dots.
            canvas.drawPath(ratePath, glowPaint);
        }
        // Alternate path drawing for first check-in with one item.
        else if(items != null && items.size() == 1)
        {
            // With one day, the dot sits at the width minus the left padding, while the cursor
            // below is placed at the left padding plus itemSpacing.
            int x = getWidth() - getPaddingLeft();
            int y;
            for(HeartRatesItem item : items)
            {
                y = rateToY(item.resting_heartrate);
                canvas.drawCircle(x, y, dotRadius, pointPaint);
                x += itemSpacing;
            }

            // Draw vertical cursor path.
            cursorPath = new Path();

            y = rateToY(items.get(0).resting_heartrate);
            x = getPaddingLeft() + itemSpacing;
            cursorPath.moveTo(x, y + dotRadius);
            cursorPath.lineTo(x, getHeight());
            canvas.drawPath(cursorPath, cursorPaint);
        }
    }

    /**
     * Builds one point per smoothed day at the same x spacing as the dots. Empty days get a y from
     * the rule below, so the line has no gaps.
     */
    private void buildRatePath()
    {
        // This is the raw first rate, not a smoothed one, so the first empty day may sit off the
        // smoothed curve.
        int firstRestingRate = getFirstRestingRate();

        List<Point> rates = new ArrayList<>();
        int x = getPaddingLeft();
        int lastY = 0;
        boolean first = true;
        for(HeartRatesItem item : smoothedItems)
        {
            final Point point = new Point();
            if(item.resting_heartrate > 0)
            {
                point.y = rateToY(item.resting_heartrate);
            }
            else
            {
                // The first empty item takes the first known rate; later empty items repeat the previous point.
                if(first)
                {
                    point.y = rateToY(firstRestingRate);
                    first = false;
                }
                else
                {
                    point.y = lastY;
                }
            }
            point.x = x;
            x += itemSpacing;
            lastY = point.y;
            rates.add(point);
        }

        // Joins the points with straight segments; the glow paint's corner effect rounds them when
        // drawn.
        ratePath = new Path();
        for(int i = 0; i < rates.size(); i++)
        {
            Point point = rates.get(i);
            if(i == 0)
            {
                ratePath.moveTo(point.x, point.y);
            }
            else
            {
                ratePath.lineTo(point.x, point.y);
            }
        }
    }

    /***
     * Recreates the hidden scrubber, thumb and cursor views that are shown while dragging.
     */
    @SuppressLint("ResourceAsColor")
    private void initScrubber()
    {
        // Removes any earlier copies before adding new ones.
        removeView(scrubber);
        removeView(thumb);

        scrubber = new HeartRatesRecordingScrubberView(getContext());
        scrubber.setTextColorRes(R.color.heart_rate_scrubber);
        scrubber.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measured now so that updateCursor can use its width for clamping on the very first
        // touch.
        scrubber.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        scrubber.setAlpha(0f);
        addView(scrubber);

        thumb = new ImageView(getContext());
        thumb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        thumb.setBackgroundResource(R.drawable.scrubber_thumb);
        thumb.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.AT_MOST));
        thumb.setAlpha(0f);
        addView(thumb);

        // Added last and transparent; it is not laid out here.
        cursorView = new View(getContext());
        cursorView.setAlpha(0f);
        cursorView.setBackgroundResource(R.drawable.cursor_background);
        addView(cursorView);
    }

    /**
     * Hides the views by alpha rather than removing them, so the next touch only needs to lay them
     * out again. A null scrubber means no layout has built the chart yet.
     */
    @Override
    protected void onTouchReleased()
    {
        if(scrubber != null)
        {
            if(baseline != null)
            {
                baseline.setAlpha(0f);
            }
            scrubber.setAlpha(0f);
            thumb.setAlpha(0f);
            cursorView.setAlpha(0f);
            overlay.setAlpha(0f);
        }
    }

    @Override
    protected void onTouchAt(final float x, final float y)
    {
        updateCursor(x);
    }

    /**
     * Maps the touch x to a day index, sets the scrubber's date and rate text, and then positions
     * the scrubber, thumb, baseline and overlay at the clamped touch point.
     */
    private void updateCursor(float x)
    {
        // Ignore touches outside the chart bounds.
        if(x < chartLeft || x > chartRight)
        {
            return;
        }

        if(this.items == null || this.items.size() <= 0)
        {
            return;
        }

        int xi = (int) x;

        HeartRatesItem item = this.items.get(0);

        int rate = item.resting_heartrate;
        String date = item.date;
        String tz = item.details.tz;
        // The first band, from chartLeft up to one spacing past it, always shows day 0.
        if(xi < chartLeft + itemSpacing)
        {
            String dateString = HeartRatesUtils.formatDateWithYear(date, tz);
            scrubber.setTimeText(dateString);
            if(rate <= 0)
            {
                String noRateString = getResources().getString(R.string.no_resting_rate);
                scrubber.setRateText(noRateString);
            }
            else
            {
                scrubber.setRateText(String.valueOf(rate));
            }
        }
        else
        {
            final int ii;
            // An exact multiple of the spacing picks that day; any other x rounds up. With
            // chartLeft 0 and spacing 33, x 33 gives day 1 and x 34 gives day 2.
            if(itemSpacing != 0 && (xi - chartLeft) % itemSpacing == 0)
            {
                ii = (xi - chartLeft) / itemSpacing;
            }
            else
            {
                ii = (xi - chartLeft) / itemSpacing + 1;
            }

            // Touches past the last day return early, so nothing moves.
            if(ii != -1 && ii < itemCount)
            {
                String dateString = HeartRatesUtils.formatDateWithYear(this.items.get(ii).date, this.items.get(ii).details.tz);
                scrubber.setTimeText(dateString);

                if(this.items.get(ii).resting_heartrate <= 0)
                {
                    String noRateString = getResources().getString(R.string.no_resting_rate);
                    scrubber.setRateText(noRateString);
                }
                else
                {
                    scrubber.setRateText(String.valueOf(this.items.get(ii).resting_heartrate));
                }
            }
            else
            {
                return;
            }
        }

        // With a single day, its own date and rate are always shown, and a rate of 0 is printed as
        // the number.
        if(this.items.size() == 1)
        {
            String dateString = HeartRatesUtils.formatDateWithYear(date, tz);
            scrubber.setTimeText(dateString);
            scrubber.setRateText(String.valueOf(rate));
        }

        // Clamps the touch to the view's width.
        final int xf = (int) Math.max(0f, Math.min(x, getWidth()));
        // Bound the scrubber box to the right side of the screen and allow the thumb to slide to the right edge.
        final int scrubberLeft = Math.max(0,  Math.min(xf, (getWidth() - scrubber.getMeasuredWidth() + ((int) (10 * getDensity())))));

        // Wrap width
         scrubber.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));

        // Layout dynamically (float to right face)
        scrubber.layout(scrubberLeft - thumb.getMeasuredWidth() - ((int) (10 * getDensity())), 0, getWidth(), scrubber.getMeasuredHeight());

        // Shown only after it has been laid out at the new position.
        scrubber.setAlpha(1f);

        // Shift thumb to follow the user's finger as he pans to the right (freeze on right side).
        thumb.layout(xf - (thumb.getMeasuredWidth() / 2), 0 + scrubber.getMeasuredHeight() - 2, (thumb.getMeasuredWidth() / 2) + xf, 0 + scrubber.getMeasuredHeight() + thumb.getMeasuredHeight());

        // The thumb follows xf, not scrubberLeft, so it keeps moving after the box stops at the
        // right edge.
        thumb.setAlpha(1f);

        // Layout baseline that starts below the scrubber thumb and ends at the bottom edge of the chart.
        baseline.layout(xf, 0 + scrubber.getMeasuredHeight() + thumb.getMeasuredHeight() - 2, xf + 1, getHeight() - (getPaddingTop() + getPaddingBottom()));
        // The baseline is 1 pixel wide and starts under the thumb.
        baseline.setAlpha(1f);

        // Style dark highlight overlay to the right of the user's touch point.
        overlay.layout(xf, 0, getMeasuredWidth() - getPaddingLeft(), getMeasuredHeight());
        // Dims the area to the right of the touch point, from xf to the right edge minus the left
        // padding.
        overlay.setAlpha(1f);
    }
}
