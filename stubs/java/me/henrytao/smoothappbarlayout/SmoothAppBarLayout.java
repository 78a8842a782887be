/*
 * Stand-in for me.henrytao.smoothappbarlayout.SmoothAppBarLayout (smooth-app-bar-layout): not the library; no
 * registry serves it. A design-library AppBarLayout whose syncOffset(offset) moves the bar to that scroll
 * offset (0 = fully expanded) through its CoordinatorLayout behavior.
 */
package me.henrytao.smoothappbarlayout;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class SmoothAppBarLayout extends AppBarLayout {

    public SmoothAppBarLayout(Context context) {
        super(context);
    }

    public SmoothAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void syncOffset(int newOffset) {
        final ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams
                && ((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof AppBarLayout.Behavior) {
            final AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) params).getBehavior();
            behavior.setTopAndBottomOffset(-Math.max(0, Math.min(newOffset, getTotalScrollRange())));
        } else if (newOffset == 0) {
            setExpanded(true, false);
        }
    }
}
