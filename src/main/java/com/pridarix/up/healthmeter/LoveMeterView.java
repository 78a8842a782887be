/*
 * Lays out the meter area of the status card: two arrow views and a meal view. The arrows are slid
 * horizontally toward the center while the meal view is hidden. onMeasure sets the height from the
 * screen height. onLayout computes centerOffset, which updateScore reuses to animate the arrows
 * whenever the meal view's hidden state flips. As the left arrow's highlight listener, it slides
 * in one of two chevron containers, chosen by whether the meal view is shown. It slides that
 * container out again after a delay or when the highlight ends.
 */
package com.pridarix.up.healthmeter;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.ui.AnimationListenerAdapter;
import com.pridarix.up.utils.AnimationUtils;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

public class LoveMeterView extends LinearLayout implements HealthCreditArrowView.chevronHighLightListener {
    private static final String logTag = "LoveMeterView";
    /**
     * Set by onHighlightProgress and read by onHighlight, so the container hidden is the one that
     * was shown.
     */
    boolean isCollapsed = false;
    /**
     * Pixel shift that centers the arrow pair; computed in onLayout and reused by updateScore.
     */
    int centerOffset;

    public LoveMeterView(Context context) {
        super(context);
        initView();
    }

    public LoveMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoveMeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        WidgetUtil.inflateWithFont(getContext(), R.layout.cT, this);
    }

    /**
     * Width is left to the parent; only the height is forced. With a 1920 px tall screen at
     * density 3, the height is 640 - 105 = 535 px, which is under the 600 px cap.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        } else {
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
            int mHeight = size.y/3 - offset;
            mHeight = Math.min(mHeight, 600);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Recomputed only when the bounds change.
        if (changed) {
            JBLog.debug(logTag, "onLayout");
            View rightArrow = findViewById(R.id.oa);
            View leftArrow = findViewById(R.id.nY);
            HealthCreditMealView mealView = (HealthCreditMealView) findViewById(R.id.nX);
            int arrowLeft = rightArrow.getLeft();
            // Span from the right arrow's left edge to the left arrow's right edge. With
            // rightArrow left at 100 and leftArrow right at 600, the span is 500.
            int arrowWidth = leftArrow.getRight() - arrowLeft;

            /* find the center of the parent and center the arrow
             * translate from left of arrow to center of parent
             * */
            int center = r - l; //width of container

            // Continuing the example with a 1080 px width: (1080 - 500) / 2 = 290, minus 100 gives
            // an offset of 190.
            centerOffset = (center - arrowWidth) / 2;
            centerOffset = centerOffset - arrowLeft;
            // The translation is set absolutely here, but only while the meal view is hidden;
            // otherwise the arrows keep their laid-out place.
            if (mealView.isHidden()) {
                rightArrow.setTranslationX(centerOffset);
                leftArrow.setTranslationX(centerOffset);
            }
        }
    }

    /**
     * Re-registers this view as highlight listener on every call, so the left arrow's highlight
     * callbacks drive the chevrons.
     */
    public void updateWorkout(float sum, int stdDev, Score.MeWorkout workout, float mostFreqPct, int daysAgo) {
        HealthCreditArrowView leftView = (HealthCreditArrowView) findViewById(R.id.nY);
        leftView.updateData(sum, stdDev, workout, false, mostFreqPct, daysAgo);
        leftView.setHighlightListener(this);
    }

    public void setMealState(boolean pledged) {
        HealthCreditMealView mealView = (HealthCreditMealView) findViewById(R.id.nX);
        mealView.setPledged(pledged);
    }

    public void setMealHighlight(boolean pledged) {
        HealthCreditMealView mealView = (HealthCreditMealView) findViewById(R.id.nX);
        mealView.setDismissed(pledged);
    }

    public void updateScore(Score score) {
        HealthCreditMealView mealView = (HealthCreditMealView) findViewById(R.id.nX);
        boolean oldMealViewHidden = mealView.isHidden();
        mealView.updateScore(score);

        // Hiding shifts the arrows by +centerOffset toward the center, and showing shifts them by
        // -centerOffset. translationXBy is relative, so a show after a hide undoes the shift over
        // 500 ms.
        if (oldMealViewHidden != mealView.isHidden()) {
            // The meal view's hidden state changed -- move the arrows to or from the center

            int offset = -centerOffset;

            if (mealView.isHidden()) {
                offset = centerOffset;
            }

            View rightArrow = findViewById(R.id.oa);
            View leftArrow = findViewById(R.id.nY);

            ViewPropertyAnimator rightAnimator = rightArrow.animate();
            rightAnimator.translationXBy(offset);
            rightAnimator.setDuration(500);

            ViewPropertyAnimator leftAnimator = leftArrow.animate();
            leftAnimator.translationXBy(offset);
            leftAnimator.setDuration(500);
        }
    }

    public void setLevel(int level) {
        HealthCreditArrowView arrowView = (HealthCreditArrowView) findViewById(R.id.oa);
        arrowView.showStatusText(level);
    }

    public void hideArrow() {

        HealthCreditArrowView arrowView = (HealthCreditArrowView) findViewById(R.id.oa);
        arrowView.showAnimation();
    }

    public void resetArrow() {

        HealthCreditArrowView arrowView = (HealthCreditArrowView) findViewById(R.id.oa);
        arrowView.cancelWaitAnimation();

    }

    /**
     * The right arrow gets no workout, a percentage of 0 and a day of -1, and is never made
     * highlight listener here.
     */
    public void updateLove(float love, int extra, boolean animate) {
        HealthCreditArrowView rightView = (HealthCreditArrowView) findViewById(R.id.oa);
        rightView.updateData(love, extra, null, animate, 0, -1);

    }

    /**
     * Pledge mode uses container zr, pushed down by 15 dp plus secondTextLocation. Otherwise it
     * uses NX and indents NY by 1.75 left-arrow widths, so a 200 px arrow gives a 350 px margin.
     */
    public void slideChevron(final boolean isPledgeMode, final boolean showIt, final float secondTextLocation) {
        RelativeLayout _container;

        Animation slideDown = AnimationUtils.loadSecondaryAnimation(getContext());
        slideDown.setStartOffset(100);
        slideDown.setDuration(500);

        Animation slideUp = AnimationUtils.loadPrimaryAnimation(getContext());
        slideUp.setStartOffset(8000);

        if (isPledgeMode) {
            _container = (RelativeLayout) findViewById(R.id.zr);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _container.getLayoutParams();
            int translateY = (int) (Utils.dpToPx(15f, getContext()) + secondTextLocation);
            lp.setMargins(0, translateY, 0, 0);
            _container.setLayoutParams(lp);

        } else {
            _container = (RelativeLayout) findViewById(R.id.NX);

            View original = findViewById(R.id.nY);
            int mObject = original.getWidth();

            View statusView = findViewById(R.id.NY);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) statusView.getLayoutParams();

            lp.setMargins((int) (mObject * 1.75), 0, 0, 0);

            statusView.setLayoutParams(lp);
        }

        final RelativeLayout target = _container;
        // Showing slides in after 100 ms over 500 ms. Its end calls this method again with showIt
        // false, which recomputes the margins and slides the container out after an 8000 ms
        // offset, so the chevron stays up about eight seconds.
        if (showIt) {
            slideDown.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationStart(Animation animation) {
                    target.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    slideChevron(isPledgeMode, false, secondTextLocation);
                }
            });
            _container.startAnimation(slideDown);

        } else {

            slideUp.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    target.setVisibility(INVISIBLE);
                }
            });

            _container.startAnimation(slideUp);
        }

    }

    /**
     * Picks pledge mode when the meal view is shown and stores that choice in isCollapsed for
     * onHighlight.
     */
    @Override
    public void onHighlightProgress(float secondTextLocation) {
        HealthCreditMealView mealView = (HealthCreditMealView) findViewById(R.id.nX);
        isCollapsed = !mealView.isHidden();

        slideChevron(isCollapsed, true, secondTextLocation);
    }

    /**
     * Hides the container chosen by the last onHighlightProgress with a 500 ms slide-up, unless it
     * is already invisible.
     */
    @Override
    public void onHighlight() {
        Animation slideUp = AnimationUtils.loadPrimaryAnimation(getContext());
        slideUp.setDuration(500);

        RelativeLayout container = null;

        if (isCollapsed) {
            container = (RelativeLayout) findViewById(R.id.zr);
        } else {
            container = (RelativeLayout) findViewById(R.id.NX);
        }
        if (container.getVisibility() != INVISIBLE) {
            final RelativeLayout target = container;
            slideUp.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    target.setVisibility(INVISIBLE);
                }
            });

            container.startAnimation(slideUp);
        }

    }


}
