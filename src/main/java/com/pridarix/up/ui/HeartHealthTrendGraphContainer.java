/*
 * Builds a frame that stacks a layer for graph lines, a horizontal scroll view holding a resting
 * heart rate graph between two spacers, and a thin scrubber line on top. init creates these views;
 * onLayout later sizes the spacers to half the content width, so either end of the graph can
 * scroll to the centre, where the scrubber sits. setData hands copied items to a fresh
 * GraphLinesContainer and the original list to the graph. Scroll and graph-change callbacks push
 * the graph's latest date label to the scrubber, and the value to a TextView supplied through
 * setValueView. setScrubberVisible fades the scrubber in or out through posted animations.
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
import com.pridarix.up.ui.recordingviews.GraphLinesContainer;
import com.pridarix.up.ui.recordingviews.RestingHeartRateRecordingView;

import java.util.ArrayList;
import java.util.List;

/**
 * An object that houses a RestingHeartRateRecordingView inside a horizontal scroll view,
 * with spacers on both sides and a scrubber in the middle.
 * To use, call setData().
 */
public class HeartHealthTrendGraphContainer extends FrameLayout {

    private static final String TAG = HeartHealthTrendGraphContainer.class.getSimpleName();

    private LinearLayout contentLayout;
    private ObservableHorizontalScrollView scrollView;
    private RestingHeartRateRecordingView restingHeartRateView;
    private GraphScrubberView scrubberView;
    private List<HeartRatesItem> heartRates;

    private TextView valueText;
    private GraphLinesContainer graphLines;
    private RelativeLayout graphLayout;

    private Space leftSpacer, rightSpacer;

    public HeartHealthTrendGraphContainer(Context context) {
        super(context);
        init(context);
    }

    public HeartHealthTrendGraphContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HeartHealthTrendGraphContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    /**
     * FrameLayout draws children in the order they are added. So graphLayout goes first, at the
     * back, the scroll view goes above it, and the scrubber is added last so it draws over the
     * graph.
     */
    public void init(Context context) {
        removeView(graphLayout);
        graphLayout = new RelativeLayout(getContext());
        addView(graphLayout);

        scrollView = new ObservableHorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setFillViewport(true);
        // Each horizontal scroll refreshes the scrubber label from the graph. restingHeartRateView
        // is only assigned further down in init, but this callback cannot run until the user
        // scrolls, by which time it is set.
        scrollView.setOnScrollChangedListener(new ObservableHorizontalScrollView.OnScrollChangedListener() {
            @Override
            public void onHorizontalScroll(ObservableHorizontalScrollView scrollView, int x, int y) {
                if (scrubberView != null) {
                    scrubberView.setValue(restingHeartRateView.getLatestDateLabel());
                }
            }
        });
        // The scroll to the right end is delayed 100 ms so that it runs after the content has been
        // measured and there is a width to scroll through.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);
        addView(scrollView);

        contentLayout = new LinearLayout(context);
        scrollView.addView(contentLayout);

        leftSpacer = new Space(context);
        contentLayout.addView(leftSpacer, 0);

        restingHeartRateView = new RestingHeartRateRecordingView(context);
        contentLayout.addView(restingHeartRateView);
        // On a graph change the scrubber label is updated and setScrubberVisible(false) is called,
        // which takes the fade-in branch. valueText stays null, and is skipped, until setValueView
        // is called.
        restingHeartRateView.setOnGraphChangedListener(new RestingHeartRateRecordingView.OnGraphChangedListener() {
            @Override
            public void onGraphChanged(RestingHeartRateRecordingView restingHeartRateRecordingView, String latestDateLabel, int value) {
                if (scrubberView != null) {
                    scrubberView.setValue(latestDateLabel);
                    setScrubberVisible(false);
                }
                if (valueText != null) {
                    valueText.setText(String.valueOf(value));
                }
            }
        });

        rightSpacer = new Space(context);
        contentLayout.addView(rightSpacer);

        removeView(scrubberView);
        scrubberView = new GraphScrubberView(getContext());
        addView(scrubberView);
    }

