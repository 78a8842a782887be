/*
 * Lays out a pledge's time series as count labels along a horizontal timeline running from
 * acceptance to end time. Pledges in progress also get a marker image at the current time.
 * setPledge stores the time range, rebuilds the children as one TextView per series entry (tagged
 * with its index in the sorted array) and requests a layout. onLayout maps each timestamp to an x
 * position and merges labels that would overlap by adding their counts to the earlier label. It
 * also shifts the progress image right when a kept label's start falls inside it.
 */
package com.pridarix.up.ui.recordingviews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.Pledge;
import com.pridarix.up.datamodel.UserEvent;
import com.pridarix.up.utils.PledgeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

public class PledgeTimeView extends LinearLayout {
    private ArrayList<UserEvent> userEvents;

    /**
     * Start and end of the timeline in seconds, matching the current time divided by 1000 in
     * onLayout.
     */
    private long acceptedTime = 0;
    private long endTime = 0;
    /**
     * Sorted by timestamp in setPledge; each label's tag is an index into this array.
     */
    Pledge.TimeSeries[] timeSeries;
    ImageView progressImage;
    View progressMarker;

    public PledgeTimeView(Context context) {
        super(context);
        initView();
    }

    public PledgeTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PledgeTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setClipToPadding(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float usableWidth = r - l - getPaddingLeft() - getPaddingRight();

        float progressImageX = 0;
        float progressImageY = 0;
        int progressImageWidth = 0;
        int progressImageHeight = 0;
        // One dp in pixels; the progress image sits 10 of these above the bottom edge.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        if(progressImage != null) {
            progressImageWidth = progressImage.getMeasuredWidth();
            progressImageHeight = progressImage.getMeasuredHeight();
            progressImageY = b - padding * 10 - progressImageHeight;

            Calendar calendar = Calendar.getInstance();
            // x is the elapsed fraction of the range times usableWidth, centred on the image and
            // clamped to between 0 and usableWidth minus half the image plus the left padding.
            // Accepted 1000, end 2000, now 1500, width 400, left padding 20 and an image 40 wide
            // give x 200.
            progressImageX = Math.min(Math.max((int) (calendar.getTimeInMillis() / 1000 - acceptedTime) * usableWidth / (endTime - acceptedTime) + getPaddingLeft() - progressImageWidth/2, 0),
                    usableWidth-progressImageWidth/2 + getPaddingLeft());

            progressImage.layout((int)progressImageX, (int)progressImageY, (int)progressImageX + progressImageWidth, b - padding * 10);
            // The marker is a one-pixel-wide line from the bottom of the image, at its centre,
            // down to the bottom edge.
            progressMarker.layout((int)progressImage.getX() + progressImageWidth/2, b-padding * 10, (int)progressImage.getX() + progressImageWidth/2 + 1, b );
        }

        // Lies left of any clamped x. The first label is kept whatever its width.
        float nextLabelX = -100;

        // Running total shown on the label currently being kept.
        int count = 0;

