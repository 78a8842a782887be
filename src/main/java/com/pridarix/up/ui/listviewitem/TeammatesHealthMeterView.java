/*
 * Draws a vertical meter whose icon slides up from the bottom in proportion to a 0 to 100 score,
 * with the score shown as text, or shows a fading empty-state image when there is no score.
 * setMeterType picks the icon through a small helper and must be called before a non-null
 * setScore, because refresh reads the helper. setScore stores the values and calls refresh, and
 * onLayout calls refresh again whenever the bounds change, since the slide distance depends on the
 * view's height.
 */
package com.pridarix.up.ui.listviewitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.up.R;
import com.pridarix.up.utils.WidgetUtil;

public class TeammatesHealthMeterView extends LinearLayout {
    public static final int    TYPE_EAT                   = 1;
    public static final int    TYPE_MOVE                  = 2;
    public static final int    TYPE_SLEEP                 = 3;
    private static final String TAG                       = "pridarix.armstrong.teammates.TeammatesHealthMeterView";
    private static final int   SLIDE_DURATION_MS          = 500;


    /**
     * Set only by skipAnimations and never cleared; it turns both the slide and the fade into
     * instant jumps.
     */
    private boolean skipAnimation;
    private float percent = 0.0f;
    private boolean noData = false;
    private IMeterHelper helper = null;

    public TeammatesHealthMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WidgetUtil.inflateWithFont(getContext(), R.layout.hG, this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The slide distance uses getHeight, so a refresh before layout would measure against
        // zero; edit mode skips it.
        if (!isInEditMode() && changed) {
            refresh();
        }
    }

    public void setMeterType(int type) {
        // Any other type leaves the current helper in place.
        switch(type) {
            case TYPE_EAT:
                helper = new EatMeterHelper();
                break;
            case TYPE_MOVE:
                helper = new MoveMeterHelper();
                break;
            case TYPE_SLEEP:
                helper = new SleepMeterHelper();
                break;
        }
    }

    private void refresh() {
        ImageView   icon         = (ImageView) findViewById(R.id.gr);
        TextView    scoreText    = (TextView)  findViewById(R.id.gz);

        // Both views start hidden with the old animation cleared, so in the empty state the score
        // text stays hidden.
        icon.setVisibility(INVISIBLE);
        scoreText.setVisibility(INVISIBLE);
        icon.setAnimation(null);

        if (noData) {
            showEmptyState();
        } else {
            // set the icon correctly
            icon.setImageResource(helper.getIconRes());
            icon.setVisibility(VISIBLE);
            scoreText.setVisibility(VISIBLE);

            AnimationSet animSet = new AnimationSet(false);
            animSet.setFillBefore(true);
            animSet.setFillAfter(true);

            // A zero-length translation parks the icon at the bottom, offset by the view height
            // minus the text height minus 10 pixels.
            TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, -0 + getHeight() - scoreText.getHeight() - 10, Animation.ABSOLUTE, -0 + getHeight() - scoreText.getHeight() - 10);
            translateAnim.setFillBefore(true);
            translateAnim.setFillAfter(true);
            translateAnim.setDuration(0);
            animSet.addAnimation(translateAnim);

            if(percent > 0) {
                // The slide covers percent of that same distance and is composed with the parked
                // offset; e.g. height 200 and text height 30 give 160, a score of 50 gives range
                // 80, so the icon ends 80 pixels from the top. When skipping it starts at the end
                // and takes 0 ms, and a percent of 0 leaves the icon parked.
                float range = getHeight() - scoreText.getHeight() - 10;
                range = (percent / 100.0f) * range;
                translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE,
                        (skipAnimation ? -range : 0),
                       Animation.ABSOLUTE, -range);
                translateAnim.setDuration(skipAnimation ? 0 : SLIDE_DURATION_MS);
                animSet.addAnimation(translateAnim);
            }
            icon.startAnimation(animSet);
        }
    }

    private void showEmptyState() {
        ImageView iv = (ImageView) findViewById(R.id.gr);
        iv.setVisibility(VISIBLE);
        iv.setImageResource(R.drawable.zj);
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setFillBefore(true);
        fadeInAnimation.setFillAfter(true);
        // Fades in over 200 ms, or at once when animations are skipped.
        fadeInAnimation.setDuration(skipAnimation ? 0 : 200);
        fadeInAnimation.setFillBefore(true);
        fadeInAnimation.setFillAfter(true);
        iv.startAnimation(fadeInAnimation);
    }

    /**
     * The bar position uses the score clamped to [0, 100]; the displayed text is
     * only clamped at 0. A null score shows the empty state.
     * @param score value appropriate for position on bar and for display
     */
    public void setScore(Integer score) {
        // E.g. 130 shows "130" but sets percent 100, and -5 shows "0" with percent 0; a null score
        // keeps the old percent and text but sets noData.
        if (score != null) {
            int score_i = Math.max(score, 0);
            percent = Math.min(score_i, 100);
            ((TextView) findViewById(R.id.gz)).setText(String.valueOf(score_i));
            noData = false;
        } else {
            noData = true;
        }
        refresh();
    }

    public void skipAnimations() {
        skipAnimation = true;
    }

    private interface IMeterHelper {
        int getIconRes();
    }

    private class EatMeterHelper implements IMeterHelper {
        @Override
        public int getIconRes() {
            return R.drawable.CQ;
        }
    }

    private class MoveMeterHelper implements IMeterHelper {
        @Override
        public int getIconRes() {
            return R.drawable.CP;
        }
    }

    private class SleepMeterHelper implements IMeterHelper {
        @Override
        public int getIconRes() {
            return R.drawable.CR;
        }
    }
}
