/*
 * Runs a settings screen where the user edits daily sleep, step and weight goals with sliders and
 * saves them to the local database and a sync request. initViews builds the sliders once from the
 * current user's stored goals. Each slider listener updates a working field (sleepMinutes, steps
 * or currentWeight) and raises hasUnsavedChanges, which makes onCreateOptionsMenu show a save item
 * and lock the home drawer. Saving writes the changed goals both to the database row and to the
 * in-memory current user inside one transaction, then copies sleep and steps into the matching
 * Score. The weight goal type comes from WeightGoalsDialogFragment and is applied by
 * setWeightGoalType, which switches layouts and messages and clears a disabled goal in the
 * database at once.
 */
package com.pridarix.up.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.api.SettingsRequest;
import com.pridarix.up.bands.BandManager;
import com.pridarix.up.bands.BandUtils;
import com.pridarix.up.bands.JBand;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.SystemEvent;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.main.HomeFragmentActivity;
import com.pridarix.up.ui.GoalSliderView;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.ui.WeightGoalSliderView;
import com.pridarix.up.utils.Common;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.Utils.WeightGoalType;
import com.pridarix.up.utils.WidgetUtil;
import com.pridarix.up.weight.WeightGoalsDialogFragment;
import com.pridarix.up.weight.WeightUtils;

import java.text.NumberFormat;

/**
 * UnsavedChangesDialog below takes a constructor argument; this annotation silences the lint
 * check that flags such fragments.
 */
@SuppressLint("ValidFragment")
public class GoalsSettingFragment extends UpFragment {
    protected static final String TAG = "armstrong.GoalsSettingFragment";
    /**
     * Passed with setTargetFragment when the weight goals dialog is shown, so the dialog is tied
     * to this fragment.
     */
    public static final int WEIGHT_GOALS_REQUEST_CODE = 6366173;

    /**
     * Sleep slider works in 30-minute steps from this floor: progress = (minutes - 300) / 30, so
     * the slider's maximum for 10 hours is (600 - 300) / 30 = 10.
     */
    private static final int MIN_SLEEP_MINUTES = 5 * 60; // 5 hours
    private static final int MAX_SLEEP_MINUTES = 10 * 60; // 10 hours
    /**
     * Used only for the slider label position: (390 - 300) / 30 = 3.
     */
    private static final int DEFAULT_SLEEP_MINUTES = 6 * 60 + 30; // 6 hours 30 minutes
    /**
     * Used for the slider's initial marker: (480 - 300) / 30 = 6.
     */
    private static final int RECOMMENDED_SLEEP_MINUTES = 8 * 60; // 8 hours
    private static final int SLEEP_STEP_MINUTES = 30;
    /**
     * Steps slider works in 500-step increments from this floor: progress = (steps - 2000) / 500,
     * giving a maximum of (20000 - 2000) / 500 = 36.
     */
    private static final int MIN_STEPS = 2000;
    private static final int MAX_STEPS = 20000;
    /**
     * Label position on the steps slider: (5500 - 2000) / 500 = 7.
     */
    private static final int MID_STEPS = 5500;
    /**
     * Initial marker on the steps slider: (10000 - 2000) / 500 = 16.
     */
    private static final int RECOMMENDED_STEPS = 10000;
    private static final int STEP_INCREMENT = 500;
    private static final float GAIN_RATE = 0.10f;
    /**
     * Id of the only menu item this fragment adds; onOptionsItemSelected matches it to trigger
     * saveGoals.
     */
    private static final int SAVE_MENU_ITEM_ID = 123;
    private View rootView = null;
    /**
     * Drives the options menu; always change it through setHasUnsavedChanges so the menu is
     * rebuilt to match.
     */
    public boolean hasUnsavedChanges = false;
    private Toolbar toolbar;
    private boolean fromHome;
    private GoalSliderView sleepSlider;
    private GoalSliderView stepsSlider;
    private WeightGoalSliderView weightSlider;
    private FrameLayout weightGoalLayout;
    private RelativeLayout weightGoalDetailsLayout;
    private FrameLayout weightDisabledLayout;
    /**
     * Holds a WeightGoalType ordinal, not the enum, and is compared with ordinals in saveGoals and
     * setWeightGoalType; it stays DISABLE_GOAL until a tracked goal or a chosen type sets it.
     */
    private int weightIntent = Utils.WeightGoalType.DISABLE_GOAL.ordinal();
    /**
     * Copy of weightIntent taken when the weight dialog opens; AlreadyUnderweightDialog reads it
     * to restore the earlier goal type.
     */
    private int pendingWeightIntent = Utils.WeightGoalType.NEVERMIND.ordinal();
    private int dailyCalorieTarget;
    /**
     * Profile weight in kilograms (getMinWeight converts it with kgToPounds for non-metric users);
     * also passed to WeightUtils.daysToGoal.
     */
    private float weight;
    private float height;
    private Utils.WeightGoalType weightGoalType;
    private float bmi;
    private float bmrDay;
    private float bmrDayGoal;
    /**
     * Weight goal in the user's display unit, kilograms when metric and pounds otherwise, rounded
     * to a whole number; saveGoals converts it back to kilograms.
     */
    private int currentWeight;
    /**
     * Stored goals keep sleep in seconds; this field holds minutes, so loading divides by 60 and
     * saving multiplies by 60.
     */
    private int sleepMinutes;
    private int steps;
    private View homeDivider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // This fragment contributes items to the options menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        JBLog.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreateView");
        // Reuse the view if it was already built
        if (rootView != null) {
            // onCreateView returns the built view on later calls, so initViews runs once per
            // fragment instance; onResume uses refreshGoals to reload values instead.
            return rootView;
        }