        if(timeSeries != null) {
            TextView lastView = null;

            // Only TextViews are labels; the progress image and the marker are skipped.
            for(int i = 0; i < getChildCount(); i++) {
                if(getChildAt(i) instanceof TextView) {
                    TextView thisView = (TextView) getChildAt(i);
                    int thisViewWidth = thisView.getMeasuredWidth();
                    int thisViewHeight = thisView.getMeasuredHeight() + padding;

                    Pledge.TimeSeries timeSeries = this.timeSeries[(Integer)getChildAt(i).getTag()];

                    // Same mapping as for the progress image, using this entry's timestamp and
                    // this label's width.
                    float thisViewX = Math.min(Math.max((int) (timeSeries.timestamp - acceptedTime) * usableWidth / (endTime - acceptedTime) + getPaddingLeft() - thisViewWidth/2, 0),
                                                        usableWidth-thisViewWidth/2 + getPaddingLeft());
                    float thisViewY = b - thisViewHeight;

                    // The first label is always kept; a later label is kept only if it starts past
                    // the last kept label's right edge. Otherwise it is removed and its count is
                    // added to that label.
                    if(lastView == null || thisViewX > lastView.getRight()) {
                        nextLabelX = thisViewX;
                        count = timeSeries.count;
                        lastView = thisView;
                    } else {
                        // overlapping label: merge its count into the previous one
                        removeView(thisView);
                        // The following child has shifted into index i, so the loop must visit
                        // this index again.
                        i--;

                        if(lastView != null) {
                            // Labels at x 100 (right edge 130) and x 120 with counts 3 and 2 merge
                            // into a single label reading 5.
                            count += timeSeries.count;
                            lastView.setText(String.valueOf(count));
                        }
                    }

                    // If the kept label's start lies within the image, or the image's start lies
                    // within the label, the image and marker move right past the label.
                    if(progressImage != null &&
                            ((nextLabelX >= progressImageX && nextLabelX <= progressImageX + progressImageWidth) ||
                             (progressImageX >= nextLabelX && progressImageX <= nextLabelX + thisViewWidth))) {
                        // The new x is the label start plus the image width plus 10 dp.
                        progressImageX = nextLabelX + progressImage.getMeasuredWidth()+padding*10;
                        progressImage.layout((int)progressImageX, (int)progressImageY, (int)progressImageX + progressImageWidth, b - padding * 10);
                        progressMarker.layout((int)progressImage.getX() + progressImageWidth/2, b-padding * 10, (int)progressImage.getX() + progressImageWidth/2 + 1, b);
                    }

                    // After a merge the kept label is laid out again at the same x, and its right
                    // edge serves the next overlap check.
                    lastView.layout((int)nextLabelX, (int)thisViewY, (int)nextLabelX + thisViewWidth, b);
                }
            }
        }
    }

    public void setPledge(Pledge pledge) {
        // Completed pledges end at their completion time; every other status uses the deadline
        // from PledgeUtils.
        this.acceptedTime = pledge.time_accepted;

        if(pledge.status.equals("completed_active") || pledge.status.equals("completed_expired")) {
            this.endTime = pledge.time_completed;
        } else {
            this.endTime = PledgeUtils.getDeadlineSeconds(pledge);
        }

        // Old labels and progress views are removed before the new ones are added.
        removeAllViews();

        timeSeries = pledge.getTimeSeries();
        // Sorted in ascending order so labels run left to right and each label is compared with
        // its left neighbour.
        Arrays.sort(timeSeries, new Comparator() {
            @Override
            public int compare(Object o, Object o2) {
                return compareTimestamps((Pledge.TimeSeries)o, (Pledge.TimeSeries)o2);
            }

            public int compareTimestamps(Pledge.TimeSeries left, Pledge.TimeSeries right) {
                return (int)(left.timestamp - right.timestamp);
            }
        });

        if(timeSeries != null) {
            for(int i = 0; i < timeSeries.length; i++) {
                TextView label = new TextView(getContext());
                label.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.yJ), null);
                // onLayout reads this index back to find the entry's timestamp and count.
                label.setTag(i);
                label.setText(String.valueOf(timeSeries[i].count));
                label.setGravity(Gravity.BOTTOM);
                label.setTextColor(getResources().getColor(android.R.color.white));
                addView(label);
            }
        }

        // Only pledges in progress get a progress image and marker.
        if(pledge.status.equals("in_progress")) {
            // add progress image and marker
            progressImage = new ImageView(getContext());
            progressImage.setImageResource(R.drawable.yI);
            addView(progressImage);

            progressMarker = new View(getContext());
            progressMarker.setBackgroundColor(getResources().getColor(android.R.color.white));
            addView(progressMarker);
        }

        // Positions are computed only in onLayout, so a new layout pass is requested.
        requestLayout();
    }
}
