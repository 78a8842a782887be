/*
 * Draws a workout's activity as bars across its time span, with a sunrise and sunset backdrop, an
 * optional strip of achievement events and a dashed running-total line. setWorkout passes the
 * workout to this view and to its WorkoutSnapshotResampler. layoutContent then clears the children
 * and builds records, either by resampling into time buckets or, after init has been called, one
 * per raw snapshot. It adds a bar for each non-zero visible record tagged with the running total,
 * then the SunriseSunsetView behind them, the event strip if events were set, and finally the
 * hidden touch overlays. onTouchAt maps a touch to a time in the workout's zone and a bar's total,
 * and getBarAt sets the cursor x that ends the dashed line on the next dispatchDraw.
 */
package com.pridarix.up.ui.recordingviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.achievement.AchievementReviewActivity;
import com.pridarix.up.achievement.RecordingScrubberView;
import com.pridarix.up.datamodel.Achievement;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.ui.SunriseSunsetView;
import com.pridarix.up.utils.TimeZoneUtils;

import java.text.DateFormat;
import java.util.ArrayList;

public class WorkoutRecordingView extends AbstractRecordingView
{
    private static final String logTag = "armstrong.move.WorkoutRecordingView";
    /**
     * Created in setupDrawing; setWorkout dereferences it, so setupDrawing must run before
     * setWorkout.
     */
    private WorkoutSnapshotResampler resampler;
    private Workout workout;
    private RecordingInfo[] records;
    private Paint gridPaint;
    private Paint dashPaint;
    private RecordingScrubberView scrubber;
    private ImageView marker;
    private View cursorLine;
    private final int barSpacing = 5;
    /**
     * Read only in layoutContent; setting it alone does not trigger a new layout.
     */
    private ArrayList<UserEvent> events;
    private boolean animateBars = true;
    /**
     * Floor for the line's ceiling, e.g. a total of 5000 with maxScale 10000 puts the final point
     * at half the view height.
     */
    private int maxScale = 0;
    /**
     * When false, dispatchDraw draws no line, and the sun view gets the nZ and oc images with its
     * line unhighlighted.
     */
    private boolean showDetails = false;
    /**
     * Set by getBarAt and consumed by the next dispatchDraw, which sets it back to 0.
     */
    private int cursorX = 0;
    private Path linePath = new Path();

    /**
     * scale is the pixel width of one bar, total the final running total, and maxValue the largest
     * single bar value.
     */
    class SnapshotInfo {
        float scale;
        double total;
        double maxValue;
    }

    public WorkoutRecordingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public WorkoutRecordingView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override protected void setupDrawing()
    {
        setWillNotDraw(false);
        resampler = new WorkoutSnapshotResampler();

        gridPaint = new Paint();
        gridPaint.setStrokeWidth((1) * getDensity());
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(Color.argb(64, 255, 255, 255));

        dashPaint = new Paint();
        dashPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setPathEffect(new DashPathEffect(new float[] {5,10}, 0));
        dashPaint.setColor(getResources().getColor(R.color.eD));
        dashPaint.setStrokeWidth(6.0f);

    }

    public void setWorkout(Workout workout)
    {
        this.workout = workout;
        invalidateLayout();
        resampler.setWorkout(workout);
    }

    public void setEvents(ArrayList<UserEvent> events)
    {
        this.events = events;
    }

    /**
     * Takes effect on the next layout or draw; nothing is invalidated here.
     */
    public void setShowDetails(boolean showDetails)
    {
        this.showDetails = showDetails;
    }

    /**
     * Only raises the line's ceiling at the next layout; bar heights still scale to the largest
     * bar.
     */
    public void setMaxValue(int max)
    {
        this.maxScale = max;
    }

    /**
     * Adds the values of the leading snapshots stamped before time_created and stops at the first
     * one at or after it, so it relies on snapshots being in time order. Example: times start-120,
     * start-60 and start with values 5, 7 and 9 give 12. buildResampled starts its running total
     * from this sum, while buildRaw starts from 0.
     */
    private int stepsBeforeStart()
    {
        int value = 0;
        for (int i=0; i < workout.snapshots.length; i++) {
            if (workout.snapshots[i].time < workout.time_created) {
                value += workout.snapshots[i].value;
            } else {
                break;
            }
        }
        return value;
    }


