/*
 * Screen for setting a weight target once the user has picked maintain, lose or gain.
 * onViewCreated sizes the slider from the user's height and weight. applyGoalOption then reads the
 * option from the arguments, fills the texts and sets goalWeight, and saveWeightGoal stores the
 * result in the shared UserProfileSelection. For lose and gain, a seek-bar listener repeats the
 * save and the display on every slider change, and for lose it also rewrites the estimate text.
 * goalWeight is kept in the user's display unit and is converted with poundsToKg only at save
 * time, for non-metric users.
 */
package com.pridarix.up.oobe;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.InjectView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.oobe.model.UserProfileSelection;
import com.pridarix.up.ui.WeightGoalSliderView;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.weight.WeightUtils;

import java.text.NumberFormat;

public class OOBEWeightGoalConfigFragment extends OOBESettingsFragment {

    /**
     * Log tag for the debug and warning lines below.
     */
    public static final String TAG = OOBEWeightGoalConfigFragment.class.getSimpleName();

    /**
     * Argument key under which the option picker passes the chosen option code. applyGoalOption
     * reads it with -1 as the default.
     */
    public static final String EXTRA_WEIGHT_GOAL = "oobe_extra_weight_goal";

    /**
     * Option codes carried in EXTRA_WEIGHT_GOAL. getWeightGoalType maps each of them to a
     * WeightGoalType and maps any other value to DISABLE_GOAL.
     */
    public static final int OPTION_MAINTAIN_WEIGHT = 0;
    public static final int OPTION_LOSE_WEIGHT = 1;
    public static final int OPTION_GAIN_WEIGHT = 2;

    /**
     * Option read from the arguments, or -1 when none was passed. Both the slider listener and
     * getWeightGoalType branch on it.
     */
    private int goalOption;

    /**
     * Goal as a whole number in the display unit: kilograms when isMetricUnit holds, pounds
     * otherwise. It starts from the current weight in updateGoalWeight, and slider progress
     * replaces it after that.
     */
    private int goalWeight;

    /**
     * Assigned in onViewCreated, so saveWeightGoal must not run before then.
     */
    private UserProfileSelection profileSelection;

    @InjectView(R.id.adj)
    WeightGoalSliderView mWeightGoalSlider;

    @InjectView(R.id.iP)
    TextView mEditGoalWeightCopyText;

    @InjectView(R.id.iR)
    TextView mEditGoalWeightTypeText;

    @InjectView(R.id.adq)
    TextView mEditGoalNumberText;

    @InjectView(R.id.adm)
    TextView mWeightLabel;

    @InjectView(R.id.np)
    TextView mHealthyRangeLabel;

    @InjectView(R.id.gK)
    TextView mCurrentWeightLabel;

    @Override
    protected int getLayoutResId() {
        return R.layout.fI;
    }

    /**
     * When the wizard arguments set "user_no_settings", onAccountReady is called with the current
     * user and null is returned. Otherwise account creation is the next step.
     */
    @Override
    public WizardFragment getNextFragment() {

        WizardFragment fragment = null;

        if (getWizardArguments().getBoolean("user_no_settings")) {
            onAccountReady(User.getCurrent());
        } else {
            fragment = new OOBECreateAccountFragment();
        }

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This must come before saveWeightGoal at the end of this method, which writes into it.
        profileSelection = UserProfileSelection.getInstance();
        User.getCurrent().up_goals();

        // The healthy-range and goal-type labels are recoloured with R.color.cF just below, so
        // black stays only on the current-weight and copy labels.
        mHealthyRangeLabel.setTextColor(getResources().getColor(android.R.color.black));
        mCurrentWeightLabel.setTextColor(getResources().getColor(android.R.color.black));
        mEditGoalWeightTypeText.setTextColor(getResources().getColor(android.R.color.black));
        mEditGoalWeightCopyText.setTextColor(getResources().getColor(android.R.color.black));

        mHealthyRangeLabel.setTextColor(getResources().getColor(R.color.cF));
        mEditGoalWeightTypeText.setTextColor(getResources().getColor(R.color.cF));

        // The slider bounds are the minimum and maximum weights WeightUtils gives for the user's
        // height, and the current weight is passed as the third argument.
        mWeightGoalSlider.setMetric(User.getCurrent().basic_info().isMetricUnit());
        mWeightGoalSlider.setWeightRange(WeightUtils.minWeightForHeight(User.getCurrent().basic_info().height.floatValue()),
                WeightUtils.maxWeightForHeight(User.getCurrent().basic_info().height.floatValue()),
                User.getCurrent().basic_info().weight.floatValue());
        mWeightGoalSlider.setTrackingEnabled(true);

        // Order matters: applyGoalOption sets goalOption and goalWeight before saveWeightGoal
        // stores them. For an unknown option goalWeight is left untouched (0 on a new instance),
        // and DISABLE_GOAL is saved.
        applyGoalOption();
        saveWeightGoal();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to this screen logs another page view.
        SystemEvent.getPageViewEvent("OOBEWeightGoalConfig").save();

    }

