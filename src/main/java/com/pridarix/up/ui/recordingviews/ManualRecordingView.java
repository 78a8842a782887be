/*
 * Shows an inflated sleep graph layout and, while a touch is held, overlays a cursor over the
 * touched column, a time bubble and a small handle under it. setupDrawing inflates the layout
 * once. Each layoutContent, once a sleep session is set, removes every child, re-adds the layout
 * and calls init to create the three overlays hidden with alpha 0. onTouchAt finds the column
 * under the finger, positions and reveals the overlays and fills the bubble from
 * getOverlayDisplayTime; onTouchReleased hides them again. onTouchAt needs init to have run, so a
 * session and a layout pass must come first.
 */
package com.pridarix.up.ui.recordingviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.achievement.RecordingScrubberView;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.utils.TimeZoneUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.DateFormat;

/**
 * Shows scrubber on sleep graph.
 */
public class ManualRecordingView extends AbstractRecordingView {
    public ManualRecordingView(Context context) {
        super(context);
    }

    public ManualRecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManualRecordingView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    private static final String TAG = "armstrong.sleep.ManualRecordingView";

    /**
     * Inflated once in setupDrawing and re-added after every removeAllViews in layoutContent.
     */
    View layoutView;
    private SleepSession sleepSession;
    private RecordingScrubberView scrubber;
    private ImageView handle;
    private View cursorView;
    private boolean scrubberVisible = true;


    @Override
    protected void setupDrawing() {
        JBLog.debug(TAG, "PARAM:initView()");
        layoutView = WidgetUtil.inflateWithFont(getContext(), R.layout.hb, null);
        addView(layoutView);
    }