    /**
     * Once init sets it, no method here clears it, so every later layout uses buildRaw.
     */
    private boolean unresampled = false;
    /**
     * Switches later layouts to one bar per raw snapshot instead of resampled buckets.
     */
    public void init()
    {
        JBLog.debug(logTag,"Workout recording snapshot will not resampled");
        unresampled = true;
    }

    /**
     * computeResampling supplies the time span per bar and the pixel width per bar. The record
     * count is the width divided by that bar width, plus one, e.g. 1000 / 33.3 + 1 gives 31.
     * resetCounters runs first, then integrateValue is called once per record with the bucket
     * span, and each value adds to a running total that begins at stepsBeforeStart.
     */
    private SnapshotInfo buildResampled(int width, int height)
    {
        SnapshotInfo info = new SnapshotInfo();
        float[] sampling = computeResampling(width);

        resampler.resetCounters();
        records = new RecordingInfo[(int)(width/sampling[1] + 1.0)];

        double maxEntry = 0;
        double cumulativeTotal = stepsBeforeStart();
        for (int i=0; i < records.length; i++) {
            RecordingInfo snap = new RecordingInfo();
            snap.value = resampler.integrateValue((int)sampling[0]);
            cumulativeTotal += snap.value;
            snap.cumulative = cumulativeTotal;
            maxEntry = Math.max(maxEntry, snap.value);

            records[i] = snap;
        }

        info.total = cumulativeTotal;
        info.maxValue = maxEntry;
        info.scale = sampling[1];

        return info;
    }

    private SnapshotInfo buildRaw(int width, int height)
    {
        SnapshotInfo info = new SnapshotInfo();
        // The snapshots share the width evenly, e.g. 900 px and 60 snapshots give 15 px each.
        info.scale = ((float)width)/((float)workout.snapshots.length);

        records = new RecordingInfo[workout.snapshots.length];

        double maxEntry = 0;
        double cumulativeTotal = 0;
        for (int i=0; i < records.length; i++) {
            RecordingInfo snap = new RecordingInfo();
            snap.value = workout.snapshots[i].value;
            cumulativeTotal += snap.value;
            snap.cumulative = cumulativeTotal;
            maxEntry = Math.max(maxEntry, snap.value);

            records[i] = snap;
        }

        info.total = cumulativeTotal;
        info.maxValue = maxEntry;
        return info;
    }

    @Override protected void onTouchReleased()
    {
        if (scrubber != null) {
            scrubber.setAlpha(0);
        }

        if (cursorLine != null) {
            cursorLine.setAlpha(0);
        }

        if (marker != null) {
            marker.setAlpha(0);
        }
    }

