/*
 * Plots a user's body weight readings as a line graph over five labelled horizontal grid lines,
 * with an optional dashed goal line. While the graph is touched, a scrubber shows the date, weight
 * and body fat of a reading and the change to the latest one. setEvents stores the readings;
 * layoutContent rebuilds every child and fills labelValues and labelYs, which weightToY and
 * interpolateY use to map weights to y. dispatchDraw, the goal line and updateScrubber all depend
 * on that layout pass having run, and onTouchReleased hides the overlays again.
 */
package com.pridarix.up.ui.recordingviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.BodyEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;
import com.pridarix.up.weight.WeightRecordingScrubberView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeightRecordingView extends AbstractRecordingView {

    int goalLineY; // y-position of goal baseline
    int colWidth; // horizontal distance between two readings
    /**
     * Pixel gap between neighbouring grid lines, a fifth of the content height; interpolateY moves
     * in tenths of it.
     */
    int verticalStep;
    /**
     * Number of readings, used by updateScrubber as the upper bound for a column index.
     */
    int pointCount;
    /**
     * Left and right edges of the last layout pass; touches outside this span are ignored.
     */
    int startX, endX;

    /**
     * Extremes of the readings in display units (kg or pounds), widened to include the goal for
     * the user's own tracked data.
     */
    int highestWeight, lowestWeight;

    private Paint pointPaint;

    private Paint linePaint;

    private WeightRecordingScrubberView scrubber;

    private ImageView thumb;

    private View verticalLine;

    private TextView deltaLabel;

    private LinearLayout backdrop;

    private List<BodyEvent> events;

    /**
     * Weights of the five grid lines, bottom first; labelYs holds the y of each at the same index.
     */
    private List<Integer> labelValues = new ArrayList<Integer>();

    private List<Integer> labelYs = new ArrayList<Integer>();

    private Paint goalPaint;

    /**
     * Dashed goal line, or null when no goal line should be drawn; dispatchDraw checks it.
     */
    private Path goalPath;

    private View indicator;

    private static final String TAG = WeightRecordingView.class.getSimpleName();

    /**
     * Each constructor calls setupDrawing after the superclass constructor so the paints exist
     * before any drawing.
     */
    public WeightRecordingView(Context context) {
        super(context);

        setupDrawing();
    }

    public WeightRecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupDrawing();
    }

    public WeightRecordingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setupDrawing();
    }

    /**
     * Point and line widths are raw pixels while the goal stroke is 1dp; the dash pattern draws 5
     * pixels and skips 5.
     */
    @Override
    protected void setupDrawing() {
        pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        pointPaint.setStyle(Paint.Style.STROKE);
        pointPaint.setColor(getResources().getColor(R.color.ht));
        pointPaint.setStrokeWidth(15);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(getResources().getColor(R.color.ht));
        linePaint.setStrokeWidth(3);

        goalPaint = new Paint();
        goalPaint.setStyle(Paint.Style.STROKE);
        goalPaint.setStrokeWidth(1 * getDensity());
        goalPaint.setPathEffect(new DashPathEffect(new float[] {
                5, 5
        }, 0));
        goalPaint.setColor(getResources().getColor(R.color.ht));
    }

    @Override
    protected void layoutContent(int l, int t, int r, int b) {
        // Without readings nothing is laid out and the lists keep their previous contents.
        if (events == null || events.size() <= 0) {
            return;
        }

        // remove everything a previous layout pass might have added, to avoid duplicates.
        removeAllViews();
        // The lists are appended to below and read by index in weightToY, so they must start
        // empty; resetting goalPath keeps dispatchDraw from drawing a goal line left from an
        // earlier pass.
        labelValues.clear();
        labelYs.clear();
        goalPath = null;

        int minuteCount = events.size();
        if (minuteCount == 0) {
            return;
        }

        int width = r - l;
        if (minuteCount > 1) {
            // Integer division: 1000 px across 7 readings gives 166 px per column, so the last
            // point lands a few pixels short of the right edge.
            colWidth = (r - l) / (minuteCount - 1);
        } else {
            // only got one reading, fill up the whole graph.
            colWidth = (r - l);
        }

        pointCount = minuteCount;
        startX = l;
        endX = r;

        int height = b - t;
        verticalStep = (b - t) / 5;

        User.UpGoals goals = User.getCurrent().up_goals();
        int goalWeight = 0;
        if (User.getCurrent().basic_info().isMetricUnit()) {
            goalWeight = Math.round(goals.body.weight);
        } else {
            goalWeight = Math.round(Common.kgToPounds(goals.body.weight));
        }

        highestWeight = 0;
        // Lowest starts from the first reading and highest from zero; inside the loop weights are
        // truncated, so 80.6 counts as 80.
        lowestWeight = Math.round(events.get(0).weight);

        for (int i = 0; i < events.size(); i++) {
            highestWeight = (int) events.get(i).weight > highestWeight ? (int) events.get(i).weight
                    : highestWeight;
            lowestWeight = (int) events.get(i).weight < lowestWeight ? (int) events.get(i).weight
                    : lowestWeight;
        }

        // weights are kept in kgs; when showing the graph in English units we have to convert
        // them to pounds
        if (!User.getCurrent().basic_info().isMetricUnit()) {
            highestWeight = Math.round(Common.kgToPounds(highestWeight));
            lowestWeight = Math.round(Common.kgToPounds(lowestWeight));
        }

        // only compare weight goal if this graph is current user's own
        // weightGoal is user's own goal
        if (User.getCurrent().xid.equals(events.get(0).user_xid) && goals.body.weight_tracking) {

            highestWeight = highestWeight < goalWeight ? goalWeight : highestWeight;
            lowestWeight = lowestWeight > goalWeight ? goalWeight : lowestWeight;

        }

        JBLog.debug(TAG, "highest weight:" + highestWeight + ", lowest weight:" + lowestWeight);
        int remainder = highestWeight % 5;

        int delta = highestWeight - lowestWeight;
        int highestGraphLine;
        int spaceOverHighest = 0;
        int spaceUnderLowest = 0;

        if (minuteCount > 1) {
            // Headroom of 7% of the highest weight, computed in integer arithmetic: 80 * 7 / 100 =
            // 5, so the top line is 85. A single reading gets no headroom.
            spaceOverHighest = Math.round(highestWeight * 7 / 100);
        }

        highestGraphLine = spaceOverHighest + highestWeight;
        int lowestGraphLine = 0;
        // The extra 3% below only applies when the goal was not pulled into the range; for example
        // 70 gives 70 - 2 = 68.
        if (lowestWeight > goalWeight) {
            spaceUnderLowest = Math.round(lowestWeight * 3 / 100);
            lowestGraphLine = lowestWeight - spaceUnderLowest;
        } else {
            lowestGraphLine = lowestWeight;
        }

        JBLog.debug(TAG, "highest graph line:" + highestGraphLine + ", lowest graph line:"
                + lowestGraphLine + "\n\n");

        // The three middle labels step up from the bottom by a quarter of the span, while the top
        // label is the top line itself; for 70 to 85 the labels are 70, 73, 76, 79, 85.
        int text = (highestGraphLine - lowestGraphLine) / 4 + lowestGraphLine;
        int scale = (highestGraphLine - lowestGraphLine) / 4;
        int goallineDistance = height / 5;

        ArrayList<View> views = new ArrayList<View>();
        int step = goallineDistance;

        // labels and grid lines based on weight data values
        for (int i = 0; i < 5; i++) {
            // Lines sit at height - (i + 1) * (height / 5), bottom first; a height of 500 gives y
            // = 400, 300, 200, 100, 0.
            int goalineY = height - step;

            View d = new View(getContext());
            d.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
            d.setPadding(0, 0, 0, 0);
            d.setBackgroundColor(getResources().getColor(R.color.cG));
            // Grid lines and labels are laid out here but only become children in the pairing loop
            // below, which may drop some.
            views.add(d);
            d.layout(getPaddingLeft(), goalineY, getPaddingLeft() + width, goalineY + 2);

            TextView line = new TextView(getContext());
            line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            line.setPadding(0, 0, 0, 0);
            line.setTextColor(getResources().getColor(R.color.cG));

            if (i == 0) {
                line.setText(String.valueOf(lowestGraphLine));
                labelValues.add(lowestGraphLine);
                JBLog.debug(TAG, "i is:" + i + ", goallineY:" + goalineY + ", text is:"
                        + String.valueOf(lowestGraphLine));
            } else if (i == 4) {
                line.setText(String.valueOf(highestGraphLine));
                labelValues.add(highestGraphLine);
                JBLog.debug(TAG, "i is:" + i + ", goallineY:" + goalineY + ", text is:"
                        + String.valueOf(highestGraphLine));

            } else {
                line.setText(String.valueOf(text));
                // Inserting at index i is the same as appending, since the list holds i entries at
                // this point.
                labelValues.add(i, text);
                JBLog.debug(TAG, "i is:" + i + ", goallineY:" + goalineY + ", text is:" + text);
                text = text + scale;
            }
            labelYs.add(goalineY);

            line.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
            line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            WidgetUtil.applyDefaultTypeface(getContext(), line);

            views.add(line);
            // Each label sits 3dp below its grid line, at the left padding.
            line.layout(getPaddingLeft(), goalineY + (int) (3 * getDensity()), getPaddingLeft()
                    + line.getMeasuredWidth(), goalineY + (int) (3 * getDensity())
                    + line.getMeasuredHeight());

            step = step + goallineDistance;
        }

        verticalLine = new View(getContext());
        verticalLine.setBackgroundColor(getResources().getColor(R.color.cG));
        addView(verticalLine);

        deltaLabel = new TextView(getContext());
        deltaLabel.setTextColor(getResources().getColor(R.color.hJ));
        deltaLabel.setTypeface(null, Typeface.BOLD);
        deltaLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.cK));
        WidgetUtil.applyDefaultTypeface(getContext(), deltaLabel);

        deltaLabel.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));

        // Full-size backdrop, added later above the grid and hidden until a touch places it to the
        // right of the cursor.
        backdrop = new LinearLayout(getContext());
        backdrop.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        backdrop.setBackgroundDrawable(getResources().getDrawable(R.drawable.Fl));

        backdrop.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));

        // if weight goal is not set or we are looking at data for a user other than the current
        // user, then don't show weight goal line.
        if (goals.body.weight_tracking && minuteCount > 1
                && events.get(0).user_xid.equals(User.getCurrent().xid)) {

            // The goal line uses the same label mapping as the readings; it appears only for the
            // user's own data, with goal tracking on and at least two readings.
            int goalWeightCoord = weightToY(goalWeight);
            goalLineY = goalWeightCoord;
            goalPath = new Path();
            goalPath.moveTo(getPaddingLeft(), goalLineY);
            goalPath.lineTo(getMeasuredWidth() - getPaddingLeft(), goalLineY);

            TextView goalTextView = new TextView(getContext());
            goalTextView.setTextColor(getResources().getColor(android.R.color.white));
            goalTextView.setTypeface(null, Typeface.BOLD);
            goalTextView.setText(getResources().getString(R.string.qe, goalWeight));

            goalTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.cH));
            WidgetUtil.applyDefaultTypeface(getContext(), goalTextView);
            goalTextView.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
            // The goal label sits 2dp above the dashed line at the left padding.
            goalTextView.layout(
                    getPaddingLeft(),
                    goalLineY - goalTextView.getMeasuredHeight() - (int) (2 * getDensity()),
                    getPaddingLeft() + goalTextView.getMeasuredWidth(),
                    goalLineY - (int) (2 * getDensity()));
            addView(goalTextView);
        }

        // Starting from the view's bottom lets the lowest grid line be checked against the space
        // beneath it.
        int previousY = getMeasuredHeight();
        int labelIndex = 0;
        // The loop steps two at a time because of the extra i++ at its end, so labelIndex equals i
        // / 2.
        for (int i = 0; i < views.size(); i++) {
            // views come in pairs: a grid line followed by its label
            if (minuteCount > 1) {
                if (i != 0 && i % 2 == 0) {
                    labelIndex++;
                }

                int y = labelYs.get(labelIndex);
                // skip a grid line and its label when the goal line lies between it and the
                // previous one, so they don't overlap.
                if (goalPath == null || goalLineY >= previousY || goalLineY < y) {
                    // Y grows downward: the pair at y is dropped when goalLineY lies in [y,
                    // previousY), that is, on that line or between it and the line below.
                    addView(views.get(i));
                    addView(views.get(i + 1));
                }
                previousY = y;
            } else {
                // With a single reading only the even indices, the five grid lines, are added;
                // their labels are left out.
                addView(views.get(i));
            }

            i++;
        }

        addView(backdrop);
        addView(deltaLabel);

        // The backdrop stays invisible until a touch; deltaLabel is added with no text yet.
        backdrop.setAlpha(0f);

        if (minuteCount > 1) {
            // Scrubber overlays exist only with two or more readings; a single reading shows a
            // message instead, with different strings for own and another user's data.
            init();
        } else {
            TextView message = new TextView(getContext());
            if (events.get(0).user_xid.equals(User.getCurrent().xid)) {
                message.setText(getContext().getString(R.string.Gy));
            } else {
                message.setText(getContext().getString(R.string.qf));
            }

            message.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.cI));

            WidgetUtil.applyDefaultTypeface(getContext(), message);

            message.setTextColor(getResources().getColor(android.R.color.white));

            message.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(400, MeasureSpec.UNSPECIFIED));

            // The message sits 2dp above the second grid line, centred across the view width.
            int y = labelYs.get(1);
            int x = (getWidth() - message.getMeasuredWidth()) / 2;
            message.layout(x, y - message.getMeasuredHeight() - (int) (2 * getDensity()),
                    x + message.getMeasuredWidth(), y - (int) (2 * getDensity()));

            addView(message);
        }
    }

    public void setEvents(List<BodyEvent> events) {
        // The list is kept as passed, not copied, so the caller's later changes to it show up in
        // the next layout.
        this.events = events;
        invalidateLayout();
    }

    private int weightToY(int weight) {
        int weightYcoord = -1;

        // Weights that equal a label return that grid line's y directly.
        if (weight == labelValues.get(0)) {
            return labelYs.get(0);
        } else if (weight == labelValues.get(1)) {
            return labelYs.get(1);
        } else if (weight == labelValues.get(2)) {
            return labelYs.get(2);
        } else if (weight == labelValues.get(3)) {
            return labelYs.get(3);
        } else if (weight == labelValues.get(4)) {
            return labelYs.get(4);
        }

        // y axis in Canvas is from top to bottom (oppsite from bottom to top for weight)
        if (weight < labelValues.get(0)) {
            // Below the bottom label the y is interpolated downward from the bottom line; between
            // labels k-1 and k it is interpolated downward from line k. A weight above the top
            // label matches no branch and yields -1.
            weightYcoord = interpolateY(weight, 0);

        } else if (weight > labelValues.get(0) && weight < labelValues.get(1)) {
            weightYcoord = interpolateY(weight, 1);
        } else if (weight > labelValues.get(1) && weight < labelValues.get(2)) {
            weightYcoord = interpolateY(weight, 2);
        } else if (weight > labelValues.get(2) && weight < labelValues.get(3)) {
            weightYcoord = interpolateY(weight, 3);
        } else if (weight > labelValues.get(3) && weight < labelValues.get(4)) {
            weightYcoord = interpolateY(weight, 4);
        }
        return weightYcoord;
    }

    private int interpolateY(int weight, int intervalIndex) {
        // linear interpolation
        int counting = 0;
        int result;
        // Every interval takes its weight per tenth from the gap between the two lowest labels,
        // and each tenth moves verticalStep / 10 pixels.
        int range = labelValues.get(1) - labelValues.get(0);
        float scale = range / 10f; // weight per division
        int offset = verticalStep / 10;

        float start = labelValues.get(intervalIndex);
        // Example: labels 70 and 73, weight 72 in interval 1. Start 73, scale 0.3, stepping to
        // 72.7, 72.4, 72.1, 71.8, then stopping with counting 4; with verticalStep 100, y = 300 +
        // 4 * 10 = 340. At most ten steps are taken.
        while (counting < 10) {
            if (weight < start) {
                start = start - scale;
                counting++;
            } else {
                break;
            }
        }

        result = labelYs.get(intervalIndex) + counting * offset;

        return result;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children, including the grid, are drawn first so the graph lies on top of them.
        super.dispatchDraw(canvas);
        if (events == null || events.size() <= 1) {
            return;
        }

        int minuteCount = events.size();
        // Points start at the left padding and advance colWidth per reading, in list order.
        int pathX = getPaddingLeft();
        int pathY = 0;
        int lastY = 0;
        int lastX = 0;

        for (int i = 0; i < minuteCount; i++) {
            if (User.getCurrent().basic_info().isMetricUnit()) {
                // Readings are kept in kg and rounded to whole display units before mapping,
                // matching the integer scale of the labels.
                pathY = weightToY(Math.round(events.get(i).weight));
            } else {
                pathY = weightToY(Math.round(Common.kgToPounds(events.get(i).weight)));
            }
            if (i != 0) {
                // A 1 px radius circle with the 15 px stroke gives a dot about 15 px across; each
                // later point is also joined to the previous one by a line.
                canvas.drawCircle(pathX, pathY, 1, pointPaint);
                canvas.drawLine(lastX, lastY, pathX, pathY, linePaint);
            } else {
                canvas.drawCircle(pathX, pathY, 1, pointPaint);
            }
            lastX = pathX;
            lastY = pathY;
            pathX += colWidth;
        }
        if (goalPath != null) {
            // The goal line is drawn last, over the readings.
            canvas.drawPath(goalPath, goalPaint);
        }

    }

    @SuppressLint("ResourceAsColor")
    private void init() {
        // Drops the scrubber and thumb from an earlier call before making new ones; both start
        // transparent and are shown in updateScrubber, while indicator only has its transparency
        // changed.
        removeView(scrubber);
        removeView(thumb);
        scrubber = new WeightRecordingScrubberView(getContext());
        scrubber.setLabelColor(R.color.cG);
        scrubber.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        scrubber.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        scrubber.setAlpha(0f);
        addView(scrubber);

        thumb = new ImageView(getContext());
        thumb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        thumb.setBackgroundResource(R.drawable.aC);
        thumb.measure(MeasureSpec.makeMeasureSpec(20, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(20, MeasureSpec.AT_MOST));
        thumb.setAlpha(0f);
        addView(thumb);

        indicator = new View(getContext());
        indicator.setAlpha(0f);
        indicator.setBackgroundResource(R.drawable.Bt);
        addView(indicator);

    }

    @Override
    protected void onTouchReleased() {
        // scrubber is null until init has run, and then there is nothing to hide.
        if (scrubber == null) {
            return;
        }
        if (verticalLine != null) {
            verticalLine.setAlpha(0);
        }

        scrubber.setAlpha(0f);
        thumb.setAlpha(0f);
        indicator.setAlpha(0f);
        backdrop.setAlpha(0f);
        deltaLabel.setAlpha(0f);
    }

    @Override
    protected void onTouchAt(float x, float y) {
        updateScrubber(x);
    }

    private void updateScrubber(float x) {
        // Touches outside the graph's horizontal span are ignored, as are graphs with fewer than
        // two readings.
        if (x < startX || x > endX) {
            return;
        }

        if (events == null || events.size() <= 1) {
            return;
        }

        float sleepTrackWidth = getWidth() - (getPaddingLeft() + getPaddingRight());
        float twelfthWidth = sleepTrackWidth / 12;
        int xPoint = (int) x;
        JBLog.debug(TAG, "startingXCoord:" + startX + ", endingXCoord:" + endX + ", xPoint:"
                + (int) x + ", colWidth:" + colWidth + ", numberOfCols:" + pointCount);

        int xIndex;
        float deltaWeight;

        // first column shows the first reading and the change up to the last one
        if (colWidth == 0 || xPoint < (startX + colWidth)) {

            scrubber.setFirstText(formatDate(events.get(0).time_created));
            scrubber.setSecondText(Utils.formatWeight(events.get(0).weight, getContext()));
            scrubber.setThirdText(getContext().getString(R.string.Hd,
                    Math.round(events.get(0).body_fat)));

            // For the first column, the change runs from the first reading to the latest one.
            deltaWeight = (events.get(events.size() - 1).weight - events.get(0).weight);
        } else {
            // Ceiling division snaps a touch to the reading at or right of it: with startX 0 and
            // colWidth 100, x = 100 gives 1, while x = 150 and x = 200 both give 2.
            xIndex = ((colWidth != 0) && (xPoint - startX) % colWidth == 0) ? ((xPoint - startX) / colWidth)
                    : ((xPoint - startX) / colWidth) + 1;
            if (xIndex == -1) {
                return;
            }

            // The pixels left over by the integer column width can yield an index of pointCount;
            // such touches do nothing.
            if (xIndex < pointCount) {

                scrubber.setFirstText(formatDate(events.get(xIndex).time_created));
                scrubber.setSecondText(Utils.formatWeight(events.get(xIndex).weight, getContext()));
                scrubber.setThirdText(getContext().getString(R.string.Hd,
                        Math.round(events.get(xIndex).body_fat)));

                // The change runs from the selected reading to the latest one, so the last reading
                // shows zero.
                deltaWeight = (events.get(events.size() - 1).weight - events.get(xIndex).weight);
            } else {
                return;
            }
        }

        // The cursor is clamped to the view's width.
        int cursorX = (int) Math.max(0, Math.min(x, getWidth()));

        scrubber.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        // border keeps the scrubber from running past the right edge, allowing 10dp of overhang;
        // its left edge is then moved left by the thumb width and another 10dp.
        int border = Math.max(0,
                Math.min(cursorX, getWidth() - scrubber.getMeasuredWidth() + (int) (10 * getDensity())));

        scrubber.layout(border - thumb.getMeasuredWidth() - (int) (10 * getDensity()), 0, getWidth(),
                scrubber.getMeasuredHeight());

        scrubber.setAlpha(1);

        // The thumb is centred on the cursor and overlaps the scrubber's bottom by 2 px.
        thumb.layout(cursorX - thumb.getMeasuredWidth() / 2, 0 + scrubber.getMeasuredHeight() - 2,
                cursorX + thumb.getMeasuredWidth() / 2, 0 + scrubber.getMeasuredHeight()
                        + thumb.getMeasuredHeight());

        thumb.setAlpha(1);

        // A 1 px line runs from below the thumb down to the height minus the vertical padding.
        verticalLine.layout(cursorX, 0 + scrubber.getMeasuredHeight() + thumb.getMeasuredHeight()
                - 2, cursorX + 1, getHeight() - (getPaddingTop() + getPaddingBottom()));

        verticalLine.setAlpha(1);

        String deltaWeightText;

        // Positive changes get an explicit plus sign; other values keep formatWeight's output.
        if (deltaWeight > 0) {
            deltaWeightText = "+" + Utils.formatWeight(deltaWeight, getContext());
        } else {
            deltaWeightText = Utils.formatWeight(deltaWeight, getContext());
        }

        deltaLabel.setText(deltaWeightText);
        deltaLabel.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));

        deltaLabel.setAlpha(1f);

        // The delta label sits 80dp above the bottom and 50dp right of the cursor.
        int labelTop = getMeasuredHeight() - (int) (80 * getDensity());
        int labelLeft = cursorX + (int) (50 * getDensity());
        deltaLabel.layout(labelLeft, labelTop, labelLeft + deltaLabel.getMeasuredWidth(), labelTop
                + deltaLabel.getMeasuredHeight());

        // The backdrop covers from the cursor to the right side, shading the graph after the
        // selected point.
        backdrop.layout(cursorX, 0, getMeasuredWidth() - getPaddingLeft(), getMeasuredHeight());
        backdrop.setAlpha(1);
    }

    private View findChildAt(float x) {
        // Converts x by subtracting this view's x, then returns the first tagged child whose
        // horizontal span contains it, or null.
        int _x = (int) (x - getX());
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child.getTag() != null) {
                if (_x >= child.getX() && _x <= child.getX() + child.getWidth()) {
                    return child;
                }
            }
        }
        return null;
    }

    // get date in MMMM d format
    private String formatDate(long value) {
        Calendar calendar = Calendar.getInstance();
        // The value is seconds since the epoch; formatting uses the default locale and time zone,
        // so month names follow the device language.
        calendar.setTime(new Date(value * 1000L));
        SimpleDateFormat format = new SimpleDateFormat("MMMM d"); // June 1
        String dateStr = format.format(calendar.getTime());

        return dateStr;
    }

}
