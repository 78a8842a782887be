/*
 * Builds short view animations: a two-stage scale pulse, a bottom-padding tween, two horizontal
 * slides across the parent width, and four animations inflated from resources. Each call creates
 * new animation objects, so callers never share instances.
 */
package com.pridarix.up.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.pridarix.up.R;
import com.pridarix.up.ui.AnimationListenerAdapter;

public class AnimationUtils
{
    /**
     * Scales the view to 10% about its center over 200 ms, then chains a second 200 ms scale back
     * to full size from the first animation's end callback; a null view does nothing.
     */
    public static void pulse(final View v)
    {
        if (v != null)
        {
            final ScaleAnimation scaleAnimationGrow = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            final ScaleAnimation scaleAnimationShrink = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

            scaleAnimationGrow.setDuration(200);
            scaleAnimationShrink.setDuration(200);

            scaleAnimationGrow.setAnimationListener(new AnimationListenerAdapter()
            {
                @Override
                public void onAnimationEnd(final Animation animation)
                {
                    v.startAnimation(scaleAnimationShrink);
                }
            });

            v.startAnimation(scaleAnimationGrow);
        }
    }

    /**
     * Tweens bottom padding from its current value to paddingBottom over 200 ms; each frame
     * truncates the float to an int, e.g. 12.7 becomes 12.
     */
    public static void animatePaddingBottom(final View view, final int paddingBottom)
    {
        try
        {
            final ValueAnimator animator = ValueAnimator.ofFloat(view.getPaddingBottom(), paddingBottom);

            animator.setDuration(200);

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation)
                {
                    // Left, top and right padding are set to 0 on every frame, replacing whatever
                    // they were.
                    view.setPadding(0, 0, 0, ((Float) animation.getAnimatedValue()).intValue());
                }
            });

            animator.start();
        }
        catch (final Exception e)
        {
            // Exceptions raised while building or starting the animator, such as from a null view,
            // are printed and swallowed.
            e.printStackTrace();
        }
    }

    public static Animation loadPrimaryAnimation(final Context context)
    {
        return android.view.animation.AnimationUtils.loadAnimation(context, R.anim.x);
    }

    public static Animation loadSecondaryAnimation(final Context context)
    {
        return android.view.animation.AnimationUtils.loadAnimation(context, R.anim.w);
    }

    /**
     * Moves the view from its place to one full parent width to the left over 500 ms, speeding up
     * as it goes.
     */
    public static Animation slideOutLeft()
    {
        final Animation slideOutLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0, // from xType, from xValue
                Animation.RELATIVE_TO_PARENT, -1f, // toXType, toXValue
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);

        slideOutLeft.setDuration(500);
        slideOutLeft.setInterpolator(new AccelerateInterpolator());

        return slideOutLeft;
    }

    /**
     * Mirror of slideOutLeft: enters from one parent width to the right and ends at its own
     * position, 500 ms, accelerating.
     */
    public static Animation slideInFromRight()
    {
        final Animation slideInFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1f, // from xType, from xValue
                Animation.RELATIVE_TO_PARENT, 0, // toXType, toXValue
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);

        slideInFromRight.setDuration(500);
        slideInFromRight.setInterpolator(new AccelerateInterpolator());

        return slideInFromRight;
    }

    public static Animation loadTertiaryAnimation(final Context context)
    {
        return android.view.animation.AnimationUtils.loadAnimation(context, R.anim.R);
    }
    public static Animation loadQuaternaryAnimation(final Context context)
    {
        return android.view.animation.AnimationUtils.loadAnimation(context, R.anim.L);
    }
}
