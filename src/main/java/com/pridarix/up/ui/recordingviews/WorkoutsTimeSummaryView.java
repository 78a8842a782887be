/*
 * Draws one icon per non-background workout along a horizontal time axis and reports taps on them.
 * populate sorts the events by creation time, rebuilds the child ImageViews with each Workout
 * stored as the view tag, and requests layout; onLayout reads each tag back and places the icon at
 * the workout's midpoint within the rangeStart to rangeEnd span. The shared click handler forwards
 * the tagged Workout to the listener, if one is set.
 */
package com.pridarix.up.ui.recordingviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.utils.ActivityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WorkoutsTimeSummaryView extends LinearLayout {
    private ArrayList<UserEvent> events;

    private long rangeStart = 0;
    private long rangeEnd = 0;

    private OnWorkoutClickListener clickListener = null;

    /**
     * One handler serves every icon and recovers the workout from the clicked view's tag, so that
     * tag must stay a Workout.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(WorkoutsTimeSummaryView.this.clickListener != null) {
                WorkoutsTimeSummaryView.this.clickListener.onWorkoutClick(WorkoutsTimeSummaryView.this, (Workout) view.getTag());
            }
        }
    };

    public WorkoutsTimeSummaryView(Context context) {
        super(context);

        this.configure();
    }

    public WorkoutsTimeSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.configure();
    }

    public WorkoutsTimeSummaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.configure();
    }

    private void configure() {
        // Icons near the edges may extend into the padding, so clipping to padding is turned off.
        this.setClipToPadding(false);
    }

    public void setOnWorkoutClickListener(OnWorkoutClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int noOfChildren = this.getChildCount();

        float timeRange = (rangeEnd - rangeStart);
        float width = (right - left) - this.getPaddingLeft() - this.getPaddingRight();

        for(int i = 0; i < noOfChildren; i++) {
            ImageView imageView = (ImageView) this.getChildAt(i);

            int iconWidth = imageView.getMeasuredWidth();
            int iconHeight = imageView.getMeasuredHeight();

            Workout workout = (Workout) imageView.getTag();
            // Midpoint of the workout, e.g. created at 1000 and completed at 3000 gives 2000.
            long workoutTime = workout.time_created + ((workout.time_completed - workout.time_created) / 2);

            // Maps the time linearly onto the content width and centers the icon on it, then
            // clamps the left edge between 0 and the point where the icon's center meets the right
            // content edge. E.g. range 0 to 1000, width 500, left padding 10, icon 40 wide, time
            // 500 gives 250 + 10 - 20 = 240.
            float x = Math.min(Math.max((((int) (workoutTime - rangeStart)) * width) / timeRange + this.getPaddingLeft() - (iconWidth / 2), 0), width - (iconWidth / 2) + this.getPaddingLeft());

            // Coordinates are relative to this view, so each icon sits on its bottom edge.
            imageView.layout((int) x, bottom - top - iconHeight, (int) x + iconWidth, bottom - top);
        }
    }

    public void populate(ArrayList<UserEvent> events, long rangeStart, long rangeEnd) {
        this.events = events;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;

        // Sorts the caller's list in place, since this.events is that same list.
        Collections.sort(this.events, new Comparator() {
            @Override
            public int compare(Object o, Object o2) {
                return compareCreationTimes((UserEvent)o, (UserEvent)o2);
            }

            public int compareCreationTimes(UserEvent o, UserEvent o2) {
                return o.time_created < o2.time_created ? -1 : (o.time_created == o2.time_created ? 0 : 1);
            }
        });

        this.removeAllViews();

        for(int i = 0; i < this.events.size(); i++) {
            // Each event is cast to Workout, so the list must hold only workouts or a
            // ClassCastException is thrown.
            Workout workout = (Workout) this.events.get(i);

            if(!workout.background) {
                ImageView newView = new ImageView(this.getContext());
                newView.setImageResource(ActivityUtil.getSubTypeMapIconRes(workout.sub_type));
                newView.setTag(workout);
                newView.setOnClickListener(this.itemClickListener);

                this.addView(newView);
            }
        }

        this.requestLayout();
    }

    public static interface OnWorkoutClickListener {
        public void onWorkoutClick(View view, Workout workout);
    }
}
