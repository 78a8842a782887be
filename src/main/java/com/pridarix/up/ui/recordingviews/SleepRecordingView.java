/*
 * Draws a recorded sleep session as a row of coloured child views, one per sleep tick, each as
 * wide as that tick's share of the session duration, and adds overlays above them. setSleepSession
 * stores the session and its band type, and layoutContent rebuilds every child from that session
 * on each layout pass. The overlays are smart-alarm and first-non-depth-1 markers, sunrise and
 * sunset images, achievement icons, and touch-scrubbing views. onTouchAt finds the tick view under
 * the finger by the index tag set at layout time, then shows its depth label and start–end time in
 * a bubble. init exposes the per-depth band tops computed during the last layout.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.achievement.AchievementReviewActivity;
import com.pridarix.up.achievement.RecordingScrubberView;
import com.pridarix.up.datamodel.Achievement;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.datamodel.SleepTick;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.ui.SunriseSunsetView;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Tick views are tagged with their index into session.sleep_ticks under R.id.LY, and touch lookup
 * depends on that tag. Overlay children carry no such tag, so hit-testing skips them.
 */
public class SleepRecordingView extends AbstractRecordingView {
    private static final String TAG = "armstrong.sleep.SleepRecordingView";

    public SleepRecordingView(Context context) {
        super(context);
    }

    public SleepRecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SleepRecordingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The session being drawn. When it is null or has no ticks, layoutContent empties the view and
     * init returns null.
     */
    private SleepSession session;

    @Override
    protected void setupDrawing() {
    }

    /**
     * spitzBand is copied here rather than read from the session during layout, because
     * getDepthOffset and getDepthHeight both branch on it. invalidateLayout then has the children
     * rebuilt for the new session.
     */
    public void setSleepSession(SleepSession session) {
        JBLog.debug(TAG, "PARAM:setSleepSession");
        this.session = session;
        if (session != null && session.isSpitzBand()) {
            spitzBand = true;
        } else {
            spitzBand = false;
        }
        invalidateLayout();
    }

    /**
     * Achievement events to place along the timeline. When this is null, no achievement overlay is
     * added.
     */
    private ArrayList<UserEvent> userEvents;

    /**
     * Nothing is invalidated here, so new events only appear at the next layout pass, for example
     * after a later setSleepSession call.
     */
    public void setUserEvents(ArrayList<UserEvent> userEvents) {
        this.userEvents = userEvents;
    }

