/*
 * A setup wizard page for choosing a nightly sleep goal and a daily step goal with sliders.
 * onAttach reads an experiment flag first, and onViewCreated then chooses between two slider
 * layouts. Values are kept in the shared UserProfileSelection, with sleep minutes stored through
 * setStepGoal/getStepGoal and steps stored through setAge/getAge. Between onResume and onPause the
 * fragment listens to that selection, so each slider move flows through the setter to onChanged
 * and then to updateGoalDisplay.
 */
package com.pridarix.up.oobe;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.InjectView;

import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.WhatsNew;
import com.pridarix.up.jbframework.OnSeekBarChangeListenerAdapter;
import com.pridarix.up.oobe.model.ChangeListener;
import com.pridarix.up.oobe.model.UserProfileSelection;
import com.pridarix.up.ui.GoalSliderExpView;
import com.pridarix.up.ui.GoalSliderView;

import java.text.NumberFormat;

/**
 * Allows user to set their sleep and steps goals
 */

public class OOBEGoalsFragment extends WizardFragment implements ChangeListener<UserProfileSelection> {

    private static final String TAG = OOBEGoalsFragment.class.getSimpleName();
    /**
     * Each slider position maps to min + position * step. Sleep runs over positions 0..10, and 480
     * minutes is position (480-300)/30 = 6. Move runs over 0..36, and 10000 steps is position
     * (10000-2000)/500 = 16.
     */
    private static final int SLEEP_MIN_MINUTES = 300;
    private static final int SLEEP_MAX_MINUTES = 600;
    private static final int SLEEP_MID_MINUTES = 390;
    private static final int SLEEP_DEFAULT_MINUTES = 480;
    private static final int SLEEP_STEP_MINUTES = 30;
    private static final int MOVE_MIN_STEPS = 2000;
    private static final int MOVE_MAX_STEPS = 20000;
    private static final int MOVE_MID_STEPS = 5500;
    private static final int MOVE_DEFAULT_STEPS = 10000;
    private static final int MOVE_STEP_SIZE = 500;

    @InjectView(R.id.oM)
    TextView mSleepHourMinuteDisplayText;

    @InjectView(R.id.Ob)
    View mStepsGoalDefault;

    @InjectView(R.id.Oa)
    TextView mStepsGoalText;

    @InjectView(R.id.LF)
    GoalSliderView mSleepSlider;

    @InjectView(R.id.Bw)
    GoalSliderView mMoveSlider;

    @InjectView(R.id.LG)
    GoalSliderExpView mSleepSliderExp;

    @InjectView(R.id.Bx)
    GoalSliderExpView mMoveSliderExp;

    @InjectView(R.id.LE)
    TextView sleepGoalContent;

    @InjectView(R.id.Bv)
    TextView moveGoalContent;

    private UserProfileSelection profileSelection;

