/*
 * Switches a ViewFlipper between its children with one of two preloaded animation pairs: a "next"
 * pair for forward moves and a "previous" pair for backward ones. Each public method first
 * installs the matching in/out pair and only then changes the displayed child, because the flipper
 * animates a change with whatever animations are set at that moment.
 */
package com.pridarix.up.ui;

import android.app.Activity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.pridarix.up.R;

public class FlipperHelper {

    private Animation nextInAnimation;
    private Animation nextOutAnimation;
    private Animation prevInAnimation;
    private Animation prevOutAnimation;

    private ViewFlipper flipper;

    private Activity activity;

    public FlipperHelper(Activity activity, ViewFlipper flipper) {

        this.activity = activity;
        this.flipper = flipper;

        // All four animations are loaded once here and reused on every switch.
        nextInAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.B);
        nextOutAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.C);

        prevInAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.D);
        prevOutAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.E);
    }

    public void showPreviousChild(int position) {

        this.flipper.setInAnimation(prevInAnimation);
        this.flipper.setOutAnimation(prevOutAnimation);

        // Out-of-range indexes wrap: one past the last child shows the first child, and a negative
        // index shows the last.
        this.flipper.setDisplayedChild(position);
    }

    public void showPreviousView() {
        this.flipper.setInAnimation(prevInAnimation);
        this.flipper.setOutAnimation(prevOutAnimation);

        this.flipper.showPrevious();
    }

    public void showNextChild(int position) {
        this.flipper.setInAnimation(nextInAnimation);
        this.flipper.setOutAnimation(nextOutAnimation);

        this.flipper.setDisplayedChild(position);
    }

    public void showNextView() {

        this.flipper.setInAnimation(nextInAnimation);
        this.flipper.setOutAnimation(nextOutAnimation);

        this.flipper.showNext();
    }
}