    /**
     * The secondary text is only replaced for a bar with a positive tag, and that tag is the
     * running total, not the bar's own value. The primary text is the touch time formatted in the
     * workout's zone with the device's time format, in lower case.
     */
    @Override protected void onTouchAt(float x, float y)
    {
        if (scrubber != null && cursorLine != null && marker != null) {
            View bar = findBarAt(x);
            String value = "";
            if (bar != null) {
                int steps = (Integer)bar.getTag(R.id.Bs);
                if (steps > 0) {
                    scrubber.setSecondaryText(getContext().getString(R.string.g, String.valueOf(steps)));
                }
            } else {
                scrubber.setSecondaryText("");
            }

            long time = timeAtX(x);
            DateFormat format = android.text.format.DateFormat.getTimeFormat(getContext());
            value = TimeZoneUtils.formatForTimezone(time, format, workout.details.tz, false);
            scrubber.setPrimaryText(value.toLowerCase());

            scrubber.measure(
                    MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));

            // Clamps the touch into the padded area. With a 720 px view, a 250 px scrubber and
            // density 2, the scrubber's left bound becomes 720 - 250 + 20 = 490.
            int adjustedX = (int)Math.max(getPaddingLeft(), Math.min(x, getWidth() - getPaddingRight()));
            int left = Math.max(0, Math.min(adjustedX, getWidth() - scrubber.getMeasuredWidth() + (int)(10 * getDensity())));
            int updatedRight = getWidth();

            scrubber.layout(left - marker.getMeasuredWidth() - (int)(10 * getDensity()), 0, updatedRight, scrubber.getMeasuredHeight());
            scrubber.setAlpha(1);

            // Marker sits right at the bottom of the scrubber
            marker.layout(adjustedX - marker.getMeasuredWidth()/2, scrubber.getMeasuredHeight() - 2, adjustedX + marker.getMeasuredWidth()/2, scrubber.getMeasuredHeight() + marker.getMeasuredHeight());
            marker.setAlpha(1);

            // A 4 px line centred on the touch runs from just above the marker's bottom to the
            // view's bottom.
            cursorLine.layout(adjustedX - 2, scrubber.getMeasuredHeight() + marker.getMeasuredHeight() - 2, adjustedX + 2, getHeight());
            cursorLine.setAlpha(1);
        }
    }

    @Override protected void layoutContent(int left, int top, int right, int bottom)
    {
        // Returns early when there is no workout or no snapshots, leaving the previous children in
        // place. Later steps read workout.details directly, so it must be non-null.
        if (workout == null
                || workout.snapshots == null
                || workout.snapshots.length == 0) {
            return;
        }

        removeAllViews();
        int width = right - left;
        int height = bottom - top;

        SnapshotInfo info;
        if (unresampled) {
            info = buildRaw(width, height);
        } else {
            info = buildResampled(width, height);
        }
        // Offset the first bar by the first snapshot's time relative to the workout start
        float barLeft = Math.max(left, (float) left + (int) (workout.snapshots[0].time - workout.time_created - 60) * width / (workout.time_completed - workout.time_created + 60));
        float barWidth = info.scale;

        double ceiling = Math.max(info.total, maxScale);
        int grapableHeight = height - ((int)getResources().getDimension(R.dimen.eT) * 2);



        for (int i=0; i < records.length; i++) {
            // Zero-value records get no bar view, but they still get an x and a height below, so
            // the line passes through them.
            if ((records[i].value > 0) && (barLeft + barWidth >= left) && (barLeft <= right)) {
                final View bar = new View(getContext());

                // A positive value means maxValue is positive, e.g. grapableHeight 300 with value
                // 20 of a maximum 60 gives 100 px.
                int barHeight = (int)(grapableHeight * records[i].value / info.maxValue);

                bar.setBackgroundColor(getResources().getColor(R.color.eD));
                // Stores the running total through this bar, which onTouchAt shows.
                bar.setTag(R.id.Bs, Integer.valueOf((int) records[i].cumulative));
                addView(bar);
                bar.layout((int) barLeft, height - barHeight, (int) (barLeft + barWidth - getDensity()), height);
                if (animateBars) {
                    Animation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
                    );
                    animation.setDuration(500);
                    animation.setFillAfter(true);

                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            bar.setAnimation(null);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }
                    });

                    bar.startAnimation(animation);
                }
            }

            // Every record moves barLeft on by one bar width, even without a view, so each bar
            // stays in its time slot.
            records[i].height = (int) (height * records[i].cumulative / ceiling);
            records[i].x = barLeft;
            barLeft += barWidth;
        }

        // Uses the same padded span as the bar offset, so the sun markers line up with the bars.
        long duration = workout.time_completed - workout.time_created + 60;
        // now layout sunrise
        SunriseSunsetView sun = new SunriseSunsetView(getContext());
        sun.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sun.setPadding(0,0,0,0);
        long sunrise = workout.details.sunrise;
        long sunset = workout.details.sunset;
        long realStart = workout.time_created;
        long realEnd = workout.time_completed;

        // A sunrise gets a marker only when it is positive and strictly inside the workout.
        // Example: 600 after the start with duration 1800 and width 900 gives 660 * 900 / 1800 =
        // 330 px.
        if ((sunrise > 0) && (sunrise > realStart) && (sunrise < realEnd)) {
            sun.setSunriseX(Math.max(left, (sunrise - realStart + 60)*width/duration));
        }
        if ((sunset > 0) && (sunset > realStart) && (sunset < realEnd)) {
            sun.setSunsetX(Math.max(left, (sunset - realStart + 60)*width/duration));
        }

        // Index 0 makes the sun view the first child, so it draws behind the bars.
        addView(sun, 0);
        sun.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        // Spans the full chart area, shifted right by the left padding.
        sun.layout(getPaddingLeft(), 0, getPaddingLeft() + width, height);

        if (!showDetails) {
            sun.setSunriseImage(R.drawable.nZ);
            sun.setSunsetImage(R.drawable.oc);
            sun.setLineHighlighted(false);
        }

        if (events != null) {
            // now layout line
            AchievementTimeSummaryView line = new AchievementTimeSummaryView(getContext());
            line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            line.setPadding(0, 0, 0, 0);
            line.populate(events, workout.time_created, workout.time_completed);
            // Passes the tapped event's xid and sub_type to
            // AchievementReviewActivity.startFromContextWithSubType; sub_type must be non-null for
            // intValue.
            line.setClickListener(new AchievementTimeSummaryView.OnAchievementClickListener() {
                @Override public void onAchievementClick(View v, Achievement event)
                {
                    if (event != null) {
                        if (event != null) {
                            AchievementReviewActivity.startFromContextWithSubType(getContext(), event.xid, event.sub_type.intValue());
                        }
                    }
                }
            });
            addView(line);
            line.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            line.layout(getPaddingLeft(), 0, getPaddingLeft() + width, height);
        }

        /* Create the overlay views */
        createOverlayViews();
    }

    /**
     * Runs last in layoutContent, so the scrubber, marker and cursor line sit above the bars and
     * the event strip. They stay hidden until a touch, and findBarAt skips them because they have
     * no R.id.Bs tag.
     */
    private void createOverlayViews()
    {
        removeView(scrubber);
        removeView(marker);

        /* Create the scrubber */
        scrubber = new RecordingScrubberView(getContext());
        scrubber.setTextColor(R.color.eN);
        scrubber.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrubber.measure(
                MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        scrubber.setSecondaryText("");
        addView(scrubber);
        scrubber.setAlpha(0);

        /* Create the marker */
        marker = new ImageView(getContext());
        marker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        marker.setBackgroundResource(R.drawable.aC);
        // Measured only here, capped at 20 by 20 px; onTouchAt positions the marker from these
        // sizes.
        marker.measure(
                MeasureSpec.makeMeasureSpec(20, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(20, MeasureSpec.AT_MOST));
        addView(marker);
        marker.setAlpha(0);

        /* Create the cursor line */
        cursorLine = new View(getContext());
        cursorLine.setBackgroundColor(getResources().getColor(android.R.color.white));
        addView(cursorLine);
        cursorLine.setAlpha(0);
    }

    /** Returns the time for a given horizontal pixel location */
    protected long timeAtX(float x)
    {
        // Maps x across the padded width onto the workout span and clamps the result to lie
        // between time_created and time_completed. Example: a content width of 900, duration 1800
        // and x 450 past the padding give time_created + 900. Returns 0 without a workout.
        long time = 0;
        if (workout != null) {
            long start = workout.time_created;
            long duration = workout.time_completed - workout.time_created;
            float localX = x - getPaddingLeft();
            long width = getWidth() - getPaddingRight() - getPaddingLeft();

            time = start + Math.min(Math.max((long)(localX*duration/width), 0), duration);
        }
        return time;
    }

    public void setAnimate(boolean animated)
    {
        animateBars = animated;
    }

    /**
     * Stores x as the cursor for the next dispatchDraw, then scans records from the last down to
     * index 1 for the first whose x is at or left of x, and returns its running total and line
     * height. Index 0 is never examined, so with no records or an x before records[1].x the result
     * is {0, 0}.
     */
    public int [] getBarAt(int x) {
        int [] result = new int [2];
        cursorX = x;

        if (records != null) {
            for (int i = records.length -1; i > 0; i--) {
                if (records[i].x <= x) {
                    result[0] = (int)records[i].cumulative;
                    result[1] = records[i].height;
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * Compares x with running totals, not positions. When the final total is at least x, it finds
     * the last record from index 1 with a total at or below x and returns the x of the record
     * after it, capped at the last record. Example: totals 10, 40, 90, 150 with x 60 stop at index
     * 1 and return records[2].x. Returns 0 with no records, when x exceeds the final total, or
     * when x is below records[1].cumulative.
     */
    public int snapToBarX(int x) {
        if ((records != null) && !(records[records.length - 1].cumulative < x)) {
            for (int i = records.length - 1; i > 0; i--) {
                if (records[i].cumulative <= x) {
                    return (int) records[Math.min(records.length - 1, i + 1)].x;
                }
            }
        }

        return 0; /* zero if no bar is found */
    }

    /**
     * Returns {time span per bar, pixel width per bar}. It first tries the span covered by a 5 dp
     * bar; if that is under 60, the span becomes 60 and the bar widens to fit. Example: width 1000
     * at density 3 gives 15 px bars, so a padded length of 1800 covers 27 per bar and yields {60,
     * 33.3}, while 7200 covers 108 and yields {108, 15}.
     */
    private float[] computeResampling(int width)
    {
        float barWidth = 60;
        float barSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        long timeLength = workout.time_completed - workout.time_created + 60;

        float snapshotsPerBar = timeLength*barSpacing/width;

        if (snapshotsPerBar < barWidth) {
            float r = width*barWidth/timeLength;
            return new float[] {barWidth, r};
        }

        return new float[] {snapshotsPerBar, barSpacing};
    }

    /**
     * One bar: its value, its running total (which includes pre-start steps in resampled mode),
     * its left x, and the line point's height in pixels.
     */
    private class RecordingInfo {
        double value;
        double cumulative;
        float x;
        int height;
    }

    /**
     * Draws the line only when showDetails is on, after the children so it sits above the bars.
     */
    @Override protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        // should draw line here
        if (!showDetails || records == null) {
            return;
        }

        float bottom = getPaddingBottom();
        linePath.reset();
        int index = -1;
        boolean needsMove = true;
        for (int i=0; i < records.length; i++) {
            if (records[i].x < 0) {
                linePath.moveTo(0, getHeight() - records[i].height - bottom);
                index = i;
            } else {
                if (needsMove) {
                    linePath.moveTo(records[i].x, getHeight() - records[i].height - bottom);
                    needsMove = false;
                }

                // Breaks on the first record past cursorX with index pointing at that record, so
                // the flat extension below happens only when no record lies past the cursor.
                // Example: x 0, 30, 60, 90 with cursorX 75 end the line at 60, while cursorX 120
                // runs it through 90 and then flat to 120.
                if (records[i].x > cursorX) {
                    index = i;
                    break;
                }
                linePath.lineTo(records[i].x, getHeight() - records[i].height - bottom);
                index = i;
            }
        }

        if (index > 0) {
            if (records[index].x < cursorX) {
                linePath.lineTo(cursorX, getHeight() - records[index].height - bottom);
            }
        }

        canvas.drawPath(linePath, dashPaint);

        // reset amount of line
        cursorX = 0;
    }

    /**
     * Walks the children from last added to first and returns the first tagged bar whose left edge
     * is at or left of x, or null if there is none. Only non-zero records have bars, so an x over
     * an empty slot returns the nearest bar to its left.
     */
    public View findBarAt(float x)
    {
        /* Search from top down */
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View v = getChildAt(i);
            if (v.getTag(R.id.Bs) != null) {
                if (x >= v.getX()) {
                    return v;
                }
            }
        }
        return null;
    }

}
