/*
 * Stand-in for me.henrytao.smoothappbarlayout.base.ObservableFragment (smooth-app-bar-layout): not the
 * library; no registry serves it. A page whose scrolling view follows the shared app bar.
 */
package me.henrytao.smoothappbarlayout.base;

import android.view.View;

import me.henrytao.smoothappbarlayout.SmoothAppBarLayout;

public interface ObservableFragment {

    View getScrollTarget();

    boolean onOffsetChanged(SmoothAppBarLayout smoothAppBarLayout, View target, int verticalOffset);
}
