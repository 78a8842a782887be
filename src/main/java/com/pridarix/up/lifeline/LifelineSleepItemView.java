/*
 * A lifeline row for one sleep session, as wide as the session lasts on the shared LifelineUtils
 * scale and four fifths as tall as offered. setListViewItem binds a LifelineListItem whose data is
 * a SleepSession. It resets the cached goal position, sets the start-time label, builds the sleep
 * bar, fills the popup events view with the item's moods, achievements and pledges, and hands the
 * item to the footer. The other methods answer queries against the bound session, such as the time
 * under an x position or the x of the sleep goal, so a session must be bound first.
 */
package com.pridarix.up.lifeline;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.SleepSession;
import com.pridarix.up.ui.listviewitem.ListViewItem;
import com.pridarix.up.ui.recordingviews.SleepRecordingView;
import com.pridarix.up.utils.TimeZoneUtils;

import java.util.TimeZone;

public class LifelineSleepItemView extends AbstractLifelineItemView {
    
    /**
     * Width in dp of each block in a manual session's bar.
     */
    private static int segmentDp = 30;

    private SleepSession sleepSession;
    private LifelineFooterView footerView;
    private LifelineListItem listItem;
    private LifelinePopupEventsView popupEventsView;
    /**
     * -1 means not yet computed. It is cleared on bind and recomputed in getRowSpan while not positive.
     */
    private int cachedGoalX = -1;
    private View sleepBar;

    public LifelineSleepItemView(Context context) {
        super(context);
        inflate(getContext(), R.layout.cg, this);

        footerView = (LifelineFooterView) findViewById(R.id.sU);
        popupEventsView = (LifelinePopupEventsView) findViewById(R.id.sY);
        sleepBar = findViewById(R.id.ta);
    }

