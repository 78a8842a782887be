/*
 * Lets the user edit eight daily meal goals with stepped sliders, then saves them to the local
 * database and to today's score. onCreateView reads each goal from the current user's meal goals
 * and multiplies all but sodium and cholesterol by 1000. It then positions a slider from each goal
 * and wires a listener that rebuilds the goal from the slider position, refreshes its label and
 * marks the screen as changed. The changed flag drives the options menu: once it is set, a save
 * action appears, and leaving without saving goes through a confirmation dialog. Saving writes the
 * goals in one transaction, flags the user row for sync, queues a goals update request when that
 * flag is set, and copies the goals into today's score.
 */
package com.pridarix.up.eat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pridarix.framework.utils.JBLog;
import com.pridarix.up.ArmstrongProvider;
import com.pridarix.up.R;
import com.pridarix.up.api.SettingsRequest;
import com.pridarix.up.datamodel.Score;
import com.pridarix.up.datamodel.User;
import com.pridarix.up.datamodel.UserEventsSync;
import com.pridarix.up.jbframework.OnSeekBarChangeListenerAdapter;
import com.pridarix.up.jbframework.UpFragment;
import com.pridarix.up.ui.GoalSliderView;
import com.pridarix.up.ui.MaterialAlertDialogBuilder;
import com.pridarix.up.utils.Utils;
import com.pridarix.up.utils.WidgetUtil;

public class MealGoalFragment extends UpFragment {

    private static final String TAG = "armstrong.eat.MealGoalFragment";

    /**
     * Id of the only item this fragment adds to the options menu; onOptionsItemSelected matches
     * against it.
     */
    private static final int SAVE_MENU_ITEM_ID = 1;

    // Default goals
    private static final int DEFAULT_FIBER_GOAL = 40000;
    private static final int DEFAULT_UNSAT_FAT_GOAL = 30000;
    private static final int DEFAULT_SAT_FAT_GOAL = 20000;
    /**
     * Sodium and cholesterol defaults are in the stored unit; the other six are the stored value
     * times 1000, matching how onCreateView scales those goals.
     */
    private static final int DEFAULT_SODIUM_GOAL = 2300;
    private static final int DEFAULT_SUGAR_GOAL = 85000;
    private static final int DEFAULT_PROTEIN_GOAL = 70000;
    private static final int DEFAULT_CARBS_GOAL = 130000;
    private static final int DEFAULT_CHOLESTEROL_GOAL = 300;

    /**
     * Sliders and value labels are bound in onCreateView, so any method that touches them must run
     * after it.
     */
    private GoalSliderView fiberSlider;
    private GoalSliderView unsatFatSlider;
    private GoalSliderView satFatSlider;
    private GoalSliderView sodiumSlider;
    private GoalSliderView sugarSlider;
    private GoalSliderView proteinSlider;
    private GoalSliderView carbsSlider;
    private GoalSliderView cholesterolSlider;

    private TextView fiberValue;
    private TextView unsatFatValue;
    private TextView satFatValue;
    private TextView sodiumValue;
    private TextView sugarValue;
    private TextView proteinValue;
    private TextView carbsValue;
    private TextView cholesterolValue;

    /**
     * Working goal values. A listener sets each one to base plus progress times step. For all but
     * sodium and cholesterol, its update...Text method then divides it by 1000, so after the label
     * refresh the field holds the stored unit that saveGoals compares and writes.
     */
    private int fiberGoal;
    private int unsatFatGoal;
    private int satFatGoal;
    private int sodiumGoal;
    private int sugarGoal;
    private int proteinGoal;
    private int carbsGoal;
    private int cholesterolGoal;

    /**
     * Set by any slider change. It decides whether the save item appears and whether leaving asks
     * for confirmation. It is never cleared here; saving finishes the activity instead.
     */
    private boolean hasUnsavedChanges = false;