    /**
     * Sizes the children only when the frame's bounds change. Example: width 1080 with no padding
     * gives spacers of 540 each and a graph of 1080, so the content is 2160 wide. At scrollX 0 the
     * graph's left edge sits at screen x 540, and at the maximum scrollX 1080 its right edge sits
     * there, under the scrubber.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            int w = getWidth();
            int h = getHeight();

            ViewGroup.LayoutParams params = leftSpacer.getLayoutParams();
            params.width = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
            leftSpacer.setLayoutParams(params);

            params = restingHeartRateView.getLayoutParams();
            params.width = w;
            params.height = h;
            restingHeartRateView.setLayoutParams(params);

            params = rightSpacer.getLayoutParams();
            params.width = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
            rightSpacer.setLayoutParams(params);

            FrameLayout.LayoutParams frameParams;

            // The width of 4 passed to the constructor is overwritten with the full frame width,
            // so the grid-line layer spans the whole view.
            frameParams = new LayoutParams(4, FrameLayout.LayoutParams.MATCH_PARENT);
            frameParams.width = getWidth();
            graphLayout.setLayoutParams(frameParams);

            frameParams = new LayoutParams(4, FrameLayout.LayoutParams.MATCH_PARENT);
            frameParams.gravity = Gravity.CENTER_HORIZONTAL;
            scrubberView.setLayoutParams(frameParams);
            // The scrubber is measured and positioned by hand as a 4-pixel strip around the
            // centre. With w = 1080 it runs from 538 to 542, and its bottom edge is h minus its
            // own measured height.
            scrubberView.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
            scrubberView.layout(w/2 - 2, 0, w/2 + 2, h - scrubberView.getMeasuredHeight());
        }
    }

    /**
     * Throws on a null list at items.size(). An empty list yields empty copies. Every call
     * replaces the grid-line container with a new one, with selected value 0 and no timestamps.
     */
    public void setData(List<HeartRatesItem> items, int selectedIndex, View fab) {
        List<HeartRatesItem> additionalData = new ArrayList<HeartRatesItem>();
        heartRates = new ArrayList<HeartRatesItem>();
        for (int i = 0; i < items.size(); i++) {
            additionalData.add(items.get(i));
            heartRates.add(items.get(i));
        }

        // From here on, heartRates and the list handed to the grid lines are the same copy,
        // separate from the caller's items, which go to the graph unchanged.
        heartRates = additionalData;

        graphLayout.removeView(graphLines);
        graphLines = new GraphLinesContainer(getContext());
        graphLines.setSelectedValue(0);
        graphLines.setTimestamps(null, false);
        graphLines.setData(null, additionalData);
        graphLayout.addView(graphLines);

        restingHeartRateView.setData(items, selectedIndex, fab);
        if (scrubberView != null) {
            scrubberView.setValue(restingHeartRateView.getLatestDateLabel());
        }

    }

    /**
     * The argument is cast to TextView, so passing any other view type throws ClassCastException.
     * onGraphChanged later writes the graph value into it.
     */
    public void setValueView(View textView) {
        valueText = (TextView) textView;
    }

    /**
     * Forwards the index to the graph as its point spacing.
     */
    public void setSelectedIndex(final int selectedIndex) {
        restingHeartRateView.setPointSpacing(selectedIndex);
    }

    /**
     * true schedules a fade-out; false schedules a fade-in. Both check the scrubber's visibility
     * when called, not when the posted work runs.
     */
    public void setScrubberVisible(boolean vis) {
        if (vis) {
            // Fade the scrubber out after a delay.
            if (scrubberView != null && scrubberView.getVisibility() != View.GONE) {
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // 500 ms fade to transparent, after which the view is set to GONE so it no
                        // longer takes part in layout.
                        ObjectAnimator alphaOutAnimator = ObjectAnimator.ofFloat(scrubberView, "alpha", 1, 0)
                                .setDuration(500);

                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.play(alphaOutAnimator);
                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                scrubberView.setVisibility(GONE);
                            }
                        });
                        animatorSet.start();
                    }
                }, 4000);
            }
        } else {
            // Skipped when the scrubber is already VISIBLE, so repeated graph changes do not
            // restart the fade-in. The view stays GONE until the 10 ms animation ends.
            if (scrubberView != null && scrubberView.getVisibility() != View.VISIBLE) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        ObjectAnimator alphaInAnimator = ObjectAnimator.ofFloat(scrubberView, "alpha", 0, 1)
                                .setDuration(10);

                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.play(alphaInAnimator);
                        animatorSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                scrubberView.setVisibility(VISIBLE);
                            }
                        });
                        animatorSet.start();
                    }
                });
            }
        }
    }

}