    private void applyGoalOption() {
        // A missing argument gives -1, which reaches the default branch. No setup method runs
        // then, so the texts and goalWeight stay unset.
        goalOption = getArguments().getInt(EXTRA_WEIGHT_GOAL, -1);
        JBLog.debug(TAG, "Showing weight goal config for option " + goalOption);
        switch (goalOption) {
            case OPTION_MAINTAIN_WEIGHT:
                setupMaintainWeightGoal();
                break;
            case OPTION_LOSE_WEIGHT:
                setupLoseWeightGoal();
                break;
            case OPTION_GAIN_WEIGHT:
                setupGainWeightGoal();
                break;
            default:
                JBLog.warn(TAG, "Unrecognized weight goal option: " + goalOption);
        }
    }

    /**
     * Maintain installs no slider listener, so slider moves never reach goalWeight or the saved
     * goal. The goal stays at the rounded current weight.
     */
    private void setupMaintainWeightGoal() {
        JBLog.debug(TAG, "Preparing weight goal slider for maintain weight. User weight = " + User.getCurrent().up_goals.body.weight);
        mWeightGoalSlider.setGoalTypeWeight(Utils.WeightGoalType.MAINTAIN_WEIGHT, User.getCurrent().up_goals.body.weight);
        mWeightGoalSlider.setSeekBarChangeListener(null);
        mWeightGoalSlider.updateThumbForGoal(Utils.WeightGoalType.MAINTAIN_WEIGHT);
        mEditGoalWeightTypeText.setText(R.string.DG);
        String weightMaintainCopy = getString(R.string.DK, getHeightDescription());
        mEditGoalWeightCopyText.setText(weightMaintainCopy);
        updateGoalWeight();
        updateWeightDisplay();
    }

    /**
     * For lose, the copy combines the clamped calorie adjustment, the current weight, a time
     * estimate and the height description. The slider listener rebuilds the same text as the
     * slider moves.
     */
    private void setupLoseWeightGoal() {
        JBLog.debug(TAG, "Preparing weight goal slider for losing weight");
        mWeightGoalSlider.setGoalTypeWeight(Utils.WeightGoalType.LOSE_WEIGHT, User.getCurrent().up_goals.body.weight);
        mWeightGoalSlider.setSeekBarChangeListener(createSliderListener());
        mWeightGoalSlider.updateThumbForGoal(Utils.WeightGoalType.LOSE_WEIGHT);
        mEditGoalWeightTypeText.setText(R.string.DE);
        // The int cast truncates: 80.9 kg shows as "80". For non-metric users the kilograms are
        // converted to pounds first and then truncated.
        String weight = User.getCurrent().basic_info().isMetricUnit() ? formatWeight((int) User.getCurrent().basic_info().weight())
                : formatWeight((int) Common.kgToPounds(User.getCurrent().basic_info().weight()));
        String calories = String.valueOf(WeightUtils.clampAdjustment(User.getCurrent().basic_info().bmrDay()));
        int days = WeightUtils.daysToGoal(User.getCurrent().basic_info().weight.floatValue(), Utils.WeightGoalType.LOSE_WEIGHT, User.getCurrent().basic_info().weight.floatValue(), User.getCurrent().basic_info().bmrDay());
        String time;
        // More than seven days is shown as whole weeks by integer division, so 20 days gives 2
        // weeks. Seven days or fewer stay in days.
        if (days > 7) {
            int weeks = days / 7;
            time = getString(R.string.DI, weeks);
        } else {
            time = getString(R.string.Du, days);
        }
        String weightDescription = getString(R.string.DJ, calories, weight, time, getHeightDescription());
        mEditGoalWeightCopyText.setText(weightDescription);

        updateGoalWeight();
        updateWeightDisplay();
    }

    private void setupGainWeightGoal() {
        JBLog.debug(TAG, "Preparing weight goal slider for gain weight");
        mWeightGoalSlider.setGoalTypeWeight(Utils.WeightGoalType.GAIN_WEIGHT, User.getCurrent().up_goals.body.weight);
        mWeightGoalSlider.setSeekBarChangeListener(createSliderListener());
        mWeightGoalSlider.updateThumbForGoal(Utils.WeightGoalType.GAIN_WEIGHT);
        mEditGoalWeightTypeText.setText(R.string.DB);
        String weightGainCopy = getString(R.string.DL, getHeightDescription());
        mEditGoalWeightCopyText.setText(weightGainCopy);
        updateGoalWeight();
        updateWeightDisplay();
    }

