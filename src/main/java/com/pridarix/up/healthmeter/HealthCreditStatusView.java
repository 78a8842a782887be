/*
 * Builds one day's health status card. It inflates a layout, sends taps on its parts to listeners
 * that callers set later, and passes meter updates on to the LoveMeterView found in that layout.
 * The day shown is held in daysAgo, set by setDaysAgo. That value drives the header labels,
 * whether streak taps are passed on, which day the heart-health screen opens for, and the workout
 * data handed down. showHeartRates fills the heart-rate row and tags it so a later tap knows which
 * screen to open. When heart rates and a summary string both exist, it also posts a pulse
 * animation that swaps the status icon with a secondary icon.
 */
package com.pridarix.up.healthmeter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongApplication;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.Mood;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.heartrates.HeartHealthActivity;
import com.pridarix.up.heartrates.HeartHealthUtils;
import com.pridarix.up.utils.WidgetUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HealthCreditStatusView extends LinearLayout {

    private static final String logTag = "HealthCreditStatusView";
    private HealthCreditPledgeView pledgeView;
    private TextView messageText;
    private TextView statusText;
    private ImageView statusIcon;
    private RelativeLayout heartRateContainer;
    private ImageView secondaryIcon;
    private boolean isPledgeSet;
    /**
     * Streak icon alpha for past days, where streak taps are passed on; inactiveAlpha below is
     * used for today, where they are not.
     */
    private static float activeAlpha = (float) .8;
    private static float inactiveAlpha = (float) .3;
    /**
     * Same view as R.id.yt, which the meter methods below look up again and cast to LoveMeterView;
     * updateTranslation moves it directly.
     */
    public View loveMeter;

    public HealthCreditStatusView(Context context) {
        super(context);
        initViews();
    }

    public HealthCreditStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    /**
     * Looked up once in initViews; both empty-state methods check it for null before use.
     */
    private View emptyStateView;

    /**
     * Runs from both constructors, so every lookup in this class refers to views inflated here
     * into this card. The tap handlers read the listener fields at tap time, so setters may be
     * called before or after inflation.
     */
    private void initViews() {
        WidgetUtil.inflateWithFont(getContext(), R.layout.cV, this);

        emptyStateView = findViewById(R.id.xS);

        loveMeter = findViewById(R.id.yt);
        pledgeView = (HealthCreditPledgeView) findViewById(R.id.nZ);

        // Each time the card is attached, both arrows are asked again to show their star burst if
        // full.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewDetachedFromWindow(View v) {
                JBLog.debug(logTag, "On dettached");
            }

            @Override
            public void onViewAttachedToWindow(View v) {
                resetArrows();
            }
        });

        // Passing null still makes these views clickable under View.setOnClickListener, so taps on
        // them are taken up with no action.
        findViewById(R.id.yQ).setOnClickListener(null);
        findViewById(R.id.Ch).setOnClickListener(null);

        // Taps are forwarded with this card, not the arrow, as the view argument, as all handlers
        // below do.
        final HealthCreditArrowView leftArrowView = (HealthCreditArrowView) findViewById(R.id.nY);
        leftArrowView.setMode(1, this);
        leftArrowView.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (leftArrowClickListener != null) {
                            leftArrowClickListener.onClick(HealthCreditStatusView.this);
                        }
                    }
                });

        final HealthCreditArrowView rightArrowView = (HealthCreditArrowView) findViewById(R.id.oa);
        rightArrowView.setMode(2, this);
        rightArrowView.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Right-arrow taps are dropped while that arrow is animating.
                        if (rightArrowClickListener != null && !rightArrowView.isAnimating()) {
                            rightArrowClickListener.onClick(HealthCreditStatusView.this);
                        }
                    }
                });

        final HealthCreditMealView mealView = (HealthCreditMealView) findViewById(R.id.nX);
        mealView.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mealClickListener != null) {
                            mealClickListener.onClick(HealthCreditStatusView.this);
                        }
                    }
                });


        findViewById(R.id.FW).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (infoClickListener != null) {
                            infoClickListener.onClick(HealthCreditStatusView.this);
                        }
                    }
                });

        findViewById(R.id.Cg).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Streak taps are forwarded only for past days; for today (daysAgo 0) they are
                // ignored, matching the dimmed alpha set in setDaysAgo.
                if (streakClickListener != null)
                    if (daysAgo > 0)
                        streakClickListener.onClick(HealthCreditStatusView.this);
            }
        });

        findViewById(R.id.gY).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (footerClickListener != null) {
                    footerClickListener.onClick(HealthCreditStatusView.this);
                }
            }
        });

        heartRateContainer = (RelativeLayout) findViewById(R.id.dk);
        WidgetUtil.applyDefaultTypeface(getContext(), heartRateContainer);
        // The tag comes from showHeartRates: the Hr string (no heart rates) opens the single-day
        // screen, any other tag opens the ranged one. Until showHeartRates has run, the tag is
        // null and taps do nothing.
        heartRateContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v.getTag() != null)
                    openHeartHealth(v.getTag().equals(getContext().getString(R.string.Hr)));
            }
        });
        messageText = (TextView) findViewById(R.id.de);
        statusText = (TextView) findViewById(R.id.df);
        statusIcon = (ImageView) findViewById(R.id.di);
        secondaryIcon = (ImageView) findViewById(R.id.dj);
    }

    /**
     * Sets the static cancel flag on HeartHealthUtils before either launch. Both paths use the
     * daysAgo currently set, so setDaysAgo must have run for the right day to open.
     */
    public void openHeartHealth(boolean isSingleDay) {
        HeartHealthUtils.odhrCancelling = true;
        if (isSingleDay) HeartHealthActivity.launchSingleDay(getContext(),daysAgo);
        else HeartHealthActivity.launch(getContext(), daysAgo, false);
    }

    public void setHeaderClickListener(OnClickListener headerClickListener) {
        this.headerClickListener = headerClickListener;
    }

    public void setInfoClickListener(OnClickListener infoClickListener) {
        this.infoClickListener = infoClickListener;
    }

    public void setStreakClickListener(OnClickListener streakClickListener) {
        this.streakClickListener = streakClickListener;
    }
    public void setSecondaryClickListener(OnClickListener streakClickListener) {
        this.secondaryClickListener = streakClickListener;
    }

    public void setLeftArrowClickListener(OnClickListener leftArrowClickListener) {
        this.leftArrowClickListener = leftArrowClickListener;
    }

    public void setRightArrowClickListener(OnClickListener rightArrowClickListener) {
        this.rightArrowClickListener = rightArrowClickListener;
    }

    public void setMealClickListener(OnClickListener mealClickListener) {
        this.mealClickListener = mealClickListener;
    }

    public void setFooterClickListener(OnClickListener footerClickListener) {
        this.footerClickListener = footerClickListener;
    }

    public void updateLoveMeter(float love, int extra, boolean animate) {
        LoveMeterView loveMeterView = (LoveMeterView) findViewById(R.id.yt);
        loveMeterView.updateLove(love, extra, animate);
    }

    /**
     * Calls hideArrow on the meter, which starts the right arrow's showAnimation.
     */
    public void resetLoveMeter() {
        LoveMeterView loveMeterView = (LoveMeterView) findViewById(R.id.yt);
        loveMeterView.hideArrow();
    }

    /**
     * Calls resetArrow on the meter, which cancels the right arrow's wait animation.
     */
    public void hideLoveMeterArrow() {
        LoveMeterView loveMeterView = (LoveMeterView) findViewById(R.id.yt);
        loveMeterView.resetArrow();
    }

    /**
     * The level becomes the status text of the right arrow.
     */
    public void setLoveMeterLevel(int level) {
        LoveMeterView loveMeterView = (LoveMeterView) findViewById(R.id.yt);
        loveMeterView.setLevel(level);
    }

    public void setMealState(boolean pledged) {
        LoveMeterView loveMeterView = (LoveMeterView) findViewById(R.id.yt);
        loveMeterView.setMealState(pledged);
    }

    /**
     * The flag is passed to the meal view as its dismissed state.
     */
    public void setMealHighlight(boolean pledged) {
        LoveMeterView loveMeterView = (LoveMeterView) findViewById(R.id.yt);
        loveMeterView.setMealHighlight(pledged);
    }

    /**
     * May flip the meal view's hidden state, in which case the meter slides both arrows.
     */
    public void updateScore(Score score) {
        LoveMeterView loveMeterView = (LoveMeterView) findViewById(R.id.yt);
        loveMeterView.updateScore(score);
    }

    /**
     * Appends the card's daysAgo, so setDaysAgo should come first for the workout to be drawn for
     * the right day.
     */
    public void updateWorkout(float love, int extra, Score.MeWorkout meWorkout,
                              float mostFreqPct) {
        LoveMeterView loveMeterView = (LoveMeterView) findViewById(R.id.yt);
        loveMeterView.updateWorkout(love, extra, meWorkout, mostFreqPct, daysAgo);
    }

    /**
     * Today shows the day label as title and month-day as subtitle; past days swap them. For
     * daysAgo 1, the title is the month-day and the subtitle is the eU string.
     */
    public void setDaysAgo(int daysAgo) {
        this.daysAgo = daysAgo;
        TextView headerTitle = (TextView) findViewById(R.id.gW);
        TextView headerSubtitle = (TextView) findViewById(R.id.gZ);
        ImageView streaks = (ImageView) findViewById(R.id.Cg);
        if (daysAgo == 0) {
            streaks.setAlpha(inactiveAlpha);
            headerTitle.setText(formatDayLabel(daysAgo));
            headerSubtitle.setText(formatMonthDay(daysAgo));
        }else {
            streaks.setAlpha(activeAlpha);
            headerTitle.setText(formatMonthDay(daysAgo));
            headerSubtitle.setText(formatDayLabel(daysAgo));
        }


    }

    /**
     * Returns a mood subtype only for today; past days return 0 without reading the tag, and so
     * does a slot with no Mood tag.
     */
    public int getMoodSubType() {
        int result = 0;
        if (daysAgo == 0) {
            View gallerySlot = findViewById(R.id.acs);
            Mood mood = (Mood) gallerySlot.getTag();

            result = mood == null ? 0 : mood.sub_type;
        }

        return result;
    }

    /**
     * Unlike getMoodSubType, this reads the tag for any day; with no tag it returns an empty
     * string.
     */
    public String getMoodTitle() {
        String result = "";
        View gallerySlot = findViewById(R.id.acs);
        Mood mood = (Mood) gallerySlot.getTag();
        if (mood != null) {
            result = mood.title;
        }
        return result;

    }

    /**
     * Calendar.add on DAY_OF_YEAR carries into month and year. The default-locale result, an
     * abbreviated month then a two-digit day, is upper-cased.
     */
    public String formatMonthDay(int daysAgo) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return (new SimpleDateFormat("MMM dd")).format(
                cal.getTime()).toUpperCase();
    }

    /**
     * Days 0 and 1 use string resources; any other value gives the full weekday name in the
     * default locale, so daysAgo 3 yields the weekday three days back. Every branch is
     * upper-cased.
     */
    public String formatDayLabel(int daysAgo) {
        String date = null;
        if (daysAgo == 0) {
            date = getContext().getString(R.string.eT);
        } else if (daysAgo == 1) {
            date = getContext().getString(R.string.eU);
        } else {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -daysAgo);
            date = (new SimpleDateFormat("EEEE")).format(
                    cal.getTime());
        }

        return date.toUpperCase();
    }

    /**
     * Called on every attach, right arrow first.
     */
    private void resetArrows() {
        final HealthCreditArrowView rightArrowView = (HealthCreditArrowView) findViewById(R.id.oa);
        rightArrowView.showStarBurstIfFull();
        final HealthCreditArrowView leftArrowView = (HealthCreditArrowView) findViewById(R.id.nY);
        leftArrowView.showStarBurstIfFull();
    }

    public void bindMood(Mood moodTag) {
        if (moodTag != null)
            switch (moodTag.sub_type) {
                default:
                    break;
            }
    }

    private boolean hasPaymentsEnabled(Score.InsightItem insightItem) {
        boolean enabled = false;
        for (String clientCondition : insightItem.client_conditions) {
            if (clientCondition.equals("payments_enabled")) {
                enabled = true;
                break;
            }
        }

        return enabled;
    }

    /**
     * Hiding uses GONE, so the empty view takes no space. The DS text is set only when showing,
     * whereas showEmptyState uses eO, so whichever method ran last decides the text.
     */
    public void setEmptyStateVisible(boolean visible){
        if (emptyStateView != null){
            emptyStateView.setVisibility(visible ? VISIBLE : GONE);
            if (visible){
                TextView emptyText = (TextView)emptyStateView.findViewById(R.id.kG);
                emptyText.setText(R.string.DS);
            }
        }

    }

    public void showEmptyState() {
        if (emptyStateView != null){
            emptyStateView.setVisibility(VISIBLE);
            TextView emptyText = (TextView)emptyStateView.findViewById(R.id.kG);
            emptyText.setText(R.string.eO);
        }
    }
    /**
     * Runs cleanup on both arrows before handing the whole card to WidgetUtil.recycleView.
     */
    public void refreshArrows(){
        final HealthCreditArrowView leftArrow = (HealthCreditArrowView) findViewById(R.id.nY);
        leftArrow.cleanup();

        final HealthCreditArrowView rightArrow = (HealthCreditArrowView) findViewById(R.id.oa);
        rightArrow.cleanup();

        WidgetUtil.recycleView(this);
    }

    /**
     * Shifts the meter down by half of how far the card's top sits above its parent's top, using
     * integer division. A top of -301 gives 150; a top of 40 gives -20, which is clamped to 0.
     */
    public void updateTranslation() {
        loveMeter.setTranslationY(Math.max(0, -getTop() / 2));
    }

    /**
     * Only true changes the status text, to EV; false just stores the flag and leaves the current
     * text.
     */
    public void setPledgeSet(boolean isPledgeSet){
        this.isPledgeSet = isPledgeSet;
        if(this.isPledgeSet && statusText != null){
            statusText.setText(getContext().getString(R.string.EV));
        }
    }

    /**
     * INVISIBLE keeps the row's space in the layout. The app-wide stash records false here and
     * true in showHeartRates.
     */
    public void hideHeartRates() {
        heartRateContainer.setVisibility(View.INVISIBLE);
        ArmstrongApplication.getInstance().stashValue("is_heartrates_supported", false);
    }

    /**
     * A null summary hides the message with GONE. hasHeartRates picks the icon and the tag read by
     * the row's tap handler. A non-null userHrSum replaces the default status string in both
     * cases. The pulse runs only when hasHeartRates is true and userHrSum is non-null.
     */
    public void showHeartRates(boolean hasHeartRates, Spanned summary, String userHrSum) {
        heartRateContainer.setVisibility(View.VISIBLE);
        ArmstrongApplication.getInstance().stashValue("is_heartrates_supported", true);

        if (summary != null) {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(summary);
        } else {
            messageText.setVisibility(View.GONE);
        }

        if (hasHeartRates) {
            statusIcon.setImageResource(R.drawable.mE);
            heartRateContainer.setTag(getContext().getString(R.string.Hq));
            if (userHrSum != null) {
                statusText.setText(userHrSum);
                startPulseAnimation();
            } else {
                statusText.setText(getContext().getString(R.string.Hq));
            }
        } else {
            statusIcon.setImageResource(R.drawable.mS);
            heartRateContainer.setTag(getContext().getString(R.string.Hr));
            if (userHrSum != null) {
                statusText.setText(userHrSum);
            } else {
                statusText.setText(getContext().getString(R.string.Hr));
            }
        }
    }

    /**
     * The last posted pulse runnable, kept so a new call can remove it if it has not run yet.
     */
    private Runnable pendingAnimation;
    final private float fullAlpha = 1.0f;
    final private float noAlpha = 0f;
    final private float halfAlpha = 0.5f;
    final private float scaleFactor = 0.75f;
    final private int shortDuration = 100;
    final private int mediumDuration = 200;
    final private int longDuration = 300;

    /**
     * Building and starting the animators is deferred to a posted runnable. Calling again before
     * it runs replaces it, so only one pulse is queued.
     */
    private void startPulseAnimation() {
        removeCallbacks(pendingAnimation);
        pendingAnimation = new Runnable() {
            @Override
            public void run() {
                secondaryIcon.clearAnimation();
                statusIcon.clearAnimation();
                // Dims the status icon from 1 to 0.5 over 100 ms, then reveals the secondary icon
                // when it ends.
                final ObjectAnimator holdPrimaryAnim = ObjectAnimator.ofFloat(statusIcon, View.ALPHA, fullAlpha, halfAlpha);
                holdPrimaryAnim.setDuration(shortDuration);
                holdPrimaryAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        secondaryIcon.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                // The 200 ms start delay makes this 0.5-to-0 fade run from 300 to 400 ms after the
                // set starts, inside the shrink group that begins at 100 ms.
                final ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(statusIcon, View.ALPHA, halfAlpha, noAlpha);
                fadeOutAnim.setDuration(shortDuration);

                // Each scale animator goes to 0.75 and back because of one reversed repeat, so it
                // lasts twice its duration: 600 ms for longDuration and 400 ms for mediumDuration.
                final ObjectAnimator primaryShrinkXAnim = createScaleAnimator(statusIcon, View.SCALE_X, scaleFactor, longDuration);
                final ObjectAnimator primaryShrinkYAnim = createScaleAnimator(statusIcon, View.SCALE_Y, scaleFactor, longDuration);

                final ObjectAnimator primaryReturnXAnim = createScaleAnimator(statusIcon, View.SCALE_X, scaleFactor, longDuration);
                final ObjectAnimator primaryReturnYAnim = createScaleAnimator(statusIcon, View.SCALE_Y, scaleFactor, longDuration);

                final ObjectAnimator secondaryGrowBigXAnim = createScaleAnimator(secondaryIcon, View.SCALE_X, scaleFactor, longDuration);
                final ObjectAnimator secondaryGrowBigYAnim = createScaleAnimator(secondaryIcon, View.SCALE_Y, scaleFactor, longDuration);

                final ObjectAnimator secondaryShrinkLittleXAnim = createScaleAnimator(secondaryIcon, View.SCALE_X, scaleFactor, mediumDuration);
                final ObjectAnimator secondaryShrinkLittleYAnim = createScaleAnimator(secondaryIcon, View.SCALE_Y, scaleFactor, mediumDuration);

                final ObjectAnimator secondaryGrowLittleXAnim = createScaleAnimator(secondaryIcon, View.SCALE_X, scaleFactor, mediumDuration);
                final ObjectAnimator secondaryGrowLittleYAnim = createScaleAnimator(secondaryIcon, View.SCALE_Y, scaleFactor, mediumDuration);

                final ObjectAnimator secondaryReturnXAnim = createScaleAnimator(secondaryIcon, View.SCALE_X, scaleFactor, longDuration);
                final ObjectAnimator secondaryReturnYAnim = createScaleAnimator(secondaryIcon, View.SCALE_Y, scaleFactor, longDuration);
                // The secondary icon is hidden again once its last scale animation ends.
                secondaryReturnXAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        secondaryIcon.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                final ObjectAnimator primaryFadeInAnim = ObjectAnimator.ofFloat(statusIcon, View.ALPHA, noAlpha, fullAlpha);
                primaryFadeInAnim.setDuration(mediumDuration);

                fadeOutAnim.setStartDelay(mediumDuration);

                // The timeline runs: hold from 0 to 100 ms, shrink group from 100 to 700,
                // shrink-little from 700 to 1100, grow-little from 1100 to 1500, then the return
                // group from 1500 to 2100 with the primary fade-in from 1500 to 1700. Each after()
                // refers to one animator of a pair with equal duration, so both members end
                // together.
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(holdPrimaryAnim); //shortDuration
                animatorSet.play(primaryShrinkXAnim).with(primaryShrinkYAnim) //longDuration
                        .with(secondaryGrowBigXAnim).with(secondaryGrowBigYAnim)
                        .with(fadeOutAnim)
                        .after(holdPrimaryAnim);
                animatorSet.play(secondaryShrinkLittleXAnim).with(secondaryShrinkLittleYAnim) //mediumDuration
                        .after(primaryShrinkXAnim);
                animatorSet.play(secondaryGrowLittleXAnim).with(secondaryGrowLittleYAnim) //mediumDuration
                        .after(secondaryShrinkLittleYAnim);
                animatorSet.play(secondaryReturnXAnim).with(secondaryReturnYAnim) //longDuration
                        .with(primaryReturnXAnim).with(primaryReturnYAnim)
                        .with(primaryFadeInAnim)
                        .after(secondaryGrowLittleXAnim);
                animatorSet.start();
            }
        };
        post(pendingAnimation);
    }

    /**
     * With a single target value, the start is the property's current value when the animator
     * begins. The reversed repeat brings the view back to that value. The parameter hides the
     * field of the same name.
     */
    private ObjectAnimator createScaleAnimator(ImageView view, Property<View, Float> property, float scaleFactor, int duration) {
        ObjectAnimator scaleAnim = ObjectAnimator.ofFloat(view, property, scaleFactor);
        scaleAnim.setRepeatMode(ValueAnimator.REVERSE);
        scaleAnim.setRepeatCount(1);
        scaleAnim.setDuration(duration);
        return scaleAnim;
    }

    private View.OnClickListener headerClickListener;
    private View.OnClickListener infoClickListener;
    private View.OnClickListener streakClickListener;
    private View.OnClickListener secondaryClickListener;
    private View.OnClickListener leftArrowClickListener;
    private View.OnClickListener rightArrowClickListener;
    private View.OnClickListener mealClickListener;
    private View.OnClickListener footerClickListener;

    private View.OnLongClickListener longClickListener;
    private View.OnTouchListener touchListener;

    private View.OnClickListener fallbackClickListener;
    private int daysAgo;
    private int extraCount;


    /**
     * Loads the pledge view.
     */
    public void initView() {
        pledgeView.load();
    }

    /**
     * Delegates to the pledge view's visibility check.
     */
    public boolean isPledgeReady() {
      return pledgeView.isPledgeVisible();
    }
}
