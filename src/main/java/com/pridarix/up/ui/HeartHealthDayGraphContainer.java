/*
 * Hosts a horizontally scrolling heart-rate day graph, with a thin scrubber fixed at the
 * horizontal center and a lines overlay on top. The graph, a BackgroundHeartRateRecordingView,
 * sits between two spaces in a LinearLayout inside an ObservableHorizontalScrollView, and the
 * setters store their value and pass it on to that view. Scrolling and graph changes push the
 * selected value into the scrubber and into an optional external label. onLayout sizes the spaces
 * and overlays whenever the bounds change, and setDataPoints rebuilds the GraphLinesContainer
 * overlay from the current graph start and timestamps.
 */
package com.pridarix.up.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.pridarix.up.datamodel.HeartRatesItem;
import com.pridarix.up.heartrates.GraphScrubberView;
import com.pridarix.up.heartrates.HeartHealthDayFragment;
import com.pridarix.up.ui.recordingviews.BackgroundHeartRateRecordingView;
import com.pridarix.up.ui.recordingviews.GraphLinesContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HeartHealthDayGraphContainer extends FrameLayout {

    private static final String logTag = HeartHealthDayGraphContainer.class.getSimpleName();

    private ObservableHorizontalScrollView scrollView;

    private int graphStart;

    private int graphEnd;

    private BackgroundHeartRateRecordingView recordingView;

    private Space leadingSpace;

    private Space trailingSpace;

    private LinearLayout contentLayout;

    private ArrayList<Long> timestamps;

    private List<HeartRatesItem> heartRates;

    /**
     * Data points keyed by Long, passed to both the recording view and the lines overlay.
     */
    private HashMap<Long, HeartHealthDayFragment.HeartrateGraphDataPoint> dataPoints;

    private GraphScrubberView scrubberView;

    private GraphLinesContainer graphLines;

    private RelativeLayout linesLayout;

    private int zoomLevel;

    private TextView valueLabel;

    public HeartHealthDayGraphContainer(Context context) {
        super(context);
        setupViews(context);
    }

    public HeartHealthDayGraphContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(context);
    }

    public HeartHealthDayGraphContainer(Context context, AttributeSet attrs,
                                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews(context);
    }

    public void setupViews(Context context) {

        scrollView = new ObservableHorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setFillViewport(true);
        // Each scroll step re-reads the selected value from the recording view so that the
        // scrubber follows the scroll.
        scrollView.setOnScrollChangedListener(new ObservableHorizontalScrollView.OnScrollChangedListener() {
            @Override
            public void onHorizontalScroll(ObservableHorizontalScrollView scrollView, int leftScroll, int topScroll) {
                if (scrubberView != null) {
                    scrubberView.setValue(recordingView.getSelectedValue());
                }
            }
        });

        // scroll to the right end of the content shortly after it is added
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);
        // Children of this FrameLayout stack in the order they are added: the scroll view at the
        // bottom, then the lines layout, then the scrubber on top.
        addView(scrollView);

        contentLayout = new LinearLayout(context);
        scrollView.addView(contentLayout);

        leadingSpace = new Space(context);
        // The row reads leading space, graph, trailing space; index 0 puts the leading space
        // first.
        contentLayout.addView(leadingSpace, 0);

        recordingView = new BackgroundHeartRateRecordingView(context);
        contentLayout.addView(recordingView);
        recordingView.setOnGraphChangedListener(new BackgroundHeartRateRecordingView.OnGraphChangedListener() {
            @Override
            public void onGraphChanged(BackgroundHeartRateRecordingView graph, String value,
                          int scroll) {
                if (scrubberView != null) {
                    scrubberView.setValue(value);
                    // Passing false takes the branch of setScrubberVisible that fades the scrubber
                    // in, so each graph change brings it back.
                    setScrubberVisible(false);
                }

                if (valueLabel != null) {
                    valueLabel.setText(value);
                }
            }
        });
        // The recording view's visibility flag is applied 3 seconds from now, not immediately.
        setRecordingVisible(true);

        trailingSpace = new Space(context);
        contentLayout.addView(trailingSpace);

        // On a repeated call these removals detach the previous overlay and scrubber, so only one
        // of each stays attached; on the first call both fields are still null.
        removeView(linesLayout);
        linesLayout = new RelativeLayout(getContext());
        addView(linesLayout);

        removeView(scrubberView);
        scrubberView = new GraphScrubberView(getContext());
        addView(scrubberView);
    }

    public void setRecordingVisible(boolean visible) {
        // Copied into a final local so the delayed Runnable can capture it.
        final boolean amount = visible;

        recordingView.postDelayed(new Runnable() {

            @Override
            public void run() {
                recordingView.setRecordingVisible(amount);
            }
        }, 3000);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Sizes are recomputed only when the bounds change, since setting layout params requests
        // another layout pass.
        if (changed) {
            int measuredWidth = getWidth();
            int measuredHeight = getHeight();

            ViewGroup.LayoutParams leadingParams = leadingSpace.getLayoutParams();
            // Each space is half the padded width, so the graph's first and last points can scroll
            // to the middle, where the scrubber sits. Example: a width of 1080 and no padding give
            // 540-pixel spaces, a graph 1080 wide and 2160 pixels of content.
            leadingParams.width = ((measuredWidth - getPaddingLeft() -
                                    getPaddingRight()) / 2);
            leadingSpace.setLayoutParams(leadingParams);

            ViewGroup.LayoutParams recordingParams = recordingView.getLayoutParams();
            recordingParams.width = measuredWidth;
            recordingParams.height = measuredHeight;
            recordingView.setLayoutParams(recordingParams);

            ViewGroup.LayoutParams trailingParams = trailingSpace.getLayoutParams();
            trailingParams.width = ((measuredWidth - getPaddingLeft() -
                                     getPaddingRight()) / 2);
            trailingSpace.setLayoutParams(trailingParams);

            // the lines layout spans the full width; the scrubber is centered
            FrameLayout.LayoutParams linesLayoutParams = new FrameLayout.LayoutParams(4,
                                                                                      LayoutParams.MATCH_PARENT);
            // The width of 4 passed above is replaced by the full container width.
            linesLayoutParams.width = getWidth();
            linesLayout.setLayoutParams(linesLayoutParams);

            FrameLayout.LayoutParams scrubberParams = new FrameLayout.LayoutParams(4,
                                                                                   LayoutParams.MATCH_PARENT);
            scrubberParams.gravity = Gravity.CENTER_HORIZONTAL;
            scrubberView.setLayoutParams(scrubberParams);
            // The scrubber is measured here only to learn its height; its bounds are then set by
            // hand to a 4-pixel strip centered on the view. Example: a width of 1080 gives left
            // 538 and right 542, and the bottom stops the scrubber's measured height short of the
            // view's bottom.
            scrubberView.measure(MeasureSpec.makeMeasureSpec(800,
                                                             MeasureSpec.AT_MOST),
                                 MeasureSpec.makeMeasureSpec(measuredHeight,
                                                             MeasureSpec.AT_MOST));
            scrubberView.layout(measuredWidth / 2 - 2, 0, measuredWidth / 2 + 2,
                                measuredHeight - scrubberView.getMeasuredHeight());
        }

    }

    public void setDataPoints(
            HashMap<Long, HeartHealthDayFragment.HeartrateGraphDataPoint> dataPoints) {
        this.dataPoints = dataPoints;

        recordingView.setDataPoints(this.dataPoints);

        if (scrubberView != null) {
            scrubberView.setValue(recordingView.getSelectedValue());
        }

        // The lines overlay is rebuilt on every call and reads graphStart and timestamps as they
        // are now. setGraphStart and setTimestamps must already have run for the overlay to see
        // their values.
        linesLayout.removeView(graphLines);
        graphLines = new GraphLinesContainer(getContext());
        graphLines.setSelectedValue(graphStart);
        graphLines.setTimestamps(timestamps, true);
        graphLines.setData(this.dataPoints, null);
        linesLayout.addView(graphLines);
    }

    public void setHighlightIndex(int index) {
        recordingView.setHighlightIndex(index);
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;

        recordingView.setZoomLevel(this.zoomLevel);
    }

    /**
     * Besides being forwarded here, graphStart is read again later by setDataPoints.
     */
    public void setGraphStart(int graphStart) {
        this.graphStart = graphStart;

        recordingView.setGraphStart(this.graphStart);
    }

    public void setHeartRates(List<HeartRatesItem> heartRates) {
        this.heartRates = heartRates;

        recordingView.setHeartRates(this.heartRates);
    }

    public void setGraphEnd(int graphEnd) {
        this.graphEnd = graphEnd;

        recordingView.setGraphEnd(this.graphEnd);
    }

    public void setTimestamps(ArrayList<Long> timestamps) {
        this.timestamps = timestamps;

        recordingView.setTimestamps(this.timestamps);
    }

    /**
     * Optional; when set, it receives the same text as the scrubber on each graph change, but not
     * on scrolling.
     */
    public void setValueLabel(TextView label) {
        valueLabel = label;
    }

    public void resetRecording() {
        recordingView.reset();
    }

    public void setScrubberVisible(boolean amount) {

        // True fades the scrubber out: unless it is already GONE, it waits 4 seconds, animates
        // alpha from 1 to 0 over 500 ms and then sets the scrubber GONE.
        if (amount) {
            if (scrubberView == null || scrubberView.getVisibility() == GONE) {
                return;
            }

            postDelayed(new Runnable() {

                @Override
                public void run() {
                    ObjectAnimator alphaDown = ObjectAnimator.ofFloat(scrubberView,
                                                                      "alpha",
                                                                      1.0f,
                                                                      0.0f);
                    alphaDown.setDuration(500);

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.play(alphaDown);
                    animatorSet.addListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            scrubberView.setVisibility(View.GONE);
                        }
                    });

                    animatorSet.start();
                }
            }, 4000);

        } else {
            // False shows the scrubber: unless it is already VISIBLE, alpha goes from 0 back to 1
            // in 10 ms on the next pass of the UI thread's queue, and the view becomes VISIBLE
            // when that ends. This undoes the alpha of 0 left by a fade-out.
            if (scrubberView == null || scrubberView.getVisibility() == VISIBLE) {
                return;
            }

            post(new Runnable() {

                @Override
                public void run() {
                    ObjectAnimator alphaUp = ObjectAnimator.ofFloat(scrubberView,
                                                                    "alpha",
                                                                    0.0f, 1.0f);
                    alphaUp.setDuration(10);

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.play(alphaUp);
                    animatorSet.addListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            scrubberView.setVisibility(View.VISIBLE);
                        }
                    });

                    animatorSet.start();
                }
            });
        }
    }
}
