package com.pridarix.up.oobe;

import android.view.View;

import butterknife.ButterKnife;

/**
 * Setters for ButterKnife.apply over injected view lists.
 */
public final class ButterUtils {

    /**
     * Sets each view's visibility (View.VISIBLE, INVISIBLE or GONE).
     */
    public static final ButterKnife.Setter<View, Integer> VISIBILITY_SETTER = new ButterKnife.Setter<View, Integer>() {
        @Override
        public void set(View view, Integer visibility, int index) {
            view.setVisibility(visibility);
        }
    };

    private ButterUtils() {
    }
}
