/*
 * A compound view that inflates a layout holding a progress ring, an icon and two labels, and
 * shows how far current is toward goal. Callers set goal and current and then call updateProgress.
 * updateProgress computes the percent, animates the ring from its present angle to the matching
 * sweep, and fills both labels. The setters only store values, so nothing on screen changes until
 * updateProgress runs.
 */
package com.pridarix.up.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.utils.PledgeUtils;
import com.pridarix.up.utils.WidgetUtil;

public class PledgeCircularProgressView extends RelativeLayout {

    private static final String TAG = PledgeCircularProgressView.class.getName();
    /**
     * Each ring animation lasts 550 ms.
     */
    private final int animationDuration = 550;
    private final int initialDelay = 0;
    private int progressPercent;
    private int goal;
    private int current;

    public RelativeLayout container;
    public PledgeCircularProgress progressRing;

    private ImageView icon;
    private TextView percentText, goalText;

    public PledgeCircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PledgeCircularProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    protected void initViews() {
        WidgetUtil.inflateWithFont(getContext(), R.layout.ga, this);
        container = (RelativeLayout) this.findViewById(R.id.Fj);
        icon = (ImageView) this.findViewById(R.id.Fr);
        percentText = (TextView) this.findViewById(R.id.Fu);
        goalText = (TextView) this.findViewById(R.id.Fy);
        // The layout must hold a PledgeCircularProgress under this id, otherwise the cast throws.
        progressRing = (PledgeCircularProgress) this.findViewById(R.id.Fi);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int  b) {
        super.onLayout(changed, l, t, r, b);

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void updateProgress() {
        // Multiplying before dividing keeps whole degrees: 33 % gives 33 * 360 / 100 = 118. At 0 %
        // the ring animates back to an empty circle.
        progressPercent = PledgeUtils.percentOf(goal, current);
        // A negative percent skips the animation, but the labels below are still written using it.
        if (progressPercent >= 0) {
            int sweepAngle = progressPercent * 360 / 100;
            JBLog.debug(TAG, "Sweep Angele " + sweepAngle);
            // An offset of 0 starts the animation immediately.
            progressRing.startAnimation(createAnimation(sweepAngle, 0));
        }
        percentText.setText(getResources().getString(R.string.QV, progressPercent));
        goalText.setText(getResources().getString(R.string.Rg, goal));
    }

    private CircleAngleAnimation createAnimation(int sweepAngle, long offset) {
        CircleAngleAnimation tmpAnim;
        tmpAnim = new CircleAngleAnimation(progressRing, sweepAngle);   //sweep angle in degrees, 50% would be 180
        tmpAnim.setDuration(animationDuration);
        tmpAnim.setStartOffset(offset);
        return tmpAnim;
    }

    public void setGoal(int goal) {
        this.goal = goal;
    }

    public void setCurrent(int current) {
        this.current = current;
    }


    private class CircleAngleAnimation extends Animation {

        private PledgeCircularProgress target;
        private float fromAngle;
        private float toAngle;

        public CircleAngleAnimation(PledgeCircularProgress progress, int degrees) {
            // The start angle is read when the animation is built, so a new animation continues
            // from wherever the ring currently is, even partway through an earlier one.
            fromAngle = progress.getProgress();
            toAngle = degrees;
            this.target = progress;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // This is a linear blend: going from 90 to 180, an interpolated time of 0.5 gives 135.
            float angle = fromAngle + ((toAngle - fromAngle) * interpolatedTime);
            target.setProgress(angle);
            // A new layout pass is requested after each step, because setProgress does not redraw
            // the ring.
            target.requestLayout();
        }
    }
}