    @Override
    protected void layoutContent(int left, int top, int right, int bottom) {

        // Nothing is laid out until a session is set; removeAllViews drops the old overlays, and
        // init then adds fresh ones above the layout.
        if (sleepSession != null) {
            removeAllViews();
            addView(layoutView);
            layoutView.layout(left, top, right, bottom);
            init();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width shrinks by the horizontal padding, never below 0, keeping the parent's mode; the
        // height spec is passed through unchanged.
        int width = MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(widthMeasureSpec)
                - (getPaddingLeft() + getPaddingRight())), MeasureSpec.getMode(widthMeasureSpec));
        int height = heightMeasureSpec;
        layoutView.measure(width, height);
    }

    @Override
    public void onTouchReleased() {
        JBLog.debug(TAG, "onHideScrubber()");
        if (scrubber != null) {
            scrubber.setAlpha(0);
        }
        if (cursorView != null) {
            cursorView.setAlpha(0);
        }
        if (handle != null) {
            handle.setAlpha(0);
        }
    }


    public View findChildAt(float touchX) {
        View group = null;
        if (layoutView != null) {
            // Converts to this view's own x and compares with each child's x in the group's
            // coordinates; edges are inclusive, so a touch on a shared edge returns the left-hand
            // child, and no match gives null.
            int absX = (int) (touchX - getX());
            group = layoutView.findViewById(R.id.yE);
            // Requires the view with id yE to be a ViewGroup, or the cast throws.
            ViewGroup grp = (ViewGroup) group;
            int count = grp.getChildCount();

            for (int i = 0; i < count; i++) {
                View child = grp.getChildAt(i);
                if ((absX >= child.getX()) && (absX <= (child.getX() + child.getWidth()))) {
                    return child;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    @Override
    public void onTouchAt(float touchX, float touchY) {
        // Removes the left padding so the touch lines up with the content's columns.
        View clickedRect = findChildAt(touchX - getPaddingLeft());

        if (clickedRect != null) {
            // Adds the padding back to place the cursor in this view's coordinates.
            float left = clickedRect.getX() + getPaddingLeft();

            int width = clickedRect.getWidth();
            // The cursor covers the column's full width and the whole view height.
            cursorView.layout((int) left, 0, ((int) left) + width, getHeight());
            cursorView.setAlpha(1);

            long timeAt = getOverlayDisplayTime(touchX);
            DateFormat df = android.text.format.DateFormat.getTimeFormat(getContext());

            if (sleepSession != null && sleepSession.details != null) {
                scrubber.setSecondaryText(TimeZoneUtils.formatForTimezone(timeAt, df,
                        sleepSession.details.tz, false).toLowerCase());
            }

            scrubber.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));

            // Clamped to 0..width, e.g. a touch at 1200 in a 1000 px view becomes 1000.
            int midX = (int) Math.max(0, Math.min(touchX - getX(), getWidth()));
            int paddingX = (int) (10 * getDensity());
            // Keeps the bubble inside the view: at getX 0, width 1000, bubble 300 and padding 20,
            // midX is capped at 720.
            int clampedMidX = Math.max(0, Math.min(midX,
                    (int) getX() + getWidth() - scrubber.getMeasuredWidth() + paddingX));

            // The bubble starts one handle width plus padding left of the clamped point and
            // stretches to the right edge.
            scrubber.layout(clampedMidX - handle.getMeasuredWidth() - paddingX, 0, getWidth(),
                    scrubber.getMeasuredHeight());

            scrubber.invalidate();
            scrubber.setAlpha(1);

            // The handle is centred on midX just under the bubble, overlapping it by 2 px.
            handle.layout(midX - (handle.getMeasuredWidth() / 2), scrubber.getMeasuredHeight() - 2,
                    (midX + (handle.getMeasuredWidth() / 2)),
                    scrubber.getMeasuredHeight() + handle.getMeasuredHeight());

            handle.setAlpha(1);

        }
    }


    protected long getOverlayDisplayTime(float touchX) {
        long displayTime = 0;
        if (sleepSession != null && sleepSession.details != null) {
            long startTime = sleepSession.time_created;
            // Maps x linearly across the inner width onto 0..duration, then clamps. For an inner
            // width of 1000, a duration of 28800 and a touch 250px in, that gives 7200 past
            // time_created. Without details, 0 is returned.
            long unscaledTimestamp = (long) ((touchX - (getLeft() + getPaddingLeft())) * sleepSession.details.duration / (getWidth()
                    - getPaddingRight() - getPaddingLeft()));
            unscaledTimestamp = Math.min(Math.max(unscaledTimestamp, 0), sleepSession.details.duration);
            displayTime = startTime + unscaledTimestamp;

            JBLog.debug(TAG, "getOverlayDisplayTime() =" + displayTime);

        }
        return displayTime;
    }

    private void init() {
        // Removes the previous overlays before recreating them; removeView ignores views that are
        // not children.
        removeView(scrubber);
        removeView(handle);

        scrubber = new RecordingScrubberView(getContext());
        scrubber.setTextColor(R.color.gn);
        scrubber.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Measured up front, at most 800 by 200, so it already has a size before the first touch.
        scrubber.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        scrubber.requestLayout();

        addView(scrubber);
        scrubber.setAlpha(0);

        handle = new ImageView(getContext());
        handle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        handle.setBackgroundResource(R.drawable.aC);
        // At most 20 by 20; its measured width is used to position both the bubble and the handle.
        handle.measure(MeasureSpec.makeMeasureSpec(20, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(20, MeasureSpec.AT_MOST));
        addView(handle);
        handle.setAlpha(0);

        cursorView = new View(getContext());
        cursorView.setBackgroundColor(getResources().getColor(android.R.color.white));
        addView(cursorView);
        cursorView.setAlpha(0);
        cursorView.setBackgroundResource(R.drawable.Bt);
    }


    public void setSleepSession(SleepSession item) {
        JBLog.debug(TAG, "setSleepSession()");
        sleepSession = item;
        invalidateLayout();
    }

    public void setScrubberVisible(boolean visible) {
        scrubberVisible = visible;
    }
}