    /**
     * Gap between adjacent slider positions, in the scaled unit the listeners use. Fiber and both
     * fats also use their step as the lowest value, so position 0 equals one step.
     */
    private static final int FIBER_STEP = 5000;
    private static final int UNSAT_FAT_STEP = 5000;
    private static final int SAT_FAT_STEP = 5000;
    private static final int SODIUM_STEP = 100;
    private static final int SUGAR_STEP = 5000;
    private static final int PROTEIN_STEP = 10000;
    private static final int CARBS_STEP = 10000;
    private static final int CHOLESTEROL_STEP = 100;

    // individual level bases
    private static final int SUGAR_BASE = 10000;
    /**
     * Lowest value, at position 0, for the sliders that do not start at one step. For sugar,
     * position 15 gives 10000 + 15 * 5000 = 85000, the default.
     */
    private static final int PROTEIN_BASE = 40000;
    private static final int CARBS_BASE = 50000;
    private static final int SODIUM_BASE = 300;
    private static final int CHOLESTEROL_MIN = 100;

    /**
     * Confirmation shown by handleBack when there are unsaved changes. The positive button
     * finishes the host activity without calling saveGoals, so the slider changes are dropped. The
     * negative button only closes the dialog, so editing can go on.
     */
    public static class UnsavedChangesDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setMessage(getString(R.string.eN))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.aZ), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.bb), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            return builder.create();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        JBLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Allow this fragment to handle menu events.
        setHasOptionsMenu(true);
        // Title is set through the host UpActivity, so this fragment expects to be attached to
        // one.
        getUpActivity().setActionBarTitleRes(R.string.Ij);
    }

    @Override
    public void onResume() {
        JBLog.debug(TAG, "onResume");

        super.onResume();
    }

    /**
     * Called again after each invalidateOptionsMenu from setHasUnsavedChanges. Clearing first
     * removes anything added earlier, so the menu holds only the save item, and only while
     * hasUnsavedChanges is true.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();

        if (hasUnsavedChanges) {
            // show save as an action button with its text
            MenuItem saveItem = menu.add(Menu.NONE, SAVE_MENU_ITEM_ID, Menu.NONE,
                getResources().getString(R.string.Iq));
            saveItem.setIcon(R.drawable.lC);
            saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            saveItem.setIcon(null); // lC is a placeholder square: the bar shows the word instead
        }

    }

    /**
     * The save item writes the goals and closes the activity at once. The home button takes the
     * same path as the back key, through handleBack. Any other id goes to the superclass, and its
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case SAVE_MENU_ITEM_ID:
                saveGoals();
                getActivity().finish();
                break;
            case android.R.id.home:
                handleBack();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Public so the hosting activity can route the back key here. With unsaved changes it shows
     * UnsavedChangesDialog and leaves the activity open; otherwise it finishes the activity at
     * once.
     */
    public void handleBack() {
        if(hasUnsavedChanges) {
            UnsavedChangesDialog dialog = new UnsavedChangesDialog();
            dialog.show(getFragmentManager(), null);
        } else {
            getActivity().finish();
        }
    }

    /**
     * Moves each slider to its default position, using the same base and step formula as
     * onCreateView; for example, sodium goes to (2300 - 300) / 100 = 20. The goal fields, labels
     * and changed flag are not set here directly.
     */
    private void resetToDefaults() {
        fiberSlider.setProgressValue((DEFAULT_FIBER_GOAL - FIBER_STEP) / FIBER_STEP);
        unsatFatSlider.setProgressValue((DEFAULT_UNSAT_FAT_GOAL - UNSAT_FAT_STEP) / UNSAT_FAT_STEP);
        satFatSlider.setProgressValue((DEFAULT_SAT_FAT_GOAL - SAT_FAT_STEP) / SAT_FAT_STEP);
        sodiumSlider.setProgressValue((DEFAULT_SODIUM_GOAL - SODIUM_BASE) / SODIUM_STEP);
        sugarSlider.setProgressValue((DEFAULT_SUGAR_GOAL - SUGAR_BASE) / SUGAR_STEP);
        proteinSlider.setProgressValue((DEFAULT_PROTEIN_GOAL - PROTEIN_BASE) / PROTEIN_STEP);
        carbsSlider.setProgressValue((DEFAULT_CARBS_GOAL - CARBS_BASE) / CARBS_STEP);
        cholesterolSlider.setProgressValue((DEFAULT_CHOLESTEROL_GOAL - CHOLESTEROL_MIN) / CHOLESTEROL_STEP);
    }


    /**
     * invalidateOptionsMenu makes the framework call onCreateOptionsMenu again, which is how the
     * save item appears after the first slider change.
     */
    private void setHasUnsavedChanges(boolean hasChanges) {
        hasUnsavedChanges = hasChanges;
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Order matters here. The value labels are bound before any slider listener is set, because
     * each listener refreshes its label. The goal fields are read before the sliders, so each
     * slider can be placed from them.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = WidgetUtil.inflateWithFont(getActivity(), R.layout.cP, null);

        fiberValue = (TextView) view.findViewById(R.id.aaC);
        unsatFatValue = (TextView) view.findViewById(R.id.abA);
        satFatValue = (TextView) view.findViewById(R.id.abc);
        sodiumValue = (TextView) view.findViewById(R.id.abs);
        sugarValue = (TextView) view.findViewById(R.id.abw);
        proteinValue = (TextView) view.findViewById(R.id.aaY);
        carbsValue = (TextView) view.findViewById(R.id.aaw);
        cholesterolValue = (TextView) view.findViewById(R.id.aax);

        // extract current fields from user goals
        fiberGoal = User.getCurrent().up_goals().meals.fiber * 1000;
        unsatFatGoal = User.getCurrent().up_goals().meals.unsat_fat * 1000;
        satFatGoal = User.getCurrent().up_goals().meals.sat_fat * 1000;
        sodiumGoal = User.getCurrent().up_goals().meals.sodium;
        sugarGoal = User.getCurrent().up_goals().meals.sugar * 1000;
        proteinGoal = User.getCurrent().up_goals().meals.protein * 1000;
        carbsGoal = User.getCurrent().up_goals().meals.carbs * 1000;
        cholesterolGoal = User.getCurrent().up_goals().meals.cholesterol;

        // fiber
        fiberSlider = (GoalSliderView) view.findViewById(R.id.la);
        fiberSlider.applyEmptyStyle();
        fiberSlider.setMaximum(9);
        fiberSlider.setInitialProgress((DEFAULT_FIBER_GOAL - FIBER_STEP) / FIBER_STEP);
        // A stored goal of zero or less is replaced by the default before the slider is
        // positioned; the same check follows for every goal.
        fiberGoal = fiberGoal > 0 ? fiberGoal : DEFAULT_FIBER_GOAL;
        // A stored 40 became 40000 above, giving (40000 - 5000) / 5000 = 7. Integer division drops
        // any remainder, so a stored 42 also gives 7.
        fiberSlider.setProgressValue((fiberGoal - FIBER_STEP)/FIBER_STEP);
        fiberSlider.setSeekChangeListener(new OnSeekBarChangeListenerAdapter() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                // Inverse of the positioning formula: progress 9, the maximum set above, gives
                // 5000 + 9 * 5000 = 50000, shown as 50.
                fiberGoal = FIBER_STEP + (progress * FIBER_STEP);
                updateFiberText();
                setHasUnsavedChanges(true);
            }
        });

        // unsaturated fat
        unsatFatSlider = (GoalSliderView) view.findViewById(R.id.abP);
        unsatFatSlider.applyEmptyStyle();
        unsatFatSlider.setMaximum(9);
        unsatFatSlider.setInitialProgress((DEFAULT_UNSAT_FAT_GOAL - UNSAT_FAT_STEP) / UNSAT_FAT_STEP);
        unsatFatGoal = unsatFatGoal > 0 ? unsatFatGoal : DEFAULT_UNSAT_FAT_GOAL;
        unsatFatSlider.setProgressValue((unsatFatGoal - UNSAT_FAT_STEP)/UNSAT_FAT_STEP);
        unsatFatSlider.setSeekChangeListener(new OnSeekBarChangeListenerAdapter() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                // Same layout as fiber: the default 30000 sits at position 5, and progress 9 gives
                // 50000.
                unsatFatGoal = UNSAT_FAT_STEP + (progress * UNSAT_FAT_STEP);
                updateUnsatFatText();
                setHasUnsavedChanges(true);
            }
        });

        // saturated fat
        satFatSlider = (GoalSliderView) view.findViewById(R.id.IF);
        satFatSlider.applyEmptyStyle();
        satFatSlider.setMaximum(9);
        satFatSlider.setInitialProgress((DEFAULT_SAT_FAT_GOAL - SAT_FAT_STEP) / SAT_FAT_STEP);
        satFatGoal = satFatGoal > 0 ? satFatGoal : DEFAULT_SAT_FAT_GOAL;
        satFatSlider.setProgressValue((satFatGoal - SAT_FAT_STEP)/SAT_FAT_STEP);
        satFatSlider.setSeekChangeListener(new OnSeekBarChangeListenerAdapter() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                // The default 20000 sits at position 3, and progress 9 gives 50000.
                satFatGoal = SAT_FAT_STEP + (progress * SAT_FAT_STEP);
                updateSatFatText();
                setHasUnsavedChanges(true);
            }
        });

        // sodium
        sodiumSlider = (GoalSliderView) view.findViewById(R.id.MU);
        sodiumSlider.applyEmptyStyle();
        sodiumSlider.setMaximum(28);
        sodiumSlider.setInitialProgress((DEFAULT_SODIUM_GOAL - SODIUM_BASE) / SODIUM_STEP);
        sodiumGoal = sodiumGoal > 0 ? sodiumGoal : DEFAULT_SODIUM_GOAL;
        // Sodium is placed from its base, not from one step: 2300 gives (2300 - 300) / 100 = 20.
        sodiumSlider.setProgressValue((sodiumGoal - SODIUM_BASE)/SODIUM_STEP);
        sodiumSlider.setSeekChangeListener(new OnSeekBarChangeListenerAdapter() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                // Progress 28, the maximum, gives 300 + 28 * 100 = 3100, unscaled.
                sodiumGoal = SODIUM_BASE + (progress * SODIUM_STEP);
                updateSodiumText();
                setHasUnsavedChanges(true);
            }
        });

        // sugar
        sugarSlider = (GoalSliderView) view.findViewById(R.id.Pr);
        sugarSlider.applyEmptyStyle();
        sugarSlider.setMaximum(18);
        sugarSlider.setInitialProgress((DEFAULT_SUGAR_GOAL - SUGAR_BASE) / SUGAR_STEP);
        sugarGoal = sugarGoal > 0 ? sugarGoal : DEFAULT_SUGAR_GOAL;
        sugarSlider.setProgressValue((sugarGoal - SUGAR_BASE)/SUGAR_STEP);
        sugarSlider.setSeekChangeListener(new OnSeekBarChangeListenerAdapter() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                // Progress 18, the maximum, gives 10000 + 18 * 5000 = 100000, shown as 100.
                sugarGoal = SUGAR_BASE + (progress * SUGAR_STEP);
                updateSugarText();
                setHasUnsavedChanges(true);
            }
        });

        // protein
        proteinSlider = (GoalSliderView) view.findViewById(R.id.GJ);
        proteinSlider.applyEmptyStyle();
        proteinSlider.setMaximum(36);
        proteinSlider.setInitialProgress((DEFAULT_PROTEIN_GOAL - PROTEIN_BASE) / PROTEIN_STEP);
        proteinGoal = proteinGoal > 0 ? proteinGoal : DEFAULT_PROTEIN_GOAL;
        proteinSlider.setProgressValue((proteinGoal - PROTEIN_BASE)/PROTEIN_STEP);
        proteinSlider.setSeekChangeListener(new OnSeekBarChangeListenerAdapter() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                // Progress 36 gives 40000 + 36 * 10000 = 400000, shown as 400; the default 70000
                // sits at position 3.
                proteinGoal = PROTEIN_BASE + (progress * PROTEIN_STEP);
                updateProteinText();
                setHasUnsavedChanges(true);
            }
        });

        // carbs
        carbsSlider = (GoalSliderView) view.findViewById(R.id.eC);
        carbsSlider.applyEmptyStyle();
        carbsSlider.setMaximum(45);
        carbsSlider.setInitialProgress((DEFAULT_CARBS_GOAL - CARBS_BASE) / CARBS_STEP);
        carbsGoal = carbsGoal > 0 ? carbsGoal : DEFAULT_CARBS_GOAL;
        carbsSlider.setProgressValue((carbsGoal - CARBS_BASE)/CARBS_STEP);
        carbsSlider.setSeekChangeListener(new OnSeekBarChangeListenerAdapter() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                // Progress 45 gives 50000 + 45 * 10000 = 500000, shown as 500; the default 130000
                // sits at position 8.
                carbsGoal = CARBS_BASE + (progress * CARBS_STEP);
                updateCarbsText();
                setHasUnsavedChanges(true);
            }
        });

        // cholesterol
        cholesterolSlider = (GoalSliderView) view.findViewById(R.id.fi);
        cholesterolSlider.applyEmptyStyle();
        cholesterolSlider.setMaximum(4);
        cholesterolSlider.setInitialProgress((DEFAULT_CHOLESTEROL_GOAL - CHOLESTEROL_MIN) / CHOLESTEROL_STEP);
        cholesterolGoal = cholesterolGoal > 0 ? cholesterolGoal : DEFAULT_CHOLESTEROL_GOAL;
        cholesterolSlider.setProgressValue((cholesterolGoal - CHOLESTEROL_MIN)/CHOLESTEROL_STEP);
        cholesterolSlider.setSeekChangeListener(new OnSeekBarChangeListenerAdapter() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                // Progress 0 to 4 gives 100 to 500, unscaled; the default 300 sits at position 2.
                cholesterolGoal = CHOLESTEROL_MIN + (progress * CHOLESTEROL_STEP);
                updateCholesterolText();
                setHasUnsavedChanges(true);
            }
        });

        View resetButton = view.findViewById(R.id.HL);
        resetButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View button) {
                // Only moves the sliders; nothing is saved until the save item is used.
                resetToDefaults();
            }
        });

        // Fills each label. For the six scaled goals, it also divides the field by 1000 so it is
        // back in the stored unit; fiber 40000 becomes 40. Each call must run exactly once here
        // for that to hold.
        updateFiberText();
        updateUnsatFatText();
        updateSatFatText();
        updateSodiumText();
        updateSugarText();
        updateProteinText();
        updateCarbsText();
        updateCholesterolText();

        return view;
    }

    private void updateCholesterolText() {
        // shown as stored, without unit conversion
        cholesterolValue.setText(String.valueOf(cholesterolGoal));
    }

    /**
     * Converts the working value to the stored unit in place and shows it, so 130000 becomes 130.
     * It must only run on a value still scaled by 1000, as after a listener update; a second call
     * would divide again.
     */
    private void updateCarbsText() {
        carbsGoal = carbsGoal / 1000;
        carbsValue.setText(String.valueOf(carbsGoal));
    }

    /**
     * Same in-place division as updateCarbsText: 400000 becomes 400.
     */
    private void updateProteinText() {
        proteinGoal = proteinGoal / 1000;
        proteinValue.setText(String.valueOf(proteinGoal));
    }

    /**
     * Same in-place division: 85000 becomes 85.
     */
    private void updateSugarText() {
        sugarGoal = sugarGoal / 1000;
        sugarValue.setText(String.valueOf(sugarGoal));
    }

    private void updateSodiumText() {
        // shown as stored, without unit conversion
        sodiumValue.setText(String.valueOf(sodiumGoal));
    }

    /**
     * Same in-place division, but public: 40000 becomes 40.
     */
    public void updateFiberText() {
        fiberGoal = fiberGoal / 1000;
        fiberValue.setText(String.valueOf(fiberGoal));
    }

    /**
     * Same in-place division: 30000 becomes 30.
     */
    private void updateUnsatFatText() {
        unsatFatGoal = unsatFatGoal / 1000;
        unsatFatValue.setText(String.valueOf(unsatFatGoal));
    }

    /**
     * Same in-place division: 20000 becomes 20.
     */
    private void updateSatFatText() {
        satFatGoal = satFatGoal / 1000;
        satFatValue.setText(String.valueOf(satFatGoal));
    }

    /**
     * Compares each working goal, now in the stored unit, with the current user's value. It copies
     * any changed goal into the user's meal goals and ORs bit 4 into the row's sync state.
     */
    private void saveGoals(){
        SQLiteDatabase db = ArmstrongProvider.getDatabase();
        db.beginTransaction();
        try {
            User user = User.getCurrent();
            // Fresh copy of the user's row, read inside the transaction. Its sync state and meal
            // goals are changed below, and the whole object is written back.
            User temp_user = com.pridarix.up.datamodel.User.builder.query(db, user.xid);

            if (user.up_goals().meals.fiber != fiberGoal) {
                // Bit 4 is set once, however many goals changed, and OR keeps any other bits
                // already in the sync state.
                temp_user.sync_state = temp_user.sync_state | 4;
                user.up_goals().meals.fiber = fiberGoal;
            }

            if (user.up_goals().meals.unsat_fat != unsatFatGoal) {
                temp_user.sync_state = temp_user.sync_state | 4;
                user.up_goals().meals.unsat_fat = unsatFatGoal;
            }

            if (user.up_goals().meals.sat_fat != satFatGoal) {
                temp_user.sync_state = temp_user.sync_state | 4;
                user.up_goals().meals.sat_fat = satFatGoal;
            }

            if (user.up_goals().meals.sodium != sodiumGoal) {
                temp_user.sync_state = temp_user.sync_state | 4;
                user.up_goals().meals.sodium = sodiumGoal;
            }

            if (user.up_goals().meals.sugar != sugarGoal) {
                temp_user.sync_state = temp_user.sync_state | 4;
                user.up_goals().meals.sugar = sugarGoal;
            }

            if (user.up_goals().meals.protein != proteinGoal) {
                temp_user.sync_state = temp_user.sync_state | 4;
                user.up_goals().meals.protein = proteinGoal;
            }

            if (user.up_goals().meals.carbs != carbsGoal) {
                temp_user.sync_state = temp_user.sync_state | 4;
                user.up_goals().meals.carbs = carbsGoal;
            }

            if (user.up_goals().meals.cholesterol != cholesterolGoal) {
                temp_user.sync_state = temp_user.sync_state | 4;
                user.up_goals().meals.cholesterol = cholesterolGoal;
            }

            // Assigns the same meals object, so temp_user now carries every goal, changed or not.
            temp_user.up_goals().meals = user.up_goals().meals;
            // The transaction is marked successful only when the update by xid reports success;
            // otherwise endTransaction in the finally block rolls it back.
            if (com.pridarix.up.datamodel.User.builder.updateWhereEquals(db, temp_user, "xid")) {
                db.setTransactionSuccessful();
                // Tests the row's bit after the OR, so a bit 4 already present when the row was
                // read also queues the request.
                if((temp_user.sync_state & 4) != 0) {
                    new SettingsRequest.UpdateGoals(getActivity(), Utils.getUserXid((Context) getActivity()), null).enqueue();
                }
            }
        } catch(Exception ex) {
            // The exception is logged and swallowed, and the caller still finishes the activity.
            JBLog.error(TAG, "Exception: " + ex.getMessage());
        } finally {
            // Runs on every path, committing only if the transaction was marked successful.
            db.endTransaction();
        }

        // Runs after the transaction, whatever its outcome. It writes every working goal into slot
        // 1 of the matching goal array of the score fetched for zero days back; if no score
        // exists, nothing is written.
        Score score = Score.getScore(UserEventsSync.getDatefordaysback(0));
        if (score != null) {
            score.meals.goals.fiber[1] = (float) fiberGoal;
            score.meals.goals.unsat_fat[1] = (float) unsatFatGoal;
            score.meals.goals.sat_fat[1] = (float) satFatGoal;
            score.meals.goals.sodium[1] = (float) sodiumGoal;
            score.meals.goals.sugar[1] = (float) sugarGoal;
            score.meals.goals.protein[1] = (float) proteinGoal;
            score.meals.goals.carbs[1] = (float) carbsGoal;
            score.meals.goals.cholesterol[1] = (float) cholesterolGoal;
            score.save();
        }
    }
}
