/*
 * Displays one workout as a timeline item whose width grows with the workout's duration, holding a
 * recording view of its bars, a popup events view and a footer. setListViewItem binds the workout
 * and its row. After that the list view asks it for the time under a screen position, the bar
 * offsets there and the marker position, all measured from this view's left edge, and receives its
 * footer clicks.
 */
package com.pridarix.up.lifeline;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.Workout;
import com.pridarix.up.ui.listviewitem.ListViewItem;
import com.pridarix.up.ui.recordingviews.WorkoutRecordingView;
import com.pridarix.up.utils.TimeZoneUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class LifelineMoveItemView extends AbstractLifelineItemView {

    private static final String LOG_TAG = "armstrong.lifeline.LifelineMoveItemView";

    private WorkoutRecordingView recordingView;

    private LifelinePopupEventsView popupEventsView;

    private LifelineFooterView footerView;

    private View titleView;

    private Workout workout;

    private LifelineListItem listItem;

    public LifelineMoveItemView(Context context) {
        super(context);

        inflate(getContext(), R.layout.ce, this);
        this.recordingView = (WorkoutRecordingView) this.findViewById(R.id.sX);
        this.popupEventsView = (LifelinePopupEventsView) this.findViewById(R.id.sY);
        this.footerView = (LifelineFooterView) this.findViewById(R.id.sU);
        this.titleView = this.findViewById(R.id.ta);
    }

    private int initView() {
        LifelineUtils utils = LifelineUtils.getInstance();
        // Pixels per minute times the minutes from creation to completion, at least one minute; a
        // 600-second workout at 12 pixels per minute is 120 px wide.
        float minutes = Math.max(1, (this.workout.time_completed - this.workout.time_created) / 60);
        return (int) (utils.getPixelsPerMinute() * minutes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The item takes four fifths of the height the list offers.
        height = (4 * height) / 5;
        super.onMeasure(MeasureSpec.makeMeasureSpec(this.initView(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        TextView titleView = (TextView) this.findViewById(R.id.ta);
        // A title that wraps past one line is cleared, and the view is measured again with the
        // empty title.
        if (titleView.getLineCount() > 1) {
            titleView.setText("");
            super
                    .onMeasure(MeasureSpec.makeMeasureSpec(this.initView(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void setListViewItem(ListViewItem item) {
        this.listItem = (LifelineListItem) item;
        this.workout = (Workout) item.getData();

        // Builds the start of the workout's first day in the workout's own time zone.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(workout.details.tz));
        c.setTimeInMillis(workout.time_created * 1000L);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.setTimeZone(TimeZone.getTimeZone(workout.details.tz));
        //A workout starting at midnight gets a day label instead of a time
        if (c.getTimeInMillis() / 1000 == workout.time_created) {
            this.setLabel(LifelineUtils.getInstance().formatDayOrDate(workout.time_created, workout.details.tz, false,
                    true));
        } else {
            // Any other start shows the clock time in the device's time format and the workout's
            // zone.
            this
                    .setLabel(TimeZoneUtils.formatForTimezone(workout.time_created,
                            DateFormat.getTimeFormat(this.getContext()), workout.details.tz));
        }

        this.recordingView.setShowDetails(true);
        this.recordingView.setWorkout(workout);
        this.recordingView.setMaxValue(workout.goals.steps());

        // The mood, achievement and pledge lists may be null when the row has none.
        this.popupEventsView.setData(workout, ((LifelineListItem) item).getMoods(),
                ((LifelineListItem) item).getAchievements(), ((LifelineListItem) item).getPledges());
        this.footerView.setItem((LifelineListItem) item);
    }

    @Override
    public void refresh() {
        // Resyncs the footer to the row's expanded events, which the list view sets to null before
        // calling this on a row whose popup was closed.
        this.footerView.updateSelection(this.listItem.getExpandedEvents(), false);
    }

    @Override
    public long getTimeAt(int screenPos) {
        // Maps the position linearly onto the workout's span: with width 200, a 600-second workout
        // starting at 1000 and a position 50 px past the left edge, 600 * 50 / 200 = 150 gives
        // 1150; positions left of the view clamp to the start.
        int deltaPos = screenPos - this.getLeft();
        int deltaTime = (int) ((this.workout.time_completed - this.workout.time_created) * deltaPos / this
                .getWidth());
        deltaTime = Math.max(deltaTime, 0);
        return workout.time_created + deltaTime;
    }

    @Override
    public String formatTime(long time) {
        // Returns the workout's time-zone id, or the device default id when no workout is bound.
        return this.workout != null ? workout.details.tz : TimeZone.getDefault().getID();
    }

    @Override
    public int getViewType() {
        // Returns the title's current height, which the list passes to the overlay beside the bar
        // offsets.
        int offset = 0;
        offset += this.titleView.getHeight();
        return offset;
    }

    @Override
    public int getRowSpan() {
        // X of the steps-goal bar relative to this view, or 0 when it would fall past the right
        // edge, which makes the list skip the marker.
        int px = recordingView.snapToBarX(this.workout.goals.steps());
        
        if (this.getLeft() + px > this.getRight())
        	px = 0;
        
        return px;
    }

    @Override
    public int[] getOffsets(int screenPos) {
        int xPos = screenPos - this.getLeft();
        int offsets[] = this.recordingView.getBarAt(xPos);
        // The second bar offset is moved down by the title's height.
        offsets[1] += this.titleView.getHeight();
        return offsets;
    }

    @Override
    public void setFooterClickListener(final LifelineFooterView.OnFooterItemClickListener listener) {
        // The footer's callback is wrapped so it always reports this view as the frozen item; a
        // null listener leaves the footer's current listener in place.
        if (listener != null) {
            this.footerView.setOnFooterItemClickListener(new LifelineFooterView.OnFooterItemClickListener() {
                @Override
                public void onFooterItemClick(AbstractLifelineItemView frozenItemView,
                        LifelineListItem item, boolean isExpanded) {
                    listener.onFooterItemClick(LifelineMoveItemView.this, item, isExpanded);
                }
            });
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // The list invalidates each child on layout, so the recording view redraws too; the null
        // check covers calls made before the constructor sets the field.
        if (this.recordingView != null) {
            this.recordingView.invalidate();
        }
    }

}
