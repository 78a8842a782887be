/*
 * Lets the user set a nightly sleep goal and a daily step goal with two sliders, and keeps the
 * chosen values in fields that saveGoals later writes into a User. Each slider works in whole-step
 * indices. The constructor maps the current user's stored goals to indices, and each listener maps
 * an index back to minutes or steps and refreshes that slider's label. A reset button moves both
 * sliders to their default indices, and saveGoals copies only the values that differ from the
 * current user's goals.
 */
package com.pridarix.up.settings;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.R;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.ui.GoalSliderView;
import com.pridarix.up.utils.WidgetUtil;

import java.text.NumberFormat;

public class GoalsSettingView extends LinearLayout {

    /**
     * Sleep runs from 300 to 600 minutes in 30-minute steps, so the slider has indices 0 to 10.
     * Its label mark is at index 3 (390 minutes) and its initial index is 6 (480 minutes).
     */
    public final static int SLEEP_MIN_MINUTES = 60 * 5;
    public final static int SLEEP_MAX_MINUTES = 60 * 10;
    public final static int SLEEP_MID_MINUTES = 60 * 6 + 30;
    public final static int SLEEP_DEFAULT_MINUTES = 60 * 8;
    public final static int SLEEP_STEP_MINUTES = 30;

    /**
     * Steps run from 2000 to 20000 in steps of 500, which gives indices 0 to 36, a label mark at
     * index 7 (5500) and an initial index of 16 (10000).
     */
    public final static int STEPS_MIN = 2000;
    public final static int STEPS_MAX = 20000;
    public final static int STEPS_MID = 5500;
    public final static int STEPS_DEFAULT = 10000;
    public final static int STEPS_STEP = 500;

    public final static int ZERO_VALUE = 0;
    public final static int SLIDER_MAX_INDEX = 299;
    public final static int SLIDER_MID_INDEX = 187;
    public final static int SLIDER_ONE = 1;

    private boolean dirty = false;

    private GoalSliderView sleepSlider;
    private GoalSliderView stepsSlider;

    private int sleepMinutes;
    private int stepsGoal;


    public GoalsSettingView(Context context) {

        super(context);

        User.UpGoals goals = User.getCurrent().up_goals();

        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));

        WidgetUtil.inflateWithFont(this.getContext(), R.layout.cQ, this);

        sleepSlider = findViewById(R.id.LF);

        sleepSlider.applySleepStyle();
        sleepSlider.setMaximum((SLEEP_MAX_MINUTES - SLEEP_MIN_MINUTES) / SLEEP_STEP_MINUTES);
        sleepSlider.setLabelValue((SLEEP_MID_MINUTES - SLEEP_MIN_MINUTES) / SLEEP_STEP_MINUTES);
        sleepSlider.setInitialProgress((SLEEP_DEFAULT_MINUTES - SLEEP_MIN_MINUTES) / SLEEP_STEP_MINUTES);

        JBLog.debug("GoalsSet", "Sleep goal is " + goals.sleep.total);

        // The stored sleep total is treated as seconds: it is divided by 60 here and multiplied
        // back in saveGoals. Integer division rounds down to a step, so 435 minutes gives index
        // (435 - 300) / 30 = 4, which is 420 minutes. sleepMinutes keeps 435 until the listener
        // rewrites it.
        sleepMinutes = goals.sleep.total / 60;
        sleepSlider.setProgressValue((sleepMinutes - SLEEP_MIN_MINUTES) / SLEEP_STEP_MINUTES);

        sleepSlider.setSeekChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }


            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // This reverses the index mapping, so index 4 gives 4 * 30 + 300 = 420 minutes.
                sleepMinutes = i * SLEEP_STEP_MINUTES + SLEEP_MIN_MINUTES;
                updateSleepLabel();
            }

        });

        stepsSlider = findViewById(R.id.Bw);

        stepsSlider.setMaximum((STEPS_MAX - STEPS_MIN) / STEPS_STEP);
        stepsSlider.applyMoveStyle();
        stepsSlider.setLabelValue((STEPS_MID - STEPS_MIN) / STEPS_STEP);
        stepsSlider.setInitialProgress((STEPS_DEFAULT - STEPS_MIN) / STEPS_STEP);

        stepsGoal = goals.move.steps;
        stepsSlider.setProgressValue((stepsGoal - STEPS_MIN) / STEPS_STEP);

        stepsSlider.setSeekChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // Index 10 gives 10 * 500 + 2000 = 7000 steps.
                stepsGoal = i * STEPS_STEP + STEPS_MIN;
                updateStepsLabel();

            }
        });

        Button btn = findViewById(R.id.HL);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sleepSlider.setProgressValue((SLEEP_DEFAULT_MINUTES - SLEEP_MIN_MINUTES) / SLEEP_STEP_MINUTES);
                stepsSlider.setProgressValue((STEPS_DEFAULT - STEPS_MIN) / STEPS_STEP);
            }
        });

        updateSleepLabel();
        updateStepsLabel();

    }

    /**
     * Compares against the current user's stored goals but writes to the user passed in. Each
     * changed goal ORs 4 into sync_state, which keeps any other bits. An unchanged goal leaves
     * both the value and sync_state as they were.
     */
    public void saveGoals(User user) {
        User.UpGoals goals = User.getCurrent().up_goals();
        if (goals.sleep.total != sleepMinutes * 60) {
            user.sync_state |= 4;
            user.up_goals().sleep.total = sleepMinutes * 60;
        }

        if (goals.move.steps != stepsGoal) {
            user.sync_state |= 4;
            user.up_goals().move.steps = stepsGoal;
        }
    }

    /**
     * Rereads only the two fields; the sliders and labels keep what they show.
     */
    public void loadGoals() {
        User.UpGoals goals = User.getCurrent().up_goals();
        this.sleepMinutes = goals.sleep.total / 60;
        this.stepsGoal = goals.move.steps;
    }

    @Override
    public boolean isDirty() {
        return dirty;
    }

    private void updateSleepLabel() {
        // Splits the minutes for the label, so 450 gives 7 hours and 30 minutes. The string
        // resource is then parsed as HTML.
        int hour = sleepMinutes / 60;
        int min = sleepMinutes % 60;
        TextView sleepLabel = findViewById(R.id.oM);
        sleepLabel.setText(Html.fromHtml(getContext().getString(R.string.cf, hour, min)));
    }

    private void updateStepsLabel() {
        TextView stepsLabel = findViewById(R.id.Oa);
        // Formatting follows the default locale, so 10000 can show with a grouping separator, such
        // as 10,000.
        NumberFormat formatter = NumberFormat.getNumberInstance();
        stepsLabel.setText(formatter.format(stepsGoal));
    }

}
