/*
 * Stand-in for me.henrytao.smoothappbarlayout.base.Utils (smooth-app-bar-layout): not the library; no
 * registry serves it. syncOffset scrolls another page's list that still rests at its top by the amount the
 * shared bar has collapsed, so that page does not show a gap under the bar.
 */
package me.henrytao.smoothappbarlayout.base;

import android.view.View;

import me.henrytao.smoothappbarlayout.SmoothAppBarLayout;

public class Utils {

    public static boolean syncOffset(SmoothAppBarLayout smoothAppBarLayout, View target, int verticalOffset, View scroll) {
        if (scroll == null || target == scroll || verticalOffset <= 0 || scroll.canScrollVertically(-1)) {
            return false;
        }
        scroll.scrollBy(0, verticalOffset);
        return true;
    }
}
