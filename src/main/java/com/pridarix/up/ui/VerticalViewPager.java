/*
 * Turns ViewPager's horizontal paging into vertical paging. Incoming touch events have x and y
 * swapped, scaled to the view's size, before ViewPager handles them, and a page transformer
 * cancels the horizontal page offset and moves each page by its height instead. Construction also
 * replaces ViewPager's private scroller, by reflection, with one whose animation durations
 * setDurationScale can stretch or shrink.
 */
package com.pridarix.up.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class VerticalViewPager extends ViewPager
{

    private static final String TAG = VerticalViewPager.class.getSimpleName();
    private ScrollerCustomDuration scroller = null;
    public VerticalViewPager(final Context context)
    {
        super(context);
        initScroller();
    }

    public VerticalViewPager(final Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initScroller();
    }

    private void initScroller()
    {
        setPageTransformer(true, new VerticalPageTransformer());

        setOverScrollMode(OVER_SCROLL_NEVER);

        try
        {
            Field scroller;
            // Reflection on ViewPager's private mScroller and sInterpolator; if either field is
            // missing, the exception is printed, scroller stays null and setDurationScale has no
            // effect.
            scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            // Reuses ViewPager's own interpolator so that only the duration changes.
            this.scroller = new ScrollerCustomDuration(getContext(), (Interpolator) interpolator.get(null));
            scroller.set(this, this.scroller);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private MotionEvent swapAxes(final MotionEvent event)
    {
        final float width = getWidth();
        final float height = getHeight();

        // Maps the y fraction of the height onto the width and the x fraction of the width onto
        // the height. In a 1080x1920 view, the point 100,480 becomes 270 and about 177.8, and
        // swapping again gives back 100,480.
        final float newX = (event.getY() / height) * width;
        final float newY = (event.getX() / width) * height;

        // The event is changed in place, not copied.
        event.setLocation(newX, newY);
        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event)
    {
        final boolean intercepted = super.onInterceptTouchEvent(swapAxes(event));
        // Swapped back because the same event object goes on to the children when the pager does
        // not intercept.
        swapAxes(event); // return event to its original state
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        return super.onTouchEvent(swapAxes(event));
    }

    private class VerticalPageTransformer implements PageTransformer
    {
        /**
         * Smallest scale for a page moving off upwards.
         */
        private static final float MIN_SCALE = 0.9f;
        @Override
        public void transformPage(final View view, final float position)
        {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position <= -1f){}
            else if (position < 0f)
            {
                // scale the page down (between MIN_SCALE and 1)
                float scaleFactor = Math.max(MIN_SCALE, 1f -Math.abs(position));
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0)
                {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                }
                else
                {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            }
            else
            {
                view.setScaleX(1f);
                view.setScaleY(1f);
            }


            // Cancels ViewPager's horizontal offset of width times position, replacing any
            // translationX set above, and moves the page by its height instead, so the pages stack
            // vertically.
            view.setTranslationX(view.getWidth() * -position);

            float yPosition = position * view.getHeight();
            view.setTranslationY(yPosition);
            if (position < 0)
            {
                view.setTranslationY(yPosition);
            }
            else
            {
                view.setTranslationY(yPosition);
            }
        }
    }
    
    public void setDurationScale(double scale)
    {
        if(null != scroller)
        {
            scroller.setDurationScale(scale);
        }
    }
    
    public class ScrollerCustomDuration extends Scroller
    {

        private double durationScale = 1.0;

        public ScrollerCustomDuration(Context context)
        {
            super(context);
        }

        public ScrollerCustomDuration(Context context, Interpolator intepolator)
        {
            super(context, intepolator);
        }

        @SuppressLint("NewApi")
        public ScrollerCustomDuration(Context context, Interpolator intepolator, boolean flywheel)
        {
            super(context, intepolator, flywheel);
        }

        public void setDurationScale(double scale)
        {
            durationScale = scale;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration)
        {
            // Example: a 600 ms scroll with durationScale 2.0 runs for 1200 ms; the product is
            // truncated to an int.
            super.startScroll(startX, startY, dx, dy, (int) (duration * durationScale));
        }

    }


}