        initViews();

        return rootView;
    }

    private void initViews() {
        // Every slider's starting position below comes from this one snapshot of the stored goals.
        User.UpGoals goals = User.getCurrent().up_goals();

        rootView = WidgetUtil.inflateWithFont(getActivity(), R.layout.cQ, null);

        // Decides toolbar visibility, the home indicator and drawer lock in the menu, and whether
        // saving or discarding stays on the screen or leaves it.
        fromHome = getActivity() instanceof HomeFragmentActivity;

        toolbar = (Toolbar) rootView.findViewById(R.id.RX);
        if (!fromHome) {
            toolbar.setVisibility(View.GONE);
        }
        homeDivider = rootView.findViewById(R.id.if__2);

        sleepSlider = (GoalSliderView) rootView.findViewById(R.id.LF);

        sleepSlider.applySleepStyle();

        // Maximum is given in steps, not minutes: (600 - 300) / 30 = 10.
        sleepSlider
                .setMaximum((MAX_SLEEP_MINUTES - MIN_SLEEP_MINUTES) / SLEEP_STEP_MINUTES);
        sleepSlider.setLabelValue((DEFAULT_SLEEP_MINUTES - MIN_SLEEP_MINUTES) / SLEEP_STEP_MINUTES);
        sleepSlider.setInitialProgress((RECOMMENDED_SLEEP_MINUTES - MIN_SLEEP_MINUTES) / SLEEP_STEP_MINUTES);

        JBLog.debug("GoalsSet", "Sleep goal is " + goals.sleep.total);
        // Example: a stored total of 28800 seconds gives 480 minutes, so the slider below is set
        // to (480 - 300) / 30 = 6.
        sleepMinutes = goals.sleep.total / 60;

        // Integer division drops partial steps: 465 minutes becomes progress 5, which maps back to
        // 450 minutes if the slider reports that progress.
        sleepSlider.setProgressValue((sleepMinutes - MIN_SLEEP_MINUTES) / SLEEP_STEP_MINUTES);
        sleepSlider.setSeekChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so any progress change reported here marks the screen
                // as edited.
                setHasUnsavedChanges(true);
                // Reverse of the mapping above: progress 6 gives 300 + 6 * 30 = 480 minutes, shown
                // as 8 h 0 min.
                sleepMinutes = MIN_SLEEP_MINUTES + (progress * SLEEP_STEP_MINUTES);
                updateSleepText();
            }

        });

        stepsSlider = (GoalSliderView) rootView.findViewById(R.id.Bw);
        stepsSlider.setMaximum((MAX_STEPS - MIN_STEPS) / STEP_INCREMENT);
        stepsSlider.applyMoveStyle();

        stepsSlider.setLabelValue((MID_STEPS - MIN_STEPS) / STEP_INCREMENT);
        stepsSlider.setInitialProgress((RECOMMENDED_STEPS - MIN_STEPS) / STEP_INCREMENT);

        steps = goals.move.steps;
        // Example: 10000 stored steps sets progress (10000 - 2000) / 500 = 16; a value like 10250
        // truncates to progress 16 as well.
        stepsSlider.setProgressValue((steps - MIN_STEPS) / STEP_INCREMENT);
        stepsSlider.setSeekChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setHasUnsavedChanges(true);
                // Progress 16 maps back to 2000 + 16 * 500 = 10000 steps.
                steps = MIN_STEPS + (progress * STEP_INCREMENT);
                updateStepsText();
            }
        });

        // Must run before the weight slider is set up, because height and weight feed
        // setWeightRange and bmi and bmrDay feed the goal messages.
        loadBasicInfo();

        weightGoalLayout = (FrameLayout) rootView.findViewById(R.id.iK);
        weightGoalDetailsLayout = (RelativeLayout) rootView.findViewById(R.id.iJ);
        weightDisabledLayout = (FrameLayout) rootView.findViewById(R.id.nk);

        weightSlider = (WeightGoalSliderView) rootView.findViewById(R.id.adj);
        // When tracking is on, the slider starts from the stored goal weight and the stored
        // intent; otherwise it starts from the profile weight and weightIntent keeps its
        // DISABLE_GOAL default.
        if (goals.body.weight_tracking) {
            loadWeightFromGoals();
            weightIntent = goals.body.weight_intent;
        } else {
            loadWeightFromProfile();
        }
        weightSlider.setMetric(User.getCurrent().basic_info().isMetricUnit());
        // The range limits come from height through WeightUtils; the third argument is the profile
        // weight truncated to an int.
        weightSlider.setWeightRange(WeightUtils.minWeightForHeight(height), WeightUtils.maxWeightForHeight(height), (int) weight);
        weightSlider.setGoalTypeWeight(Utils.WeightGoalType.DISABLE_GOAL, User.getCurrent().up_goals().body.weight);
        if (goals.body.weight_tracking) {
            // The stored intent is used as an array index into WeightGoalType.values(), so it has
            // to be a valid ordinal or this line throws.
            setWeightGoalType(Utils.WeightGoalType.values()[weightIntent], false, false);
        }

        // Both views open the same weight goals dialog.
        rootView.findViewById(R.id.VL).setOnClickListener(
                createWeightClickListener());
        weightGoalLayout.findViewById(R.id.iQ).setOnClickListener(
                createWeightClickListener());

        updateSleepText();
        updateStepsText();
        updateWeightText();
    }

    private View.OnClickListener createWeightClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Snapshot taken before the dialog opens so the dialog can preselect the current
                // type and AlreadyUnderweightDialog can fall back to it.
                pendingWeightIntent = weightIntent;

                // Uses the platform fragment manager, matching the platform DialogFragment that
                // the weight dialog is shown with.
                FragmentTransaction ft = getActivity().getFragmentManager()
                        .beginTransaction();
                WeightGoalsDialogFragment newFragment = new WeightGoalsDialogFragment();
                newFragment.setPreviousGoal(pendingWeightIntent);
                newFragment.setTargetFragment(GoalsSettingFragment.this,
                        WEIGHT_GOALS_REQUEST_CODE);
                newFragment.show(ft, "WeightGoalsDialog");
            }
        };
    }

    /**
     * Caches profile metrics in fields that the weight messages read later; weightGoalType here
     * comes from the stored intent and feeds WeightUtils.daysToGoal.
     */
    private void loadBasicInfo() {
        User.UpGoals goals = User.getCurrent().up_goals();

        bmi = User.getCurrent().basic_info().bmi();
        bmrDay = User.getCurrent().basic_info().bmrDay();
        bmrDayGoal = User.getCurrent().basic_info().bmrDayGoal();
        weight = User.getCurrent().basic_info().weight();
        height = User.getCurrent().basic_info().height();
        weightGoalType = WeightGoalType.fromValue(goals.body.weight_intent);
        dailyCalorieTarget = WeightUtils.clampAdjustment(bmrDay);
    }

    /**
     * Called from onResume; reloads the weight goal view, profile metrics and steps from the
     * stored user and then clears the edited flag, which discards unsaved weight and step edits
     * but not the sleep slider.
     */
    private void refreshGoals() {
        User.UpGoals goals = User.getCurrent().up_goals();

        if (goals.body.weight_tracking) {
            loadWeightFromGoals();
            // setWeightGoalType runs before loadBasicInfo below, so the messages it builds use bmi
            // and bmrDay from the previous load.
            setWeightGoalType(WeightGoalType.fromValue(goals.body.weight_intent), false, false);
        } else {
            loadWeightFromProfile();
            setWeightGoalType(Utils.WeightGoalType.DISABLE_GOAL, false, false);
        }
        loadBasicInfo();
        resetSteps();
        // Cleared last because setWeightGoalType raises the flag for MAINTAIN_WEIGHT.
        setHasUnsavedChanges(false);
    }

    /**
     * Stored goal weight is in kilograms; non-metric users see it in pounds, rounded to the
     * nearest whole number.
     */
    private void loadWeightFromGoals() {
        User.UpGoals goals = User.getCurrent().up_goals();
        if (User.getCurrent().basic_info().isMetricUnit()) {
            currentWeight = Math.round(goals.body.weight);
        } else {
            currentWeight = Math.round(Common.kgToPounds(goals.body.weight));
        }
    }

    /**
     * Same conversion as loadWeightFromGoals but starting from the profile weight instead of the
     * stored goal.
     */
    private void loadWeightFromProfile() {
        if (User.getCurrent().basic_info().isMetricUnit()) {
            currentWeight = Math.round(User.getCurrent().basic_info().weight());
        } else {
            currentWeight = Math.round(Common.kgToPounds(User.getCurrent()
                    .basic_info().weight()));
        }
    }

    /**
     * Attached only for the lose and gain goal types; the progress value, named weight here, is
     * taken directly as the weight in the display unit.
     */
    private SeekBar.OnSeekBarChangeListener createWeightSeekListener() {
        return new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int weight,
                                          boolean fromUser) {
                setHasUnsavedChanges(true);
                currentWeight = weight;
                updateWeightText();

                // getBasalRate is fed kilograms, so a pound value is converted first.
                float weightTargetKg = 0;
                if (weightSlider.isMetric()) {
                    weightTargetKg = currentWeight;
                } else {
                    weightTargetKg = Common.poundsToKg((float) currentWeight);
                }
                float targetBmrDay = Utils.getBasalRate(weightTargetKg);
                // Only the lose-weight message is recomputed while dragging; the gain message
                // keeps the text set by setWeightGoalType.
                if (weightIntent == WeightGoalType.LOSE_WEIGHT.ordinal()) {
                    // When the current basal rate is above the maximum calorie target but the
                    // target weight's rate is at or below it, a fixed message replaces the usual
                    // timeline text.
                    if (bmrDay > WeightUtils.maxCalorieTarget()
                            && targetBmrDay <= WeightUtils
                            .maxCalorieTarget()) {
                        TextView messageView = (TextView) rootView
                                .findViewById(R.id.iP);
                        messageView.setText(R.string.DM);
                    } else {
                        showWeightGoalMessage(currentWeight,
                                formatWeightWithUnit(currentWeight),
                                buildWeightRangeText());
                    }
                }
            }
        };
    }

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again, so the save item and drawer lock
     * follow this flag; it needs the fragment to be attached to an activity.
     */
    private void setHasUnsavedChanges(boolean boo) {
        hasUnsavedChanges = boo;
        getActivity().invalidateOptionsMenu();
    }

    private void saveGoals() {
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        db.beginTransaction();
        try {

            // Two copies are updated: user, read fresh from the database and written back below,
            // and curUser, the in-memory current user, so the screen and the database match after
            // saving.
            User user = User.builder.query(db, User.getCurrent().xid);
            User curUser = User.getCurrent();

            // Compared in seconds: 480 minutes on the slider becomes 28800, and OR-ing bit 4 into
            // sync_state marks the row so an UpdateGoals request is enqueued after the write.
            if (curUser.up_goals().sleep.total != sleepMinutes * 60) {
                // sleep goal has changed, update user
                user.sync_state |= 4;
                user.up_goals().sleep.total = curUser.up_goals().sleep.total = sleepMinutes * 60;
            }

            if (curUser.up_goals().move.steps != steps) {
                // steps goal has changed, update user
                user.sync_state |= 4;
                user.up_goals().move.steps = curUser.up_goals().move.steps = steps;
            }

            float weightGoalKg = 0;
            // metric() != 0 means the slider value is already kilograms; otherwise it is pounds
            // and is converted back.
            if (User.getCurrent().basic_info().metric() != 0) {
                weightGoalKg = (float) currentWeight;
            } else {
                weightGoalKg = (Common.poundsToKg((float) currentWeight));
            }
            // Nothing is written while the weight goal is disabled. Otherwise weight, intent and
            // tracking are written when the weight (an exact float comparison against the stored
            // kilogram value) or the intent differs from what is stored.
            if (weightIntent != WeightGoalType.DISABLE_GOAL.ordinal()
                    && (curUser.up_goals().body.weight != weightGoalKg
                    || curUser.up_goals().body.weight_intent != weightIntent)) {
                // weight goal has changed, update user
                user.sync_state |= 4;
                user.up_goals().body.weight = weightGoalKg;
                curUser.up_goals().body.weight = weightGoalKg;
                user.up_goals().body.weight_intent = weightIntent;
                curUser.up_goals().body.weight_intent = weightIntent;
                user.up_goals().body.weight_tracking = true;
                curUser.up_goals().body.weight_tracking = true;
            }

            // The transaction commits only when the update reports success, and the sync request
            // is enqueued only then and only if a change set bit 4.
            if (User.builder.updateWhereEquals(db, user, "xid")) {
                db.setTransactionSuccessful();
                if ((user.sync_state & 4) != 0) {
                    (new SettingsRequest.UpdateGoals(getActivity(), Utils
                            .getUserXid((Context) getActivity()), null)).enqueue();
                }
            }

            // Runs whether or not the update reported success, but is skipped if an earlier step
            // threw.
            user.setBandUserProfile();
        } catch (Exception ex) {
            // Errors are logged and swallowed; the caller still clears the edited flag and leaves
            // or refreshes the screen.
            JBLog.error(TAG, "Exception: " + ex.getMessage());
        } finally {
            db.endTransaction();
        }

        // Save to the current score
        Score score = Score.getScore(UserEventsSync.getDatefordaysback(0));
        if (score != null) {
            score.move.goals.steps[1] = steps;
            score.sleep.goals.total[1] = sleepMinutes * 60;
            score.save();
        }
    }

    /**
     * Called by setWeightGoalType for DISABLE_GOAL and NEVERMIND, so a disabled weight goal is
     * written at once, without waiting for the save item.
     */
    private void clearWeightGoal() {

        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        db.beginTransaction();
        try {

            User user = User.builder.query(db, User.getCurrent().xid);
            User curUser = User.getCurrent();

            // Only a goal that is currently tracked is zeroed; otherwise the row is written back
            // with no goal changes and no sync bit set.
            if (curUser.up_goals().body.weight_tracking) {
                // the user was already tracking their weight
                user.sync_state |= 4;
                user.up_goals().body.weight = 0;
                curUser.up_goals().body.weight = 0;
                user.up_goals().body.weight_intent = 0;
                curUser.up_goals().body.weight_intent = 0;
                user.up_goals().body.weight_tracking = false;
                curUser.up_goals().body.weight_tracking = false;
            }

            if (User.builder.updateWhereEquals(db, user, "xid")) {
                db.setTransactionSuccessful();
                if ((user.sync_state & 4) != 0) {
                    (new SettingsRequest.UpdateGoals(getActivity(), Utils
                            .getUserXid((Context) getActivity()), null)).enqueue();
                }
            }
        } catch (Exception ex) {
            JBLog.error(TAG, "Exception: " + ex.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reloads the working fields from the stored goals without moving any slider or updating any
     * text.
     */
    public void loadGoalValues() {
        User.UpGoals goals = User.getCurrent().up_goals();
        sleepMinutes = goals.sleep.total / 60;
        steps = goals.move.steps;
        if (User.getCurrent().basic_info().metric() != 0) {
            currentWeight = Math.round(goals.body.weight);
        } else {
            currentWeight = Math.round(Common.kgToPounds(goals.body.weight));
        }
    }

    /**
     * The minutes are split into hours and remainder for an HTML string: 450 minutes becomes 7 and
     * 30.
     */
    private void updateSleepText() {
        ((TextView) rootView.findViewById(R.id.oM)).setText(Html
                .fromHtml(getString(R.string.cf, sleepMinutes / 60,
                        sleepMinutes % 60)));
    }

    private void updateStepsText() {

        ((TextView) rootView.findViewById(R.id.Oa)).setText(NumberFormat
                .getNumberInstance().format(steps));
    }

    private void updateWeightText() {

        ((TextView) rootView.findViewById(R.id.adq)).setText(NumberFormat
                .getNumberInstance().format(currentWeight));

        TextView unitText = (TextView) rootView.findViewById(R.id.adm);
        // Unit label follows the profile's metric flag, the same flag that decides how
        // currentWeight is converted.
        if (User.getCurrent().basic_info().metric() != 0) {
            unitText.setText(R.string.gu);
        } else {
            unitText.setText(R.string.gt);
        }
    }

    /**
     * Discards edits by moving the sleep and steps sliders and the weight value back to the stored
     * goals, then clears the edited flag.
     */
    private void revertGoals() {
        sleepMinutes = User.getCurrent().up_goals().sleep.total / 60;
        sleepSlider
                .setProgressValue((sleepMinutes - MIN_SLEEP_MINUTES) / SLEEP_STEP_MINUTES);
        updateSleepText();

        resetSteps();

        loadWeightFromGoals();
        // The weight slider's range is rebuilt from height with the profile weight, the same call
        // initViews makes.
        weightSlider.setWeightRange(WeightUtils.minWeightForHeight(height),
                WeightUtils.maxWeightForHeight(height), (int) weight);
        updateWeightText();

        setHasUnsavedChanges(false);
    }

    /**
     * Also used by refreshGoals; the steps slider position is derived with the same truncating
     * division as in initViews.
     */
    private void resetSteps() {
        steps = User.getCurrent().up_goals().move.steps;
        stepsSlider.setProgressValue((steps - MIN_STEPS) / STEP_INCREMENT);
        updateStepsText();
    }

    @Override
    public void onDestroyView() {
        JBLog.debug(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Puts the screen title back when the fragment becomes visible again; the toolbar is null
        // until initViews has run.
        if (!hidden && toolbar != null) {
            toolbar.setTitle(R.string.eI);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Cleared first so only this fragment's items appear, whatever the hosting activity added.
        menu.clear();
        // While edits are pending, the save item is shown, the home indicator changes, and in the
        // home activity the drawer is locked closed, so leaving goes through the home button and
        // its unsaved-changes dialog.
        if (hasUnsavedChanges) {
            menu.add(0, SAVE_MENU_ITEM_ID, 0, getResources().getString(R.string.Iq)).setIcon(R.drawable.lC)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.findItem(SAVE_MENU_ITEM_ID).setIcon(null); // lC is a placeholder square: the bar shows the word instead
            getUpActivity().getSupportActionBar().setHomeAsUpIndicator(R.drawable.dA);
            if (fromHome)
                ((HomeFragmentActivity) getActivity()).setDrawerLockMode(
                        DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else if (fromHome) {
            getUpActivity().getSupportActionBar().setHomeAsUpIndicator(R.drawable.sO);
            ((HomeFragmentActivity) getActivity()).setDrawerLockMode(
                    DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            getUpActivity().getSupportActionBar().setHomeAsUpIndicator(R.drawable.cX);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the menu so the save item and home indicator match the flag after returning to
        // the screen.
        getActivity().invalidateOptionsMenu();

        if (fromHome) {
            homeDivider.setVisibility(View.VISIBLE);
            if (toolbar != null) {
                getUpActivity().applyToolbarStyle(toolbar, R.string.eI,
                        R.color.Q,
                        R.drawable.sO,
                        true);
            }
        } else {
            getUpActivity().setActionBarStyleRes(R.string.eI, R.color.Q,
                    R.drawable.cX,
                    true);
        }

        // Reloads stored goals on every resume, so weight and step edits made before a pause are
        // dropped.
        refreshGoals();

        // A page view event is saved on every resume, not only the first.
        SystemEvent.getPageViewEvent("change_move_sleep_weight_goals").save();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (fromHome) {
            // The divider is shown only while this fragment is resumed inside the home activity.
            homeDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        JBLog.debug(TAG, "onOptionsMenuSelected");

        switch (item.getItemId()) {

            // Menu item that saves the current edit.
            case SAVE_MENU_ITEM_ID:
                SQLiteDatabase db = ArmstrongProvider.getDatabase();
                User u = User.builder.query(db, User.getCurrent().xid);
                JBand band = BandManager.getInstance().getBand(u);

                // Only a present, non-legacy band goes through the readiness check; when
                // ensureBandReady returns true the click is consumed and nothing is saved.
                if (band != null && !band.isLegacy()
                        && BandUtils.ensureBandReady(band, ((FragmentActivity) getActivity()))) {
                    // Don't save while the band check is being handled
                    return true;
                }

                saveGoals();
                setHasUnsavedChanges(false);
                // In the home activity the screen stays open and its menu is refreshed; elsewhere
                // the screen is left through the back action.
                if (fromHome) {
                    getActivity().invalidateOptionsMenu();
                } else {
                    getActivity().onBackPressed();
                }
                return true;
            case android.R.id.home:
                // Without pending edits this case falls out of the switch to the default handling
                // below.
                if (hasUnsavedChanges) {
                    showUnsavedChangesDialog(item);
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog is made non-cancelable, so the user has to pick discard or stay.
     */
    public void showUnsavedChangesDialog(final MenuItem item) {
        DialogFragment dialogFragment = new UnsavedChangesDialog(item);
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getFragmentManager(), null);
        dialogFragment.setCancelable(false);
    }

    /**
     * Central switch for the weight goal: shows the goal or disabled layout, sets weightIntent and
     * weightGoalType, picks the slider listener and message, and for the disable cases clears the
     * stored goal in the database.
     */
    public void setWeightGoalType(WeightGoalType weightGoalType,
                                  boolean animate, boolean shouldAutoScrollToBottom) {

        User.UpGoals goals = User.getCurrent().up_goals();

        TextView title = (TextView) rootView.findViewById(R.id.iR);
        TextView message = (TextView) rootView.findViewById(R.id.iP);

        // Goal layouts are shown first; the disable cases below hide them again.
        weightDisabledLayout.setVisibility(View.GONE);
        weightGoalLayout.setVisibility(View.VISIBLE);
        weightGoalDetailsLayout.setVisibility(View.VISIBLE);

        // Reloads currentWeight from the stored goal or profile, dropping any slider edit, and
        // restores the stored intent before the switch overrides it.
        if (goals.body.weight_tracking) {
            loadWeightFromGoals();
            weightIntent = goals.body.weight_intent;
        } else {
            loadWeightFromProfile();
        }

        // Local copy used for the message text below; it shadows the field of the same name.
        final int currentWeight = this.currentWeight;
        // Holds the weight followed by a space and the unit string, not a date.
        String fulldate = formatWeightWithUnit(currentWeight);
        String minWeightToShow = buildWeightRangeText();

        switch (weightGoalType) {
            case LOSE_WEIGHT:
                weightSlider.setGoalTypeWeight(
                        Utils.WeightGoalType.LOSE_WEIGHT, goals.body.weight);
                weightSlider.setSeekBarChangeListener(createWeightSeekListener());
                weightIntent = WeightGoalType.LOSE_WEIGHT.ordinal();
                this.weightGoalType = WeightGoalType.LOSE_WEIGHT;
                showWeightGoalMessage(currentWeight, fulldate, minWeightToShow);
                break;
            case MAINTAIN_WEIGHT:
                weightSlider.setGoalTypeWeight(
                        Utils.WeightGoalType.MAINTAIN_WEIGHT, goals.body.weight);
                // No listener for maintain, so slider moves do not change currentWeight or the
                // message.
                weightSlider.setSeekBarChangeListener(null);
                weightIntent = WeightGoalType.MAINTAIN_WEIGHT.ordinal();
                this.weightGoalType = WeightGoalType.MAINTAIN_WEIGHT;
                title.setText(R.string.DG);
                final String str = getString(R.string.DK, minWeightToShow);
                // Below the maximum calorie target a fixed message is shown instead of the range
                // text.
                if (bmrDay < WeightUtils.maxCalorieTarget()) {
                    message.setText(R.string.Hj);
                } else {
                    message.setText(str);
                }
                // Only the maintain case raises the edited flag here.
                setHasUnsavedChanges(true);
                break;
            case GAIN_WEIGHT:
                weightSlider.setGoalTypeWeight(Utils.WeightGoalType.GAIN_WEIGHT,
                        goals.body.weight);
                weightSlider.setSeekBarChangeListener(createWeightSeekListener());
                weightIntent = WeightGoalType.GAIN_WEIGHT.ordinal();
                this.weightGoalType = WeightGoalType.GAIN_WEIGHT;
                title.setText(R.string.DB);
                final String gainMessage = getString(R.string.DL, minWeightToShow);
                // The gain case compares against the default calorie target rather than the
                // maximum one.
                if (bmrDay < WeightUtils.defaultCalorieTarget()) {
                    message.setText(R.string.Hj);
                } else {
                    message.setText(gainMessage);
                }
                break;
            case NEVERMIND:
                // Both turn weight tracking off
            case DISABLE_GOAL:
                // clearWeightGoal writes to the database immediately; the save item is not needed
                // for this.
                weightDisabledLayout.setVisibility(View.VISIBLE);
                weightGoalLayout.setVisibility(View.GONE);
                weightGoalDetailsLayout.setVisibility(View.GONE);
                weightIntent = Utils.WeightGoalType.DISABLE_GOAL.ordinal();
                clearWeightGoal();
                break;
        }

        // The thumb follows the requested type, including NEVERMIND, while weightIntent above
        // already holds DISABLE_GOAL in that case.
        weightSlider.updateThumbForGoal(weightGoalType);
        updateWeightText();

        // animate true clears the edited flag; AlreadyUnderweightDialog passes true when restoring
        // a type.
        if (animate) {
            setHasUnsavedChanges(false);
        }

        if (weightIntent != Utils.WeightGoalType.DISABLE_GOAL.ordinal()
                && shouldAutoScrollToBottom) {
            final ScrollView polaritySetting = (ScrollView) rootView
                    .findViewById(R.id.nw);
            // Posted so the scroll runs after the newly shown layouts have been laid out.
            polaritySetting.post(new Runnable() {
                public void run() {
                    polaritySetting.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Receives the weight in the user's display unit; it builds the lose-weight title and message,
     * or shows the underweight dialog instead.
     */
    private void showWeightGoalMessage(final int currentWeightInKG,
                                       final String fulldate, final String minWeightToShow) {
        TextView title = (TextView) rootView.findViewById(R.id.iR);
        TextView message = (TextView) rootView.findViewById(R.id.iP);
        String bmrTarget = String.valueOf(WeightUtils.clampAdjustment(bmrDay));
        final int numDays;
        int numWeeks;
        // Days to reach the goal come from the display weight, the cached goal type, the profile
        // weight in kilograms and bmrDay.
        numDays = WeightUtils.daysToGoal(currentWeightInKG, weightGoalType,
                this.weight, bmrDay);

        String week;

        // More than 7 days is shown in whole weeks with integer division, e.g. 20 days gives 2
        // weeks; 7 or fewer keeps the day count, e.g. 5 shows as 5 with a separate string.
        if (numDays > 7) {
            numWeeks = numDays;
            numWeeks /= 7;
            week = getString(R.string.DI, numWeeks);
        } else {
            numWeeks = numDays;
            week = getString(R.string.Du, numWeeks);
        }
        // A BMI under 18.5 opens the underweight dialog and leaves the title and message
        // untouched.
        if (bmi < 18.5F) {
            DialogFragment dialogFragment = new AlreadyUnderweightDialog();
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.setCancelable(false);
            dialogFragment.show(getFragmentManager(), null);
            dialogFragment.setCancelable(false);
        } else if (bmrDay < WeightUtils.maxCalorieTarget()) {
            title.setText(R.string.DE);
            if (Utils.sandboxMode) {
                message.setText(R.string.DM);
            } else {
                message.setText(getString(R.string.DP, bmrTarget,
                        fulldate, week, minWeightToShow));
            }
        } else {
            title.setText(R.string.DE);
            message.setText(getString(R.string.DJ, bmrTarget, fulldate,
                    week, minWeightToShow));
        }
    }

    /**
     * Builds the healthy-range sentence from height-based limits, passing gender text, minimum,
     * unit, maximum and unit; imperial limits are converted and rounded before the int cast.
     */
    private String buildWeightRangeText() {
        String gender = "";
        String measurement;
        String minWeightToShow;
        gender = User.getCurrent().basic_info().isFemale() ? getString(R.string.Dm)
                : getString(R.string.Dn);
        if (User.getCurrent().basic_info().isMetricUnit()) {
            measurement = getString(R.string.aT);
        } else {
            measurement = getString(R.string.aS);
        }
        float minWeight = WeightUtils.minWeightForHeight(height);
        float maxWeight = WeightUtils.maxWeightForHeight(height);

        if (!User.getCurrent().basic_info().isMetricUnit()) {
            minWeight = Math.round(Common.kgToPounds(minWeight));
            maxWeight = Math.round(Common.kgToPounds(maxWeight));
        }
        minWeightToShow = getString(R.string.DQ, gender, (int) minWeight,
                measurement, (int) maxWeight, measurement);
        return minWeightToShow;
    }

    /**
     * Joins the whole-number weight, a space and the unit string chosen by the metric flag.
     */
    private String formatWeightWithUnit(int currentWeight) {
        String fulldate = "";
        String measurement = (User.getCurrent().basic_info().metric() != 0) ?
                getString(R.string.aT) : getString(R.string.aS);
        fulldate = currentWeight + " " + measurement;
        return fulldate;
    }

    /**
     * Needs the public no-argument constructor so the platform can re-create it; its fragment
     * reference comes from getTargetFragment set in showWeightGoalMessage.
     */
    public static class AlreadyUnderweightDialog extends DialogFragment {

        public AlreadyUnderweightDialog() {

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final GoalsSettingFragment fragment = (GoalsSettingFragment) getTargetFragment();
            AlertDialog.Builder builder =
                    new MaterialAlertDialogBuilder(getActivity());
            builder.setMessage(getString(R.string.DN)).setCancelable(false)
                    .setPositiveButton(getString(R.string.aY),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {
                                    // Confirming restores the type that was active when the weight
                                    // dialog opened if tracking is on, otherwise disables the
                                    // goal; animate true then clears the edited flag.
                                    WeightGoalType type = User
                                            .getCurrent()
                                            .up_goals().body.weight_tracking ? WeightGoalType
                                            .fromValue(fragment.pendingWeightIntent)
                                            : WeightGoalType.DISABLE_GOAL;

                                    fragment.setWeightGoalType(type, true, false);
                                    dialog.cancel();
                                }
                            });
            return builder.create();
        }

    }

    private float getMinWeight() {
        float weight;
        if (weightGoalType == Utils.WeightGoalType.GAIN_WEIGHT) {
            weight = this.weight;
        } else if (weightGoalType == Utils.WeightGoalType.LOSE_WEIGHT) {
            if (bmi < 18.5) {
                weight = this.weight;
            } else {
                weight = Math.min(WeightUtils.weightFromBmi((float) 18.5,
                        height), this.weight);
            }
        } else {
            weight = this.weight;
        }
        if (User.getCurrent().basic_info().metric() != 0) {
            return weight;
        } else {
            return Common.kgToPounds(weight);
        }
    }

    private float getMaxWeight() {
        float weight;
        if (weightGoalType == Utils.WeightGoalType.GAIN_WEIGHT) {
            if (bmi > 25) {
                weight = addPercent(this.weight, GAIN_RATE);
            } else {
                weight = Math.max(WeightUtils.weightFromBmi(25, this.height),
                        addPercent(this.weight, GAIN_RATE));
            }
        } else if (weightGoalType == Utils.WeightGoalType.LOSE_WEIGHT) {
            weight = this.weight;
        } else {
            weight = this.weight;
        }
        if (User.getCurrent().basic_info().metric() != 0) {
            return weight;
        } else {
            return Common.kgToPounds(weight);
        }
    }

    private float addPercent(float num, float percentRate) {
        return (num * percentRate) + num;
    }

    private boolean isOverweight() {
        return bmi > 25;
    }

    private boolean isNormalBmi() {
        return bmi < 25 && bmi > 18.5;
    }

    /**
     * Confirm discards edits through revertGoals and leaves the screen; the negative button only
     * closes the dialog and keeps the edits.
     */
    public static class UnsavedChangesDialog extends DialogFragment {

        MenuItem pendingMenuItem;

        public UnsavedChangesDialog() {
        }

        public UnsavedChangesDialog(MenuItem item) {
            pendingMenuItem = item;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final GoalsSettingFragment fragment = (GoalsSettingFragment) getTargetFragment();
            AlertDialog.Builder builder =
                    new MaterialAlertDialogBuilder(getActivity());
            builder.setMessage(getString(R.string.eN)).setCancelable(false)
                    .setPositiveButton(getString(R.string.aZ),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {
                                    fragment.revertGoals();
                                    // In the home activity the menu is rebuilt before going back;
                                    // elsewhere the whole activity is finished.
                                    if (fragment.fromHome) {
                                        getActivity().invalidateOptionsMenu();
                                        getActivity().onBackPressed();
                                    } else {
                                        getActivity().finish();
                                    }
                                }
                            })
                    .setNegativeButton(getString(R.string.bb),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });

            return builder.create();
        }

    }
}