    /**
     * Builds text from a gender word and the minimum and maximum weights for the user's height,
     * both given in the display unit with that unit's label.
     */
    private String getHeightDescription() {
        String gender = User.getCurrent().basic_info().isFemale() ? getString(R.string.Dm) : getString(R.string.Dn);
        String weightUnits = User.getCurrent().basic_info().isMetricUnit() ? getString(R.string.aT) : getString(R.string.aS);
        float minWeight = WeightUtils.minWeightForHeight(User.getCurrent().basic_info().height.floatValue());
        float maxWeight = WeightUtils.maxWeightForHeight(User.getCurrent().basic_info().height.floatValue());
        if(!User.getCurrent().basic_info().isMetricUnit()) {
            // In pounds each bound is rounded: if kgToPounds gives 121.6, the bound becomes 122.
            // In kilograms the int cast below truncates instead, so 55.9 becomes 55.
            minWeight = Math.round(Common.kgToPounds(minWeight));
            maxWeight = Math.round(Common.kgToPounds(maxWeight));
        }
        int minWeightInt = (int) minWeight;
        int maxWeightInt = (int) maxWeight;
        return getString(R.string.DQ, gender, minWeightInt, weightUnits, maxWeightInt, weightUnits);
    }

    /**
     * Rounds the current weight to the nearest whole unit: 70.6 kg gives 71. For non-metric users
     * it is converted to pounds before rounding.
     */
    private void updateGoalWeight() {
        if(User.getCurrent().basic_info().isMetricUnit()) {
            goalWeight = Math.round(User.getCurrent().basic_info().weight());
        } else {
            goalWeight = Math.round(Common.kgToPounds(User.getCurrent().basic_info().weight()));
        }
    }

    private void updateWeightDisplay() {
        // NumberFormat uses the default locale, so grouping separators may appear, for example
        // "1,234".
        mEditGoalNumberText.setText(NumberFormat.getNumberInstance().format(goalWeight));

        // Here and in formatWeight the unit comes from metric() being non-zero, while other
        // methods check isMetricUnit().
        if (User.getCurrent().basic_info().metric() != 0) {
            mWeightLabel.setText(R.string.gu);
        } else {
            mWeightLabel.setText(R.string.gt);
        }
    }

    private String formatWeight(int weight) {
        return weight + " " + ((User.getCurrent().basic_info().metric() != 0) ? getString(R.string.aT)
                : getString(R.string.aS));
    }

    /**
     * Any goalOption outside the three codes maps to DISABLE_GOAL, so the saved goal is disabled.
     */
    private Utils.WeightGoalType getWeightGoalType() {
        switch (goalOption) {
            case OPTION_MAINTAIN_WEIGHT:
                return Utils.WeightGoalType.MAINTAIN_WEIGHT;
            case OPTION_LOSE_WEIGHT:
                return Utils.WeightGoalType.LOSE_WEIGHT;
            case OPTION_GAIN_WEIGHT:
                return Utils.WeightGoalType.GAIN_WEIGHT;
            default:
                return Utils.WeightGoalType.DISABLE_GOAL;
        }
    }

    /**
     * goalWeight is in pounds when metric() is 0, so it is converted before storing. In metric it
     * is stored as is; for example 71 is saved as 71.0.
     */
    private void saveWeightGoal() {
        float goal = goalWeight;
        if (User.getCurrent().basic_info().metric() == 0) {
            goal = Common.poundsToKg(goal);
        }

        profileSelection.setWeightGoal(getWeightGoalType(), goal);
    }

    /**
     * Installed only for lose and gain. Slider progress is used directly as goalWeight, so
     * progress values must already be in the display unit.
     */
    private SeekBar.OnSeekBarChangeListener createSliderListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so any progress change, including one set by code,
                // overwrites and saves the goal. The save comes before the display refresh.
                goalWeight = progress;
                saveWeightGoal();
                updateWeightDisplay();

                // Only lose recomputes the estimate text; the gain copy set during setup stays
                // fixed.
                if (goalOption == OPTION_LOSE_WEIGHT) {
                    String weight = formatWeight(goalWeight);
                    String calories = String.valueOf(WeightUtils.clampAdjustment(User.getCurrent().basic_info().bmrDay()));
                    // Here the time estimate uses the slider's goal, while setup passes the
                    // current weight as the goal.
                    int days = WeightUtils.daysToGoal(goalWeight, Utils.WeightGoalType.LOSE_WEIGHT, User.getCurrent().basic_info.weight.floatValue(), User.getCurrent().basic_info().bmrDay());
                    String time;
                    if (days > 7) {
                        int weeks = days / 7;
                        time = getString(R.string.DI, weeks);
                    } else {
                        time = getString(R.string.Du, days);
                    }
                    String weightDescription = getString(R.string.DJ, calories, weight, time, getHeightDescription());
                    mEditGoalWeightCopyText.setText(weightDescription);
                }
            }

            // Touch start and stop are not used, because the goal is saved on every progress
            // change instead.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }
}
