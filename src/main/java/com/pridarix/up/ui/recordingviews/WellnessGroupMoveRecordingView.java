/*
 * Draws a seven-day bar chart of daily step counts from a WellnessGroupMove and lets a touch read
 * out one day. setMove stores the data and requests a layout. layoutContent then clears every
 * child, fills records through buildSnapshots, adds one bar view per visible day tagged with its
 * step count and day label, and calls init to add the hidden scrubber, marker and cursor line on
 * top. onTouchAt finds the touched bar through those tags and shows the overlays, and
 * onTouchReleased hides them again. dispatchDraw uses the x and height stored in records to draw a
 * dashed running-total line over the bars.
 */
package com.pridarix.up.ui.recordingviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.pridarix.up.R;
import com.pridarix.up.achievement.RecordingScrubberView;
import com.pridarix.up.datamodel.WellnessGroupMove;
import com.pridarix.up.utils.Utils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class WellnessGroupMoveRecordingView extends AbstractRecordingView
{
    private static final String logTag = "armstrong.move.WellnessGroupMoveRecordingView";
    private WellnessGroupMove move;
    /**
     * One entry per day, rebuilt on each layout; it is null until the first layout with usable
     * data, which is why dispatchDraw checks it.
     */
    private RecordingInfo[] records;
    private Paint gridPaint;
    private Paint dashPaint;
    private RecordingScrubberView scrubber;
    private ImageView marker;
    private View cursorLine;
    /**
     * When true, each new bar slides up into place; nothing in this class clears it.
     */
    private boolean animateBars = true;
    /**
     * Days with strictly more steps than this get the hL colour instead of eD.
     */
    public static final int stepGoal = 10000;
    /**
     * Lower bound for the running-total scale: the line's ceiling is the larger of this and the
     * week total, so at 0 the week total maps to the full view height.
     */
    private int maxScale = 0;
    private boolean showLine = true;
    /**
     * Rightmost x the dashed line may reach on the next draw; dispatchDraw sets it back to 0
     * afterwards.
     */
    private int lineLimit = 0;
    /**
     * Reused and reset on every draw, so no new Path is allocated per frame.
     */
    private Path linePath = new Path();

    /**
     * Result of buildSnapshots: scale is the pixel width of one day's bar, total the week's step
     * sum, maxValue the largest single day, and peakIndex the first day holding that maximum.
     */
    class SnapshotInfo {
        float scale;
        double total;
        double maxValue;
        int peakIndex;
    }

    public WellnessGroupMoveRecordingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public WellnessGroupMoveRecordingView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    @Override protected void setupDrawing()
    {
        setWillNotDraw(false);

        gridPaint = new Paint();
        gridPaint.setStrokeWidth((1) * getDensity());
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(Color.argb(64, 255, 255, 255));

        dashPaint = new Paint();
        dashPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        // Dashes of 5 px followed by gaps of 10 px, starting at phase 0.
        dashPaint.setPathEffect(new DashPathEffect(new float[] {5,10}, 0));
        dashPaint.setColor(getResources().getColor(R.color.eD));
        dashPaint.setStrokeWidth(6.0f);

    }

    public void setMove(WellnessGroupMove move)
    {
        this.move = move;
        // Only stores the reference and requests a layout; records and bars are rebuilt in
        // layoutContent.
        invalidateLayout();
    }


    /**
     * Reads indices 0 to 6 of both arrays in order, so each array needs at least seven entries.
     * Each record keeps that day's steps and the running total through it. Example: steps 3000,
     * 8000, 8000, 2000, 0, 0, 0 give cumulatives 3000, 11000, 19000, 21000 and then 21000 three
     * times, with total 21000, maxValue 8000 and peakIndex 1, because the strict comparison keeps
     * the first of two equal maxima.
     */
    private SnapshotInfo buildSnapshots(int width, int height)
    {
        SnapshotInfo info = new SnapshotInfo();
        // The width is split evenly over seven bars, e.g. 700 px gives 100 px per day.
        info.scale = ((float)width)/7.0f;

        records = new RecordingInfo[7];

        double cumulativeTotal = 0;
        double maxEntry = 0;
        // Every label is formatted with this one zone's display name and the "EEE" weekday
        // pattern.
        TimeZone tz = TimeZone.getTimeZone("America/Los_Angeles");
        SimpleDateFormat formatter = new SimpleDateFormat("EEE");
        for (int i=0; i < records.length; i++) {
            RecordingInfo snap = new RecordingInfo();
            snap.dayLabel = Utils.formatDate(move.week_days[i].longValue(), tz.getDisplayName(), formatter);
            snap.steps = move.number_of_steps_for_week_days[i].intValue();
            cumulativeTotal += snap.steps;
            snap.cumulative = cumulativeTotal;
            if (snap.steps > maxEntry) {
                info.peakIndex = i;
            }
            maxEntry = Math.max(maxEntry, snap.steps);

            records[i] = snap;
        }

        info.total = cumulativeTotal;
        info.maxValue = maxEntry;
        return info;
    }

    /**
     * Hides the overlays through alpha instead of removing them, so the next touch can show them
     * again without a new layout.
     */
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
     * Does nothing until init has created all three overlays. The touched bar's step tag is
     * formatted with the locale's integer grouping into the R.string.g text, and its day label
     * becomes the primary text. A touch left of every bar clears both texts.
     */
    @Override protected void onTouchAt(float x, float y)
    {
        if (scrubber != null && cursorLine != null && marker != null) {
            View bar = findBarAt(x);
            String value = "";
            if (bar != null) {
                // The cast holds because layoutContent puts an Integer under R.id.Bs on every bar,
                // and findBarAt only returns views carrying that tag.
                int steps = (Integer)bar.getTag(R.id.Bs);
                NumberFormat format = NumberFormat.getIntegerInstance();
                value = format.format(steps);

                String dayOfWeek = (String)bar.getTag(R.id.adR);
                scrubber.setPrimaryText(dayOfWeek);
                scrubber.setSecondaryText(getContext().getString(R.string.g, value));

            } else {
                scrubber.setPrimaryText("");
                scrubber.setSecondaryText("");
            }

            DateFormat.getTimeFormat(getContext());
            // Measured again after the texts change, so the width used below matches the new
            // label.
            scrubber.measure(
                    MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));

            // Clamps the touch into the padded content area; with no padding and a 1080 px view, a
            // touch at 1200 becomes 1080.
            int adjustedX = (int)Math.max(getPaddingLeft(), Math.min(x, getWidth() - getPaddingRight()));
            // Keeps the scrubber from running off the right side. With a 1080 px view, a 300 px
            // scrubber and density 3 the bound is 1080 - 300 + 30 = 810, so a touch at 900 gives
            // 810.
            int left = Math.max(0, Math.min(adjustedX, getWidth() - scrubber.getMeasuredWidth() + (int)(10 * getDensity())));
            int updatedRight = getWidth();

            // The scrubber starts one marker width plus 10 dp left of that edge and always
            // stretches to the view's right side.
            scrubber.layout(left - marker.getMeasuredWidth() - (int)(10 * getDensity()), 0, updatedRight, scrubber.getMeasuredHeight());
            scrubber.setAlpha(1);

            // Marker sits right at the bottom of the scrubber
            marker.layout(adjustedX - marker.getMeasuredWidth()/2, scrubber.getMeasuredHeight() - 2, adjustedX + marker.getMeasuredWidth()/2, scrubber.getMeasuredHeight() + marker.getMeasuredHeight());
            marker.setAlpha(1);

            // A 4 px line centred on the touch runs from 2 px above the marker's bottom down to
            // the bottom of the view.
            cursorLine.layout(adjustedX - 2, scrubber.getMeasuredHeight() + marker.getMeasuredHeight() - 2, adjustedX + 2, getHeight());
            cursorLine.setAlpha(1);
        }
    }

    /**
     * Returns without touching the children when there is no move or either array is null or
     * empty, so the previous chart stays in place.
     */
    @Override protected void layoutContent(int left, int top, int right, int bottom)
    {
        if ((move == null) || (move.week_days == null) || (move.week_days.length == 0)
                || (move.number_of_steps_for_week_days == null) || move.number_of_steps_for_week_days.length == 0) {
            return;
        }

        // Drops the old bars and overlays; init re-adds the overlays after the bars so they stay
        // on top.
        removeAllViews();

        int width = right - left;
        int height = bottom - top;

        SnapshotInfo info = buildSnapshots(width, height);

        float barLeft = left;
        float barWidth = info.scale;

        // When every day is 0 the ceiling is 0, and the 0.0 / 0.0 below yields NaN, which the int
        // cast turns into 0.
        double ceiling = Math.max(info.total, maxScale);

        // Leaves twice the eT dimension free above the tallest bar.
        int grapableHeight = height - ((int)getResources().getDimension(R.dimen.eT) * 2);

        for (int i=0; i < records.length; i++) {
            /* Only bars within the visible bounds get a view. */
            if ((barLeft + barWidth >= left) && (barLeft <= right)) {
                final View bar = new View(getContext());
                int barHeight = 0;

                // Zero-step days keep height 0, and a positive step count guarantees maxValue is
                // positive, so the divisor is never zero.
                if (records[i].steps > 0) {
                    // Heights are relative to the busiest day, e.g. with grapableHeight 300 and
                    // maxValue 12000 a 6000-step day gets 150 px.
                    barHeight = (int)(grapableHeight * records[i].steps / info.maxValue);
                }

                if ((records[i].steps > stepGoal))
                    bar.setBackgroundColor(getResources().getColor(R.color.hL));
                else
                    bar.setBackgroundColor(getResources().getColor(R.color.eD));

                // findBarAt and onTouchAt read these two tags back.
                bar.setTag(R.id.Bs, Integer.valueOf((int)records[i].steps));
                bar.setTag(R.id.adR, records[i].dayLabel);

                addView(bar);
                // Bars stand on the bottom edge and end one density unit short of the next bar to
                // leave a gap.
                bar.layout((int)barLeft, height - barHeight, (int)(barLeft + barWidth - getDensity()), height);
                if (animateBars) {
                    // Starts the bar one of its own heights below its final place and slides it up
                    // over 500 ms. fillAfter holds the end state, and the listener clears the
                    // animation when it finishes.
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

            // Runs for every day, visible or not, so the line has a point for each. The point's
            // height is the running total against the ceiling, e.g. 200 px in a 400 px view with
            // 10000 of 20000 steps.
            records[i].height = (int)(height * records[i].cumulative / ceiling);
            records[i].x = barLeft;
            barLeft += barWidth;

        }

        init();
    }


    /**
     * Recreates the three overlays after the bars, each hidden with alpha 0 until onTouchAt shows
     * it. They carry no R.id.Bs tag, so findBarAt skips them.
     */
    private void init()
    {
        removeView(scrubber);
        removeView(marker);

        /* Create the scrubber */
        scrubber = new RecordingScrubberView(getContext());
        scrubber.setTextColor(R.color.hM);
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
        // The marker is measured only here, capped at 20 by 20 px, and onTouchAt positions it from
        // these measured sizes.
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

    /**
     * Draws the children first and then the dashed line, so the line stays visible above the bars.
     */
    @Override protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        if (!showLine|| records == null) {
            return;
        }

        // Points are measured up from the view's bottom and raised by the bottom padding.
        float bottom = getPaddingBottom();
        linePath.reset();
        int index = -1;
        boolean needsMove = true;
        for (int i=0; i < records.length; i++) {
            // Records left of the view only move the pen to x = 0; the first on-screen record
            // moves it again, so no segment joins them.
            if (records[i].x < 0) {
                linePath.moveTo(0, getHeight() - records[i].height - bottom);
                index = i;
            } else {
                // The first on-screen record starts a new subpath.
                if (needsMove) {
                    linePath.moveTo(records[i].x, getHeight() - records[i].height - bottom);
                    needsMove = false;
                }

                // Stops before the first record past lineLimit. Example: x 0, 100, 200, 300 with
                // lineLimit 250 draw through 0, 100 and 200, then index 2 adds a flat segment from
                // 200 to 250 at that record's height.
                if (records[i].x > lineLimit) {
                    index = i - 1;
                    break;
                }
                linePath.lineTo(records[i].x, getHeight() - records[i].height - bottom);
                index = i;
            }
        }

        // The flat extension needs index above 0, so it is never added when only the first record
        // was reached.
        if (index > 0) {
            if (records[index].x < lineLimit) {
                linePath.lineTo(lineLimit, getHeight() - records[index].height - bottom);
            }
        }

        canvas.drawPath(linePath, dashPaint);

        // The limit holds for one draw only.
        lineLimit = 0;
    }

    /**
     * Walks the children from last added to first and returns the first tagged bar whose left edge
     * is at or left of x. Bars are added left to right, so this is the nearest bar starting at or
     * before x, or the last bar when x lies past them all. Returns null when x is left of the
     * first bar or there are no bars.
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

    /**
     * One day's data: its label, its steps, the running total through it, the bar's left x, and
     * the line point's height in pixels.
     */
    private class RecordingInfo {
        String dayLabel;
        double steps;
        double cumulative;
        float x;
        int height;
    }
}