    /**
     * When true, each tick view slides up into place on every layout pass that rebuilds it.
     */
    private boolean animate = true;

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    /**
     * Rebuilds every child in z-order: tick views, then the smart-alarm overlay, then the
     * achievement overlay, then the scrubber views. The sunrise/sunset view is inserted at index
     * 0, which puts it beneath all of them.
     */
    @Override
    protected void layoutContent(int l, int t, int r, int b) {
        JBLog.debug(TAG, "PARAM:layoutRecordingView()");

        // With no session or no ticks, the children from the last layout are cleared.
        if (session == null || session.sleep_ticks == null) {
            removeAllViews();
            return;
        } else {
            JBLog.debug(TAG, "layoutRecordingView(): show regular sleep entry!");
        }
        // Children from the previous pass are dropped before anything is added, so repeated
        // layouts do not stack duplicate views.
        removeAllViews();

        int numTimes = session.sleep_ticks.length;
        if (numTimes == 0) {
            // no data
            return;
        }

        // These are the view's own bounds. Every time-to-x conversion below scales by this width,
        // with time measured from session.time_created.
        int width = r - l;
        int height = b - t;
        int numBuckets = 4;
        // Session duration, used as the denominator for every x position. Example: with width 1000
        // and duration 28800, a tick 3600 after the previous one gets 3600*1000/28800 = 125 px.
        float totalTime = session.details.duration;
        float initialLeftPadding = getPaddingLeft();
        float left = initialLeftPadding;
        float right;
        int padding = (int) getResources().getDimension(R.dimen.eT);
        // The content height below the top padding and the extra dimen padding is split into four
        // buckets. Example: height 400, paddingTop 20, padding 20 gives (400-20-20)/4 = 90.
        int bucketHeight = (height - getPaddingTop() - padding) / numBuckets;

        SleepTick prevTick = session.sleep_ticks[0];
        SleepTick currentTick;

        // Sessions that are not stp-style are drawn as bars rising from the bottom, with height
        // proportional to depth. Stp sessions are drawn as fixed horizontal bands, as worked out
        // below.
        boolean stpSleep = session.isStpSleep();

        // height of the area below the top bucket in which the depth bands are placed
        int depthAreaHeight = height - getPaddingTop() - padding - bucketHeight;

        // Records the top y of each band for init(). The spitz layout fills indexes 1 and 2
        // (depths 2 and 3). The other layout fills 0, 1 and 2 (depths 4, 2 and 5). Unfilled slots
        // stay 0. Example with depthAreaHeight 270: depth 2 in the non-spitz layout sits at
        // (int)(270*0.4) + 20 + 20 + 90 = 238.
        if (spitzBand) {
            depthPositions = new int[3];
            depthPositions[1] = getDepthOffset(2, depthAreaHeight) + getPaddingTop() + padding + bucketHeight;
            depthPositions[2] = getDepthOffset(3, depthAreaHeight) + getPaddingTop() + padding + bucketHeight;
        } else {
            depthPositions = new int[4];
            depthPositions[0] = getDepthOffset(4, depthAreaHeight) + getPaddingTop() + padding + bucketHeight;
            depthPositions[1] = getDepthOffset(2, depthAreaHeight) + getPaddingTop() + padding + bucketHeight;
            depthPositions[2] = getDepthOffset(5, depthAreaHeight) + getPaddingTop() + padding + bucketHeight;
        }

        // prevTick is the tick drawn in this iteration. currentTick is the next one, and only its
        // time is used here, to find where this tick's column ends.
        for (int i = 0; i < numTimes; i++) {

            // Each tick view is tagged with its index i. getChildAtX, getTimeAt, getEndTimeAt and
            // onTouchAt use that index to find the tick back from a touch x.
            View view = new View(getContext());

            // set width of the element
            if (i + 1 < numTimes) {
                currentTick = session.sleep_ticks[i + 1];
                // The width is the time until the next tick scaled to the view width. The float
                // cast keeps sub-pixel positions, and these are carried in left so rounding does
                // not pile up across ticks.
                right = left + (float) (currentTick.time - prevTick.time) * width / totalTime;
            } else {
                currentTick = null;
                // The last tick has no following time, so it stretches to x = width +
                // initialLeftPadding: the view width shifted by the left padding.
                right = left + (width - left + initialLeftPadding);
            }

            // set color for the element
            view.setBackgroundColor(getDepthColor(prevTick.depth));

            // add index to ticks
            view.setTag(R.id.LY, i);

            addView(view);

            int depthHeight = 0;

            // set init position of the element
            if (!stpSleep) {
                // Bars grow up from the bottom by depth * bucketHeight. Example: bucketHeight 90
                // and height 400 give depth 1 a top of 310 and depth 4 a top of 40.
                view.layout((int) left, (int) ((float) height - prevTick.depth * bucketHeight), (int) right, height);
            } else {
                if (spitzBand) {
                    // In the spitz stp layout, a band sits at the depth's offset inside the depth
                    // area. A filler in colour gm runs from the bottom of the band down to the
                    // bottom of the view.
                    int top = getDepthOffset(prevTick.depth, depthAreaHeight) + getPaddingTop() + padding
                            + bucketHeight;
                    depthHeight = getDepthHeight(prevTick.depth, depthAreaHeight);
                    view.layout((int) left, top, (int) right, top + depthHeight);
                    View filler = new View(getContext());
                    filler.setBackgroundColor(getResources().getColor(R.color.gm));
                    addView(filler);

                    filler.layout((int) left, top + depthHeight, (int) right, height);
                } else {
                    // In the non-spitz stp layout, depth 3 is drawn as two drawable bands placed
                    // at the depth-4 and depth-5 positions. A filler in gm starts under the upper
                    // band and runs to the bottom.
                    if (prevTick.depth == 3) {
                        View upperBand = new View(getContext());
                        View lowerBand = new View(getContext());

                        upperBand.setBackgroundResource(R.drawable.Cn);
                        lowerBand.setBackgroundResource(R.drawable.Cn);
                        addView(upperBand);
                        addView(lowerBand);

                        // The upper band uses getDepthHeight(4) and the lower band uses
                        // getDepthHeight(5). Both are 30% of the depth area.
                        int top = getDepthOffset(4, depthAreaHeight) + getPaddingTop() + padding + bucketHeight;
                        depthHeight = getDepthHeight(4, depthAreaHeight);
                        upperBand.layout((int) left, top, (int) right, top + depthHeight);

                        int lowerTop = getDepthOffset(5, depthAreaHeight) + getPaddingTop() + padding + bucketHeight;
                        lowerBand.layout((int) left, lowerTop, (int) right, getDepthHeight(5, depthAreaHeight) + lowerTop);

                        View filler = new View(getContext());
                        filler.setBackgroundColor(getResources().getColor(R.color.gm));
                        addView(filler);
                        filler.layout((int) left, top + depthHeight, (int) right, height);
                    } else {
                        int top = getDepthOffset(prevTick.depth, depthAreaHeight) + getPaddingTop() + padding
                                + bucketHeight;
                        depthHeight = getDepthHeight(prevTick.depth, depthAreaHeight);
                        view.layout((int) left, top, (int) right, top + depthHeight);
                        View filler = new View(getContext());
                        filler.setBackgroundColor(getResources().getColor(R.color.gm));
                        addView(filler);

                        filler.layout((int) left, top + depthHeight, (int) right, height);
                    }
                }
            }

            // The next tick starts exactly where this one ended, so the columns tile the width
            // with no gaps.
            left = right;

            // perform animation
            if (animate) {
                final View tickView = view;
                // Each tick view moves from one full view height below its slot (toY delta 1
                // relative to itself) up to its laid-out position over 500 ms.
                TranslateAnimation anim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1,
                        Animation.RELATIVE_TO_SELF, 0);

                anim.setDuration(500);
                // fillAfter keeps the end position while the animation finishes. The listener then
                // clears the animation from the view, so later layouts are not affected by it.
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        tickView.setAnimation(null);
                    }
                });
                tickView.startAnimation(anim);
            }

            // Moves on to the next tick. On the last pass this becomes null, but the loop ends
            // before it is read.
            prevTick = currentTick;
        }

        // The overlay is created if any of the four times is set. The alarm and asleep markers are
        // only positioned when their own time is positive, and sunrise/sunset alone just create an
        // empty overlay.
        if ((session.details.smart_alarm_fire > 0) ||
                (session.details.asleep_time > 0) ||
                (session.details.sunrise > 0) ||
                (session.details.sunset > 0)) {
            SmartAlarmView smartAlarm = new SmartAlarmView(getContext());
            smartAlarm.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            smartAlarm.setPadding(0, 0, 0, 0);

            if (session.details.smart_alarm_fire > 0) {
                // x of the alarm is its offset from session start scaled to width. Example: an
                // alarm 27000 after start in a 28800 session on width 1000 gives 937.5.
                float smartAlarmX = (session.details.smart_alarm_fire - session.time_created) * width / totalTime;

                smartAlarm.setAlarmX(smartAlarmX);
                smartAlarm.setSmartAlarmTime(session.details.smart_alarm_fire, session.details.tz);
            }

            if (session.details.asleep_time > 0) {

                // Uses the time of the first tick whose depth is not 1. If every tick has depth 1,
                // the result is 0 and the stored asleep_time is used instead.
                long time = getFirstAwakeTime();

                if (time == 0) { // no sleeping tick found; use asleep time
                    time = session.details.asleep_time;
                }

                float asleepTimeX = (float) (time - session.time_created) * width / totalTime;

                smartAlarm.showAsleepLabel();
                smartAlarm.setAsleepX(asleepTimeX);
            }

            // The overlay is measured against the full view size and then placed 2 * padding below
            // the top t it was given, spanning the content width from the left padding.
            addView(smartAlarm);

            int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            smartAlarm.measure(widthSpec, heightSpec);
            smartAlarm.layout(getPaddingLeft(), t + padding*2, getPaddingLeft() + width, height);
        }

        // put in the sunrise and sunset images
        SunriseSunsetView sunriseSunsetView = new SunriseSunsetView(getContext());
        sunriseSunsetView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sunriseSunsetView.setPadding(0, 0, 0, 0);

        long sunriseTime = session.details.sunrise;
        long sunsetTime = session.details.sunset;
        long sessionStart = session.time_created;
        long sessionEnd = session.time_completed;

        // A marker is only placed when the time falls strictly inside the session. Otherwise its x
        // is never set on the sunrise/sunset view.
        if (sunriseTime > 0 && sunriseTime > sessionStart && sunriseTime < sessionEnd) {
            float sunriseX = (session.details.sunrise - session.time_created) * width / session.details.duration;

            sunriseSunsetView.setSunriseX(sunriseX);
        }

        if (sunsetTime > 0 && sunsetTime > sessionStart && sunsetTime < sessionEnd) {
            float sunsetX = (session.details.sunset - session.time_created) * width / session.details.duration;
            sunriseSunsetView.setSunsetX(sunsetX);
        }

        // Index 0 puts the sun images behind the tick views, which were added earlier.
        addView(sunriseSunsetView, 0);

        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        sunriseSunsetView.measure(widthSpec, heightSpec);
        sunriseSunsetView.layout(getPaddingLeft(), 0, getPaddingLeft() + width, height);
        sunriseSunsetView.setSunriseImage(R.drawable.ob);
        sunriseSunsetView.setSunsetImage(R.drawable.oe);
        // Both images are set after layout. Whether a marker shows depends on which x values were
        // set above.
        sunriseSunsetView.setLineHighlighted(true);
        // put in the notable achievements
        if (userEvents != null) {
            // add in the notable achievements view
            AchievementTimeSummaryView view = new AchievementTimeSummaryView(getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.setPadding(0, 0, 0, 0);
            // Achievements are limited to this session's start and completion times.
            view.populate(userEvents, session.time_created, session.time_completed);
            view.setClickListener(new AchievementTimeSummaryView.OnAchievementClickListener() {
                @Override
                public void onAchievementClick(View view, Achievement achievement) {
                    // Opening the review screen needs the achievement's xid and sub_type. A null
                    // achievement is ignored.
                    if (achievement != null && achievement != null) {
                        AchievementReviewActivity.startFromContextWithSubType(getContext(), achievement.xid, achievement.sub_type);
                    }
                }
            });
            addView(view);

            widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            view.measure(widthSpec, heightSpec);
            view.layout(getPaddingLeft(), 0, getPaddingLeft() + width, height);
        }

        // The scrubber views are added last so they draw above every other child.
        addScrubberViews();
    }

    /**
     * Returns the band tops from the last layout, or null when there is no session or no ticks.
     * With a session that has an empty tick array, it returns whatever the previous layout left.
     */
    public int[] init() {

        if (session == null || session.sleep_ticks == null) {
            return null;
        }
        else {
            return depthPositions;
        }
    }


    /**
     * Gives a band's top as a fraction of the depth area h. Spitz: depth 2 at 10%, depth 3 at 55%.
     * Other: depth 4 at 10%, 2 at 40%, 5 at 70%. Any other depth returns 0, which is the top of
     * the area.
     */
    private int getDepthOffset(int depth, int h) {
        if (spitzBand) {
            switch (depth) {
            case 2:
                return (int)(h * 0.1f);
            case 3:
                return (int)(h * 0.55f);
            }
        } else {
            switch (depth) {
                case 2:
                    return (int)(h * 0.4f);
                case 4:
                    return (int)(h * 0.1f);
                case 5:
                    return (int)(h * 0.7f);
            }
        }
        return 0;
    }

    /**
     * Gives a band's height as a fraction of h. Depth 1 gets 10%. Spitz depths 2–3 get 45%, and
     * the others' depths 2–5 get 30%. Anything else gives 0, which makes a zero-height band that
     * only its filler covers.
     */
    private int getDepthHeight(int depth, int h) {
        if (spitzBand) {
            switch (depth) {
            case 1:
                return (int)(h * 0.1f);
            case 2:
            case 3:
                return (int)(h * 0.45f);
            }
        } else {
            switch (depth) {
            case 1:
                return (int)(h * 0.1f);
            case 2:
            case 3:
            case 4:
            case 5:
                return (int)(h * 0.3f);
            }
        }
        return 0;
    }

    /**
     * True when the session reported isSpitzBand, and false when there is no session.
     */
    private boolean spitzBand;
    /**
     * Filled during layoutContent and read back through init().
     */
    private int[] depthPositions;

    /**
     * Creates the bubble, pointer and column highlight. All three start fully transparent and are
     * only revealed by onTouchAt.
     */
    private void addScrubberViews() {
        // A previous scrubber and pointer are detached before new ones are created, so they do not
        // accumulate.
        removeView(scrubber);
        removeView(pointer);
        scrubber = new RecordingScrubberView(getContext());
        scrubber.setTextColor(R.color.gn);
        scrubber.setTextSize(11);
        scrubber.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Measured with loose limits here and measured again in onTouchAt once its text is known.
        scrubber.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        scrubber.setPrimaryText("");
        addView(scrubber);
        scrubber.setAlpha(0.0f);

        pointer = new ImageView(getContext());
        pointer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pointer.setBackgroundResource(R.drawable.aC);
        pointer.measure(MeasureSpec.makeMeasureSpec(20, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(20, MeasureSpec.AT_MOST));
        addView(pointer);
        pointer.setAlpha(0.0f);

        highlight = new View(getContext());
        highlight.setBackgroundColor(getResources().getColor(android.R.color.white));
        addView(highlight);
        highlight.setAlpha(0.0f);

        // This drawable replaces the white colour set on the highlight just above it.
        highlight.setBackgroundResource(R.drawable.Bt);
    }

    private RecordingScrubberView scrubber;
    private ImageView pointer;
    private View highlight;

    /**
     * Fades all three scrubbing views out over 150 ms. They stay attached, so the next touch can
     * show them again at once.
     */
    @Override
    public void onTouchReleased() {
        if (scrubber != null) {
            scrubber.animate().alpha(0).setDuration(150);
        }

        if (highlight != null) {
            highlight.animate().alpha(0).setDuration(150);
        }

        if (pointer != null) {
            pointer.animate().alpha(0).setDuration(150);
        }
    }

    /**
     * Does nothing until addScrubberViews has run, and does nothing when x is over no tick view.
     */
    @Override
    public void onTouchAt(float x, float y) {
        if (scrubber == null || highlight == null || pointer == null) {
            return;
        }

        JBLog.debug(TAG, "PARAM:onScrubberMoved()");

        View view = getChildAtX(x);
        if (view != null) {
            Integer i = (Integer)view.getTag(R.id.LY);

            if (i == null) {
                return;
            }

            // The highlight spans the touched tick's column over the full view height.
            float startX = view.getX();
            int endX = (int) startX + view.getWidth();

            highlight.layout((int) startX, 0, endX, getHeight());
            highlight.setAlpha(1.0f);

            scrubber.setPrimaryText(getDepthLabel(i));

            // The start time is shown without am/pm and the end time with it. Both are lowercased,
            // so they read like "1:05–2:30am" in the R.string.mF format.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm");
            SimpleDateFormat simpleDateFormatWithAmPm = new SimpleDateFormat("h:mmaa");

            String startStr = TimeZoneUtils.formatForTimezone(getTimeAt(x), simpleDateFormat, session.details.tz, false).toLowerCase();
            String endStr = TimeZoneUtils.formatForTimezone(getEndTimeAt(x), simpleDateFormatWithAmPm, session.details.tz, false).toLowerCase();

            scrubber.setSecondaryText(getResources().getString(R.string.mF,startStr, endStr));

            scrubber.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));

            // The pointer x is clamped to the view so it stays on screen when the finger moves
            // past an edge.
            int pointerX = (int)Math.max(0, Math.min(x, getWidth()));

            // The bubble follows the pointer but stops at width − bubble width + 10dp. Example:
            // width 1000, bubble 300, density 2 gives a maximum of 720, so x = 900 yields 720.
            int scrubberLeft = Math.max(0, Math.min(pointerX, getWidth() - scrubber.getMeasuredWidth() + (int)(getDensity() * 10f)));

            // The bubble is shifted left by the pointer width plus 10dp and stretched to the right
            // edge. Continuing the example with a 20 px pointer, it starts at 720 − 20 − 20 = 680.
            scrubber.layout(scrubberLeft - pointer.getMeasuredWidth() - (int)(getDensity() * 10f), 0, getWidth(), scrubber.getMeasuredHeight());
            scrubber.setAlpha(1.0f);

            // The pointer is centred on pointerX and placed 2 px up into the bubble's bottom edge,
            // so the two appear joined.
            pointer.layout(pointerX - (pointer.getMeasuredWidth()/2),
                    scrubber.getMeasuredHeight() - 2,
                    pointerX + (pointer.getMeasuredWidth()/2),
                    scrubber.getMeasuredHeight() + pointer.getMeasuredHeight());
            pointer.setAlpha(1.0f);
        }
    }

    /**
     * Maps a tick's depth (1–5) to its label string. Any other depth gives null.
     */
    private String getDepthLabel(Integer i) {
        String label = null;
        if (i != null) {

            SleepTick tick = session.sleep_ticks[i];
            if (tick != null) {
                switch (tick.depth) {
                    case 1:
                        label = getContext().getString(R.string.mB);
                        break;
                    case 2:
                        label = getContext().getString(R.string.mA);
                        break;
                    case 3:
                        label = getContext().getString(R.string.lV);
                        break;
                    case 4:
                        label = getContext().getString(R.string.lP);
                        break;
                    case 5:
                        label = getContext().getString(R.string.lR);
                        break;
                }
            }
        }
        return label;
    }

    /**
     * Scans ticks in order and returns the time of the first one whose depth is not 1. It returns
     * 0 when there are no ticks or all of them are depth 1.
     */
    private long getFirstAwakeTime() {
        long time = 0;
        int len = session.sleep_ticks.length;
        for (int i = 0; i < len; i++) {
            if (session.sleep_ticks[i].depth != 1) {
                time = session.sleep_ticks[i].time;
                break;
            }
        }
        return time;
    }

    /**
     * Depths 3 and 5 share colour gn. Depths outside 1–5 fall back to opaque magenta.
     */
    private int getDepthColor(int depth) {
        int color = 0xffff00ff;
        switch (depth) {
            case 1:
                color = getResources().getColor(R.color.gl);
                break;
            case 2:
                color = getResources().getColor(R.color.go);
                break;
            case 3:
                color = getResources().getColor(R.color.gn);
                break;
            case 4:
                color = getResources().getColor(R.color.gp);
                break;
            case 5:
                color = getResources().getColor(R.color.gn);
                break;
        }
        return color;
    }

    /**
     * Returns the first tagged child whose horizontal span contains x, ends included. Where two
     * adjacent ticks share a boundary pixel, the earlier tick wins because children are searched
     * in order.
     */
    public View getChildAtX(float x) {
        int child_x = (int)x;
        int count = getChildCount();
        for (int position = 0; position < count; position++) {
            View view = getChildAt(position);
            if (view.getTag(R.id.LY) != null &&
                child_x >= view.getX() &&
                child_x <= view.getX() + view.getWidth())
            {
                return view;
            }
        }
        return null;
    }

    /**
     * Start time of the tick under x, or 0 when there is no session or no tick view there.
     */
    protected long getTimeAt(float x) {
        if (session == null) {
            return 0;
        }
        View view = getChildAtX(x);
        if (view == null) {
            return 0;
        }
        Integer i = (Integer)view.getTag(R.id.LY);
        if (i == null) {
            return 0;
        }

        SleepTick tick = session.sleep_ticks[i];
        if (tick == null) {
            return 0;
        }
        return tick.time;
    }

    /**
     * End time of the tick under x: the next tick's time, or the session's completion time for the
     * last tick. This matches how the column widths were laid out.
     */
    private long getEndTimeAt(float x) {
        if (session == null) {
            return 0;
        }

        View view = getChildAtX(x);
        if (view == null) {
            return 0;
        }

        Integer i = (Integer)view.getTag(R.id.LY);
        if (i == null) {
            return 0;
        }

        if (i + 1 < session.sleep_ticks.length) {
            SleepTick tick = session.sleep_ticks[i + 1];
            if (tick == null) {
                return 0;
            }
            return tick.time;
        } else {
            return session.time_completed;
        }
    }

    /**
     * Overlay that draws the smart-alarm label and the asleep dot, each with a dashed vertical
     * line running down to the bottom of the overlay at its x position.
     */
    private class SmartAlarmView extends ViewGroup {

        private Paint dashPaint;
        private Paint linePaint;

        /**
         * One path is reused for both lines and reset before each of them.
         */
        private Path alarmPath = new Path();


        float startX;
        float endX;

        /**
         * These x positions are relative to this overlay. They are computed from the parent's
         * width and session start.
         */
        float alarmX = 0;
        float asleepX = 0;

        LinearLayout alarmLabel;
        LinearLayout asleepLabel;

        public SmartAlarmView(Context context) {
            super(context);
            // Child clipping is off so labels positioned left of 0 or past the right edge can
            // still draw. willNotDraw is false so onDraw runs for this ViewGroup.
            setClipToPadding(false);
            setWillNotDraw(false);
            setClipChildren(false);

            alarmLabel = new LinearLayout(getContext());
            alarmLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            alarmLabel.setGravity(Gravity.RIGHT);

            TextView alarmText = new TextView(getContext());
            alarmText.setTextColor(Color.WHITE);
            alarmText.setId(R.id.MC);
            alarmText.setText("4:30am");
            alarmText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fq));
            alarmText.setPadding((int)(5 * SleepRecordingView.this.getDensity()), 0, (int)(5 * SleepRecordingView.this.getDensity()), 0);
            alarmLabel.addView(alarmText);

            ImageView alarmDot = new ImageView(getContext());
            alarmDot.setImageResource(R.drawable.Bb);
            alarmDot.setId(R.id.MB);
            alarmLabel.addView(alarmDot);

            // Both labels start invisible. setSmartAlarmTime and showAsleepLabel reveal them, and
            // onDraw only draws lines for visible labels.
            alarmLabel.setVisibility(INVISIBLE);

            addView(alarmLabel);

            asleepLabel = new LinearLayout(getContext());
            asleepLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            asleepLabel.setGravity(Gravity.CENTER_VERTICAL);

            ImageView asleepDot = new ImageView(getContext());
            asleepDot.setImageResource(R.drawable.Bd);
            asleepDot.setId(R.id.LC);
            asleepLabel.addView(asleepDot);

            asleepLabel.setVisibility(INVISIBLE);

            addView(asleepLabel);

            dashPaint = new Paint();
            dashPaint.setStyle(Paint.Style.STROKE);
            dashPaint.setStrokeWidth(1f * SleepRecordingView.this.getDensity());
            dashPaint.setPathEffect(new DashPathEffect(new float[]{15, 5}, 0));
            dashPaint.setColor(Color.WHITE);

            linePaint = new Paint();
            linePaint.setStrokeWidth(1f * SleepRecordingView.this.getDensity());
            linePaint.setColor(Color.rgb(36, 36, 96));

            WidgetUtil.applyDefaultTypeface(getContext(), this);
        }

        /**
         * Formats the alarm with the device's time format in the session's time zone, then makes
         * the alarm label visible.
         */
        public void setSmartAlarmTime(long smartAlarmTime, String tz) {
            JBLog.debug(TAG, "setSmartAlarmTime, time =" + smartAlarmTime + ",timeZone = " + tz);

            TextView alarmText = (TextView)alarmLabel.findViewById(R.id.MC);
            java.text.DateFormat df =  DateFormat.getTimeFormat(getContext());
            alarmText.setText(TimeZoneUtils.formatForTimezone(smartAlarmTime, df, tz));
            alarmLabel.setVisibility(VISIBLE);
        }

        public void setAlarmX(float alarmX) {
            this.alarmX = alarmX;
        }
        public void showAsleepLabel() {
            asleepLabel.setVisibility(VISIBLE);
        }

        public void setStartX(float startX) {
            this.startX = startX;
        }

        public void setAsleepTime(long asleepTime, String tz){
        }

        public void setEndX(float endX) {
            this.endX = endX;
        }

        public void setSunsetTime(long time, String tz) {

        }

        public void setAsleepX(float asleepX) {
            this.asleepX = asleepX;
        }

        /**
         * Both labels are placed so their dot is centred on the marker x. The alarm label is
         * right-aligned, so it ends half a dot past alarmX. The asleep label starts half a dot
         * before asleepX.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {


            // Example: label width 600 and dot width 20 at alarmX 900 give a left of 900 − 600 +
            // 10 = 310.
            int left = (int)alarmX - alarmLabel.getMeasuredWidth() + ((alarmLabel.findViewById(R.id.MB)).getMeasuredWidth()/2);

            alarmLabel.layout(left, 0, left + alarmLabel.getMeasuredWidth(), alarmLabel.getMeasuredHeight());

            left  = (int)asleepX - ((asleepLabel.findViewById(R.id.LC)).getMeasuredWidth()/2);
            asleepLabel.layout(left, 0, left + asleepLabel.getMeasuredWidth(), asleepLabel.getMeasuredHeight());
        }

        /**
         * Each label is measured at an exact 600 px width, and onLayout's offsets depend on that
         * width. The height spec is passed through unchanged.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int widthSpec = MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY);
            alarmLabel.measure(widthSpec, heightMeasureSpec);
            asleepLabel.measure(widthSpec, heightMeasureSpec);
        }

        /**
         * Each dashed line starts at the bottom of its label and runs to the bottom of this
         * overlay, so it does not cross the label.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (asleepLabel.getVisibility() == VISIBLE) {

                alarmPath.reset();

                alarmPath.moveTo(asleepX, asleepLabel.getHeight());
                alarmPath.lineTo(asleepX, getHeight());

                canvas.drawPath(alarmPath, dashPaint);
            }

            if (alarmLabel.getVisibility() == VISIBLE) {

                alarmPath.reset();

                alarmPath.moveTo(alarmX, alarmLabel.getHeight());
                alarmPath.lineTo(alarmX, getHeight());

                canvas.drawPath(alarmPath, dashPaint);
            }
        }
    }
}