    /**
     * Set in onAttach, before onViewCreated and onResume read it.
     */
    private boolean extendedGoalsEnabled = false;
    /**
     * These flags become true only for user-made slider changes. In extended mode they decide
     * whether real values are shown and whether Next is enabled.
     */
    private boolean moveGoalTouched = false;
    private boolean sleepGoalTouched = false;
    /**
     * Lower end of the highlighted move range in extended mode. The experiment value replaces it
     * only when positive.
     */
    private int extendedMoveGoal = 5500;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        WhatsNew whatsNew = WhatsNew.getWhatsNew();
        extendedGoalsEnabled = whatsNew.abtest_sides.isSCOobeExplicitGoalSetExpOn();
        if (extendedGoalsEnabled) {
            int scoGoalsExpVal = whatsNew.abtest_sides.getSCOobeExplicitGoalSetExpValue();
            if (scoGoalsExpVal > 0) {
                extendedMoveGoal = scoGoalsExpVal;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        profileSelection = UserProfileSelection.getInstance();
        // Zero means the selection has no goals yet. In extended mode the goals are seeded at the
        // minimums, which updateGoalDisplay treats as "not chosen" until a slider is touched.
        if (profileSelection.getStepGoal() == 0) {
            if (extendedGoalsEnabled) {
                profileSelection.setStepGoal(SLEEP_MIN_MINUTES);
                profileSelection.setAge(MOVE_MIN_STEPS);
            } else {
                profileSelection.setStepGoal(SLEEP_DEFAULT_MINUTES);
                profileSelection.setAge(MOVE_DEFAULT_STEPS);
            }
        }

        if (extendedGoalsEnabled) {

            sleepGoalContent.setText(getResources().getText(R.string.Oo));
            mSleepSliderExp.showSleepGoal();
            mSleepSliderExp.setSeekChangeListener(sleepSeekListener);
            // Extended sleep slider: the thumb starts at position 0, and positions 4 to 6 are
            // highlighted, which are 420 to 480 minutes.
            configureSliderExp(mSleepSliderExp, SLEEP_MIN_MINUTES, SLEEP_MIN_MINUTES, SLEEP_MAX_MINUTES,
                    SLEEP_MIN_MINUTES + 120, SLEEP_DEFAULT_MINUTES, SLEEP_STEP_MINUTES);

            moveGoalContent.setText(getResources().getText(R.string.NB));
            mMoveSliderExp.showMoveGoal();
            mMoveSliderExp.setSeekChangeListener(moveSeekListener);
            // With the default 5500, the range runs from (5500-2000)/500 = 7 to (9500-2000)/500 =
            // 15, out of 36. Integer division truncates a value off the 500 grid, so 5750 also
            // lands on 7.
            configureSliderExp(mMoveSliderExp, MOVE_MIN_STEPS, MOVE_MIN_STEPS, MOVE_MAX_STEPS,
                    extendedMoveGoal, extendedMoveGoal + MOVE_MIN_STEPS * 2, MOVE_STEP_SIZE);

        } else {

            mSleepSlider.applySleepStyle();
            mSleepSlider.setSeekChangeListener(sleepSeekListener);
            // In the standard layout the thumb starts at the stored goal. The label marks the mid
            // value (position 3 for sleep) and the initial progress marks the default.
            configureSlider(mSleepSlider, profileSelection.getStepGoal(), SLEEP_MIN_MINUTES, SLEEP_MAX_MINUTES,
                    SLEEP_MID_MINUTES, SLEEP_DEFAULT_MINUTES, SLEEP_STEP_MINUTES);

            mMoveSlider.applyMoveStyle();
            mMoveSlider.setSeekChangeListener(moveSeekListener);
            configureSlider(mMoveSlider, profileSelection.getAge(), MOVE_MIN_STEPS, MOVE_MAX_STEPS,
                    MOVE_MID_STEPS, MOVE_DEFAULT_STEPS, MOVE_STEP_SIZE);
        }
    }

    private void configureSlider(GoalSliderView slider, int progress, int min, int max, int zdp,
            int rdp, int step) {
        slider.setMaximum((max - min) / step);
        slider.setLabelValue((zdp - min) / step);
        slider.setInitialProgress((rdp - min) / step);
        slider.setProgressValue((progress - min) / step);
    }

    private void configureSliderExp(GoalSliderExpView slider, int progress, int min, int max,
            int zdp, int rdp, int step) {
        slider.setMaximum((max - min) / step);
        slider.setRangeStart((zdp - min) / step);
        slider.setRangeEnd((rdp - min) / step);
        slider.setProgressValue((progress - min) / step);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (extendedGoalsEnabled) {
            SystemEvent.oobeSignUpGoalsExtended().save();
        }
        // The events are saved on every resume, not once per visit.
        SystemEvent.getPageViewEvent("OOBEGoals").save();

        // Registered only while resumed and removed in onPause, so goal changes refresh the
        // display only while the page is visible.
        profileSelection.setListener(this);
        updateGoalDisplay();
    }

    @Override
    public void onPause() {
        super.onPause();
        profileSelection.clearListener(this);
    }

    private final SeekBar.OnSeekBarChangeListener moveSeekListener = new OnSeekBarChangeListenerAdapter() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                moveGoalTouched = true;
            }
            // Converts a position back to steps: 16 * 500 + 2000 = 10000. Changes the code makes
            // itself also write through; they just don't set the touched flag.
            profileSelection.setAge(progress * MOVE_STEP_SIZE + MOVE_MIN_STEPS);
        }
    };

    private final SeekBar.OnSeekBarChangeListener sleepSeekListener = new OnSeekBarChangeListenerAdapter() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                sleepGoalTouched = true;
            }
            // Position 5 gives 5 * 30 + 300 = 450 minutes.
            profileSelection.setStepGoal(progress * SLEEP_STEP_MINUTES + SLEEP_MIN_MINUTES);
        }
    };

    private void updateGoalDisplay() {
        String goalText;

        if (extendedGoalsEnabled) {
            mSleepSlider.setVisibility(View.GONE);
            mMoveSlider.setVisibility(View.GONE);

            // Shows the number once the goal differs from the seeded minimum or the user has moved
            // the slider. Otherwise a default placeholder replaces the number.
            if (profileSelection.getAge() != MOVE_MIN_STEPS || moveGoalTouched) {
                mMoveSliderExp.refreshThumb();
                mStepsGoalDefault.setVisibility(View.GONE);
                mStepsGoalText.setVisibility(View.VISIBLE);
                mStepsGoalText.setText(NumberFormat.getNumberInstance().format(profileSelection.getAge()));
            } else {
                mMoveSliderExp.applyDefaultThumb();
                mStepsGoalText.setVisibility(View.GONE);
                mStepsGoalDefault.setVisibility(View.VISIBLE);
            }

            if (profileSelection.getStepGoal() != SLEEP_MIN_MINUTES || sleepGoalTouched) {
                mSleepSliderExp.refreshThumb();
                // Splits minutes into hours and remaining minutes, so 450 becomes 7 and 30 in the
                // format string.
                goalText = getString(R.string.cf, profileSelection.getStepGoal() / 60, profileSelection.getStepGoal() % 60);
            } else {
                mSleepSliderExp.applyDefaultThumb();
                int goalTextColor = ContextCompat.getColor(getActivity(), R.color.cB);
                // Masking with 0xffffff drops the alpha byte, leaving the RGB part to embed as an
                // HTML colour.
                String color = "#" + Integer.toHexString(0xffffff & goalTextColor);
                goalText = getString(R.string.cg, "&#x2015;", color, "&#x2015;", color);
            }

            boolean allGoalsTouched = moveGoalTouched && sleepGoalTouched;
            // Next is enabled only after the user has moved both sliders in extended mode. The
            // standard layout never changes this setting here.
            getWizard().setNextEnabled(allGoalsTouched);
        } else {
            mSleepSliderExp.setVisibility(View.GONE);
            mMoveSliderExp.setVisibility(View.GONE);
            mStepsGoalText.setVisibility(View.VISIBLE);
            mStepsGoalText.setText(NumberFormat.getNumberInstance().format(profileSelection.getAge()));
            goalText = getString(R.string.cf, profileSelection.getStepGoal() / 60, profileSelection.getStepGoal() % 60);
        }

        // Both sleep formats pass through Html.fromHtml, so the markup and character entities in
        // the extended placeholder render correctly.
        Spanned sleepGoalText = Html.fromHtml(goalText);
        mSleepHourMinuteDisplayText.setText(sleepGoalText);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fp;
    }

    @Override
    public WizardFragment getNextFragment() {
        // A new instance is created each time the wizard advances.
        return new OOBEWeightGoalInfoFragment();
    }

    @Override
    public void onChanged(UserProfileSelection value) {
        updateGoalDisplay();
    }
}