    /**
     * The span is divided by 60, any value under 120 is raised to 120, and the result is
     * multiplied by the scale. A span giving 90 becomes 120, while one giving 480 stays 480.
     */
    private int initView() {
        final LifelineUtils scale = LifelineUtils.getInstance();
        final long duration = (sleepSession.time_completed - sleepSession.time_created) / 60;
        final long actual = duration / 60 < 2 ? 120 : duration;
        return (int) (Math.max(1, actual) * scale.getScale());
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // For an offered height of 500, the row is measured at exactly 400.
        int resizeHeight = (MeasureSpec.getSize(heightMeasureSpec) * 4) / 5;

        super.onMeasure(MeasureSpec.makeMeasureSpec(initView(),
                MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resizeHeight, MeasureSpec.EXACTLY));

        // After the first pass, if the bar text (the same view as sleepBar) wraps, it is cleared;
        // if the label wraps, it is hidden. The row is then measured again so the changed children
        // get fresh sizes.
        boolean needsRemeasure = false;
        final TextView sleepBarTextView = (TextView) findViewById(R.id.ta);
        if (sleepBarTextView.getLineCount() > 1) {
            sleepBarTextView.setText("");
            needsRemeasure = true;
        }

        final TextView label = (TextView) findViewById(R.id.tX);
        if(label.getLineCount() > 1) {
            label.setVisibility(GONE);
            needsRemeasure = true;

        }

        if(needsRemeasure) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(initView(),
                                    MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(resizeHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    public void setListViewItem(ListViewItem item) {
        listItem = (LifelineListItem) item;
        sleepSession = (SleepSession) item.getData();
        // Cleared so that getRowSpan computes the goal for the new session.
        cachedGoalX = -1;

        // Shows the start time in the session's own time zone, using the device's 12 or 24 hour
        // format.
        setLabel(TimeZoneUtils.formatForTimezone(sleepSession.time_created,
                DateFormat.getTimeFormat(getContext()), sleepSession.details.tz));

        updateSleepBar();
        popupEventsView.setData(sleepSession, ((LifelineListItem) item).getMoods(),
                ((LifelineListItem) item).getAchievements(),
                ((LifelineListItem) item).getPledges());
        footerView.setItem((LifelineListItem) item);
    }

    private void updateSleepBar() {
        final ViewGroup segmentGroup = (ViewGroup) findViewById(R.id.tY);

        if(sleepSession.is_manual) {

            final int segDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    segmentDp, getResources().getDisplayMetrics());
            findViewById(R.id.tV).setVisibility(View.VISIBLE);
            findViewById(R.id.sZ).setVisibility(View.GONE);

            // Segments are cleared first so rebinding does not add to old ones. One segment is
            // added per segDp step of the bar, rounding up, so a 300 px bar with 90 px segments
            // gets 4 blocks with 2 px gaps.
            segmentGroup.removeAllViews();
            final int barSize = initView();
            for (int i = 0; i < barSize; i += segDp) {
                final View sleepSeg = new View(getContext());
                final LinearLayout.LayoutParams segParams = new LinearLayout.LayoutParams(segDp, ViewGroup.LayoutParams.MATCH_PARENT);
                segParams.setMargins(0, 0, 2, 0);
                sleepSeg.setLayoutParams(segParams);
                sleepSeg.setBackgroundColor(Color.rgb(0, 154, 224));
                segmentGroup.addView(sleepSeg);
            }
        } else {
            final SleepRecordingView sleepRecordingView = (SleepRecordingView) findViewById(R.id.sZ);
            // This view can be bound to several sessions in turn; setSleepSession lays the
            // recording view out again for the new session.
            sleepRecordingView.setSleepSession(sleepSession);
            sleepRecordingView.setVisibility(View.VISIBLE);

            findViewById(R.id.tV).setVisibility(View.GONE);
            // Recorded sessions use the recording view and clear any manual segments left from an
            // earlier binding.
            segmentGroup.removeAllViews();
        }
    }

    @Override
    public void refresh(){
        footerView.updateSelection(listItem.getExpandedEvents(), false);
    }

    @Override
    public long getTimeAt(int x) {
        // x is measured from the row's left edge and mapped in proportion onto the session span,
        // and positions left of the row clamp to the start. With a span of 36000, a width of 900
        // and x 450 past the left edge, the result is time_created + 18000.
        final int timeOffset = (int) ((sleepSession.time_completed - sleepSession.time_created)
                * (x - getLeft()) / getWidth());
        final long time = Math.max(timeOffset, 0) + sleepSession.time_created;
        return time;
    }

    @Override
    public String formatTime(long time) {
        // The time argument is not used. The result is the session's time zone id, or the device
        // default when no session is bound.
        return sleepSession != null ? sleepSession.details.tz : TimeZone.getDefault().getID();
    }

    @Override
    public int[] getOffsets(int viewState) {
        // The first entry stays 0; the second is the sleep bar's current height, which is 0 before
        // layout.
        int[] offsets = new int[2];
        offsets[1] += sleepBar.getHeight();
        return offsets;
    }

    @Override
    public int getViewType() {
        return sleepBar.getHeight();
    }

    @Override
    public int getRowSpan() {
        // Returns the goal x position in pixels, or 0 when sleep (duration minus awake, at least
        // 1) is below the goal. With a goal of 28800, asleep_time - time_created = 1800, a
        // duration of 36000 and a width of 900, x is 765. It is cached once computed as a positive
        // value for the bound session.
        final int goalX;
        final int sleepGoal = sleepSession.goals.sleepGoal();
        if(Math.max(1, sleepSession.details.duration - sleepSession.details.awake) >= sleepGoal) {
            // A zero result, such as when the width is still 0 before layout, is not treated as
            // cached and is computed again on the next call.
            if(cachedGoalX <= 0) {
                cachedGoalX = (int) ((sleepGoal + sleepSession.details.asleep_time
                        - sleepSession.time_created) * getWidth() /
                        sleepSession.details.duration);
            }
            goalX = cachedGoalX;
        } else {
            goalX = 0;
        }
        return goalX;
    }

    @Override
    public void setFooterClickListener(final LifelineFooterView.OnFooterItemClickListener listener) {
        // A null listener leaves any earlier one in place. The wrapper reports this row as the
        // source view.
        if(listener != null) {
            footerView.setOnFooterItemClickListener(new LifelineFooterView.OnFooterItemClickListener() {
                @Override
                public void onFooterItemClick(final AbstractLifelineItemView view,
                                              final LifelineListItem item, final boolean selected) {
                    listener.onFooterItemClick(LifelineSleepItemView.this, item, selected);
                }
            });
        }
    }
}
