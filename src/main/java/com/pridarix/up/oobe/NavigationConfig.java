/*
 * Describes which navigation controls a wizard step shows, the text resources behind them, and the
 * animations played when the step enters or leaves. Presets cover common layouts, and the static
 * factories and with-methods start from a copy of one, because the setters change the instance
 * they are called on and return it. AnimationKit groups the four animator resources that the
 * get...AnimRes methods read.
 */
package com.pridarix.up.oobe;

import com.pridarix.up.R;

public class NavigationConfig {
    /**
     * Declared before the presets because their constructor reads it during static initialization;
     * moving it below them would leave every preset holding a null animation.
     */
    public static final AnimationKit DEFAULT_ANIMATION_KIT = new AnimationKit();
    /**
     * The pop animations reuse the enter and exit ones, so going back plays the same motion as
     * going forward.
     */
    public static final AnimationKit SLIDE_ANIMATION_KIT = new AnimationKit(
            R.animator.a,
            R.animator.b,
            R.animator.a,
            R.animator.b
    );
    /**
     * Arguments run back, next, skip, close, progress, final; for example BACK_ONLY has back and
     * skip with no progress.
     */
    public static final NavigationConfig DEFAULT_FORWARD =
            new NavigationConfig(true, true, false, false, true, false);
    public static final NavigationConfig BACK_ONLY =
            new NavigationConfig(true, false, true, false, false, false);
    public static final NavigationConfig HIDDEN_NAV =
            new NavigationConfig(false, false, false, false, false, false);
    public static final NavigationConfig SKIP_NAV =
            new NavigationConfig(true, false, false, true, true, false);
    public static final NavigationConfig NO_SKIP =
            new NavigationConfig(true, true, false, false, false, false);
    /**
     * Back is set here too, so backInterceptEnabled comes out true even though close is false.
     */
    public static final NavigationConfig CANCEL_ONLY =
            new NavigationConfig(true, false, false, false, false, true);
    /**
     * Band selection: the choices are in the content, so only the nav bar (with back) shows.
     */
    public static final NavigationConfig SELECT_BAND =
            new NavigationConfig(true, false, false, false, false, false).hide();
    public final boolean hasBack;
    public final boolean hasNext;
    public final boolean hasSkip;
    public final boolean hasClose;
    public final boolean isFinal;
    /**
     * Title and subtitle start on the same resource until a setter changes one of them.
     */
    public int titleResId = R.string.Lf;
    public int nextLabelResId = R.string.KT;
    public int backLabelResId = R.string.OV;
    public int subtitleResId = R.string.Lf;
    /**
     * showProgress records whether the step uses progress at all; progressVisible starts equal to
     * it, and only progressVisible changes through setProgressVisible.
     */
    public boolean showProgress;
    public boolean progressVisible;
    public boolean visible = true;
    /**
     * Whether back presses are handled while the step shows; a step with back or close handles them.
     */
    public boolean backInterceptEnabled;
    public AnimationKit animation;

    public NavigationConfig(boolean back, boolean next, boolean skip, boolean close, boolean progress, boolean fin) {
        hasBack = back;
        hasNext = next;
        hasSkip = skip;
        hasClose = close;
        showProgress = progress;
        progressVisible = progress;
        isFinal = fin;
        backInterceptEnabled = back || close;
        animation = DEFAULT_ANIMATION_KIT;
    }

    /**
     * Every field is copied, including visible and animation, so a hidden preset stays hidden in
     * its copies; the AnimationKit object is shared, not duplicated.
     */
    public NavigationConfig(NavigationConfig old) {
        hasBack = old.hasBack;
        hasNext = old.hasNext;
        hasSkip = old.hasSkip;
        hasClose = old.hasClose;
        titleResId = old.titleResId;
        nextLabelResId = old.nextLabelResId;
        backLabelResId = old.backLabelResId;
        subtitleResId = old.subtitleResId;
        visible = old.visible;
        showProgress = old.showProgress;
        progressVisible = old.progressVisible;
        isFinal = old.isFinal;
        backInterceptEnabled = old.backInterceptEnabled;
        animation = old.animation;
    }

    /**
     * Each factory copies its preset first, so the setter never changes the shared static
     * instance.
     */
    public static NavigationConfig withTitle(int titleResId) {
        return new NavigationConfig(SKIP_NAV).setTitleResId(titleResId);
    }

    public static NavigationConfig withNextLabel(int nextLabelResId) {
        return new NavigationConfig(DEFAULT_FORWARD).setNextLabelResId(nextLabelResId);
    }

    public static NavigationConfig withLabels(int backLabelResId, int subtitleResId) {
        return new NavigationConfig(CANCEL_ONLY).setBackLabelResId(backLabelResId).setSubtitleResId(subtitleResId);
    }

    /**
     * Changes this instance; calling a setter directly on a preset changes it for every step that
     * uses that preset.
     */
    public NavigationConfig setTitleResId(int resId) {
        titleResId = resId;
        return this;
    }

    public NavigationConfig setNextLabelResId(int resId) {
        nextLabelResId = resId;
        return this;
    }

    public NavigationConfig setBackLabelResId(int resId) {
        backLabelResId = resId;
        return this;
    }

    public NavigationConfig setSubtitleResId(int resId) {
        subtitleResId = resId;
        return this;
    }

    public NavigationConfig setProgressVisible(boolean visible) {
        progressVisible = visible;
        return this;
    }

    public NavigationConfig setAnimation(AnimationKit animation) {
        this.animation = animation;
        return this;
    }

    public NavigationConfig withAnimation(int enter, int exit, int popEnter, int popExit) {
        return new NavigationConfig(this).setAnimation(
                new AnimationKit(enter, exit, popEnter, popExit)
        );
    }

    /**
     * Installs SLIDE_ANIMATION_KIT on a copy; constructors start from DEFAULT_ANIMATION_KIT
     * instead.
     */
    public NavigationConfig withDefaultAnimation() {
        return new NavigationConfig(this).setAnimation(
                SLIDE_ANIMATION_KIT
        );
    }

    /**
     * Changes this instance in place, unlike the with-methods; SELECT_BAND calls it only on its
     * own new instance.
     */
    public NavigationConfig hide() {
        visible = false;
        return this;
    }

    /**
     * All four getters read through animation, so animation must not have been set to null.
     */
    public int getEnterAnimRes() {
        return animation.enterAnim;
    }

    public int getExitAnimRes() {
        return animation.exitAnim;
    }

    public int getPopEnterAnimRes() {
        return animation.popEnterAnim;
    }

    public int getPopExitAnimRes() {
        return animation.popExitAnim;
    }

    public static class AnimationKit {
        /**
         * These field initializers are the values the no-argument constructor leaves, which is
         * what DEFAULT_ANIMATION_KIT holds.
         */
        public int enterAnim = R.animator.c;
        public int exitAnim = R.animator.f;
        public int popEnterAnim = R.animator.d;
        public int popExitAnim = R.animator.e;

        AnimationKit() {}

        public AnimationKit(int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
            this.enterAnim = enterAnim;
            this.exitAnim = exitAnim;
            this.popEnterAnim = popEnterAnim;
            this.popExitAnim = popExitAnim;
        }
    }
}
