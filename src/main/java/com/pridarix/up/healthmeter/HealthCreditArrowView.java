/*
 * Draws a vertical meter whose arrow image slides up in proportion to a health value capped at
 * 100. Around the arrow it shows a count label, a hint icon, optional workout and sleep rows, a
 * chevron, a spinning star burst at 100 or more, and a looping wait animation. setMode must run
 * first, because it installs the helper that supplies the icons and count formatting for the move
 * or sleep variant. updateData posts a delayed runnable that animates from the stored values
 * toward the new ones and only then stores them, while onLayout measures the rest position and
 * places the arrow without animation. showAnimation and cancelWaitAnimation push the meter down
 * and bring it back, and the meterDown flag they set forces the next update to redraw.
 */
package com.pridarix.up.healthmeter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Features;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.utils.ActivityUtil;
import com.pridarix.up.utils.WidgetUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class HealthCreditArrowView extends LinearLayout {
    private static final String LOG_TAG = "HealthCreditArrowView";
    public static final int MODE_MOVE = 1;
    public static final int MODE_SLEEP = 2;
    /**
     * Arrow translation last computed or animated to; -1 means none yet, which makes onLayout fall
     * back to resetHeight.
     */
    private float animatedOffset = -1;
    /**
     * View that holds the status TextView updated by showStatusText; set by setMode and may be
     * null.
     */
    private View hostView;

    /**
     * Per-mode behaviour: icons for the arrow and the hint view, how the count is shown, and a
     * hook run after each value change.
     */
    private interface IActivityHelper {
        int getIconRes();

        String formatValue(float count);

        void onValueChanged(int healthValue);

        int getResetIconRes();

        int getActiveIconRes();

        int getAltIconRes();
    }

    /**
     * Move variant: the reset, active and alternate icons are the same drawable, the count is
     * shown as an integer, and value changes drive the chevron highlight.
     */
    private class MoveHelper implements IActivityHelper {

        @Override
        public int getIconRes() {
            return R.drawable.pB;
        }

        @Override
        public int getResetIconRes() {
            return R.drawable.mD;
        }

        @Override
        public int getActiveIconRes() {
            return R.drawable.mD;
        }

        @Override
        public int getAltIconRes() {
            return R.drawable.mD;
        }

        @Override
        public String formatValue(float count) {
            // The float count is truncated, not rounded, before formatting, so 99.9 shows as 99.
            return ArmstrongApplication.getInstance().getString(R.string.fu, (int) count);
        }

        @Override
        public void onValueChanged(int healthValue) {
            // With the feature off, only the experiment event (false) is logged. With it on,
            // chevronMode picks the behaviour, and any other mode, including the initial -1, does
            // nothing.
            if (chevronHighlightEnabled) {
                View chevron = findViewById(R.id.gu);
                if (chevronMode == 0) {
                    if (highlightListener != null) {
                        highlightListener.onHighlight();
                    }
                    // Only values 85 through 99 animate the chevron; it is first dropped to
                    // resetHeight so the slide up to 0 always starts from the rest position.
                    if (healthValue >= 85 && healthValue < 100) {
                        chevron.setTranslationY(resetHeight);
                        chevron.setVisibility(View.VISIBLE);
                        animateChevronHighlight();
                        SystemEvent.scChevronHighlightExpEvent(true);
                    }
                } else if (chevronMode == 1) {
                    // Mode 1 hides the chevron but still notifies the listener.
                    chevron.setVisibility(View.GONE);
                    if (highlightListener != null) {
                        highlightListener.onHighlight();
                    }
                }
            } else {
                SystemEvent.scChevronHighlightExpEvent(false);
            }
        }
    }


    /**
     * Sleep variant: separate reset, active and alternate icons, counts shown as hours and minutes
     * through formatDuration, and no per-value hook.
     */
    private class SleepHelper implements IActivityHelper {

        @Override
        public int getIconRes() {
            return R.drawable.pD;
        }

        @Override
        public int getResetIconRes() {
            return R.drawable.nr;
        }

        @Override
        public int getActiveIconRes() {
            return R.drawable.Bs;
        }

        @Override
        public int getAltIconRes() {
            return R.drawable.nz;
        }

        @Override
        public String formatValue(float count) {
            return formatDuration(count);
        }

        @Override
        public void onValueChanged(int healthValue) {
        }
    }

    /**
     * Spins the star-burst image; the infinite repeat keeps applyTransformation being called for
     * as long as the animation is attached.
     */
    private class StarBurstAnimation extends Animation {
        StarBurstAnimation() {
            setDuration(10000);
            setRepeatCount(Animation.INFINITE);
            setRepeatMode(Animation.RESTART);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final ImageView image = (ImageView) findViewById(R.id.Px);
            final Matrix matrix = image.getImageMatrix();
            // interpolatedTime is ignored. Each call adds one degree of rotation around the image
            // centre to the existing matrix, so the spin speed follows the frame rate, not the 10
            // s duration.
            matrix.postRotate(1, image.getWidth() / 2, image.getHeight() / 2);
            image.setImageMatrix(matrix);
            image.invalidate();
        }
    }

    /**
     * Set by setMode; resetViews, doShrinkGrowAnimation and its listeners dereference it, so
     * setMode must have run before them.
     */
    private IActivityHelper helper;

    private final int ENABLED_VALUE = 1;
    private final int DISABLED_VALUE = 0;
    /**
     * Values last applied by setValues; doShrinkGrowAnimation reads healthValue as the old state
     * while the new one is still pending.
     */
    private int healthValue;
    private float count;
    /**
     * A positive value shows the sleep row and adds its height to the arrow offset; formatDuration
     * reads it as seconds.
     */
    private float sleepTime;
    private Score.MeWorkout workout;
    /**
     * Arrow translation at rest: arrow height minus the text block height, measured in onLayout
     * and 0 until the first layout.
     */
    private float resetHeight;
    /**
     * -1 until set; MoveHelper reacts only to 0 and 1.
     */
    private int chevronMode = -1;

    /**
     * Set while the meter is pushed down for the wait animation; updateData treats it as a change
     * so the meter is redrawn afterwards.
     */
    private AtomicBoolean meterDown = new AtomicBoolean(false);
    private AtomicBoolean animationRunning = new AtomicBoolean(false);
    /**
     * Non-null only while the looping wait animation runs; showAnimation checks it to avoid
     * restarting the loop.
     */
    private TranslateAnimation meterAnimation;
    /**
     * Only the latest pending update is kept; updateData removes the previous one before posting.
     */
    private Runnable setValuesRunnable;
    private Runnable showTextRunnable;
    private Runnable hideTextRunnable;
    private boolean sleepReview;
    /**
     * 20% of the arrow height, applied as bottom padding to the hint icon while the meter is down.
     */
    private int bottomPadding;
    private chevronHighLightListener highlightListener;
    private boolean chevronHighlightEnabled = false;

    public HealthCreditArrowView(Context context) {
        super(context);
        init();
    }

    public HealthCreditArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inflates the layout into this view, then applies the feature gate for the chevron; helper is
     * still null at this point.
     */
    private void init() {
        WidgetUtil.inflateWithFont(getContext(), R.layout.dX, this);

        WidgetUtil.applyCustomFont(findViewById(R.id.gz));
        applyChevronHighlight();
    }

    public void setChevronMode(final int mode) {
        chevronMode = mode;
    }

    public void setHighlightListener(final chevronHighLightListener listener) {
        highlightListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        JBLog.debug(LOG_TAG, "onLayout : " + (changed ? "Changed" : "notchanged"));

        // Recomputes only when the bounds change, so the heights read below are the ones just laid
        // out.
        if (changed) {
            final View arrowView = findViewById(R.id.gr);
            final int iconTotalHeight = arrowView.getHeight();
            final int textHeight = getTextHeight();

            JBLog.debug(LOG_TAG, "The height is %d, width is %d, offset is %d", arrowView.getHeight(), arrowView.getWidth(), textHeight);
            JBLog.debug(LOG_TAG, "setHeight %d, resetHeight %d", (int) animatedOffset, (int) resetHeight);

            bottomPadding = (int) (iconTotalHeight * 0.2f);

            // Example: an arrow of 300 px and a text block of 60 px give a resetHeight of 240 and
            // a bottomPadding of 60.
            resetHeight = iconTotalHeight - textHeight;


            JBLog.debug(LOG_TAG, "layout >> updateCreditAT0Icon");
            // Sets the hint icon's alpha at once from the stored value, with no animation.
            animateCreditIcon(healthValue, false, false);

            // For 0 or less, animatedOffset is left as it was, so a previous position or the -1
            // sentinel decides the placement below.
            if (healthValue > 0) {
                int percent = Math.min(healthValue, 100);
                // The travel is resetHeight minus the text height, scaled by what is left of 100%.
                // With resetHeight 240, text 60 and value 50, the offset is 180 − 90 = 90; at 100
                // it is 0, the top.
                animatedOffset = (resetHeight - textHeight) - (((resetHeight - textHeight) * percent) / 100f);
                if (percent >= 100) {
                    showStartBurst(0);
                }
            }
            final View chevronView = findViewById(R.id.gu);

            // The arrow and chevron share one position, so the chevron starts level with the
            // arrow.
            if (animatedOffset != -1) {
                arrowView.setTranslationY(animatedOffset);
                chevronView.setTranslationY(animatedOffset);
            } else {
                arrowView.setTranslationY(resetHeight);
                chevronView.setTranslationY(resetHeight);
            }

            final View animationHost = findViewById(R.id.gt);
            int image_height = getResources().getDrawable(R.drawable.sN).getMinimumHeight();
            JBLog.debug(LOG_TAG, "image height " + image_height);

            int totalAnimHeight = animationHost.getHeight();
            int arrow_height = getResources().getDrawable(R.drawable.sN).getMinimumHeight();
            animationRunning.set(true);
            JBLog.debug(LOG_TAG, "totalAnimHeight =" + totalAnimHeight);
            JBLog.debug(LOG_TAG, "arrow_height =" + arrow_height);
        }
    }

    public void setMode(int mode, View view) {
        hostView = view;

        // Any other mode keeps the current helper, and resetViews then needs one to exist. Sleep
        // mode hides the workout row, sleep row and chevron up front; animateSleepView may show
        // the sleep row again later.
        switch (mode) {
            case MODE_MOVE:
                helper = new MoveHelper();
                break;
            case MODE_SLEEP:
                findViewById(R.id.wG).setVisibility(View.GONE);
                findViewById(R.id.aL).setVisibility(View.GONE);
                findViewById(R.id.gu).setVisibility(View.GONE);
                helper = new SleepHelper();
                break;
        }
        resetViews();
    }

    /**
     * Returns the icons to the idle state: the count block is transparent, the hint icon is fully
     * shown with the mode's reset image and no padding, and ZF is hidden.
     */
    private void resetViews() {
        JBLog.debug(LOG_TAG, "Reset");
        ((ImageView) findViewById(R.id.gr)).setImageResource(helper.getIconRes());
        findViewById(R.id.gA).setAlpha(0f);
        findViewById(R.id.gq).setAlpha(1f);
        findViewById(R.id.ZF).setVisibility(View.INVISIBLE);
        ((ImageView) findViewById(R.id.gq)).setImageResource(helper.getResetIconRes());
        ((ImageView) findViewById(R.id.gq)).setPadding(0, 0, 0, 0);

    }

    /**
     * Stores chevron mode, sleep time and workout now, but applies count, value and sleep review
     * 500 ms later, after the animation that compares them with the stored ones has started.
     */
    public void updateData(final float newCount, final int newHealthValue, final Score.MeWorkout newWorkout, final boolean newSleepReview, final float newSleepTime, final int chevronMode) {
        JBLog.debug(LOG_TAG, "The new values set are %f count and %d healthValue", newCount, newHealthValue);
        JBLog.debug(LOG_TAG, "The new values set are %s sleepReview and %d healthValue", newSleepReview, newHealthValue);

        JBLog.debug(LOG_TAG, "The old values set are %s sleepReview and %d healthValue", sleepReview, healthValue);

        // These are non-short-circuit operators. The XOR is true only when exactly one of the old
        // and new workouts is null, so swapping one workout for another is not a change.
        boolean tempChanged = (newCount != count | ((workout == null) ^ (newWorkout == null)));

        // A pending meterDown forces a change, so the meter comes back up even when the data is
        // the same.
        final boolean changed = (newHealthValue != healthValue | tempChanged | newSleepReview != sleepReview | meterDown.get());

        // These three are stored right away, so the delayed animation already sees the new workout
        // and sleep time while healthValue is still the old one.
        setChevronMode(chevronMode);
        setSleepTime(newSleepTime);
        setWorkout(newWorkout);

        JBLog.debug(LOG_TAG, "before calling doShrinkGrowAnimation");

        // Rapid calls collapse: only the last one within 500 ms runs. Since stored values change
        // only inside the runnable, each call's changed flag is measured against the values from
        // before any pending update.
        if (setValuesRunnable != null)
            removeCallbacks(setValuesRunnable);
        setValuesRunnable = new Runnable() {
            @Override
            public void run() {
                JBLog.debug(LOG_TAG, "runnable doShrink newCount=" + newCount + " newHealthValue=" + newHealthValue + " changed=" + changed);

                // The animation runs before setValues so doShrinkGrowAnimation can branch on the
                // previous healthValue.
                doShrinkGrowAnimation(newCount, newHealthValue, newSleepReview, changed);

                setValues(newCount, newHealthValue, newSleepReview);
            }
        };
        JBLog.debug(LOG_TAG, "before posting rSetValues =" + setValuesRunnable);
        postDelayed(setValuesRunnable, 500);
    }

    private void applyChevronHighlight() {
        // The chevron shows only when the experiment flag is on and the locale is English, and
        // then the gt view is hidden instead. When called from init, helper is null, so the
        // SleepHelper check is false there and setMode hides the chevron for sleep.
        if (Features.getFeatures().isEnabled("up_experiment_chevron_highlight") && Features.isLocaleEnglish()) {
            chevronHighlightEnabled = true;
            findViewById(R.id.gt).setVisibility(View.GONE);
            if (helper instanceof SleepHelper) {
                findViewById(R.id.gu).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.gu).setVisibility(View.GONE);
        }
    }

    public void setSleepTime(float sleepTime) {
        this.sleepTime = sleepTime;

    }

    public boolean isAnimating() {
        return false;
    }

    /**
     * Called only from the delayed runnable, after the animation for these values has been
     * started.
     */
    private void setValues(float count, int healthValue, boolean sleepreview) {

        this.count = count;
        this.healthValue = healthValue;
        this.sleepReview = sleepreview;

    }

    private void setWorkout(Score.MeWorkout workout) {
        JBLog.debug(LOG_TAG, "setWorkout");
        this.workout = workout;
    }

    /**
     * Combined height of the two count text views, subtracted from the arrow height to get
     * resetHeight.
     */
    private int getTextHeight() {
        JBLog.debug(LOG_TAG, "getTextHeight");
        return findViewById(R.id.gp).getHeight() + findViewById(R.id.gz).getHeight();
    }

    protected void showStatusText(final int resId) {
        // Cancels any pending show and hide, then posts a show that fills the host's status view
        // and hides it again after 5 s; with no host or no status view nothing happens.
        removeCallbacks(hideTextRunnable);
        removeCallbacks(showTextRunnable);
        showTextRunnable = new Runnable() {
            @Override
            public void run() {
                if (hostView != null) {
                    TextView statusView = (TextView) hostView.findViewById(R.id.Xs);
                    if (statusView != null) {
                        String textToSet = "";
                        // This string takes the band's last sync time. With no current band or no
                        // sync time yet, the text stays empty but the view is still made visible.
                        if (resId == R.string.tK) {
                            JBand band = BandManager.getInstance().getCurrentBand();
                            if (band != null && band.getLastEventSyncTime() > 0) {
                                textToSet = getResources().getString(R.string.tK, ActivityUtil.getRelativeTimeString(getContext(), band.getLastEventSyncTime(), null));
                            }
                        } else {
                            textToSet = getResources().getString(resId);
                        }
                        statusView.setText(textToSet);
                        statusView.setVisibility(View.VISIBLE);
                        // The hide runnable is kept in a field so a later call or cleanup can
                        // cancel it.
                        postDelayed(hideTextRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (hostView != null) {
                                    TextView statusView = (TextView) hostView.findViewById(R.id.Xs);
                                    if (statusView != null) {
                                        statusView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }, 5000);
                    }
                }
            }
        };
        post(showTextRunnable);
    }


    private void doShrinkGrowAnimation(final float count, final int healthValue, boolean sleepreview, boolean changed) {

        JBLog.debug(LOG_TAG, "doShrinkGrowAnimation");
        if (findViewById(R.id.gr) == null) {
            return;
        }
        JBLog.debug(LOG_TAG, "doShrinkGrowAnimation changed = " + changed + " meter down = " + meterDown.get());
        // Unchanged data only refreshes the helper hook, the hint icon and the workout and sleep
        // rows; the arrow stays where it is.
        if (!changed) {
            helper.onValueChanged(healthValue);
            animateCreditIcon(healthValue, sleepreview, true);
            animateWorkout(healthValue);
            animateSleepView();
        } else {

            // Values over 100 are capped, so the arrow never rises past the top.
            int percent = Math.min(healthValue, 100);
            //calculate the offset if the workout/sleep views are visible
            int offsetDown = 0;
            // For a positive value, room is reserved for 25 dp plus the workout row height when a
            // workout is set. The sleep row height is added whenever sleepTime is positive, even
            // at zero percent.
            if (percent > 0) {
                offsetDown = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
                if (workout != null) {
                    offsetDown += findViewById(R.id.wG).getHeight();
                }
            }

            if (sleepTime > 0) {
                offsetDown += findViewById(R.id.aL).getHeight();
            }
            // Example: resetHeight 240, offsetDown 50 and value 50 give 190 − 95 = 95. A value of
            // 0 with no sleep row gives 240, the rest position.
            final float setHeight = (resetHeight - offsetDown) - ((resetHeight - offsetDown) * percent) / 100f;
            // Any running burst is hidden; it is shown again only when a move ends at 100 or more.
            hideStartBurst();
            // Branches on the stored, previous value. From a raised meter, the arrow first drops
            // to rest and then rises; from an empty one, it rises straight to the target after a
            // 500 ms delay.
            if (this.healthValue > 0) {
                JBLog.debug(LOG_TAG, "healthvalue > 0");

                ViewPropertyAnimator iconAnimator = findViewById(R.id.gr).animate();
                // animate() returns the view's one shared animator, so the old listener is cleared
                // before new settings are applied.
                iconAnimator.setListener(null);
                iconAnimator.setDuration(500);
                iconAnimator.setStartDelay(0);

                ViewPropertyAnimator countAnimator = findViewById(R.id.gA).animate();
                countAnimator.setDuration(500);
                countAnimator.setStartDelay(0);

                iconAnimator.translationY(resetHeight);
                animatedOffset = resetHeight;
                // The second leg starts from this end listener, giving a 500 ms fall followed by a
                // 500 ms rise to setHeight.
                iconAnimator.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ViewPropertyAnimator iconAnimator = findViewById(R.id.gr).animate();
                        animatedOffset = setHeight;
                        iconAnimator.translationY(setHeight);
                        iconAnimator.setDuration(500);
                        iconAnimator.setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (healthValue >= 100) {
                                    JBLog.debug(LOG_TAG, "healthvalue onAnimationEnd > 0");
                                    showStartBurst(0);
                                }
                                // Listeners are removed once done, because the shared animator
                                // would otherwise call them again for later animations.
                                iconAnimator.setListener(null);
                            }
                        });
                    }
                });

                countAnimator.alpha(0f);
                // Text is swapped while faded out. For zero the count stays hidden and the value reads 0.
                countAnimator.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        JBLog.debug(LOG_TAG, "onAnimation ended");
                        ((TextView) findViewById(R.id.gz)).setText(String.valueOf(healthValue));
                        if (healthValue > 0) {
                            ((TextView) findViewById(R.id.gp)).setText(helper.formatValue(count));
                            ViewPropertyAnimator countAnimator = findViewById(R.id.gA).animate();
                            countAnimator.alpha(1f);
                            countAnimator.setDuration(500);
                        }
                        countAnimator.setListener(null);
                    }
                });

                animateWorkout(healthValue);
                animateCreditIcon(healthValue, sleepreview, true);
                animateSleepView();
            } else { //healthvalue <= 0
                JBLog.debug(LOG_TAG, "healthvalue < 0");
                // The previous value was zero or less: the texts are set at once, and both the
                // arrow move and the count fade start after a 500 ms delay.
                ViewPropertyAnimator iconAnimator = findViewById(R.id.gr).animate();
                iconAnimator.setListener(null);

                ViewPropertyAnimator countAnimator = findViewById(R.id.gA).animate();
                countAnimator.setDuration(500);

                iconAnimator.setDuration(500);
                ((TextView) findViewById(R.id.gz)).setText(String.valueOf(healthValue));
                ((TextView) findViewById(R.id.gp)).setText(helper.formatValue(count));
                iconAnimator.setStartDelay(500);
                animatedOffset = setHeight;
                iconAnimator.translationY(setHeight);
                iconAnimator.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        iconAnimator.setListener(null);
                        if (healthValue >= 100) {
                            JBLog.debug(LOG_TAG, "healthvalue onAnimationEnd < 0");
                            showStartBurst(0);
                        }
                    }
                });

                // The count block stays transparent for a value of zero or less.
                countAnimator.alpha(healthValue > 0 ? 1f : 0f);
                countAnimator.setStartDelay(500);
                countAnimator.setListener(null);

                animateCreditIcon(healthValue, sleepreview, true);
                animateWorkout(healthValue);
                animateSleepView();
            }

            // Runs in both branches. In the raised-meter branch, animatedOffset is still
            // resetHeight here and becomes setHeight only when the fall ends.
            helper.onValueChanged(healthValue);
        }
    }

    /**
     * Waits 1.5 s, slides the chevron to 0 over 1 s, then reports half the arrow's current offset
     * to the listener; an offset of 90 reports 45.
     */
    private void animateChevronHighlight() {
        ViewPropertyAnimator chevronAnim = findViewById(R.id.gu).animate();
        chevronAnim.setListener(null);
        chevronAnim.setDuration(1000);
        chevronAnim.setStartDelay(1500);
        chevronAnim.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (highlightListener != null) {
                    highlightListener.onHighlightProgress(animatedOffset / 2);
                }
            }
        });

        chevronAnim.translationY(0);
    }

    /**
     * Pushes the arrow down for the wait animation or returns it to rest. In both cases the count
     * texts are blanked and the count block fades out almost at once.
     */
    private void setMeterDown(boolean active) {
        hideStartBurst();
        meterDown.set(active);

        final ImageView arrow = (ImageView) findViewById(R.id.gr);
        final ViewPropertyAnimator arrowAnim = arrow.animate();
        final ImageView vgAlt = (ImageView) findViewById(R.id.gq);
        final ViewPropertyAnimator vgAltAnim = vgAlt.animate();

        // Down: the hint view shows the active icon lifted by bottomPadding. Up: it fades out
        // instantly and loses its padding.
        if (active) {
            vgAltAnim.alpha(1f);
            vgAltAnim.setDuration(0);
            vgAlt.setImageResource(helper.getActiveIconRes());
            vgAlt.setPadding(0, 0, 0, bottomPadding);
            findViewById(R.id.ZF).setVisibility(View.INVISIBLE);
            vgAlt.setVisibility(View.VISIBLE);
        } else {
            vgAltAnim.alpha(0f);
            vgAltAnim.setDuration(0);
            vgAlt.setVisibility(View.VISIBLE);
            vgAlt.setPadding(0, 0, 0, 0);
        }

        // This listener only clears itself, which also replaces any listener left from an earlier
        // animation on the shared animator.
        arrowAnim.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                arrowAnim.setListener(null);
            }
        });

        ViewPropertyAnimator countAnim = findViewById(R.id.gA).animate();
        countAnim.setDuration(2);

        arrowAnim.setDuration(500);

        ((TextView) findViewById(R.id.gz)).setText(" ");
        ((TextView) findViewById(R.id.gp)).setText(" ");
        arrowAnim.setStartDelay(2);

        if (active) {
            // The down position is 0.9 of the arrow's height, e.g. 270 px for a 300 px arrow.
            arrowAnim.translationY((float) (arrow.getHeight() * 0.9));
        } else {
            arrowAnim.translationY(resetHeight);
        }

        countAnim.alpha(0f);
        countAnim.setStartDelay(2);
        countAnim.setListener(null);
    }

    /**
     * The hint icon shows only when the value is zero or less and there is no workout; otherwise
     * it fades to transparent. animated picks 500 ms or an instant change.
     */
    private void animateCreditIcon(int healthValue, boolean sleepreview, boolean animated) {
        final ImageView hintView = (ImageView) findViewById(R.id.gq);
        if (hintView != null) {
            hintView.setPadding(0, 0, 0, 0);
            hintView.setVisibility(View.VISIBLE);
            ViewPropertyAnimator hintViewAnim = hintView.animate();
            boolean showIcon = true;
            if (healthValue > 0 || workout != null) {
                showIcon = false;
            }
            hintViewAnim.alpha(showIcon ? 1 : 0);
            hintViewAnim.setDuration(animated ? 500 : 0);
        }
    }

    /**
     * Fades the workout row out. Its end listener then fills the row from the current workout and
     * fades it back in, or removes it when there is none.
     */
    private void animateWorkout(int healthValue) {
        final View workoutView = findViewById(R.id.wG);
        if (workoutView != null) {
            final ViewPropertyAnimator workoutAnim = workoutView.animate();
            workoutAnim.setDuration(500);


            workoutAnim.alpha(0f);
            workoutAnim.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    JBLog.debug(LOG_TAG, "Workout animation ended");
                    if (workout != null) {
                        // Bu is hidden at a value of exactly 0 and shown otherwise.
                        // animateSleepView also sets Bu, so whichever end listener runs last
                        // decides.
                        if (healthValue == 0) {
                            findViewById(R.id.Bu).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.Bu).setVisibility(View.VISIBLE);
                        }

                        // total_time goes through formatDuration, so it is read as seconds and
                        // shown as hours and minutes.
                        workoutView.setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.aem)).setText(formatDuration(workout.total_time));
                        ((ImageView) findViewById(R.id.aen)).setImageResource(ActivityUtil.getSubTypeEnumIconRes(ActivityUtil.WorkoutSubType.fromLabel(workout.latest_type)));

                        workoutAnim.setDuration(500);
                        workoutAnim.alpha(1.0f);
                    } else {
                        workoutView.setVisibility(View.GONE);
                    }
                    workoutAnim.setListener(null);
                }
            });
        }
    }

    /**
     * Same fade-out, refill and fade-in as the workout row, keyed on a positive sleepTime; the
     * label joins the formatted duration and a fixed string.
     */
    private void animateSleepView() {
        final View sleepView = findViewById(R.id.aL);
        if (sleepView != null) {
            final ViewPropertyAnimator sleepAnim = sleepView.animate();
            sleepAnim.setDuration(500);
            sleepAnim.alpha(0f);
            sleepAnim.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (sleepTime > 0) {
                        findViewById(R.id.aI).setVisibility(View.VISIBLE);
                        findViewById(R.id.Bu).setVisibility(View.GONE);
                        sleepView.setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.aJ)).setText(String.format("%s %s", formatDuration(sleepTime), getContext().getResources().getString(R.string.Jb)));
                        sleepAnim.setDuration(500);
                        sleepAnim.alpha(1.0f);
                    } else {
                        sleepView.setVisibility(View.GONE);
                    }
                    sleepAnim.setListener(null);
                }
            });
        }
    }

    private void hideStartBurst() {
        JBLog.debug(LOG_TAG, "Hide Start Burst");
        final ImageView imageView = (ImageView) findViewById(R.id.Px);
        if (imageView != null) {
            imageView.setAlpha(0.0f);
            imageView.setVisibility(View.GONE);
        }
    }

    private void showStartBurst(long delay) {
        JBLog.debug(LOG_TAG, "Show Start Burst");
        final ImageView imageView = (ImageView) findViewById(R.id.Px);
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            final StarBurstAnimation starBurst = new StarBurstAnimation();
            imageView.setAlpha(1.0f);
            // Example: a burst of 200 px, gz of 40 px and an arrow of 300 px give offsetY = 100 −
            // 40 = 60 and ratio = (120 + 300) / 200 = 2.1.
            float offsetY = (imageView.getHeight() / 2f - findViewById(R.id.gz).getHeight());
            float ratio = (offsetY * 2 + findViewById(R.id.gr).getHeight()) / imageView.getHeight();
            imageView.setTranslationY(offsetY);
            imageView.setScaleX(ratio);
            imageView.setScaleY(ratio);
            imageView.startAnimation(starBurst);
        }
    }

    /**
     * Restarts the spin from the stored value, without the repositioning, scaling or alpha reset
     * done by showStartBurst.
     */
    public void showStarBurstIfFull() {
        if (healthValue >= 100) {
            StarBurstAnimation starBurst = new StarBurstAnimation();
            final ImageView imageView = (ImageView) findViewById(R.id.Px);
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                imageView.startAnimation(starBurst);
            }
        }
    }

    /**
     * Cancels the pending update and status-text runnables before releasing the burst view.
     */
    public void cleanup() {
        JBLog.debug(LOG_TAG, "Cleanup");
        animationRunning.set(false);
        removeCallbacks(setValuesRunnable);
        removeCallbacks(showTextRunnable);
        removeCallbacks(hideTextRunnable);

        ((SunBurst) findViewById(R.id.Px)).release();
    }

    /**
     * Splits seconds into whole hours and leftover minutes: 5430 gives 1 hour with 1830 s left,
     * which is 30 minutes; fractions of a second are dropped.
     */
    private String formatDuration(float count) {
        int seconds = (int) (count % 3600);
        int minutes = seconds / 60;
        return ArmstrongApplication.getInstance().getString(R.string.eL, (int) (count / 3600), minutes);

    }

    /**
     * Pushes the meter down once and shows the gs image, then starts the looping slide only if
     * none is running, so repeated calls don't restart it.
     */
    protected void showAnimation() {
        JBLog.debug(LOG_TAG, "showAnimation");
        if (!meterDown.get()) {
            JBLog.debug(LOG_TAG, "showWaitAnimation:pushMeterDown(true)");
            setMeterDown(true);
        }

        final View meterImage = findViewById(R.id.gs);
        meterImage.setVisibility(View.VISIBLE);

        JBLog.debug(LOG_TAG, "showWaitAnimation: before calling animation meterAnim=" + meterAnimation);

        if (meterAnimation == null) {
            meterImage.setVisibility(View.VISIBLE);
            JBLog.debug(LOG_TAG, "showAnimation: translateAnimation");
            startMeterAnimation(meterImage);
        }
    }

    /**
     * Also works without a running loop: the image is still hidden and the meter raised.
     */
    protected void cancelWaitAnimation() {
        JBLog.debug(LOG_TAG, "canceling animation");

        final View meterImage = findViewById(R.id.gs);

        JBLog.debug(LOG_TAG, "cancelWaitAnimation():setVisibility invisible");

        if (meterAnimation != null) {
            meterAnimation.cancel();
            JBLog.debug(LOG_TAG, "cancelWaitAnimation():meterAnim.cancel()");
            meterAnimation = null;
            meterImage.clearAnimation();
        }

        meterImage.setVisibility(View.INVISIBLE);
        meterImage.invalidate();
        setMeterDown(false);
    }

    /**
     * Any old loop is cancelled and replaced, and the new one is stored in meterAnimation, which
     * showAnimation and cancelWaitAnimation check.
     */
    private TranslateAnimation startMeterAnimation(View meterImage) {
        if (meterAnimation != null) {
            meterAnimation.cancel();
        }

        meterAnimation = null;

        // Moves on Y from one parent height below to the view's own place, with no horizontal
        // movement.
        meterAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, +1f, Animation.RELATIVE_TO_PARENT, 0f);

        final QuadraticEaseInOutInterpolator interpolator = new QuadraticEaseInOutInterpolator(0f, 1f, 1f);
        meterAnimation.setInterpolator(interpolator);
        meterAnimation.setDuration(1000);
        meterAnimation.setRepeatCount(Animation.INFINITE);
        meterAnimation.setRepeatMode(Animation.RESTART);

        meterAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // From the first repeat on, each pass begins with a 500 ms pause; the first pass
                // starts at once.
                if (meterAnimation != null) {
                    meterAnimation.setStartOffset(500);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        meterImage.startAnimation(meterAnimation);
        return meterAnimation;
    }

    /**
     * Quadratic ease-in-out over 0 to duration: the first half accelerates from start, and the
     * second half mirrors it up to start + end.
     */
    private class QuadraticEaseInOutInterpolator implements Interpolator {
        float start;
        float end;
        float duration;

        public QuadraticEaseInOutInterpolator(float start, float end, float duration) {
            this.start = start;
            this.end = end;
            this.duration = duration;
        }

        @Override
        public float getInterpolation(float t) {
            float s = duration;
            float end = this.end;
            float start = this.start;
            // Time is scaled to halves. With start 0, end 1 and duration 1, t = 0.25 becomes 0.5
            // and gives 0.125; t = 0.75 becomes 1.5, then 0.5, and gives −0.5·(0.5·−1.5 − 1) =
            // 0.875; t = 1 gives 1.
            t /= s / 2;
            if (t < 1)
                return end / 2 * t * t + start;
            t--;
            return -end / 2 * ((t) * (t - 2) - 1) + start;
        }
    }

    /**
     * Receives the chevron events: onHighlight from MoveHelper when a value change is handled in
     * mode 0 or 1, and onHighlightProgress with half the arrow offset after the chevron slide
     * ends.
     */
    public interface chevronHighLightListener {
        void onHighlightProgress(float offset);

        void onHighlight();
    }
}
