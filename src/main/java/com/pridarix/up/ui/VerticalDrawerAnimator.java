/*
 * Animates a drawer vertically by translating a set of views by the amount the slide view's full
 * height exceeds the container's current height, and can scroll a ScrollView along with it. Each
 * slide method measures the slide view with measureSlideHeight, subtracts the container's measured
 * height, and starts one 250 ms ease-in-out TranslateAnimation that all the passed views share.
 * The nested listeners finish the work: they hide the slide view and run a callback after sliding
 * out, or scroll before or after the slide.
 */
package com.pridarix.up.ui;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import com.pridarix.framework.utils.JBLog;

public class VerticalDrawerAnimator
{
    /**
     * Extra padding in pixels that every slide method passes to measureSlideHeight.
     */
    private final int slideDistance;
    public VerticalDrawerAnimator(final Resources resources, final int dimenResId)
    {
        // The dimenResId argument itself is converted as a number of dp into pixels using the
        // display density; for example, 16 at density 2 gives 32.
        this.slideDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimenResId, resources.getDisplayMetrics());
    }

    /**
     * Measures the view's full content height whatever its current visibility: the view is made
     * visible, measured with an unspecified height, then restored. The result adds 2.25 times the
     * padding, so a measured 400 with padding 32 returns 472.
     */
    public static int measureSlideHeight(View slideView, int padding)
    {
        final int visiblity = slideView.getVisibility();
        slideView.setVisibility(View.VISIBLE);
        // Marks the view to be laid out again on the next pass, both before and after the
        // temporary measurement.
        slideView.forceLayout();
        slideView.measure(
                View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int height = slideView.getMeasuredHeight() + (int) (padding * 2.25);
        JBLog.debug("Slide", "Height = " + height);
        slideView.setVisibility(visiblity);
        slideView.forceLayout();
        return height;
    }

    /**
     * Once the animation ends, hides the given view (GONE) and then runs the callback; either may
     * be null.
     */
    public class SlideOutListener implements Animation.AnimationListener
    {
        private final View hiddenView;
        private final Runnable endAction;

        SlideOutListener(View hiddenView, Runnable endAction)
        {
            this.hiddenView = hiddenView;
            this.endAction = endAction;
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            if (null != hiddenView)
            {
                hiddenView.setVisibility(View.GONE);
            }
            if (null != endAction)
            {
                endAction.run();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }
    }

    /**
     * When a slide-in ends, scrolls the ScrollView by the given distance; a null scroll view is
     * skipped.
     */
    public class SlideInAndScrollBy implements Animation.AnimationListener
    {
        private final ScrollView scrollView;
        private final int scrollDistance;

        SlideInAndScrollBy(ScrollView scrollView, int scrollDistance)
        {
            this.scrollView = scrollView;
            this.scrollDistance = scrollDistance;
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            if (null != scrollView)
            {
                scrollView.smoothScrollBy(0, scrollDistance);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }
    }

    /**
     * Starts the scroll when the animation starts, so scroll and slide run together, then hides
     * the view and calls back as SlideOutListener does. The scroll view is used without a null
     * check here.
     */
    public class ScrollByAndSlideOut
            extends SlideOutListener
    {
        private final ScrollView scrollView;
        private final int scrollDistance;

        ScrollByAndSlideOut(View hiddenView, Runnable endAction, ScrollView scrollView, int scrollDistance)
        {
            super(hiddenView, endAction);
            this.scrollView = scrollView;
            this.scrollDistance = scrollDistance;
        }

        @Override
        public void onAnimationStart(Animation animation)
        {
            scrollView.smoothScrollBy(0, scrollDistance);
        }
    }

    /**
     * With isHidden true, the views slide in from length below their place back to 0, and
     * slideView is shown first; with false they move from 0 down to length and slideView is hidden
     * afterwards. Example: content of 472 and a container of 300 give a length of 172.
     */
    public void slideDrawer(boolean isHidden, View drawerContainer, View slideView, final Runnable endAction, View... slides)
    {
        final int height = measureSlideHeight(slideView, slideDistance);
        float length = height - drawerContainer.getMeasuredHeight();
        Animation slideAnimation;
        if (isHidden)
        {
            // Made visible before the animation starts so that its content is drawn during the
            // slide.
            slideAnimation = new TranslateAnimation(0f, 0f, length, 0f);
            slideView.setVisibility(View.VISIBLE);
            if(null != endAction)
            {
                slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        endAction.run();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
        }
        else //slide out
        {
            slideAnimation = new TranslateAnimation(0f, 0f, 0f, length);
            slideAnimation.setAnimationListener(new SlideOutListener(slideView, endAction));
        }
        slideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        slideAnimation.setDuration(250);
        // The same Animation object starts on every view, so they move in lockstep; clearAnimation
        // first drops any animation still running.
        for (View slide : slides)
        {
            slide.clearAnimation();
            slide.startAnimation(slideAnimation);
        }
    }

    /**
     * Slides the views down from length above their place, then scrolls by length once they
     * settle.
     */
    public void slideInAndScroll(View drawerContainer, View slideView, ScrollView scrollView, View... slides)
    {
        final int height = measureSlideHeight(slideView, slideDistance);
        float length = height - drawerContainer.getMeasuredHeight();
        Animation slideAnimation = new TranslateAnimation(0.f, 0f, -length, 0f);
        slideAnimation.setAnimationListener(new SlideInAndScrollBy(scrollView, (int) length));
        slideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        slideAnimation.setDuration(250);
        slideView.setVisibility(View.VISIBLE);
        for(View slide : slides)
        {
            slide.clearAnimation();
            slide.startAnimation(slideAnimation);
        }
    }

    /**
     * Mirror of slideInAndScroll: scrolls back by length while the views rise by length, then
     * hides slideView and runs endAction.
     */
    public void scrollAndSlideOut(View drawerContainer, View slideView, ScrollView scrollView, final Runnable endAction, View... slides)
    {
        final int height = measureSlideHeight(slideView, slideDistance);
        float length = height - drawerContainer.getMeasuredHeight();
        Animation slideAnimation = new TranslateAnimation(0.f, 0f, 0f, -length);
        slideAnimation.setAnimationListener(new ScrollByAndSlideOut(slideView, endAction, scrollView, (int) -length));
        slideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        slideAnimation.setDuration(250);
        for(View slide : slides)
        {
            slide.clearAnimation();
            slide.startAnimation(slideAnimation);
        }
    }
}
